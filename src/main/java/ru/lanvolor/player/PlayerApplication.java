/*
 * Holds process-wide state in public fields that activities, listeners and the alarm receiver
 * reach by casting getApplicationContext() to this class. On each process start it opens the
 * settings store, passes stored alarms to AlarmUtils.syncAlarms with an AlarmReceiver intent, and
 * starts NewsService.
 */
package ru.lanvolor.player;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Timer;

import ru.lanvolor.player.alarm.AlarmReceiver;
import ru.lanvolor.player.alarm.AlarmUtils;
import ru.lanvolor.player.news.NewsService;

public class PlayerApplication extends Application {
    /**
     * Private preferences file named by APP_PREFERENCES. VolumePhoneStateListener reads the saved
     * volume from it, so it is opened in onCreate, which runs before any activity.
     */
    public SharedPreferences appSettings;
    public boolean isPlaying = false;
    public boolean isCalling = false;
    public Timer sleepTimer;
    public MediaPlayer mediaPlayer;
    public String currentUrl = "";
    public VolumePhoneStateListener phoneStateListener;
    /**
     * Pending or running volume ramp. VolumePhoneStateListener cancels it and sets it to null when
     * a call starts, and replaces it when the call ends.
     */
    public AsyncTask volumeUpTask;
    /**
     * Stored here so that every alarm broadcast reuses one keyguard lock instead of creating a new
     * one each time.
     */
    public KeyguardManager.KeyguardLock keyguardLock;
    public static final String APP_PREFERENCES = "settings";
    /**
     * Ten fixed base server addresses, each on port 48700.
     */
    public static final String[] apiUrl = {
            "http://wr1.radio.example:48700",
            "http://wr2.radio.example:48700",
            "http://wr3.radio.example:48700",
            "http://wr4.radio.example:48700",
            "http://wr5.radio.example:48700",
            "http://wr6.radio.example:48700",
            "http://wr7.radio.example:48700",
            "http://wr8.radio.example:48700",
            "http://wr9.radio.example:48700",
            "http://wr10.radio.example:48700"
    };
    public ArrayList<String> urlList;

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts empty on every process start.
        this.urlList = new ArrayList<String>();
        // общие настройки
        this.appSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // инициализация будильников при каждом запуске приложения
        Intent broadcastIntent = new Intent(getBaseContext(), AlarmReceiver.class);
        AlarmUtils.syncAlarms(getApplicationContext(), broadcastIntent);
        // проверка новостей для уведомлений
        startService(new Intent(this, NewsService.class));
    }
}
