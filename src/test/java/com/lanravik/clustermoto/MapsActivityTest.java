/*
 * Runs MapsActivity under Robolectric, with native graphics so marker icons can be read pixel by
 * pixel, against a local TrackingServer. AppHost.sendPosition posts positions in the same form
 * LocationUpdatesService uses. The activity shows them as promo markers keyed by IMEI in
 * markersPromo, beside six fixed markers and a route line. Reloads are forced by setting
 * refreshCount to 2 and cycling pause and resume, and AppHost.runUntil waits for the activity's
 * asynchronous loads. The tests cover map content, promo parsing, a down server, the menu, the
 * layer button and info windows.
 */
package com.lanravik.clustermoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest {
    private TrackingServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test; its URL goes into GlobalVars before any launch so the
        // activity's requests reach it.
        server = new TrackingServer(0);
        GlobalVars.setServerWS(server.getUrl());
        // The IMEI and permissions are granted before launch, when the activity first needs them.
        AppHost.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsRouteAndFixedMarkers() throws Exception {
        MapsActivity activity = AppHost.launch().get();
        GoogleMap map = AppHost.map(activity);
        // The route line arrives asynchronously, so the test waits for it before reading the
        // markers.
        assertTrue(AppHost.runUntil(() -> !map.getPolylines().isEmpty()));

        List<Marker> markers = map.getMarkers();
        assertEquals(6, markers.size());
        for (int i = 0; i < 6; i++) {
            // The fixed markers are tagged "1" to "6" in the order they were added.
            assertEquals(String.valueOf(i + 1), markers.get(i).getTag());
        }
        assertEquals(0xFF212121, markers.get(0).getIcon().getBitmap().getPixel(50, 50));
        assertEquals(14, map.getPolylines().get(0).getPoints().size());
        LatLng center = map.getCameraPosition().target;
        // The camera centres on the midpoint of the latitude and longitude bounds used here.
        assertEquals((41.2632582 + 42.2451139) / 2, center.latitude, 1e-9);
        assertEquals((1.5043518 + 2.4319417) / 2, center.longitude, 1e-9);
        // The progress bar is hidden once loading has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void promoItemsShowWithIconsAndMoveOnRefresh() throws Exception {
        // Posted before launch, so the first load already finds both devices.
        AppHost.sendPosition("111", 41.5, 2.0, "20190501101500");
        AppHost.sendPosition("222", 41.6, 2.1, "20190501102000");
        ActivityController<MapsActivity> controller = AppHost.launch();
        MapsActivity activity = controller.get();
        // Waits for both markers and for their icons from the server, not just for the markers.
        assertTrue(AppHost.runUntil(() -> activity.markersPromo.size() == 2
                && hasServerIcon(activity.markersPromo.get("111")) && hasServerIcon(activity.markersPromo.get("222"))));
        Marker marker = activity.markersPromo.get("111");
        // The title is the IMEI, then the GPS time as dd-MM-yyyy HH:mm: "20190501101500" becomes
        // "01-05-2019 10:15".
        assertEquals("111\n01-05-2019 10:15", marker.getTitle());
        assertEquals(new LatLng(41.5, 2.0), marker.getPosition());

        AppHost.sendPosition("111", 41.7, 2.2, "20190501103000");
        // refreshCount is set to 2 and pause/resume cycled to get a reload carrying the new
        // position.
        activity.refreshCount = 2;
        controller.pause().resume();
        // The same Marker object is moved and retitled, not replaced.
        assertTrue(AppHost.runUntil(() -> new LatLng(41.7, 2.2).equals(marker.getPosition())));
        assertEquals("111\n01-05-2019 10:30", marker.getTitle());
        // 8 = 6 fixed + 2 promo markers.
        assertEquals(8, AppHost.map(activity).getMarkers().size());
    }

    private static boolean hasServerIcon(Marker marker) {
        // The centre pixel colour the test takes as the icon loaded from the server.
        return marker != null && marker.getIcon().getBitmap().getPixel(50, 50) == 0xFFE65100;
    }

    @Test
    public void readsPromoAnswerOnlyWhenEveryItemIsWhole() throws Exception {
        AppHost.sendPosition("111", 41.5, 2.0, "20190501101500");
        AppHost.sendPosition("222", 41.6, 2.1, "20190501102000");
        String answer = AppHost.put(GlobalVars.getServerWS() + "/WSapp/MCservice.svc/GetPromoItems",
                "{\"movil\":{\"Code\":\"" + GlobalVars.routeCode + "\"}}");
        MapsActivity activity = AppHost.launch().get();
        // readWSresponseItemsPromo is private, so it is reached by reflection.
        Method read = MapsActivity.class.getDeclaredMethod("readWSresponseItemsPromo", String.class);
        read.setAccessible(true);

        ItemPromo[] items = (ItemPromo[]) read.invoke(activity, answer);
        assertEquals(2, items.length);
        // Items keep the server's order, so the second is device "222", with its position and raw
        // GPS time.
        assertEquals("222", items[1].itemDetails.name);
        assertEquals(41.6, items[1].itemPosition.latitude, 0);
        assertEquals("20190501102000", items[1].itemPosition.gpsTime);
        // An answer without Items, with Items null, or with one item lacking the IconURL key
        // yields an empty array, so a single incomplete item discards the whole answer.
        assertEquals(0, ((ItemPromo[]) read.invoke(activity, "{}")).length);
        assertEquals(0, ((ItemPromo[]) read.invoke(activity, "{\"Items\":null}")).length);
        assertEquals(0, ((ItemPromo[]) read.invoke(activity, answer.replaceFirst("\"IconURL\"", "\"Icon\""))).length);
    }

    @Test
    public void serverDownIsOnlyLogged() throws Exception {
        // Stopped before launch, so every request fails.
        server.stop();
        MapsActivity activity = AppHost.launch().get();
        // The failure appears only as a "DeviceState" log line; the activity keeps running with no
        // promo markers.
        assertTrue(AppHost.runUntil(() -> ShadowLog.getLogsForTag("DeviceState").stream()
                .anyMatch(log -> log.msg.startsWith("GetPromoItems ONFAILURE"))));
        assertTrue(activity.markersPromo.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuSavesChoicesAndRefreshesApplyThem() throws Exception {
        AppHost.sendPosition("111", 41.5, 2.0, "20190501101500");
        ActivityController<MapsActivity> controller = AppHost.launch();
        MapsActivity activity = controller.get();
        GoogleMap map = AppHost.map(activity);
        // 6 fixed markers plus 1 promo marker.
        assertTrue(AppHost.runUntil(() -> map.getMarkers().size() == 7));
        TrackingServer other = new TrackingServer(0);
        GlobalVars.setServerWS(other.getUrl());
        AppHost.sendPosition("222", 41.6, 2.1, "20190501102000");
        activity.refreshCount = 2;
        controller.pause().resume();
        // Reaching 8 rather than 7 shows that the marker for "111", which the second server does
        // not know, stays on the map beside "222".
        assertTrue(AppHost.runUntil(() -> map.getMarkers().size() == 8));
        other.stop();

        activity.findViewById(R.id.buttonMenu).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        AppHost.run(100);
        // Row 0 of the menu list reads " Road Map ", spaces included.
        assertEquals(" Road Map ", list.getItemAtPosition(0).toString());
        // Initial choices: the first off, the second and third on.
        assertArrayEquals(new boolean[]{false, true, true},
                new boolean[]{list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2)});
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        // Clicking rows 1 and 2 turns them off, and OK saves both as false in
        // "MyPreferencesRaiderRace".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        SharedPreferences preferences = activity.getSharedPreferences("MyPreferencesRaiderRace", Context.MODE_PRIVATE);
        assertFalse(preferences.getBoolean("showitems", true));
        assertFalse(preferences.getBoolean("lockscreen", true));

        activity.refreshCount = 2;
        controller.pause().resume();
        AppHost.run(200);
        // With showitems off, the reload removes both promo markers and leaves the 6 fixed ones.
        assertEquals(6, map.getMarkers().size());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        AppHost.run(200);
        // With lockscreen off, each resume clears FLAG_KEEP_SCREEN_ON, even after it was set by
        // hand.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A new launch reads the saved choices back as all false.
        assertArrayEquals(new boolean[]{false, false, false}, AppHost.launch().get().selectedItemsBool);
    }

    @Test
    public void layersSwitchNormalAndHybrid() throws Exception {
        MapsActivity activity = AppHost.launch().get();
        GoogleMap map = AppHost.map(activity);
        activity.findViewById(R.id.btnLayers).performClick();
        // The first press of the layers button gives the hybrid map, the second returns to normal.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.btnLayers).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void infoWindowsShowPointsAndPromoTitles() throws Exception {
        AppHost.sendPosition("111", 41.5, 2.0, "20190501101500");
        MapsActivity activity = AppHost.launch().get();
        GoogleMap map = AppHost.map(activity);
        assertTrue(AppHost.runUntil(() -> activity.markersPromo.size() == 1));
        View mapView = activity.findViewById(R.id.map);
        int[] names = {R.string.nom_marker1, R.string.nom_marker2, R.string.nom_marker3,
                R.string.nom_marker4, R.string.nom_marker5, R.string.nom_marker6};
        int[] colours = {0xFF424242, 0xFF8D6E63, 0xFF283593, 0xFF558B2F, 0xFF0288D1, 0xFF9E9D24};
        for (int i = 0; i < 6; i++) {
            map.getMarkers().get(i).showInfoWindow();
            // Each fixed marker's info window shows its name string and an image whose pixel at
            // (5, 5) has that marker's colour.
            assertEquals(activity.getString(names[i]), ((TextView) mapView.findViewById(R.id.markertitle)).getText().toString());
            ImageView image = mapView.findViewById(R.id.markerimage);
            assertEquals(colours[i], ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        }
        activity.markersPromo.get("111").showInfoWindow();
        // The promo info window title has a space where the marker title has a newline.
        assertEquals("111 01-05-2019 10:15", ((TextView) mapView.findViewById(R.id.tvMarkerTitle)).getText().toString());
        assertTrue(activity.markersPromo.get("111").isInfoWindowShown());
    }
}
