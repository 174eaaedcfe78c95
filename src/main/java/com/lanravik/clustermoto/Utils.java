/*
 * Static helpers for the tracking alarms, logging and the upload identity. setAlarmON and
 * setAlarmOFF set GlobalVars' start or stop clock time on a copy of the current time and move it
 * to tomorrow once the stop time has passed. Both schedule broadcasts to their receiver through
 * alarmIntent. putSharedLog keeps a timestamped log in preferences, while getMobileIPAddress and
 * GenerateToken supply the address and hash sent with each upload.
 */
package com.lanravik.clustermoto;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class Utils {

    /**
     * Arms the daily alarm that starts tracking at GlobalVars' start time. Between the start and
     * the stop time it goes off at once; before the start, at today's start; after the stop, at
     * tomorrow's start. Arming it again replaces it.
     */
    public static void setAlarmON(Context context) throws ParseException {
        GlobalVars globalVars = new GlobalVars();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar start = timeToday(now, GlobalVars.getHourStartAlarm(), globalVars.getMINUTES_START_ALARM());
        Calendar stop = timeToday(now, GlobalVars.getHourStopAlarm(), globalVars.getMINUTES_STOP_ALARM());

        // Once the stop time is reached, today's window is over. With an 08:00 start and a 22:00
        // stop, the alarm goes off at 08:00 today when set at 07:00, at once when set at 12:00,
        // and at 08:00 tomorrow when set at 23:00.
        if (!now.before(stop)) {
            start.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Before the start it waits; otherwise now is inside the window and tracking starts
        // immediately.
        Calendar alarmTime = now.before(start) ? start : now;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent(context, AlarmReceiverON.class));
    }

    /**
     * Arms the alarm that ends tracking at the next stop time.
     */
    public static void setAlarmOFF(Context context) throws ParseException {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar stop = timeToday(now, GlobalVars.getHourStopAlarm(), new GlobalVars().getMINUTES_STOP_ALARM());
        // At or after the stop time the next stop is tomorrow's, e.g. at exactly 22:00 the alarm
        // goes to 22:00 the next day.
        if (!now.before(stop)) {
            stop.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm, unlike the daily repeating ON alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, stop.getTimeInMillis(), alarmIntent(context, AlarmReceiverOFF.class));
    }

    private static Calendar timeToday(Calendar now, int hour, int minutes) {
        // A clone, so the caller's now keeps its value for the comparisons that follow; only the
        // clock fields change, and the date stays today's.
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static PendingIntent alarmIntent(Context context, Class<?> receiver) {
        // Request code 0 and an intent naming only the receiver class yield the same PendingIntent
        // for a receiver every time, so a new alarm replaces the earlier one. ON and OFF differ in
        // component and stay separate.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the message and adds it, with the time, to the log kept in the "MyPreferences" file.
     */
    public static void putSharedLog(String tag, String msg, Context context) {
        Log.i(tag, String.valueOf(msg));
        SharedPreferences sharedpreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()))
                + " " + tag + ": " + msg + "\n";
        // Read, append and write back, so the log grows with every call and keeps all earlier
        // lines; apply stores it asynchronously.
        sharedpreferences.edit().putString("sharedLog", sharedpreferences.getString("sharedLog", "") + line).apply();
    }

    /**
     * The device's first IPv4 address that is not loopback, or "" when it has none.
     */
    public static String getMobileIPAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first match wins, in the order interfaces and their addresses are
                    // listed; IPv6 addresses are skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is only logged, and "" is returned.
            Log.i("DeviceState", "Catch getMobileIPAddress " + e.toString());
        }
        return "";
    }

    /**
     * The request token: the hex SHA-256 of the IP address, the IMEI and the ticks.
     */
    public static String GenerateToken(String ip, String imei, long ticks) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((ip + "|" + imei + "|" + ticks).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, negative bytes included (-1 becomes
                // "ff"), so the 32-byte digest gives 64 characters.
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on the Java platform, so this is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
