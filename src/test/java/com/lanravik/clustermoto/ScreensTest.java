/*
 * Robolectric checks of the app's screens: the order of permission requests on first start and
 * when the alarm gets set, the register flow through the legal notice into RegisterActivity, the
 * links of InfoActivity, and the rows of MenuArrayAdapter. Each test launches MapsActivity through
 * AppHost and reads what it started from the shadow Application. The click helpers idle the main
 * looper after each click, so work the click posts has run before any assertion.
 */
package com.lanravik.clustermoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtThisMachine() {
        // A loopback address at port 1, so any request these screens make stays on this machine.
        GlobalVars.setServerWS("http://127.0.0.1:1");
    }

    /**
     * Clicks the view, runs what the click posted to the main looper and returns the dialog
     * Robolectric saw shown last, or null if none has been shown.
     */
    private static AlertDialog clickForDialog(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the alarms set on the shadow AlarmManager; the first-start test expects 0 until both
     * permissions are granted, then 1.
     */
    private int scheduledAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void firstStartAsksPhoneThenLocationAndArmsTheAlarmOnceBothAreGranted() {
        MapsActivity activity = AppHost.launch().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(113, shadow.getLastRequestedPermission().requestCode);
        // Each grant on the shadow comes before the matching granted result, so a later permission
        // check by the activity agrees with the result it is handed.
        AppHost.grant(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(113, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With phone state granted, the next request is code 112 for fine location alone.
        assertEquals(112, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(0, scheduledAlarms());
        // A denied location result must leave the alarm unset; only a granted one schedules
        // exactly one.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, scheduledAlarms());
        AppHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scheduledAlarms());
    }

    @Test
    public void registerButtonAsksPhoneStateFirst() {
        MapsActivity activity = AppHost.launch().get();
        // With nothing granted, the register button asks for phone state under request code 115,
        // not the 113 of first start.
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(115, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void registeringAfterTheLegalNoticeHidesTheRegisterButton() {
        // Both permissions are granted up front, so the register button shows the legal notice
        // instead of asking for phone state.
        AppHost.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity activity = AppHost.launch().get();
        View registerButton = activity.findViewById(R.id.btnRegister);
        assertEquals(View.VISIBLE, registerButton.getVisibility());
        // Clears earlier starts, so getNextStartedActivity sees only what the dialog buttons
        // start.
        shadowOf(app).clearNextStartedActivities();
        // Declining the notice starts nothing; a second click must show the notice again.
        click(clickForDialog(registerButton), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog notice = clickForDialog(registerButton);
        assertEquals(activity.getString(R.string.LegalNoticeContent), shadowOf(notice).getMessage().toString());
        click(notice, DialogInterface.BUTTON_POSITIVE);
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());

        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        EditText name = screen.findViewById(R.id.etName);
        // Saving with an empty name sets the field's error, keeps the screen open and writes
        // nothing to registerMotovolta.
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(screen.getString(R.string.nameRequired), name.getError().toString());
        assertFalse(screen.isFinishing());
        assertEquals("", app.getSharedPreferences("MyPreferencesRaiderRace", Context.MODE_PRIVATE).getString("registerMotovolta", ""));
        name.setText("Marta");
        screen.findViewById(R.id.btnSave).performClick();
        // With a name the screen finishes and stores it under registerMotovolta in
        // MyPreferencesRaiderRace.
        assertTrue(screen.isFinishing());
        assertEquals("Marta", app.getSharedPreferences("MyPreferencesRaiderRace", Context.MODE_PRIVATE).getString("registerMotovolta", ""));

        // A fresh launch finds the saved name and hides the register button.
        assertEquals(View.GONE, AppHost.launch().get().findViewById(R.id.btnRegister).getVisibility());
    }

    @Test
    public void infoScreenOpensMapLegalNoticeAndProductPages() {
        MapsActivity activity = AppHost.launch().get();
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.btnInfo).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertFalse(screen.getSupportActionBar().isShowing());
        // Close goes back by starting MapsActivity.
        screen.findViewById(R.id.btnClose).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AlertDialog notice = clickForDialog(screen.findViewById(R.id.relativeData));
        // A back press leaves the notice showing; only its positive button dismisses it.
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertFalse(notice.isShowing());

        // links and pages pair up by index: each view must start an ACTION_VIEW intent for its
        // page, and the second and third views open the same page.
        int[] links = {R.id.imagemotovolta, R.id.imagemoto, R.id.tvcomprarmoto, R.id.tvcomprargo};
        String[] pages = {"https://www.partner-brand.example/", "https://www.vendor-store.example/producto/device-basic/",
                "https://www.vendor-store.example/producto/device-basic/", "https://www.vendor-store.example/producto/device-lite/"};
        for (int i = 0; i < links.length; i++) {
            screen.findViewById(links[i]).performClick();
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }

    @Test
    public void menuAdapterLabelsEachRowsCheckBox() {
        // Two labels; asking for row 1 with no view to reuse makes the adapter build a new row,
        // whose check box must carry the second label.
        MenuArrayAdapter adapter = new MenuArrayAdapter(app, Arrays.asList("Road Map", "Show items"));
        View row = adapter.getView(1, null, new FrameLayout(app));
        assertEquals("Show items", ((CheckBox) row.findViewById(R.id.checkBoxItem)).getText().toString());
    }
}
