/* Stand-in for the market billing client's inventory (see IabHelper): the product the user owns, if any. */
package ir.prinorel.rozekhoon.util;

public class Inventory {
    private final String ownedSku;

    Inventory(String ownedSku) {
        this.ownedSku = ownedSku;
    }

    public boolean hasPurchase(String sku) {
        return sku != null && sku.equals(ownedSku);
    }
}
