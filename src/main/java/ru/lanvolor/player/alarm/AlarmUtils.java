/*
 * Schedules, cancels and re-registers daily alarms with AlarmManager, and keeps the alarm list as
 * a JSON array in the application's settings under the key "alarms". addAlarm and cancelAlarm
 * change the system schedule first and then update the stored list through saveAlarmId or
 * removeAlarmId. syncAlarms and cancelAllAlarms read that list back through getAlarms and replay
 * or cancel each entry. Each alarm is identified by its int id, which is used both as the stored
 * key and as the PendingIntent request code, so a schedule can be found again later.
 */
package ru.lanvolor.player.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvolor.player.PlayerApplication;

public class AlarmUtils {

    /**
     * Settings key that holds the JSON array written by saveInPreferences and read by getAlarms.
     */
    public static final String APP_PREFERENCES_ALARMS = "alarms";

    /**
     * Computes the next occurrence of hour:minute, registers a daily repeating wake-up broadcast
     * for it, and then records the alarm in settings.
     */
    public static void addAlarm(Context context, Intent intent, int id, ArrayList<Integer> days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // Moves the time to tomorrow only if it is more than a minute in the past. At 08:30:40, an
        // alarm for 08:30 stays today because 08:29:40 is not after 08:30:00. An alarm for 07:00
        // moves to tomorrow.
        if (System.currentTimeMillis() - 60 * 1000 > calendar.getTimeInMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        intent.putExtra("id", id);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The id request code plus an intent that matches the same way identifies this
        // PendingIntent. Calling again with the same id updates it in place rather than adding a
        // second schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeats every INTERVAL_DAY. The days list is only persisted and is not used in
        // scheduling here.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        saveAlarmId(context, id, days, hour, minute);
    }

    /**
     * Finds the PendingIntent by id and intent and cancels it. The intent must match the one used
     * to schedule (action, data, type, component, categories; extras are not compared), or a
     * different PendingIntent is cancelled.
     */
    public static void cancelAlarm(Context context, Intent intent, int id) {
        intent.putExtra("id", id);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        removeAlarmId(context, id);
    }

    /**
     * Re-registers every stored alarm with the same next-occurrence rule as addAlarm and then
     * enables AlarmReceiver in the package manager.
     */
    public static void syncAlarms(Context context, Intent intent) {
        List<AlarmItem> alarms = getAlarms(context);

        Log.i("ALARMS", "sync");
        for (int i = 0; i < alarms.size(); i++) {
            AlarmItem alarm = alarms.get(i);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
            calendar.set(Calendar.MINUTE, alarm.minute);
            calendar.set(Calendar.SECOND, 0);
            if (System.currentTimeMillis() - 60 * 1000 > calendar.getTimeInMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            intent.putExtra("id", alarm.id);
            // Forces the action to "ALARM" on the shared intent before each PendingIntent lookup.
            intent.setAction("ALARM");
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            Log.i("ALARMS", "synced " + alarm.id + " - " + calendar.getTime().toString());
        }
        // The receiver is enabled in both branches, with DONT_KILL_APP so the change does not stop
        // the process.
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        if (alarms.size() > 0) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Reads the list once and then calls cancelAlarm for each id. Each call rewrites the stored
     * list, so it ends up empty.
     */
    public static void cancelAllAlarms(Context context, Intent intent) {
        List<AlarmItem> alarms = getAlarms(context);
        Log.i("ALARM", "clear all");
        for (int i = 0; i < alarms.size(); i++) {
            AlarmItem alarm = alarms.get(i);
            cancelAlarm(context, intent, alarm.id);
        }
    }

    /**
     * Appends a new entry only. If the id is already stored, the old days and time are kept and
     * nothing is written.
     */
    private static void saveAlarmId(Context context, int id, ArrayList<Integer> days, int hour, int minute) {
        List<AlarmItem> alarms = getAlarms(context);
        for(int i = 0; i < alarms.size(); i++) {
            AlarmItem item = alarms.get(i);
            if (item.id == id) {
                Log.e("ALARM", "exist " + id);
                return;
            }
        }
        alarms.add(new AlarmItem(id, days.toArray(new Integer[days.size()]), hour, minute));
        saveInPreferences(context, alarms);
    }

    /**
     * Removes the entries whose id matches and rewrites the whole list, even if nothing matched.
     */
    private static void removeAlarmId(Context context, int id) {
        List<AlarmItem> alarms = getAlarms(context);
        for(int i = 0; i < alarms.size(); i++) {
            AlarmItem item = alarms.get(i);
            if (item.id == id) {
                alarms.remove(i);
            }
        }
        saveInPreferences(context, alarms);
    }

    /**
     * Parses the stored JSON into AlarmItems and returns an empty list when the key is missing
     * ("[]").
     */
    public static List<AlarmItem> getAlarms(Context context) {
        List<AlarmItem> alarms = new ArrayList<>();
        try {
            // The context must be the PlayerApplication. Any exception, including a failed cast or
            // a malformed entry, stops parsing and returns the items read up to that point.
            JSONArray alarmsArray = new JSONArray(((PlayerApplication)context).appSettings.getString(APP_PREFERENCES_ALARMS, "[]"));
            Log.i("ALARM", "get " + alarmsArray.toString());
            for (int i = 0; i < alarmsArray.length(); i++) {
                JSONObject item = alarmsArray.getJSONObject(i);
                ArrayList<Integer> daysValues = new ArrayList<>();
                JSONArray daysArray = item.getJSONArray("days");
                for (int j = 0; j < daysArray.length(); j++) {
                    daysValues.add(daysArray.getInt(j));
                }
                Integer[] days = daysValues.toArray(new Integer[daysValues.size()]);
                alarms.add(new AlarmItem(item.getInt("id"), days, item.getInt("hour"), item.getInt("minute")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alarms;
    }

    /**
     * Linear search by id. Returns null when no stored alarm has that id.
     */
    public static AlarmItem getAlarm(Context context, int id) {
        List<AlarmItem> alarms = getAlarms(context);
        for(int i = 0; i < alarms.size(); i++) {
            AlarmItem item = alarms.get(i);
            if (item.id == id) {
                return alarms.get(i);
            }
        }
        return null;
    }

    /**
     * Serialises each alarm as {"id","days","hour","minute"} and overwrites the whole stored
     * array.
     */
    private static void saveInPreferences(Context context, List<AlarmItem> alarms) {
        JSONArray alarmsArray = new JSONArray();
        for(int i = 0; i < alarms.size(); i++) {
            try {
                JSONObject item = new JSONObject();
                JSONArray daysArray = new JSONArray();
                Integer[] daysValues = alarms.get(i).days;
                for (Integer day : daysValues) {
                    daysArray.put((int) day);
                }
                item.put("id", alarms.get(i).id);
                item.put("days", daysArray);
                item.put("hour", alarms.get(i).hour);
                item.put("minute", alarms.get(i).minute);
                alarmsArray.put(item);
            } catch (JSONException e) {}
        }
        Log.i("ALARM", "save values " + alarms.toString());
        Log.i("ALARM", "save json " + alarmsArray.toString());
        SharedPreferences.Editor editor = ((PlayerApplication)context).appSettings.edit();
        editor.putString(APP_PREFERENCES_ALARMS, alarmsArray.toString());
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so the
        // read-back below already sees it.
        editor.apply();
        Log.i("ALARM", "saved: " + ((PlayerApplication)context).appSettings.getString(APP_PREFERENCES_ALARMS, "[]"));
    }
}
