/*
 * Handles the ON alarm. It schedules the matching OFF alarm, wakes the screen through
 * AlarmReceiverActivity when the display is off, and starts the location service if it is not
 * already running.
 */
package com.lanravik.clustermoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;

import java.text.ParseException;

public class AlarmReceiverON extends BroadcastReceiver {

    Boolean isScreenOn = false;
    Context cont;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {

        cont = context;

            Utils.putSharedLog("STATE","ALARM ON!!! ",context);
            try {
                // A ParseException from scheduling is only printed, so the screen check and
                // service start below still run.
                Utils.setAlarmOFF(context);

            } catch (ParseException e) {

                e.printStackTrace();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // isInteractive exists only from API 20 on, so API 20 and below use the older
            // isScreenOn call.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                //this is Android 4.4W Devices
                isScreenOn = pm.isScreenOn();
            } else {
                //this is lollipop and ahead Devices
                isScreenOn = pm.isInteractive();
            }

            // Wake the screen with the alarm activity when it is off
            if(!isScreenOn)
            {
                Intent myintent = new Intent(context, AlarmReceiverActivity.class);
                // A receiver's context is not an activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myintent);
            }



        // The check keeps a repeated ON alarm from sending another start request to a service that
        // is already running.
        boolean serviceRunning = Utils.isMyServiceRunning(LocationUpdatesService.class,context);

        if(serviceRunning == false){

            Utils.putSharedLog("STATE","StartService",context);
            context.startService(new Intent(context, LocationUpdatesService.class));
        }
    }

}
