/*
 * Schedules the ON alarm through Utils.setAlarmON when its broadcast arrives, then logs the event.
 * It holds several fields, but onReceive reads none of them.
 */
package com.lanravik.clustermoto;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class BootCompletedReciever extends WakefulBroadcastReceiver {

    Context context;

    String timeRange = "8:00-20:00";

    GlobalVars globalVars = new GlobalVars();

    private Calendar fromTime;
    private Calendar toTime;
    private Calendar currentTime;

    /**
     * The system creates manifest-declared receivers through a public no-argument constructor.
     */
    public BootCompletedReciever() {
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // The log call comes after setAlarmON, so if scheduling throws, the catch drops the
            // exception and no log entry is written.
            Utils.setAlarmON(context);
            Utils.putSharedLog("STATE","BootCompletedReciever",context);


        } catch (Exception e) {
        }

    }
}
