/*
 * Mutable pair of a string ID and a map coordinate with plain getters and setters. Both fields are
 * public and start null, because the constructor sets nothing.
 */
package com.lanravik.clustermoto;

import com.google.android.gms.maps.model.LatLng;

public class Position
{
    public String idPosition;
    public LatLng latLong;

    public Position(){}

    public String getIdPosition() {
        return idPosition;
    }

    public void setIdPosition(String idPosition) {
        this.idPosition = idPosition;
    }

    public LatLng getLatLong() {
        return latLong;
    }

    public void setLatLong(LatLng latLong) {
        this.latLong = latLong;
    }
}
