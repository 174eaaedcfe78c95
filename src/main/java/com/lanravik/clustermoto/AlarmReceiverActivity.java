/*
 * Shows a full-screen layout over the lock screen for a few seconds while keeping the CPU awake.
 * onCreate takes a partial wake lock, sets window flags that turn the screen on and dismiss the
 * keyguard, shows the layout and schedules finish. Finishing brings onStop, which releases the
 * lock.
 */
package com.lanravik.clustermoto;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

public class AlarmReceiverActivity extends Activity {

    private PowerManager.WakeLock wl;

    private MediaPlayer mMediaPlayer;

    private final int SPLASH_DISPLAY_LENGTH = 5000;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag"); //NO apaga CPU

        // Acquired with no timeout, so the lock stays held until onStop releases it.
        wl.acquire();

        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The mask equals the flags, so exactly these four bits are switched on and the other
        // window flags are left as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_alarm_receiver);

        /* Close this screen after some seconds. */
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Runs on the main thread 5000 ms after onCreate; finishing leads to onStop, where
                // the wake lock is released.
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
    @Override
    protected void onStop() {
        super.onStop();


        try{
            // The empty catch swallows the exception release throws when the lock is no longer
            // held, for example on a second onStop after the activity restarts.
            wl.release();
        }catch(Exception ex){
        }

    }
}
