/*
 * Holds the app's shared settings: alarm hours, send timers, an acceleration threshold,
 * location-update limits, the last location and the server base address. Most fields are static,
 * so a value set through any accessor is seen by all code in the process. Static values live only
 * as long as the process and go back to their initializers when it restarts, because nothing here
 * saves them. The minute fields and timeRange are per instance instead.
 */
package com.lanravik.clustermoto;

import android.location.Location;

public class GlobalVars {
    /**
     * These are static and read through static getters, but written only through instance setters,
     * so a caller needs a GlobalVars object even though the change affects every caller.
     */
    private static int dayEvent = 1;
    private static int monthEvent = 5;
    private static int yearEvent = 2019;

    /**
     * The start and stop hours are static, while their minute fields are instance fields. Minutes
     * set on one object are not seen through another.
     */
    private static int HOUR_START_ALARM = 8;
    private int MINUTES_START_ALARM = 0;

    private static int HOUR_STOP_ALARM  = 22;
    private int MINUTES_STOP_ALARM  = 0;

    /**
     * Each of the three send timers has both a static getter and an instance setter.
     * MIN_TIMER_SEND can also be written by setMinTimerSend, setTIMER_SEND or setMIN_TIMER_SEND.
     */
    private static int MIN_TIMER_SEND = 10000;
    private static int STANDBY_TIMER_SEND = 60000;
    private static int SLEEP_TIMER_SEND = 1800000;
    private static int maxPositionsQueue = 1000;

    /**
     * Read by both getMinAccelerationSensor and getMIN_ACCELERATION_SENSOR, so those two always
     * return the same value.
     */
    private static double MIN_ACCELERATION_SENSOR = 0.25;

    private static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 metros
    private static long MIN_TIME_BW_UPDATES = 5000; // 5 segundos


    /**
     * Stays null until setLastLocation is first called, so readers must handle null.
     */
    private static Location lastLocation = null;

    /**
     * An instance string that is not linked to the static start and stop hours; changing one does
     * not change the other.
     */
    String timeRange = "6:00-23:59";


    /**
     * The URL getters join this value with a path that begins with "/". A base address ending in a
     * slash would give a double slash.
     */
    private static String serverWS = "https://www.tracker-service.example";



    /**
     * The URL getters read serverWS each time they are called, so every URL built after this call
     * uses the new base address.
     */
    public static void setServerWS(String serverWS) {
        GlobalVars.serverWS = serverWS;
    }

    public static String getServerWS() {
        return serverWS;
    }

    public static int getDayEvent() {
        return dayEvent;
    }

    public void setDayEvent(int dayEvent) {
        GlobalVars.dayEvent = dayEvent;
    }

    public static int getMonthEvent() {
        return monthEvent;
    }

    public void setMonthEvent(int monthEvent) {
        GlobalVars.monthEvent = monthEvent;
    }

    public static int getYearEvent() {
        return yearEvent;
    }

    public void setYearEvent(int yearEvent) {
        GlobalVars.yearEvent = yearEvent;
    }

    public static int getHourStartAlarm() {
        return HOUR_START_ALARM;
    }

    public static void setHourStartAlarm(int hourStartAlarm) {
        HOUR_START_ALARM = hourStartAlarm;
    }

    public int getMINUTES_START_ALARM() {
        return MINUTES_START_ALARM;
    }

    public void setMINUTES_START_ALARM(int MINUTES_START_ALARM) {
        this.MINUTES_START_ALARM = MINUTES_START_ALARM;
    }

    public static int getHourStopAlarm() {
        return HOUR_STOP_ALARM;
    }

    public static void setHourStopAlarm(int hourStopAlarm) {
        HOUR_STOP_ALARM = hourStopAlarm;
    }

    public int getMINUTES_STOP_ALARM() {
        return MINUTES_STOP_ALARM;
    }

    public void setMINUTES_STOP_ALARM(int MINUTES_STOP_ALARM) {
        this.MINUTES_STOP_ALARM = MINUTES_STOP_ALARM;
    }

    public static int getMinTimerSend() {
        return MIN_TIMER_SEND;
    }

    public static void setMinTimerSend(int minTimerSend) {
        MIN_TIMER_SEND = minTimerSend;
    }

    public static int getStandbyTimerSend() {
        return STANDBY_TIMER_SEND;
    }

    public static void setStandbyTimerSend(int standbyTimerSend) {
        STANDBY_TIMER_SEND = standbyTimerSend;
    }

    public static int getSleepTimerSend() {
        return SLEEP_TIMER_SEND;
    }

    public static void setSleepTimerSend(int sleepTimerSend) {
        SLEEP_TIMER_SEND = sleepTimerSend;
    }

    public static double getMinAccelerationSensor() {
        return MIN_ACCELERATION_SENSOR;
    }

    public static void setMinAccelerationSensor(double minAccelerationSensor) {
        MIN_ACCELERATION_SENSOR = minAccelerationSensor;
    }

    /**
     * Returns the same string as getURL_REQUEST; both read the current serverWS.
     */
    public static String getUrlRequest() {
        return serverWS + "/WSapp/GPSservice.svc/";
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void setLastLocation(Location lastLocation) {
        GlobalVars.lastLocation = lastLocation;
    }



    public static double getMIN_ACCELERATION_SENSOR() {
        return MIN_ACCELERATION_SENSOR;
    }

    /**
     * Although written as this., the field is static, so the new threshold applies to every
     * caller, not just this object.
     */
    public void setMIN_ACCELERATION_SENSOR(double MIN_ACCELERATION_SENSOR) {
        this.MIN_ACCELERATION_SENSOR = MIN_ACCELERATION_SENSOR;
    }


    public static int getSTANDBY_TIMER_SEND() {
        return STANDBY_TIMER_SEND;
    }

    public void setSTANDBY_TIMER_SEND(int STANDBY_TIMER_SEND) {
        this.STANDBY_TIMER_SEND = STANDBY_TIMER_SEND;
    }

    public static int getSLEEP_TIMER_SEND() {
        return SLEEP_TIMER_SEND;
    }

    public void setSLEEP_TIMER_SEND(int SLEEP_TIMER_SEND) {
        this.SLEEP_TIMER_SEND = SLEEP_TIMER_SEND;
    }

    public static int getMaxPositionsQueue() {
        return maxPositionsQueue;
    }

    /**
     * Like the other this. setters here, this writes the shared static queue limit.
     */
    public void setMaxPositionsQueue(int maxPositionsQueue) {
        this.maxPositionsQueue = maxPositionsQueue;
    }

    public static void setMinDistanceChangeForUpdates(long minDistanceChangeForUpdates) {
        MIN_DISTANCE_CHANGE_FOR_UPDATES = minDistanceChangeForUpdates;
    }

    public static void setMinTimeBwUpdates(long minTimeBwUpdates) {
        MIN_TIME_BW_UPDATES = minTimeBwUpdates;
    }

    /**
     * Builds the address of the endpoint that saves several positions in one request, using the
     * same service path as getUrlRequest.
     */
    public static String getURL_REQUEST_QUEUE() {
        return serverWS + "/WSapp/GPSservice.svc/SaveMultiplePositionsT";
    }

    /**
     * timeRange is per instance, so each new GlobalVars starts from its initializer rather than
     * from a value set on another object.
     */
    public String getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    /**
     * This field is public and mutable and has no accessor; callers read and write it directly.
     */
    public static String routeCode = "motovolta2019";

    public static long getMinDistanceChangeForUpdates() {
        return MIN_DISTANCE_CHANGE_FOR_UPDATES;
    }

    public static long getMinTimeBwUpdates() {
        return MIN_TIME_BW_UPDATES;
    }

    public static int getMIN_TIMER_SEND() {
        return MIN_TIMER_SEND;
    }

    public void setTIMER_SEND(int TIMER_SEND) {
        this.MIN_TIMER_SEND = TIMER_SEND;
    }

    public static String getURL_REQUEST() {
        return serverWS + "/WSapp/GPSservice.svc/";
    }

    public void setMIN_TIMER_SEND(int minTimerSend) {
        this.MIN_TIMER_SEND = minTimerSend;
    }
}
