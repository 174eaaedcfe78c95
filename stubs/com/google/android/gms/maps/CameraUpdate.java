package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps Android API's CameraUpdate: a target and zoom, or bounds that the
 * camera fits into the map's view (Web Mercator, 256 px tiles), keeping padding px on each side.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition positionFor(int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        if (width <= 2 * padding || height <= 2 * padding) {
            throw new IllegalStateException("Map size can't be smaller than the padding");
        }
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double fit = Math.min(Math.log((width - 2 * padding) / 256.0 / lngFraction),
                Math.log((height - 2 * padding) / 256.0 / latFraction)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(21, fit)));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
