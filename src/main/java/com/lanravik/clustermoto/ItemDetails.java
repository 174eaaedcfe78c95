/*
 * Plain holder for an item's text, link and media fields. Each field starts as an empty string
 * rather than null.
 */
package com.lanravik.clustermoto;

public class ItemDetails {
    public String blogURL;
    public String infoTxt;
    public String imageURL;
    String videoURL;
    public String name;

    public ItemDetails(){
        blogURL = "";
        infoTxt = "";
        imageURL = "";
        videoURL = "";
        name = "";
    }
}
