/*
 * Checks alarm scheduling under Robolectric through the shadow AlarmManager, whose scheduled
 * alarms are looked up by receiver class in alarmFor. It covers launch and boot arming a single
 * daily ON alarm, and the times setAlarmON and setAlarmOFF pick as the clock moves. It also covers
 * firing ON and OFF starting and stopping LocationUpdatesService, and the alarm screen waking the
 * device and closing itself.
 */
package com.lanravik.clustermoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The app's classes are instrumented here, so that their System.currentTimeMillis() is the host's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanravik.clustermoto")
public class AlarmsTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Points the app's server at a local address, so requests made during launch stay on the
        // host.
        GlobalVars.setServerWS("http://127.0.0.1:1");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The IMEI and permissions are in place before any activity or service asks for them.
        AppHost.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The receiver comes from the component of the intent saved in the alarm's
            // PendingIntent; null when no alarm targets it.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void startAndBootArmTheDailyOnAlarm() {
        AppHost.launch();
        // Launching MapsActivity arms the ON alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(AlarmReceiverON.class).interval);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one alarm after the boot broadcast: re-arming replaced the ON alarm instead of
        // adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The entry follows putSharedLog's "tag: msg" form.
        assertTrue(app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString("sharedLog", "").contains("STATE: BootCompletedReciever"));
    }

    @Test
    public void onAlarmFollowsTheWindow() throws Exception {
        Calendar day = Calendar.getInstance();
        // 07:00 local on a fixed day; the asserts below imply a start at 08:00 and a stop at
        // 22:00, one and fifteen hours after this.
        day.set(2030, Calendar.MAY, 1, 7, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long seven = day.getTimeInMillis();
        long hour = 3600000;

        SystemClock.setCurrentTimeMillis(seven);
        Utils.setAlarmON(app);
        // Before the window: today's start, one hour ahead.
        assertEquals(seven + hour, alarmFor(AlarmReceiverON.class).triggerAtTime);
        SystemClock.setCurrentTimeMillis(seven + 5 * hour);
        Utils.setAlarmON(app);
        // Inside the window the ON alarm is due at the current time.
        assertEquals(seven + 5 * hour, alarmFor(AlarmReceiverON.class).triggerAtTime);
        Utils.setAlarmOFF(app);
        // The OFF alarm goes to today's stop time.
        assertEquals(seven + 15 * hour, alarmFor(AlarmReceiverOFF.class).triggerAtTime);
        SystemClock.setCurrentTimeMillis(seven + 16 * hour);
        Utils.setAlarmON(app);
        // After the stop: tomorrow's start, 24 + 1 hours after 07:00 today.
        assertEquals(seven + 25 * hour, alarmFor(AlarmReceiverON.class).triggerAtTime);
        // One alarm per receiver: the repeated setAlarmON calls replaced each other.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void onAlarmArmsOffStartsTrackingAndWakesOnlyADarkScreen() throws Exception {
        Utils.setAlarmON(app);
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        // With the screen dark, firing ON brings up the alarm screen as well as the service.
        power.setIsInteractive(false);
        alarms.fireAlarm(alarmFor(AlarmReceiverON.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmReceiverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Firing ON also arms the OFF alarm.
        assertTrue(alarmFor(AlarmReceiverOFF.class) != null);

        power.setIsInteractive(true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationUpdatesService.class);
        // With the screen on and the service reported as running, the second ON alarm starts
        // neither an activity nor a service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        alarms.fireAlarm(alarmFor(AlarmReceiverON.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        alarms.fireAlarm(alarmFor(AlarmReceiverOFF.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The OFF alarm stops the tracking service.
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void alarmScreenShowsOverTheLockAndFinishesAfterFiveSeconds() {
        ActivityController<AlarmReceiverActivity> controller = Robolectric.buildActivity(AlarmReceiverActivity.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The alarm screen holds a wake lock while it is shown.
        assertTrue(lock.isHeld());
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(flags, controller.get().getWindow().getAttributes().flags & flags);
        // Still open at 4.9 s and finishing by 5.1 s, so it closes after five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        // Pausing and stopping the screen releases the wake lock.
        assertFalse(lock.isHeld());
    }
}
