/*
 * Shows a map of a fixed route with six landmark markers and promotional items fetched from a web
 * service. onCreate wires the buttons, loads saved options into selectedItemsBool and starts the
 * permission chain. onMapReady adds the fixed markers and the info window adapter; once the map
 * has loaded, loadRouteTask draws the KML route, fits the camera, sends the first item request and
 * moves the map controls. From onResume a timer calls refreshMap every ten seconds on the UI
 * thread to re-request items and update markersPromo by item name, while locationReceiver keeps
 * mCurrentLocation current.
 */
package com.lanravik.clustermoto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.kml.KmlLayer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, LoadImageTask.Listener{

    /**
     * Set in onMapReady. refreshMap and locationReceiver wrap their map calls in catch blocks that
     * log and drop the failure if the map is still null.
     */
    private GoogleMap mMap;
    /**
     * The last parsed response of the item service. Each successful call replaces it whole, and
     * onImageLoaded indexes into it by position to find a marker's name.
     */
    ItemPromo[] itemsPromoArray;
    ImageView layersButton;
    Button btnMenu, registerButton;
    RelativeLayout relativeMenu;
    AlertDialog infodialog, menudialog;
    /**
     * True while the map shows the normal type; the layers button flips it together with the map
     * type.
     */
    Boolean streetView = true;
    LatLng[] positions1000 = {new LatLng(41.39510015, 2.17060874), new LatLng(41.39606256, 2.17203392), new LatLng(41.39610367, 2.17337645), new LatLng(41.39528891, 2.17480774),new LatLng(41.39550369, 2.17569228)};
    SharedPreferences sharedpreferences;
    /**
     * Preference key whose stored string marks the device as registered; a missing or empty value
     * keeps the register button visible.
     */
    String registerShared = "registerMotovolta";
    ImageButton btnInfo;
    /**
     * Promo markers keyed by item name, so a refresh can move an existing marker instead of adding
     * a second one. clearMarkersPromo replaces it with a new map.
     */
    HashMap<String, Marker> markersPromo = new HashMap<String, Marker>();
    /**
     * Options shared with the multi-choice dialog. Index 0 is saved as "zoomauto" and makes the
     * camera follow the current location, index 1 ("showitems") controls fetching and showing
     * promo items, and index 2 ("lockscreen") keeps the screen on. The dialog writes to this same
     * array, so a change takes effect at the next tick even before OK is pressed; only OK saves
     * it.
     */
    final boolean[] selectedItemsBool = {false, true, true}; //setZoomAuto, setItemsShow, setLockScreen
    int updateTime = 20000;
    /**
     * The six fixed landmark markers from showMarkers, in tag order "1" to "6".
     */
    List<Marker> markersDevices = new ArrayList<>();
    /**
     * Counts timer ticks in refreshMap; it is never reset, so only the first two ticks in the
     * activity's life are skipped.
     */
    int refreshCount = 0;
    View mCustomMarkerView;
    /**
     * Created anew in each onResume and cancelled in onPause; a cancelled Timer cannot be
     * scheduled again, hence a fresh one every time.
     */
    private Timer autoUpdate;
    ProgressBar progressBar;
    XmlPullParserFactory pullParserFactory;
    /**
     * Last location pushed by locationReceiver; it stays null until the first "locationUpdate"
     * broadcast arrives, and that choice decides which branch refreshMap takes.
     */
    Location mCurrentLocation;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // getMapAsync calls onMapReady later on the UI thread, so the map is not usable anywhere
        // in onCreate.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        registerButton = findViewById(R.id.btnRegister);
        btnMenu = findViewById(R.id.buttonMenu);
        layersButton = findViewById(R.id.btnLayers);
        btnInfo = findViewById(R.id.btnInfo);
        relativeMenu = findViewById(R.id.relativeButtonMenu);
        progressBar = findViewById(R.id.progressBar);

        // The button and its surrounding layout open the same options dialog, so a tap just beside
        // the button also works.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSpinner();
            }
        });

        relativeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSpinner();
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAlertInfo();
            }
        });

        // On Android 6.0 and later, each creation opens the system screen that asks the user to
        // exempt this package from battery optimization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:"+getPackageName()));
            startActivity(intent);
        }

        // Stored options override the array's initial values; the defaults given here (off, on,
        // on) apply only until the user first presses OK in the options dialog.
        sharedpreferences = getSharedPreferences("MyPreferencesRaiderRace", Context.MODE_PRIVATE);
        selectedItemsBool[0] = sharedpreferences.getBoolean("zoomauto", false);
        selectedItemsBool[1] = sharedpreferences.getBoolean("showitems", true);
        selectedItemsBool[2] = sharedpreferences.getBoolean("lockscreen", true);
        String registered = sharedpreferences.getString(registerShared, "");
        Log.i("DeviceState", "Registered: " + registered);
        // A missing key and an empty string are both treated as not registered, because getString
        // returns the "" default when the key is absent.
        if(registered.equals("")){
            registerButton.setVisibility(View.VISIBLE);
        }
        mCustomMarkerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_marker, null);

        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the hybrid and the normal map type; the click handler requires
                // onMapReady to have set mMap already.
                if (streetView){
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    streetView = false;
                }else{
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    streetView = true;
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration needs the phone-state permission first. If it is missing, the tap
                // only requests it, and the user taps again after granting it to reach the legal
                // notice.
                if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions(MapsActivity.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 115);
                } else {
                    showAlertLegalNotice(R.string.LegalNoticeTitle, R.string.LegalNoticeContent);
                }
            }
        });

        // Permissions are requested one at a time: phone state (113) first, then fine location
        // (112). onRequestPermissionsResult continues this chain, and Utils.setAlarmON runs only
        // once both are held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 113);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
        }
        else{
            try {
                Utils.setAlarmON(this);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defers the route loading until the map has finished rendering, so that the camera fit in
     * centerZoomRoute and the control lookups in moveMyLocationButton work on a laid-out map view.
     */
    private void setOnMapLoad() {
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onMapLoaded() {
                try {
                    // Starting the task shows the progress bar in onPreExecute; if starting it
                    // throws, the bar is hidden here instead so that it does not stay on screen.
                    new loadRouteTask().execute();
                }catch (Exception e){
                    Log.e("DeviceState", "Catch setOnMapLoad() " + e.toString());
                    setProgressBar(false);
                }
            }
        });
        mMap.getUiSettings().setRotateGesturesEnabled(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void moveMyLocationButton(){
        Resources r = getResources();
        // A top margin of 115 dp and a left margin of 10 dp are converted to pixels; on a display
        // with density 2.0 they become 230 px and 20 px.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 115, r.getDisplayMetrics()
        );

        int left = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()
        );

        View mapView = findViewById(R.id.map);

        // Map controls are looked up by the internal view ids of the map fragment
        View zoomControls = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));

        // The first control reuses btnMyLocation's layout params unchanged; the second reuses
        // btnMyLocation2's after their margins are set below.
        RelativeLayout.LayoutParams localParams = (RelativeLayout.LayoutParams) mapView.findViewById(R.id.btnMyLocation).getLayoutParams();

        View zoomControls2 = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("5"));

        RelativeLayout.LayoutParams localParams2 = (RelativeLayout.LayoutParams) mapView.findViewById(R.id.btnMyLocation2).getLayoutParams();
        localParams2.setMargins(left, px, 0, 0);
        zoomControls2.setLayoutParams(localParams2);

        zoomControls.setLayoutParams(localParams);
    }

    /**
     * Builds a new dialog on each open from selectedItemsBool, so it always opens with the current
     * option state. The three labels follow the array indexes 0, 1 and 2.
     */
    private void setSpinner(){
        CharSequence[] items = {" Road Map ", " " + getString(R.string.showitems) + " ", " " + getString(R.string.screenlock) + " "};
        menudialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_activity_maps))
                .setMultiChoiceItems(items, selectedItemsBool, new DialogInterface.OnMultiChoiceClickListener() {
                    // The checked state is stored as it comes, which amounts to
                    // selectedItemsBool[selected] = isChecked.
                    public void onClick(DialogInterface dialog, int selected, boolean isChecked) {
                        if (isChecked) {
                            selectedItemsBool[selected] = true;
                        } else {
                            selectedItemsBool[selected] = false;
                        }
                    }
                })
                // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // commit writes synchronously; the three keys are the ones onCreate reads,
                        // so the choices survive a restart.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("zoomauto", selectedItemsBool[0]);
                        editor.putBoolean("showitems", selectedItemsBool[1]);
                        editor.putBoolean("lockscreen", selectedItemsBool[2]);
                        editor.commit();
                    }
                })
                .create();
        menudialog.show();
    }

    private void setAlertInfo(){
        // Opens the information screen; no result comes back.
        startActivity(new Intent(this, InfoActivity.class));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i("DeviceState", "OnMapReady");
        setProgressBar(true);
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(false);
        setOnMapLoad();
        showMarkers();
        setUpInfoWindows();
    }

    @Override
    protected void onStart() {
        Log.i("DeviceState", "onStart MapsShowActivity");
        super.onStart();
    }
    @Override
    protected void onPause() {
        // Stops the refreshMap ticks while the activity is paused; onResume creates a new timer,
        // so the two calls must stay paired.
        autoUpdate.cancel();
        super.onPause();
        Log.i("DEVICESTATE", "onPause");
    }

    @Override
    protected void onStop() {
        Log.i("DEVICESTATE", "onStop ManageCommMethodActivity");
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch absorbs that case.
        try {
            unregisterReceiver(this.locationReceiver);
        } catch (Exception e){
            Log.i("Catch", "Catch on Stop Activity");
        }
    }

    @Override
    protected void onResume() {
        try{

        super.onResume();
        Log.i("DeviceState", "onResume");
            // Registering here and unregistering in onStop means location broadcasts are handled
            // only between resume and stop.
            registerReceiver(this.locationReceiver, locationReceiverIntentFilter());
            autoUpdate = new Timer();
        // The first run comes at once (delay 0), then one every 10000 ms. Each run hops to the UI
        // thread because map and marker calls must be made there.
        autoUpdate.schedule( new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DeviceState", " autoUpdate.schedule");
                        refreshMap();
                    }
                });
            }
        }, 0, 10000);
        } catch(Exception e){
            e.printStackTrace();
            Log.i("DeviceState", "Catch onResume() " + e.toString());
        }
    }

    /**
     * Runs on each timer tick, on the UI thread. Because refreshCount starts at 0, the first two
     * ticks (at 0 s and 10 s) only increment it, so the first real refresh happens about 20 s
     * after the first onResume.
     */
    private void refreshMap(){
        Log.i("DeviceState", "refreshMap");
        if(refreshCount >= 2) {
            Log.i("DeviceState", "IN");
            try {
                float currentZoomLevel = mMap.getCameraPosition().zoom;

                if (mCurrentLocation != null) {

                    // With a known location, a request is started if either zoom-follow or
                    // show-items is on. creaJsonItemsRefresh checks show-items again, so
                    // zoom-follow alone sends nothing.
                    if(selectedItemsBool[0] || selectedItemsBool[1]) {
                        creaJsonItemsRefresh();
                    }
                    if(selectedItemsBool[0])
                    {
                        // Recentres on the last known location and keeps the current zoom level.
                        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), currentZoomLevel);
                        mMap.animateCamera(camera);
                    }

                    // Item markers are removed when show-items is off; the request above was
                    // already skipped in that case.
                    if(!selectedItemsBool[1]){
                        clearMarkersPromo();
                    }

                } else {
                    // Without a location, items are fetched or cleared by the show-items option
                    // alone, and the camera is not moved.
                    if(selectedItemsBool[1]) {
                        creaJsonItemsRefresh();
                    } else{
                        clearMarkersPromo();
                    }
                }

                // Applied on every tick, so toggling the lock-screen option in the dialog takes
                // effect within one period.
                setWakeLock(selectedItemsBool[2]);

            } catch (Exception e){
                Log.i("DeviceState", "Catch refreshMap() " + e.toString());
            }
        }
        refreshCount++;
    }

    /**
     * The guard on itemsPromoArray skips the work before any item response has arrived, while
     * markersPromo is still empty.
     */
    private void clearMarkersPromo(){
        if (itemsPromoArray != null) {
            // Every promo marker on the map is removed, also those of names that the last received
            // array no longer holds. The map is then replaced, so later ticks find nothing left.
            for(Marker marker : markersPromo.values()) {
                marker.remove();
            }
            markersPromo = new HashMap<String, Marker>();
        }
    }

    private void clearMap(){
        Log.i("DeviceState", "ClearMap()");
        Log.i("DeviceState", "MarkersPromo length: " + markersPromo.size());
        for(int i =0; i < markersPromo.size(); i++){
            markersPromo.get(i).remove();
        }
        markersPromo.clear();
    }

    /**
     * Fits the camera to a fixed set of route points with 100 px padding. A bounds update needs a
     * map view that has a size; that holds here because this runs after the map has loaded.
     */
    private void centerZoomRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(new LatLng(41.350838, 2.120003));
        builder.include(new LatLng(41.3499957, 2.1206893));
        builder.include(new LatLng(41.2632582, 1.6336224));
        builder.include(new LatLng(41.7295759, 1.5043518));
        builder.include(new LatLng(42.0938886, 1.8497404));
        builder.include(new LatLng(42.2451139, 1.9785282));
        builder.include(new LatLng(42.2451031, 1.9785738));
        builder.include(new LatLng(42.1872603, 2.0240108));
        builder.include(new LatLng(42.1190233, 2.1026543));

        builder.include(new LatLng(42.0039195, 2.2960956));
        builder.include(new LatLng(41.9671602, 2.411848));
        builder.include(new LatLng(41.8761408, 2.2819804));
        builder.include(new LatLng(41.7062649, 2.4319417));
        builder.include(new LatLng(41.3509101, 2.1199042));

        LatLngBounds bounds = builder.build();

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,100));
    }

    /**
     * Matches only the custom "locationUpdate" action, the same string that locationReceiver
     * compares against.
     */
    private static IntentFilter locationReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("locationUpdate");

        return intentFilter;
    }

    /**
     * On each "locationUpdate" broadcast, copies the last location from GlobalVars, recentres the
     * camera when zoom-follow is on, and turns on the my-location layer. setMyLocationEnabled
     * needs a location permission, hence the check first. The location is stored before that
     * check, so refreshMap sees it even when the check returns early.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                Log.i("DeviceState", "locationReceiver");
                if (intent.getAction().equals("locationUpdate")) {
                    mCurrentLocation = GlobalVars.getLastLocation();
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Utils.putSharedLog("DeviceState", "No Permission: ", MapsActivity.this);
                        return;
                    }

                    // Recentres as soon as the broadcast arrives instead of waiting for the next
                    // timer tick.
                    if (selectedItemsBool[0]) {
                        float currentZoomLevel = mMap.getCameraPosition().zoom;
                        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), currentZoomLevel);
                        mMap.animateCamera(camera);
                    }
                    mMap.setMyLocationEnabled(true);
                }

            }catch (Exception e){
                e.printStackTrace();
                Log.i("DeviceState", "Catch BroadcastReceiver " + e.toString());
            }
        }
    };




    /**
     * Sends the item request and, on success, replaces itemsPromoArray and adds one marker per
     * item. It is used for the first load, after the route; invokeWSitemsRefresh is the variant
     * the timer uses.
     */
    public void invokeWSitems(final String methodo, JSONObject parameters) {
        AsyncHttpClient client = new AsyncHttpClient();
        StringEntity entity = null;
        try {
            entity = new StringEntity(parameters.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = null;
        // matches is a full-string regex match, so only exactly "GetPromoItems" sets a URL; any
        // other name leaves url null.
        if (methodo.matches("GetPromoItems") ) {
            url = GlobalVars.getServerWS() + "/WSapp/MCservice.svc/GetPromoItems";
        }

        Utils.putSharedLog("DeviceState", "JSONPromoItems", this);
        Utils.putSharedLog("DeviceState", url, this);
        // Sent as a PUT whose body is the JSON text in UTF-8 with content type application/json;
        // the activity is passed as the context.
        client.put(this, url, entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("DeviceState", "GetPromoItems ONSUCCESS " + responseString);
                // readWSresponseItemsPromo never returns null, so the toString and showItemsPromo
                // below still run after an empty or failed parse and simply show nothing.
                itemsPromoArray = readWSresponseItemsPromo(responseString);
                Utils.putSharedLog("DeviceState", "itemsPromoArray: " + itemsPromoArray.toString(), MapsActivity.this);
                try {
                    showItemsPromo();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.i("DeviceState", "Catch invokeWSitems " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("DeviceState", "GetPromoItems ONFAILURE " + responseString);
            }

            // Keeps the handler in asynchronous mode; the setter below ignores any request to
            // change it.
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {
            }
        });
    }

    /**
     * Sends the same request as invokeWSitems, but merges the response into the existing markers
     * by name through showItemsPromoRefresh.
     */
    public void invokeWSitemsRefresh(final String methodo, JSONObject parameters) {
        AsyncHttpClient client = new AsyncHttpClient();
        StringEntity entity = null;
        try {
            entity = new StringEntity(parameters.toString(), "UTF-8");
        } catch (Exception e) {
            Log.e("DeviceState", "Catch GetPromoItems " + e.toString());
            e.printStackTrace();
        }
        String url = null;
        if (methodo.matches("GetPromoItems") ) {
            url = GlobalVars.getServerWS() + "/WSapp/MCservice.svc/GetPromoItems";
        }

        Utils.putSharedLog("DeviceState", "JSONPromoItems", this);
        Utils.putSharedLog("DeviceState", url, this);
        client.put(this, url, entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("DeviceState", "GetPromoItems ONSUCCESS " + responseString);
                itemsPromoArray = readWSresponseItemsPromo(responseString);
                Utils.putSharedLog("DeviceState", "itemsPromoArray: " + itemsPromoArray.toString(), MapsActivity.this);
                try {
                    // An empty array, from no items or a parse failure, leaves the current markers
                    // as they are instead of touching them.
                    if (itemsPromoArray.length > 0)
                        showItemsPromoRefresh();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.i("DeviceState", "Catch invokeWSitems " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("DeviceState", "GetPromoItems ONFAILURE " + responseString);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {
            }
        });
    }

    /**
     * Builds the body {"movil": {Code, Token, Imei, IpAddress}} and sends it only when show-items
     * is on. Utils.GenerateToken derives the token from the IP, the device id and getUTCticks().
     * Any exception, such as reading the device id without the phone-state permission, is caught
     * and only logged, and then no request is sent.
     */
    public void creaJsonItems(){
        try {
            if (selectedItemsBool[1])
            {

                String IpAddress = Utils.getMobileIPAddress();
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String Imei = telephonyManager.getDeviceId();

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonItems = new JSONObject();

                jsonItems.put("Code", GlobalVars.routeCode);
                jsonItems.put("Token", Utils.GenerateToken(IpAddress, Imei, getUTCticks()));
                jsonItems.put("Imei", Imei);
                jsonItems.put("IpAddress", IpAddress);


                jsonObject.put("movil", jsonItems);

                invokeWSitems("GetPromoItems", jsonObject);
            }

        }catch (Exception e){
            Utils.putSharedLog("CreaJson Truned", "Catch CreaJsonItems", MapsActivity.this);
        }

    }

    /**
     * Same as creaJsonItems except that it sends through invokeWSitemsRefresh; refreshMap calls it
     * on active ticks.
     */
    public void creaJsonItemsRefresh(){
        try {
            if (selectedItemsBool[1])
            {

                String IpAddress = Utils.getMobileIPAddress();
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String Imei = telephonyManager.getDeviceId();

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonItems = new JSONObject();

                jsonItems.put("Code", GlobalVars.routeCode);
                jsonItems.put("Token", Utils.GenerateToken(IpAddress, Imei, getUTCticks()));
                jsonItems.put("Imei", Imei);
                jsonItems.put("IpAddress", IpAddress);


                jsonObject.put("movil", jsonItems);

                invokeWSitemsRefresh("GetPromoItems", jsonObject);
            }

        }catch (Exception e){
            Utils.putSharedLog("CreaJson Truned", "Catch CreaJsonItems", MapsActivity.this);
        }

    }

    /**
     * For each item, a marker with the same name is moved and retitled if it exists; otherwise a
     * new marker is added and its icon loaded. Markers whose names are missing from the response
     * stay on the map.
     */
    private void showItemsPromoRefresh() throws ParseException {

        try {
            for (int i = 0; i < itemsPromoArray.length; i++) {

                final Double latitude = itemsPromoArray[i].itemPosition.latitude;
                final Double longitude = itemsPromoArray[i].itemPosition.longitude;

                final String Name = itemsPromoArray[i].itemDetails.name;
                String gpsTime = itemsPromoArray[i].itemPosition.gpsTime;
                // gpsTime is parsed with the compact server pattern and shown as "dd-MM-yyyy
                // HH:mm" in the marker title. A ParseException on any item jumps to the outer
                // catch, so that item and all later ones are skipped on this tick, while earlier
                // ones have already been posted.
                DateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmmSS");
                DateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                java.util.Date date = dateFormat1.parse(gpsTime);
                final String dateStr = dateFormat2.format(date);
                // Copies i into a final local so that the posted Runnable reads its own item's
                // index and not the loop variable.
                final int finalI = i;
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (markersPromo.get(Name) != null) {
                                // Updated marker
                                markersPromo.get(Name).setPosition(new LatLng(latitude, longitude));
                                markersPromo.get(Name).setTitle(Name + "\n" + dateStr);
                                // Calling showInfoWindow again redraws an open window so that it
                                // shows the new title and time.
                                if (markersPromo.get(Name).isInfoWindowShown())
                                    markersPromo.get(Name).showInfoWindow();
                            } else {
                                // New marker
                                Bitmap markerImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_friends_blue)).getBitmap();
                                // The blue placeholder is scaled to 100x100 px and replaced by the
                                // downloaded image when LoadImageTask reports back to
                                // onImageLoaded.
                                Bitmap icon = Bitmap.createScaledBitmap(markerImage, 100, 100, false);

                                markersPromo.put(Name, mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(latitude, longitude))
                                        .icon(BitmapDescriptorFactory.fromBitmap(icon))
                                        .rotation(360)
                                        .title(Name + "\n" + dateStr)));
                                // A tag of the form "<index>/promoitem" never equals "1" to "6",
                                // so the info window adapter shows these markers with the default
                                // layout and their title.
                                markersPromo.get(Name).setTag(finalI + "/promoitem");
                                // Passes the item's icon URL and its array index as a string;
                                // onImageLoaded gets the index back and uses it to find the marker
                                // by name.
                                new LoadImageTask(MapsActivity.this).execute(itemsPromoArray[finalI].iconURL, String.valueOf(finalI));
                            }
                        } catch (Exception e) {
                            Log.e("DeviceState", "Catch showItemsPromoRefresh inside " + e.toString());
                        }
                    }
                });
            }

        } catch (Exception e){
            Log.e("DeviceState", "Catch showItemsPromoRefresh " + e.toString());
        }
    }

    /**
     * Version for the first load: adds a new marker for each item and stores it under the item's
     * name, without looking for an existing one. The date handling and the failure path are the
     * same as in showItemsPromoRefresh.
     */
    private void showItemsPromo() throws ParseException {
        try {
            for (int i = 0; i < itemsPromoArray.length; i++) {

                final Double latitude = itemsPromoArray[i].itemPosition.latitude;
                final Double longitude = itemsPromoArray[i].itemPosition.longitude;

                final String Name = itemsPromoArray[i].itemDetails.name;
                String gpsTime = itemsPromoArray[i].itemPosition.gpsTime;
                DateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmmSS");
                DateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                java.util.Date date = dateFormat1.parse(gpsTime);
                final String dateStr = dateFormat2.format(date);

                final int finalI = i;
                runOnUiThread(new Runnable() {
                    public void run() {

                        Bitmap markerImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_friends_blue)).getBitmap();
                        Bitmap icon = Bitmap.createScaledBitmap(markerImage, 100, 100, false);

                        markersPromo.put(Name, mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(latitude, longitude))
                                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                                .rotation(360)
                                .title(Name + "\n" + dateStr)));
                        markersPromo.get(Name).setTag(finalI + "/promoitem");
                        new LoadImageTask(MapsActivity.this).execute(itemsPromoArray[finalI].iconURL, String.valueOf(finalI));
                    }
                });
            }
        }catch (Exception e) {
            Log.i("DeviceState", "Catch showItemsPromo " + e.toString());
        }
    }

    /**
     * Draws the route from a raw KML resource, then fits the camera to the fixed route points. Any
     * failure hides the progress bar; the nested try guards the logging and hiding step itself.
     */
    private void readKMLroute() throws IOException, XmlPullParserException {
        try {
            KmlLayer layer = new KmlLayer(mMap,R.raw.ruta_motovolta_no_markers, getApplicationContext());
            layer.addLayerToMap();
            centerZoomRoute();
        } catch (Exception e) {
            try {
                Log.e("DeviceState", "catch Map onClick: " + e.toString());
                setProgressBar(false);
            } catch (Exception e2) {
                Log.i("DeviceState", "Catch readKMLroute " + e2.toString());
            }
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, int index) {
        try{
            Bitmap icon = Bitmap.createScaledBitmap(bitmap, 100, 100, false);

            markersPromo.get(itemsPromoArray[index].itemDetails.name).setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        } catch (Exception e){

        }
    }

    @Override
    public void onError() {

    }

    /**
     * Turns the service answer into items. isNull is true both for a missing "Items" key and for a
     * JSON null, and either gives an empty result. Any missing or mistyped field throws
     * JSONException and discards the whole array, not just that item: three items with the second
     * lacking "Speed" give an empty array.
     */
    private ItemPromo[] readWSresponseItemsPromo(String JSONresult) {
        // Starts empty so that every path that creates no items returns an empty array, never
        // null.
        ItemPromo[] respuesta = new ItemPromo[0];

        try {
            JSONObject jsonRootObject = new JSONObject(JSONresult);
            if (!jsonRootObject.isNull("Items")) {
                JSONArray jsonArray = jsonRootObject.getJSONArray("Items");
                if (jsonArray != null && jsonArray.length() > 0) {
                    respuesta = new ItemPromo[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItemPromo = jsonArray.getJSONObject(i);

                        ItemPromo itemPromo = new ItemPromo();
                        itemPromo.iconURL = jsonItemPromo.getString("IconURL");
                        itemPromo.itemIcon = jsonItemPromo.getInt("ItemIcon");
                        itemPromo.itemType = jsonItemPromo.getInt("ItemType");

                        JSONObject jsonItemDetails = jsonItemPromo.getJSONObject("ItemDetails");
                        ItemDetails itemDetails = new ItemDetails();
                        itemDetails.blogURL = jsonItemDetails.getString("BlogURL");
                        itemDetails.imageURL = jsonItemDetails.getString("ImageURL");
                        itemDetails.infoTxt = jsonItemDetails.getString("InfoTxt");
                        itemDetails.name = jsonItemDetails.getString("Name");
                        itemDetails.videoURL = jsonItemDetails.getString("VideoURL");
                        itemPromo.itemDetails = itemDetails;

                        JSONObject jsonItemPosition = jsonItemPromo.getJSONObject("ItemPosition");
                        ItemPosition itemPosition = new ItemPosition();
                        itemPosition.altitude = jsonItemPosition.getInt("Altitude");
                        itemPosition.heading = jsonItemPosition.getInt("Heading");
                        itemPosition.gpsFix = jsonItemPosition.getInt("GpsFix");
                        itemPosition.gpsTime = jsonItemPosition.getString("GpsTime");
                        itemPosition.address = jsonItemPosition.getString("address");
                        itemPosition.latitude = jsonItemPosition.getDouble("Latitude");
                        itemPosition.longitude = jsonItemPosition.getDouble("Longitude");
                        itemPosition.odometer = jsonItemPosition.getDouble("Odometer");
                        itemPosition.speed = jsonItemPosition.getDouble("Speed");
                        itemPromo.itemPosition = itemPosition;

                        respuesta[i] = itemPromo;

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reset to empty even if some slots were already filled, so a partly filled array is
            // never returned.
            respuesta = new ItemPromo[0];
            Utils.putSharedLog("STATE", "Catch s " + e.toString(), MapsActivity.this);
        }
        return respuesta;
    }

    /**
     * Converts the current time into units of 100 ns (milliseconds times 10000) and adds a fixed
     * offset. For currentTimeMillis 1000 the result is 10000000 + 621355968000000000 =
     * 621355968010000000, far inside the long range.
     */
    public static long getUTCticks(){
        return (System.currentTimeMillis() * 10000) + 621355968000000000L;
    }

    /**
     * Shows the legal notice with title t and message m, both string resource ids. Back presses
     * and outside taps cannot close it, so the user either accepts, which opens RegisterActivity,
     * or cancels.
     */
    public void showAlertLegalNotice(int t, int m){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(t);
        dialog.setMessage(m);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.acceptLegalNotice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MapsActivity.this, RegisterActivity.class);
                startActivity(intent);
                dialog.cancel();
            }
        });

        dialog.setNegativeButton(getString(R.string.cancelLegalNotice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 112: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Utils.setAlarmON(this);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 113: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                    }
                    else{
                        try {
                            Utils.setAlarmON(this);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the display on only while this window is visible; clearing it
     * brings back the normal screen timeout.
     */
    private void setWakeLock(Boolean set)
    {
        try {
            if (set) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e){

        }
    }

    /**
     * Adds the six fixed landmark markers with icons scaled to 100, 80 or 90 px and tags "1" to
     * "6"; setUpInfoWindows uses these tags to pick each window's title and picture. Each tag is
     * set right after its add call, through the last element of the list.
     */
    private void showMarkers(){
        Bitmap icon1 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.logo_ace_cafe)).getBitmap(), 100, 100, false);
        markersDevices.add(mMap.addMarker(new MarkerOptions()
                .position(new LatLng( 41.350794, 2.120135))
                .icon(BitmapDescriptorFactory.fromBitmap(icon1))
                .rotation(360)));
        markersDevices.get(markersDevices.size()-1).setTag("1");

        Bitmap icon2 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pf)).getBitmap(), 80, 80, false);
        markersDevices.add(mMap.addMarker(new MarkerOptions()
                .position(new LatLng( 41.380632, 1.610222))
                .icon(BitmapDescriptorFactory.fromBitmap(icon2))
                .rotation(360)));
        markersDevices.get(markersDevices.size()-1).setTag("2");

        Bitmap icon3 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pc1)).getBitmap(), 90, 90, false);
        markersDevices.add(mMap.addMarker(new MarkerOptions()
                .position(new LatLng( 41.793898, 1.632281))
                .icon(BitmapDescriptorFactory.fromBitmap(icon3))
                .rotation(360)));
        markersDevices.get(markersDevices.size()-1).setTag("3");

        Bitmap icon4 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pf)).getBitmap(), 80, 80, false);
        markersDevices.add(mMap.addMarker(new MarkerOptions()
                .position(new LatLng( 42.227238, 1.945590))
                .icon(BitmapDescriptorFactory.fromBitmap(icon4))
                .rotation(360)));
        markersDevices.get(markersDevices.size()-1).setTag("4");

        Bitmap icon5 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pc2)).getBitmap(), 90, 90, false);
        markersDevices.add(mMap.addMarker(new MarkerOptions()
                .position(new LatLng( 41.967217, 2.411754))
                .icon(BitmapDescriptorFactory.fromBitmap(icon5))
                .rotation(360)));
        markersDevices.get(markersDevices.size()-1).setTag("5");

        Bitmap icon6 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pf)).getBitmap(), 80, 80, false);
        markersDevices.add(mMap.addMarker(new MarkerOptions()
                .position(new LatLng(41.816700,  2.305200))
                .icon(BitmapDescriptorFactory.fromBitmap(icon6))
                .rotation(360)));
        markersDevices.get(markersDevices.size()-1).setTag("6");
    }

    /**
     * Installs one adapter for all markers; it chooses the window contents by the marker's tag.
     */
    private void setUpInfoWindows() {
        Log.i("DeviceState", "setUpInfoWindows");

        // Setting a custom info window adapter for the google map
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {

                View v = null;
                final LatLng pos = marker.getPosition();

                // Tags "1" to "6" come from showMarkers and get the landmark layout with a fixed
                // string and picture at 300 px width; every other tag, such as a promo marker,
                // falls to the last branch.
                if(marker.getTag().equals("1")){
                    v = getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                    TextView title = v.findViewById(R.id.markertitle);
                    title.setText(Html.fromHtml(getString(R.string.nom_marker1)));
                    ImageView imageview = v.findViewById(R.id.markerimage);
                    imageview.setImageResource(R.drawable.salida_llegada);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                } else if(marker.getTag().equals("2")){
                    v = getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                    TextView title = v.findViewById(R.id.markertitle);
                    title.setText(Html.fromHtml(getString(R.string.nom_marker2)));
                    ImageView imageview = v.findViewById(R.id.markerimage);
                    imageview.setImageResource(R.drawable.castell_sant_marti);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                } else if(marker.getTag().equals("3")){
                    v = getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                    TextView title = v.findViewById(R.id.markertitle);
                    title.setText(Html.fromHtml(getString(R.string.nom_marker3)));
                    ImageView imageview = v.findViewById(R.id.markerimage);
                    imageview.setImageResource(R.drawable.observatori_astronomic);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                } else if(marker.getTag().equals("4")){
                    v = getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                    TextView title = v.findViewById(R.id.markertitle);
                    title.setText(Html.fromHtml(getString(R.string.nom_marker4)));
                    ImageView imageview = v.findViewById(R.id.markerimage);
                    imageview.setImageResource(R.drawable.mirado_st_joan);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                } else if(marker.getTag().equals("5")){
                    v = getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                    TextView title = v.findViewById(R.id.markertitle);
                    title.setText(Html.fromHtml(getString(R.string.nom_marker5)));
                    ImageView imageview = v.findViewById(R.id.markerimage);
                    imageview.setImageResource(R.drawable.panta_sau);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                } else if(marker.getTag().equals("6")){
                    v = getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                    TextView title = v.findViewById(R.id.markertitle);
                    title.setText(Html.fromHtml(getString(R.string.nom_marker6)));
                    ImageView imageview = v.findViewById(R.id.markerimage);
                    imageview.setImageResource(R.drawable.el_brull);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                } else {
                    // Promo markers show their own title, name and time, parsed as HTML in the
                    // default layout at 250 px width.
                    v = getLayoutInflater().inflate(R.layout.default_marker_info, null);
                    TextView title1 = v.findViewById(R.id.tvMarkerTitle);
                    title1.setText(Html.fromHtml(marker.getTitle()));

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                }


                return v;
            }

        });
    }

    /**
     * Loads the route and the first items after the map has rendered, with the progress bar shown
     * from onPreExecute until onPostExecute.
     */
    class loadRouteTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.w("DeviceState", "onPreExecute ");
            setProgressBar(true);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                setProgressBar(false);
                Log.w("DeviceState", "onPostExecute ");
            } catch(Exception e){
                Log.e("DeviceState", "catch laodRouteTask: " + e.toString());
            }

            super.onPostExecute(result);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        protected Boolean doInBackground(String... params) {
            // The posted steps touch the map and views, so they run on the UI thread rather than
            // in the background; doInBackground returns null right after posting them.
            runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        readKMLroute();
                        // The route comes first so that the camera is fitted, then the item
                        // request, then the control move. An exception in one step skips the later
                        // ones and hides the progress bar.
                        creaJsonItems();
                        moveMyLocationButton();
                    }catch (Exception e){
                        Log.e("DeviceState", "doInBackground: " + e.toString());
                        setProgressBar(false);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Posts the visibility change to the UI thread, so the task, the HTTP callbacks and the UI
     * thread can all call it. GONE rather than INVISIBLE also frees the bar's layout space.
     */
    private void setProgressBar(Boolean visible){
        runOnUiThread(new Runnable() {
            public void run() {
                if(visible)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.GONE);
            }
        });
    }
}
