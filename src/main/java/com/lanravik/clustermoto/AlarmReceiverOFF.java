/*
 * Handles the OFF alarm by writing a log entry and stopping the location service. AlarmReceiverON
 * schedules this alarm through Utils.setAlarmOFF each time it fires.
 */
package com.lanravik.clustermoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class AlarmReceiverOFF extends BroadcastReceiver {

    private SharedPreferences.Editor editor;
    SharedPreferences sharedpreferences;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.putSharedLog("STATE","ALARM OFF!!! ",context);

        sharedpreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        try{
            // stopService returns false rather than throwing when the service is not running; any
            // other exception is dropped here.
            context.stopService(new Intent(context, LocationUpdatesService.class));
        }catch(Exception ex){

        }

    }
}
