/*
 * Groups an item's icon, type, details and position. The constructor sets type 1 and icon 0 and
 * creates new empty details and position objects, so neither starts null.
 */
package com.lanravik.clustermoto;

public class ItemPromo {
    public String iconURL;
    public int itemType;
    public int itemIcon;
    public ItemDetails itemDetails;
    public ItemPosition itemPosition;

    public ItemPromo(){
        itemType = 1;
        iconURL = "";
        itemIcon = 0;

        itemDetails = new ItemDetails();
        itemPosition = new ItemPosition();
    }
}
