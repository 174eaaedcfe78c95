/*
 * Plain holder for one position report. The constructor sets every number to zero and both strings
 * to empty, so no field starts null.
 */
package com.lanravik.clustermoto;

public class ItemPosition {
    public double latitude;
    public double longitude;
    public double speed;
    public String gpsTime;
    public int altitude;
    public int gpsFix;
    public int heading;
    public double odometer;
    public String address;

    public ItemPosition(){
        latitude = 0;
        longitude = 0;
        altitude = 0;
        gpsFix = 0;
        speed = 0;
        heading = 0;
        gpsTime = "";
        odometer = 0;
        address = "";
    }
}
