/*
 * Collects GPS fixes and uploads them in batches. The listener stores each fix in GlobalVars and
 * appends it to positionsQueue. sendTask is posted on the handler in onCreate and reposts itself
 * after every run, calling sendPositions, which turns a snapshot of the queue into one JSON PUT.
 * The queue and the sending flag are shared by the listener, the timer and the HTTP callbacks, and
 * onDestroy unhooks both the listener and the timer.
 */
package com.lanravik.clustermoto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks the device between the ON and the OFF alarm: it takes GPS updates, hands each to
 * MapsActivity with the "locationUpdate" broadcast, and sends the queued positions to the tracking
 * server every GlobalVars.getMIN_TIMER_SEND() ms.
 */
public class LocationUpdatesService extends Service {

    /**
     * Holds at most GlobalVars.getMaxPositionsQueue() positions, the oldest dropped first. What was
     * sent leaves it only once the server has taken it.
     */
    final LinkedList<ItemPosition> positionsQueue = new LinkedList<>();
    private LocationManager locationManager;
    /**
     * Created in onCreate, so it posts to the looper of the thread that created the service.
     */
    private Handler handler;
    /** A batch still on its way is not sent again alongside. */
    private boolean sending = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored before the broadcast, so a receiver that reads GlobalVars on
            // "locationUpdate" gets this fix and not the previous one.
            GlobalVars.setLastLocation(location);
            sendBroadcast(new Intent("locationUpdate"));
            queuePosition(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendPositions();
            // Reposting itself after each run makes this a repeating timer, one interval after the
            // previous attempt; only removeCallbacks in onDestroy ends it.
            handler.postDelayed(this, GlobalVars.getMIN_TIMER_SEND());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Registered without a Looper, so the listener runs on the looper of the thread calling
        // onCreate, the same one the handler posts to.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GlobalVars.getMinTimeBwUpdates(),
                GlobalVars.getMinDistanceChangeForUpdates(), locationListener);
        // The first send waits one full interval, even if fixes arrive sooner.
        handler.postDelayed(sendTask, GlobalVars.getMIN_TIMER_SEND());
    }

    @Override
    public void onDestroy() {
        // Both must be removed, or the listener and the self-reposting timer would keep feeding
        // and sending the destroyed service's queue.
        locationManager.removeUpdates(locationListener);
        handler.removeCallbacks(sendTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void queuePosition(Location location) {
        ItemPosition position = new ItemPosition();
        position.latitude = location.getLatitude();
        position.longitude = location.getLongitude();
        position.speed = location.getSpeed();
        // Altitude and bearing are truncated toward zero, e.g. 123.9 m becomes 123 and 359.7°
        // becomes 359.
        position.altitude = (int) location.getAltitude();
        position.heading = (int) location.getBearing();
        // Formatted in the device's default time zone, e.g. a fix at 10:15:00 on 1 May 2019
        // becomes "20190501101500". gpsFix, odometer and address are not set here and go out with
        // whatever ItemPosition holds by default.
        position.gpsTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(location.getTime()));
        positionsQueue.add(position);
        // Drops from the front until the cap holds: with a cap of 3 and 3 queued, a fourth fix
        // pushes out the first.
        while (positionsQueue.size() > GlobalVars.getMaxPositionsQueue()) {
            positionsQueue.removeFirst();
        }
    }

    private void sendPositions() {
        // While a request is outstanding the tick is skipped, not deferred.
        if (positionsQueue.isEmpty() || sending) {
            return;
        }
        // A copy, so fixes that arrive during the request are not matched by removeAll on success
        // and go out with the next batch.
        final List<ItemPosition> sent = new ArrayList<>(positionsQueue);
        try {
            String IpAddress = Utils.getMobileIPAddress();
            String Imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            JSONObject jsonItems = new JSONObject();
            jsonItems.put("Code", GlobalVars.routeCode);
            jsonItems.put("Token", Utils.GenerateToken(IpAddress, Imei, MapsActivity.getUTCticks()));
            jsonItems.put("Imei", Imei);
            jsonItems.put("IpAddress", IpAddress);

            JSONArray jsonPositions = new JSONArray();
            for (ItemPosition position : sent) {
                JSONObject jsonPosition = new JSONObject();
                jsonPosition.put("Latitude", position.latitude);
                jsonPosition.put("Longitude", position.longitude);
                jsonPosition.put("Speed", position.speed);
                jsonPosition.put("Altitude", position.altitude);
                jsonPosition.put("Heading", position.heading);
                jsonPosition.put("GpsFix", position.gpsFix);
                jsonPosition.put("GpsTime", position.gpsTime);
                jsonPosition.put("Odometer", position.odometer);
                jsonPosition.put("address", position.address);
                jsonPositions.put(jsonPosition);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("movil", jsonItems);
            jsonObject.put("Positions", jsonPositions);

            // Set only after the JSON is built, so an exception while building leaves the flag
            // false and the next tick tries again.
            sending = true;
            new AsyncHttpClient().put(this, GlobalVars.getURL_REQUEST_QUEUE(),
                    new StringEntity(jsonObject.toString(), "UTF-8"), "application/json", new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            // Removes only entries that were in this batch; any the cap already
                            // dropped in the meantime are simply not found.
                            positionsQueue.removeAll(sent);
                            Utils.putSharedLog("STATE", "Positions sent: " + sent.size(), LocationUpdatesService.this);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // The queue is left untouched, so the same positions are resent on the
                            // next tick, subject to the cap.
                            Utils.putSharedLog("STATE", "Positions not sent: " + statusCode, LocationUpdatesService.this);
                        }

                        @Override
                        public void onFinish() {
                            // Runs after either onSuccess or onFailure, which lets sendPositions
                            // run again.
                            sending = false;
                        }
                    });
        } catch (Exception e) {
            // Any exception while gathering the device data or building the request is only
            // logged; the queue stays for the next tick.
            Utils.putSharedLog("STATE", "Catch sendPositions " + e.toString(), this);
        }
    }
}
