/*
 * One home-screen section from the sections table. A banner, type "2", fills only the two
 * single-image fields and leaves catList null. Any other type fills catList and leaves the image
 * fields null.
 */
package ir.prinorel.rozekhoon.models;

import java.util.List;

public class MainModel {
    private String type;
    private String title;
    /**
     * Categories in their own ordering; the list is empty when no id in the section's list
     * matches.
     */
    private List<CatModel> catList;
    private String singleImageUrl;
    private String singleImageLink;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<CatModel> getCatList() {
        return catList;
    }

    public void setCatList(List<CatModel> catList) {
        this.catList = catList;
    }

    public String getSingleImageUrl() {
        return singleImageUrl;
    }

    public void setSingleImageUrl(String singleImageUrl) {
        this.singleImageUrl = singleImageUrl;
    }

    public String getSingleImageLink() {
        return singleImageLink;
    }

    public void setSingleImageLink(String singleImageLink) {
        this.singleImageLink = singleImageLink;
    }
}
