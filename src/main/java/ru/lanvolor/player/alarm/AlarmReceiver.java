/*
 * Handles an alarm broadcast whose "id" extra names a stored alarm. It rings only if that alarm
 * exists, its time is not later than now, and today is one of its days. When all three hold, it
 * disables the keyguard, wakes the device briefly and opens MainActivity with the "alarm" extra
 * set.
 */
package ru.lanvolor.player.alarm;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.PlayerApplication;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ALARM", "received alarm " + intent.getExtras().getInt("id") + ": " + intent.getAction());


        AlarmItem alarm = AlarmUtils.getAlarm(
                context.getApplicationContext(),
                intent.getExtras().getInt("id")
        );
        // Nothing happens when no stored alarm has this id.
        if (alarm != null) {
            // extract days from alarm
            ArrayList<Integer> daysList = new ArrayList<Integer>();
            for (int i = 0; i < alarm.days.length; i++) {
                daysList.add(alarm.days[i]);
            }
            Calendar cal = Calendar.getInstance();
            // Compares minutes since midnight. An alarm at 07:30 (450) that fires at 07:29 (449)
            // is skipped, while at 07:30 or later it passes.
            if (alarm.hour * 60 + alarm.minute > cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) {
                Log.i("ALARM", "not this time! (alarm - " + alarm.getTime() + ", current - " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ")");
                return;
            }
            // DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, the same numbering stored in
            // days.
            if (!daysList.contains(cal.get(Calendar.DAY_OF_WEEK))) {
                Log.i("ALARM", "not this day!");
                return;
            }
            Log.e("ALARM", "alarm " + Integer.toString(alarm.id) + " " + alarm.getTime() + " " + alarm.getDays());
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // one lock for all alarms, so that stopping the radio brings the keyguard back
            KeyguardManager.KeyguardLock kl = ((PlayerApplication) context.getApplicationContext()).keyguardLock;
            // A lock left in the application by an earlier alarm is reused, and a new one is
            // created only if none exists.
            if (kl == null)
                kl = km.newKeyguardLock("Player keyguard lock");
            kl.disableKeyguard();
            ((PlayerApplication) context.getApplicationContext()).keyguardLock = kl;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Held only around startActivity and released right after it.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "Player Wake Lock");
            wl.acquire();
            Intent alarmIntent = new Intent(context, MainActivity.class);
            alarmIntent.putExtra("alarm", true);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            context.startActivity(alarmIntent);
            wl.release();
        }
    }
}
