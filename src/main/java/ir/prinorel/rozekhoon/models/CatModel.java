/*
 * One category card as getSections fills it; every field is a string read from the cats table.
 */
package ir.prinorel.rozekhoon.models;

public class CatModel {
    private String id;
    private String title;
    /**
     * "1" or the text "null" when filled by getSections, which replaces a missing value; never
     * Java null there.
     */
    private String hassub;
    /**
     * The type of the section the category sits in, not a column of cats.
     */
    private String type;
    private String imgurl;
    private String desc;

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

    public String getHassub() {
        return hassub;
    }

    public void setHassub(String hassub) {
        this.hassub = hassub;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
