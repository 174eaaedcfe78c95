package com.lanravik.clustermoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric, shared by the start and the tests. */
final class AppHost {
    static final String IMEI = "356938035643809";

    private AppHost() {
    }

    /** Gives the phone an IMEI and grants the permissions, as a user does at the prompts. */
    static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        shadowOf(app).grantPermissions(permissions);
    }

    /** Starts MapsActivity from the launcher intent. */
    static ActivityController<MapsActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MapsActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    static GoogleMap map(MapsActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Runs the main looper for that much real time, which the app's threads and timers need. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** A device's position as LocationUpdatesService sends it to the tracking server. */
    static void sendPosition(String imei, double latitude, double longitude, String gpsTime) throws Exception {
        String body = "{\"movil\":{\"Code\":\"" + GlobalVars.routeCode + "\",\"Imei\":\"" + imei + "\"},\"Positions\":[{"
                + "\"Latitude\":" + latitude + ",\"Longitude\":" + longitude + ",\"Speed\":0,\"Altitude\":0,\"Heading\":0,"
                + "\"GpsFix\":0,\"GpsTime\":\"" + gpsTime + "\",\"Odometer\":0,\"address\":\"\"}]}";
        put(GlobalVars.getURL_REQUEST_QUEUE(), body);
    }

    static String put(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
