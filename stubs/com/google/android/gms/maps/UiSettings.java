package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API's UiSettings. The stand-in map draws no compass and
 * takes no gestures, so these settings have nothing to switch.
 */
public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
