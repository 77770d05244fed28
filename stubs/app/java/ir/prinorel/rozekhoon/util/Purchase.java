/* Stand-in for the market billing client's purchase record (see IabHelper). */
package ir.prinorel.rozekhoon.util;

public class Purchase {
    private final String sku;
    private final String token;
    private final long purchaseTime;

    public Purchase(String sku, String token, long purchaseTime) {
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
