package com.lanravik.clustermoto;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import trackingserver.TrackingServer;

/**
 * The app's start under Robolectric, its host (mvn -q test -Dtest=Start -Dseconds=30): runs the
 * tracking-server stand-in and points the app at it, gives the phone an IMEI and grants the
 * permissions, starts MapsActivity from the launcher intent, runs it for -Dseconds, printing the
 * app's log, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        TrackingServer server = new TrackingServer(0);
        GlobalVars.setServerWS(server.getUrl());
        AppHost.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity activity = AppHost.launch().get();
        AppHost.run(Long.parseLong(System.getProperty("seconds", "30")) * 1000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
