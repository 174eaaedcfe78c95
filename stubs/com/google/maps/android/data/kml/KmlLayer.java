package com.google.maps.android.data.kml;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK utility library's KmlLayer, which draws through the real GoogleMap:
 * it reads the LineStrings of a raw KML resource and puts each on the map as a line.
 */
public class KmlLayer {
    private final GoogleMap map;
    private final List<List<LatLng>> lineStrings = new ArrayList<>();

    public KmlLayer(GoogleMap map, int resourceId, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        InputStream stream = context.getResources().openRawResource(resourceId);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            boolean inLineString = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only LineString coordinates are read; points, polygons and styles, which the
                // utility library's KmlLayer also puts on the map, are skipped.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("LineString")) {
                    inLineString = true;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("LineString")) {
                    inLineString = false;
                } else if (event == XmlPullParser.START_TAG && inLineString && parser.getName().equals("coordinates")) {
                    lineStrings.add(readCoordinates(parser.nextText()));
                }
            }
        } finally {
            stream.close();
        }
    }

    public void addLayerToMap() {
        for (List<LatLng> points : lineStrings) {
            map.addPolyline(new PolylineOptions().addAll(points));
        }
    }

    /** KML writes each point as longitude,latitude[,altitude], points apart by white space. */
    private static List<LatLng> readCoordinates(String text) {
        List<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
        }
        return points;
    }
}
