/*
 * One content row for the list screens, with every field a string. LivemicActivity fills only id,
 * title, hasfile and type. For those rows hasfile carries the effect's audio URL that later
 * reaches playfromadapter, and type is fixed at "2". Singer, length, isfree and cat stay null for
 * those rows.
 */
package ir.prinorel.rozekhoon.models;

public class ContentModel {
    private String id;
    private String title;
    private String singer;
    private String hasfile;
    private String length;
    private String isfree;
    private String type;
    private String cat;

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

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getHasfile() {
        return hasfile;
    }

    public void setHasfile(String hasfile) {
        this.hasfile = hasfile;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getIsfree() {
        return isfree;
    }

    public void setIsfree(String isfree) {
        this.isfree = isfree;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }
}
