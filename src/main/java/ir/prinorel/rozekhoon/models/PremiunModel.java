/*
 * Holds an id, a title and a price, all as strings, with no logic.
 */
package ir.prinorel.rozekhoon.models;

public class PremiunModel {
    private String id;
    private String title;
    /**
     * Kept as text, so no number parsing happens here.
     */
    private String price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
