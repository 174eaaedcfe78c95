/*
 * Robolectric checks of tracking: a fix from the shadow LocationManager reaches
 * LocationUpdatesService, GlobalVars' last location, the map and a local TrackingServer, and the
 * positions queue drops its oldest entries and keeps them through a failed send. setUp gives each
 * test its own server on a free port and grants both permissions. The service is started as the
 * app starts it, through the AlarmReceiverON broadcast.
 */
package com.lanravik.clustermoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private TrackingServer server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TrackingServer(0);
        GlobalVars.setServerWS(server.getUrl());
        AppHost.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
        // The second test lowers the cap to 2; restoring it keeps that out of later tests.
        new GlobalVars().setMaxPositionsQueue(1000);
    }

    /**
     * A GPS fix at the given latitude and time, other fields fixed; elapsed realtime is the time
     * in nanoseconds, e.g. 1556700000000 ms gives 1.5567e18 ns, within a long.
     */
    private static Location location(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.1);
        location.setSpeed(12.5f);
        location.setAltitude(230.7);
        location.setBearing(90.4f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /**
     * Delivers the alarm broadcast, then builds the service from the intent it started and runs
     * only onCreate; the controller lets a test destroy it.
     */
    private ServiceController<LocationUpdatesService> startedByOnAlarm() {
        new AlarmReceiverON().onReceive(app, new Intent());
        return Robolectric.buildService(LocationUpdatesService.class, shadowOf(app).getNextStartedService()).create();
    }

    /**
     * Advances the main looper's clock by one send period, so a send timed on it runs.
     */
    private static void sendPeriod() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVars.getMIN_TIMER_SEND()));
    }

    @Test
    public void locationReachesTheMapAndTheServerUntilTrackingStops() throws Exception {
        // zoomauto is set before launch, so the map camera is expected to follow the fix.
        app.getSharedPreferences("MyPreferencesRaiderRace", Context.MODE_PRIVATE).edit().putBoolean("zoomauto", true).commit();
        MapsActivity activity = AppHost.launch().get();
        GoogleMap map = AppHost.map(activity);
        ServiceController<LocationUpdatesService> service = startedByOnAlarm();

        locations.simulateLocation(location(41.5, 1556700000000L));
        // Location callbacks are posted to the main looper; idling runs them before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.5, GlobalVars.getLastLocation().getLatitude(), 0);
        assertSame(GlobalVars.getLastLocation(), activity.mCurrentLocation);
        assertEquals(new LatLng(41.5, 2.1), map.getCameraPosition().target);
        assertTrue(map.isMyLocationEnabled());

        sendPeriod();
        // The send is awaited by polling the server until the one position arrives.
        assertTrue(AppHost.runUntil(() -> server.getPositions(GlobalVars.routeCode, AppHost.IMEI).size() == 1));
        JSONObject sent = server.getPositions(GlobalVars.routeCode, AppHost.IMEI).get(0);
        assertEquals(41.5, sent.getDouble("Latitude"), 0);
        assertEquals(12.5, sent.getDouble("Speed"), 0);
        // The server keeps numbers as doubles, so getInt truncates: altitude 230.7 reads as 230,
        // bearing 90.4 as 90.
        assertEquals(230, sent.getInt("Altitude"));
        assertEquals(90, sent.getInt("Heading"));
        assertEquals(new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(1556700000000L)), sent.getString("GpsTime"));
        assertTrue(AppHost.runUntil(() -> service.get().positionsQueue.isEmpty()));

        // Once the service is destroyed, a new fix and a full period change nothing: the last
        // location stays 41.5 and the server still holds one position.
        service.destroy();
        locations.simulateLocation(location(41.6, 1556700060000L));
        sendPeriod();
        AppHost.run(500);
        assertEquals(41.5, GlobalVars.getLastLocation().getLatitude(), 0);
        assertEquals(1, server.getPositions(GlobalVars.routeCode, AppHost.IMEI).size());
    }

    @Test
    public void queueKeepsTheNewestAndResendsAfterAFailure() throws Exception {
        new GlobalVars().setMaxPositionsQueue(2);
        server.stop();
        LocationUpdatesService service = startedByOnAlarm().get();
        // Fixes 41.5, 42.5 and 43.5, a minute apart; the cap of 2 drops 41.5, leaving 42.5 first
        // and 43.5 last.
        for (int i = 0; i < 3; i++) {
            locations.simulateLocation(location(41.5 + i, 1556700000000L + i * 60000));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42.5, service.positionsQueue.getFirst().latitude, 0);
        assertEquals(43.5, service.positionsQueue.getLast().latitude, 0);

        sendPeriod();
        // The failed send shows as "Positions not sent" in sharedLog, after which both positions
        // are still queued.
        assertTrue(AppHost.runUntil(() -> app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString("sharedLog", "").contains("Positions not sent")));
        assertEquals(2, service.positionsQueue.size());

        // A new server on a new free port; reassigning the field lets tearDown stop it, and the
        // next period sends both queued positions.
        server = new TrackingServer(0);
        GlobalVars.setServerWS(server.getUrl());
        sendPeriod();
        assertTrue(AppHost.runUntil(() -> server.getPositions(GlobalVars.routeCode, AppHost.IMEI).size() == 2));
        assertTrue(AppHost.runUntil(() -> service.positionsQueue.isEmpty()));
    }
}
