/*
 * Mutes playback during a phone call and ramps the volume back afterwards, but only while the
 * shared isPlaying flag is set. The given context must be a MainActivity, because it is cast to
 * one to stop the sleep timer, reach the sleep toggle and set the volume.
 */
package ru.lanvolor.player;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ToggleButton;

import ru.lanvolor.player.tasks.VolumeUpTask;

public class VolumePhoneStateListener extends PhoneStateListener {
    private Context context;

    public VolumePhoneStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Call state changes while the player is idle do nothing, not even update isCalling.
        if (!((PlayerApplication)context.getApplicationContext()).isPlaying) return;
        switch(state){
            // Ringing and off-hook share one branch. A pending volume ramp is cancelled first so
            // it cannot raise the volume during the call. Then the sleep timer is stopped, its
            // toggle is unchecked and the volume drops to 0.
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                if (((PlayerApplication)context.getApplicationContext()).volumeUpTask != null) {
                    ((PlayerApplication)context.getApplicationContext()).volumeUpTask.cancel(true);
                    ((PlayerApplication)context.getApplicationContext()).volumeUpTask = null;
                }
                ((MainActivity)context).stopSleepTimer();
                ToggleButton sleepButton = (ToggleButton) ((MainActivity)context).findViewById(R.id.sleepButton);
                sleepButton.setChecked(false);
                ((PlayerApplication)context.getApplicationContext()).isCalling = true;
                ((MainActivity)context).setVolume(0);
                break;
            // On return to idle, isCalling is cleared and a new VolumeUpTask ramps toward the
            // saved volume, which defaults to 100 when none is stored.
            case TelephonyManager.CALL_STATE_IDLE:
                ((PlayerApplication)context.getApplicationContext()).isCalling = false;
                ((PlayerApplication)context.getApplicationContext()).volumeUpTask = new VolumeUpTask((MainActivity)context)
                        .execute(((PlayerApplication) ((Activity)context).getApplication()).appSettings.getInt(MainActivity.APP_PREFERENCES_VOLUME, 100));
                break;
        }
    }
}
