/* Stand-in for the market billing client's result (see IabHelper). */
package ir.prinorel.rozekhoon.util;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
