/*
 * Main screen of an audio stream player. It finds a reachable stream URL in the list held by
 * PlayerApplication, plays it with a MediaPlayer, and keeps the play button, volume bar, bitrate
 * toggles, sleep timer and notification in step. The player, current URL, isPlaying flag, sleep
 * timer and phone listener live on the application object, and onResume reads them back into the
 * views. Playback runs Play, then PlayAsyncTask, which probes each URL off the UI thread, then
 * prepareAsync, then onPrepared; onError moves on to the next URL, and Stop tears everything down.
 * The city comes from the saved preference, the popup list or a location fix geocoded in
 * LocationLoaderTask, and each city or bitrate change requests a new URL list through
 * DownloadUrlListTask.
 */
package ru.lanvolor.player;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.lanvolor.player.alarm.AlarmActivity;
import ru.lanvolor.player.news.NewsActivity;
import ru.lanvolor.player.settings.SettingsActivity;
import ru.lanvolor.player.tasks.DownloadUrlListTask;
import ru.lanvolor.player.tasks.VolumeUpTask;

public class MainActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {
    /**
     * Fifteen minutes in milliseconds: 60 * 60 * 1000 = 3600000 per hour, times 0.25 gives 900000.
     * The sleep fade is spread over this span.
     */
    public static final int SLEEP_TIME = (int) (60 * 60 * 1000 * 0.25);
    /**
     * Shared by showNotificationIcon and hideNotificationIcon as the notification id, so the
     * cancel removes exactly the notification that was posted; it is also the request code of the
     * first pending intent.
     */
    private static final int NOTIFICATION_PLAYING = 32;
    /**
     * Request code passed with the location permission request; onRequestPermissionsResult does
     * not check it.
     */
    static final Integer LOCATION = 0x1;
    /**
     * Keys into the appSettings preferences of PlayerApplication; the city key holds "" when the
     * user chose automatic detection.
     */
    public static final String APP_PREFERENCES_CITY = "city";
    public static final String APP_PREFERENCES_BITRATE = "bitrate";
    public static final String APP_PREFERENCES_VOLUME = "volume";

    /**
     * Cities offered in the city popup, in display order; popup item ids are indexes into this
     * list, which the menu callback reads back with get(itemId).
     */
    public ArrayList<String> cityList;
    /**
     * An empty userCity means no city was chosen and location detection supplies one; userArea is
     * only filled from a geocoded address.
     */
    public String userCity = "";
    public String userArea = "";
    /**
     * Passed as text to DownloadUrlListTask; the toggles only ever set 64 or 128.
     */
    public int userBitrate = 128;

    private SeekBar volumeBar;
    private ImageButton playButton;
    private ImageView playLoader;

    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerLayoutContainer;
    private ListView mDrawerListView;
    private String[] menuItemsIds;

    private LocationManager locationManager;

    /**
     * Probes the URL list on a background thread, since isLiveStreamingAvailable opens sockets,
     * and hops to the UI thread for every view or player change. With an empty list it only starts
     * DownloadUrlListTask, passing "play" as a fourth argument.
     */
    private class PlayAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (((PlayerApplication)MainActivity.this.getApplication()).urlList.size()>0) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button stays disabled and the loader spins until onPrepared, onError
                        // or the no-URL branch below turns them back.
                        playButton.setClickable(false);
                        playLoader.setVisibility(View.VISIBLE);
                        playLoader.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_center));
                    }
                });
                String currentUrl = null;
                // The first reachable URL wins, so the order of urlList is the priority order.
                // Each unreachable entry can cost up to the 5000 ms connect timeout before the
                // next one is tried.
                for (String url : ((PlayerApplication)MainActivity.this.getApplication()).urlList) {
                    if (isLiveStreamingAvailable(url)) {
                        currentUrl = url;
                        break;
                    } else
                        Log.d("STREAM", url + ": not available");
                }
                // No URL answered, so the button and loader are restored and the user can tap
                // again.
                if (currentUrl==null)
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "URL недоступен", Toast.LENGTH_SHORT).show();
                            playButton.setClickable(true);
                            playLoader.setVisibility(View.INVISIBLE);
                            playLoader.clearAnimation();
                        }
                    });
                else {
                    Log.i("PL_URL", currentUrl);
                    final String finalCurrentUrl = currentUrl;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                            // The listener is created once and kept on the application object, so
                            // repeated plays register the same instance and Stop can unregister it
                            // with LISTEN_NONE.
                            if (((PlayerApplication)getApplication()).phoneStateListener==null)
                                ((PlayerApplication)getApplication()).phoneStateListener = new VolumePhoneStateListener(MainActivity.this);
                            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                            telephonyManager.listen(((PlayerApplication)getApplication()).phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                            try {
                                ((PlayerApplication)getApplication()).currentUrl = finalCurrentUrl;
                                // Any previous player is released before a new one replaces it, so
                                // only one MediaPlayer holds the stream at a time.
                                if (((PlayerApplication)getApplication()).mediaPlayer!=null)
                                    ((PlayerApplication)getApplication()).mediaPlayer.release();
                                ((PlayerApplication)getApplication()).mediaPlayer = new MediaPlayer();
                                // AudioAttributes exists from API 21; older devices get the legacy
                                // music stream type instead.
                                if (Build.VERSION.SDK_INT >= 21)
                                    ((PlayerApplication)getApplication()).mediaPlayer.setAudioAttributes(
                                           new AudioAttributes
                                                    .Builder()
                                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                    .build()
                                    );
                                else
                                    ((PlayerApplication)getApplication()).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                ((PlayerApplication)getApplication()).mediaPlayer.setDataSource(finalCurrentUrl);
                                ((PlayerApplication)getApplication()).mediaPlayer.setOnPreparedListener(MainActivity.this);
                                ((PlayerApplication)getApplication()).mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not go on to call an OnCompletionListener.
                                    @Override
                                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                        try {
                                            // switch to the stream after the failed one, wrapping around to the first
                                            int count = 0;
                                            String nextUrl = null;
                                            for (String url : ((PlayerApplication)getApplication()).urlList) {
                                                if (url.equals(((PlayerApplication)getApplication()).currentUrl)) {
                                                    // With urlList [a, b, c] and currentUrl b, count is
                                                    // 1 and 3 > 2 picks c. With currentUrl c, count is 2
                                                    // and 3 > 3 fails, so the search wraps to a. A
                                                    // single-entry list retries the same URL.
                                                    if (((PlayerApplication)getApplication()).urlList.size() > count+1)
                                                        nextUrl = ((PlayerApplication)getApplication()).urlList.get(count+1);
                                                    else
                                                        nextUrl = ((PlayerApplication)getApplication()).urlList.get(0);
                                                    break;
                                                }
                                                count++;
                                            }
                                            // nextUrl stays null only when currentUrl is not found
                                            // in urlList; then the loader is reset and a message
                                            // shown instead of a retry.
                                            if (nextUrl!=null) {
                                                ((PlayerApplication)getApplication()).currentUrl = nextUrl;
                                                Log.i("PL_URL", nextUrl);
                                                ((PlayerApplication)getApplication()).mediaPlayer.reset();
                                                ((PlayerApplication)getApplication()).mediaPlayer.setDataSource(((PlayerApplication)getApplication()).currentUrl);
                                                ((PlayerApplication)getApplication()).mediaPlayer.prepareAsync();
                                            } else {
                                                playButton.setClickable(true);
                                                playLoader.setVisibility(View.INVISIBLE);
                                                playLoader.clearAnimation();
                                                Toast.makeText(getApplicationContext(), "Сервер недоступен", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    }
                                });
                                ((PlayerApplication)getApplication()).mediaPlayer.prepareAsync();
                            } catch (IOException e) {
                                Toast.makeText(getApplicationContext(), "URL недоступен", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } else {
                // The list download is started from the UI thread, where AsyncTask.execute is
                // meant to be called.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new DownloadUrlListTask(MainActivity.this).execute(userCity, userArea, Integer.toString(userBitrate), "play");
                    }
                });
            }
            return null;
        }
    }

    /**
     * Receives the single updates requested in autodetectLocation. Each fix goes through
     * showLocation to the geocoder, so a late fix can replace a city already shown. onPause
     * removes it.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        // When a provider is turned on, its last known fix is geocoded at once if the permission
        // checked in that branch is granted; a null fix leads LocationLoaderTask to the fallback
        // city.
        @Override
        public void onProviderEnabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                showLocation(locationManager
                        .getLastKnownLocation(provider));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER) && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                showLocation(locationManager
                        .getLastKnownLocation(provider));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        cityList = new ArrayList<String>();

        playButton = (ImageButton) findViewById(R.id.playButton);
        volumeBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        // The bar starts at the saved volume, or 100 when nothing was saved; onPrepared later
        // turns this progress into the player volume.
        volumeBar.setProgress(((PlayerApplication)getApplication()).appSettings.getInt(APP_PREFERENCES_VOLUME, 100));
        playLoader = (ImageView) findViewById(R.id.playLoader);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPlaying is set true only in onPrepared and false in Stop. While loading, the
                // button is unclickable, so taps only switch between those two settled states.
                if (((PlayerApplication)getApplication()).isPlaying)
                    Stop();
                else
                    Play();
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The player is null while stopped; the bar still moves, and its progress is read
                // again in onPrepared.
                if (((PlayerApplication)getApplication()).mediaPlayer != null) {
                    // Linear mapping: progress 50 on a bar with max 100 gives 0.5 for both
                    // channels.
                    float volume =(float) progress / seekBar.getMax();
                    ((PlayerApplication)getApplication()).mediaPlayer.setVolume(volume, volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is saved only when a drag ends, so setVolume calls made from code
                // move the bar and player without changing the stored value.
                SharedPreferences.Editor editor = ((PlayerApplication) MainActivity.this.getApplication()).appSettings.edit();
                editor.putInt(MainActivity.APP_PREFERENCES_VOLUME, seekBar.getProgress());
                editor.apply();
            }
        });

        // menu_items and menu_items_ids are parallel arrays: label i and id i describe the same
        // row. Both the click handler and MenuArrayAdapter index them by position.
        String[] menuItems = getResources().getStringArray(R.array.menu_items);
        menuItemsIds = getResources().getStringArray(R.array.menu_items_ids);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayoutContainer = (LinearLayout) findViewById(R.id.left_drawer);
        mDrawerListView = (ListView) findViewById(R.id.drawer_list);
        mDrawerListView.setAdapter(new MenuArrayAdapter(this, menuItems));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mDrawerListView.clearChoices();
                mDrawerLayout.closeDrawers();
                // Ids with no match here only close the drawer.
                if (menuItemsIds[i].equals("about"))
                    MainActivity.this.startActivity(new Intent(MainActivity.this, AboutActivity.class));
                else
                 if (menuItemsIds[i].equals("news"))
                    MainActivity.this.startActivity(new Intent(MainActivity.this, NewsActivity.class));
                else
                 if (menuItemsIds[i].equals("alarm"))
                    MainActivity.this.startActivity(new Intent(MainActivity.this, AlarmActivity.class));
                else
                 if (menuItemsIds[i].equals("contacts"))
                    MainActivity.this.startActivity(new Intent(MainActivity.this, ContactsActivity.class));
                else
                 if (menuItemsIds[i].equals("settings"))
                    MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        ((ImageButton) findViewById(R.id.menuButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(mDrawerLayoutContainer);
            }
        });

        // Asks for both location permissions on every creation. The result is only logged, and the
        // location code checks the permission itself before each use.
        requestAllPermissions();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // An alarm launch starts playback right away unless the shared player already plays; the
        // alarm flag stays on the intent until onPrepared takes it off.
        if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("alarm") && !((PlayerApplication)getApplication()).isPlaying) {
            Play();
        }

        // The 64 and 128 toggles act as a radio pair. Checking one unchecks the other, which
        // re-enters this listener with b false; by then the pressed toggle is checked, so nothing
        // is toggled. Unchecking the only checked toggle finds both off, so toggle() checks it
        // again, which re-enters with b true and calls setBitrate once more.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (compoundButton.getId() == R.id.bitrateButton64) {
                        ((ToggleButton)MainActivity.this.findViewById(R.id.bitrateButton128)).setChecked(false);
                        setBitrate(64);
                    } else
                    if (compoundButton.getId() == R.id.bitrateButton128) {
                        ((ToggleButton) MainActivity.this.findViewById(R.id.bitrateButton64)).setChecked(false);
                        setBitrate(128);
                    }
                } else
                    // keep one bitrate selected at all times
                    if (!((ToggleButton)MainActivity.this.findViewById(R.id.bitrateButton64)).isChecked() && !((ToggleButton)MainActivity.this.findViewById(R.id.bitrateButton128)).isChecked())
                        compoundButton.toggle();
            }
        };

        ((ToggleButton)findViewById(R.id.bitrateButton64)).setOnCheckedChangeListener(onCheckedChangeListener);
        ((ToggleButton)findViewById(R.id.bitrateButton128)).setOnCheckedChangeListener(onCheckedChangeListener);

        ((ToggleButton)findViewById(R.id.sleepButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning sleep on also starts playback if idle. SleepTimerTask skips ticks until
                // isPlaying is true, so the fade only counts once audio is playing.
                if (b) {
                    if (!((PlayerApplication)getApplication()).isPlaying)
                        MainActivity.this.Play();
                    MainActivity.this.startSleepTimer();
                } else
                    MainActivity.this.stopSleepTimer();
            }
        });

        findViewById(R.id.cityTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The popup is built fresh on each tap, so it always reflects the current
                // cityList.
                MenuBuilder menuBuilder =new MenuBuilder(MainActivity.this);
                MenuPopupHelper optionsMenu = new MenuPopupHelper(MainActivity.this, menuBuilder, view);
                optionsMenu.setForceShowIcon(true);

                // Item id -1 cannot collide with the city indexes 0..n-1. Order 0 (Menu.NONE) puts
                // it first, and the city orders i + 1 keep the list order after it.
                menuBuilder.add(Menu.NONE, -1, Menu.NONE, "Автоопределение").setIcon(R.drawable.geolocation).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                for (int i = 0; i < cityList.size(); i++)
                    menuBuilder.add(Menu.NONE, i, i + 1, cityList.get(i));

                menuBuilder.setCallback(new MenuBuilder.Callback(){

                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        // The choice is saved before acting on it, so onResume repeats it: an
                        // empty city triggers detection again, and a named one reloads its URL
                        // list.
                        if (item.getItemId() == -1)
                            userCity = "";
                        else
                            userCity = cityList.get(item.getItemId());
                        SharedPreferences.Editor editor = ((PlayerApplication) MainActivity.this.getApplication()).appSettings.edit();
                        editor.putString(MainActivity.APP_PREFERENCES_CITY, userCity);
                        editor.apply();
                        if (item.getItemId() == -1) {
                            autodetectLocation();
                        } else {
                            ((TextView) MainActivity.this.findViewById(R.id.cityTextView)).setText(userCity);
                            loadUrlList();
                        }
                        return true;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {

                    }
                });

                optionsMenu.show();
            }
        });
    }

    /**
     * Stores the bitrate in preferences and requests a URL list for the current city, area and new
     * bitrate.
     */
    public void setBitrate(int bitrate) {
        userBitrate = bitrate;
        SharedPreferences.Editor editor = ((PlayerApplication) MainActivity.this.getApplication()).appSettings.edit();
        editor.putInt(APP_PREFERENCES_BITRATE, userBitrate);
        editor.apply();
        new DownloadUrlListTask(MainActivity.this).execute(userCity, userArea, Integer.toString(userBitrate));
    }

    /**
     * Same request as setBitrate, without the fourth "play" argument that PlayAsyncTask adds.
     */
    public void loadUrlList() {
        new DownloadUrlListTask(MainActivity.this).execute(userCity, userArea, Integer.toString(userBitrate));
    }

    /**
     * Checks reachability in two steps: a raw TCP connect with a 5000 ms timeout, then opening the
     * URL. It blocks the calling thread, so it must stay off the UI thread. Any IOException
     * returns false, including malformed URLs and timeouts, which are caught first only to log
     * them under their own tag.
     */
    public static boolean isLiveStreamingAvailable(String address) {
        Socket socket = new Socket();
        try {
            URL myUrl = new URL(address);
            int port = myUrl.getPort() != -1 ? myUrl.getPort() : myUrl.getDefaultPort();
            InetSocketAddress isa = new InetSocketAddress(myUrl.getHost(), port);
            socket.connect(isa, 5000);
            // Opening the URL itself also has to succeed, which catches servers that accept TCP
            // but fail at the HTTP level. The reader is closed again without being read.
            BufferedReader in = new BufferedReader(new InputStreamReader(myUrl.openStream()));
            in.close();
        } catch (MalformedURLException e) {
            Log.d("MalformedURLException", e.getMessage());
            return false;
        } catch (SocketTimeoutException e) {
            Log.d("SocketTimeoutException", e.getMessage());
            return false;
        } catch (IOException io) {
            Log.d("IOException", io.getMessage());
            return false;
        } finally {
            // The probe socket is closed on every path, success or failure; a close error is only
            // logged.
            try {
                socket.close();
            } catch(IOException e) {
                Log.d("LIVESTREAMING", e.getMessage());
            }
        }
        return true;
    }

    /**
     * A running or preparing player is stopped first, which resets the icon and notification,
     * before a new probe and prepare starts.
     */
    public void Play() {
        if (((PlayerApplication)getApplication()).mediaPlayer != null)
            Stop();
        new PlayAsyncTask().execute();
    }

    /**
     * Undoes what a successful play set up: call-state listening, notification, player, icon and
     * flag. Does nothing when no player exists.
     */
    public void Stop() {
        if (((PlayerApplication)getApplication()).mediaPlayer == null)
            return;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // LISTEN_NONE unregisters the listener that PlayAsyncTask registered for call states.
        telephonyManager.listen(((PlayerApplication)getApplication()).phoneStateListener, PhoneStateListener.LISTEN_NONE);
        hideNotificationIcon();
        ((PlayerApplication)getApplication()).mediaPlayer.release();
        ((PlayerApplication)getApplication()).mediaPlayer = null;
        playButton.setImageResource(R.drawable.play);
        ((PlayerApplication)getApplication()).isPlaying = false;
        // The keyguard that the alarm turned off comes back once its radio is stopped.
        if (((PlayerApplication)getApplication()).keyguardLock != null)
            ((PlayerApplication)getApplication()).keyguardLock.reenableKeyguard();
        try {
            // getExtras is null for a launch without extras; the resulting exception is swallowed
            // and the activity stays open. With extras present, a missing alarm_stop key reads as
            // true, so finishAffinity closes this activity and those below it in the task.
            if (getIntent().getExtras().getBoolean("alarm_stop", true)) {
                getIntent().getExtras().remove("alarm_stop");
                finishAffinity();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Volume comes from the bar at the moment playback starts, so changes made while loading
        // apply here; progress 80 of max 100 gives 0.8.
        float volume =(float) volumeBar.getProgress() / volumeBar.getMax();
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
        playButton.setClickable(true);
        playLoader.setVisibility(View.INVISIBLE);
        playLoader.clearAnimation();
        playButton.setImageResource(R.drawable.pause);
        ((PlayerApplication)getApplication()).isPlaying = true;
        showNotificationIcon();
        // For an alarm launch, playback is followed by a gradual volume ramp. Any earlier ramp is
        // cancelled first so two tasks never fight over the bar. The flag is taken off the intent,
        // so a later prepare (such as an error retry) does not ramp again.
        if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("alarm")) {
            getIntent().removeExtra("alarm");
            getIntent().putExtra("alarm_stop", true);
            if (((PlayerApplication)getApplicationContext()).volumeUpTask!=null) {
                ((PlayerApplication)getApplicationContext()).volumeUpTask.cancel(true);
                ((PlayerApplication)getApplicationContext()).volumeUpTask = null;
            }
            ((PlayerApplication)getApplicationContext()).volumeUpTask = new VolumeUpTask(MainActivity.this).execute(((PlayerApplication)getApplication()).appSettings.getInt(APP_PREFERENCES_VOLUME, 100));
        }
    }

    private void requestAllPermissions() {
        // Both location permissions go in one request; the system asks only for those not yet
        // granted.
        String[] PERMISSIONS = {
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
        };

        ActivityCompat.requestPermissions(this, PERMISSIONS, LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Logs the current state of each requested permission rather than reading grantResults;
        // nothing else depends on the outcome.
        for (String permission: permissions)
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
                Log.i("PERM", "granted - " + permission);
            else
                Log.i("PERM", "denied - " + permission);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The player lives on the application object, so a recreated activity takes its icon from
        // isPlaying.
        if (((PlayerApplication)getApplication()).isPlaying)
            playButton.setImageResource(R.drawable.pause);

        // Only a saved 64 changes the toggles; any other value leaves the layout defaults.
        // Checking the 64 toggle fires the bitrate listener, which calls setBitrate(64), so the
        // value is stored and a URL list requested.
        if (((PlayerApplication)getApplication()).appSettings.getInt(APP_PREFERENCES_BITRATE, 128) == 64) {
            ((ToggleButton)findViewById(R.id.bitrateButton64)).setChecked(true);
            ((ToggleButton)findViewById(R.id.bitrateButton128)).setChecked(false);
        }
        // If the toggle was unchecked, checking it runs the sleep listener, which cancels the
        // running timer and starts a new one from the saved volume.
        if (((PlayerApplication)getApplication()).sleepTimer!=null)
            ((ToggleButton)findViewById(R.id.sleepButton)).setChecked(true);

        Log.i("SAVED_LOC", "location = " + ((PlayerApplication)getApplication()).appSettings.getString(APP_PREFERENCES_CITY, ""));
        userCity = ((PlayerApplication)getApplication()).appSettings.getString(APP_PREFERENCES_CITY, "");
        // An empty saved city means automatic mode, so every resume runs detection again;
        // otherwise the saved name is shown and its URL list loaded.
        if (userCity.equals(""))
            autodetectLocation();
        else {
            ((TextView) findViewById(R.id.cityTextView)).setText(userCity);
            loadUrlList();
        }
    }

    /**
     * Tries the network provider first, and GPS only when the network gives no cached fix. Each
     * provider tried also gets a single-update request, whose later fix reaches locationListener.
     * When neither yields a cached fix, showLocation(null) shows the fallback city at once.
     */
    public void autodetectLocation() {
        Location location = null;
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
                showLocation(location);
        }
        if (location == null && service.isProviderEnabled(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                showLocation(location);
        }
        if (location==null)
            showLocation(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending single updates so no fix reaches the listener while paused; onResume may
        // request them again through autodetectLocation.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Runs the blocking Geocoder lookup on a background thread, writes userCity and userArea, sets
     * the city label on the UI thread and then requests the URL list. A null location, geocoder
     * failure, empty result or empty locality all end in the same fixed fallback city with an
     * empty area.
     */
    private class LocationLoaderTask extends AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... location) {
            Location currentLocation = location[0];
            if (currentLocation==null) {
                MainActivity.this.userCity = "Россия";
                MainActivity.this.userArea = "";
            } else {
                Log.i("LOCATION", formatLocation(currentLocation));
                // Results are requested in the ru_RU locale, so place names come back in that
                // language.
                Geocoder geocoder = new Geocoder(getBaseContext(),
                        new Locale("ru", "ru"));
                try {
                    // At most one address is requested, and only its admin area and locality are
                    // used.
                    List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(),
                            currentLocation.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        MainActivity.this.userArea = addresses.get(0).getAdminArea();
                        MainActivity.this.userCity = addresses.get(0).getLocality();
                    }
                } catch (IOException e) {
                    MainActivity.this.userCity = "Россия";
                    MainActivity.this.userArea = "";
                    e.printStackTrace();
                }
                // getLocality can return null even when an address is found, so this catches null
                // as well as an empty name.
                if (MainActivity.this.userCity==null || MainActivity.this.userCity.equals("")) {
                    MainActivity.this.userCity = "Россия";
                    MainActivity.this.userArea = "";
                }
                Log.i("CITY", MainActivity.this.userCity);
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)findViewById(R.id.cityTextView)).setText(MainActivity.this.userCity);
                }
            });
            loadUrlList();
            return null;
        }
    }

    /**
     * Every path to the geocoder goes through here, including null for the fallback.
     */
    private void showLocation(Location location) {
        new LocationLoaderTask().execute(location);
    }

    /**
     * Latitude 12.34567 prints as "lat = 12.3457"; argument 3 is used twice, for the date (%tF)
     * and the time (%tT) of the fix.
     */
    private String formatLocation(Location location) {
        if (location == null)
            return "";
        return String.format(
                "Coordinates: lat = %1$.4f, lon = %2$.4f, time = %3$tF %3$tT",
                location.getLatitude(), location.getLongitude(), new Date(
                        location.getTime()));
    }

    /**
     * Drawer rows with an icon per item. The text comes from values, and the icon name comes from
     * the outer menuItemsIds at the same position.
     */
    private class MenuArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] values;

        public MenuArrayAdapter(Context context, String[] values) {
            super(context, R.layout.drawer_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.ivText);
            ImageView iv = (ImageView) rowView.findViewById(R.id.ivImage);
            textView.setText(values[position]);

            // use the "menu_<id>" drawable as the icon when one exists
            if (getResources().getIdentifier("menu_" + menuItemsIds[position], "drawable", getPackageName()) > 0)
                iv.setImageResource(getResources().getIdentifier("menu_" + menuItemsIds[position], "drawable", getPackageName()));

            return rowView;
        }
    }

    /**
     * Moving the bar fires onProgressChanged, so this also sets the player volume. It does not
     * save the value, since only a finished touch does that.
     */
    public void setVolume(Integer value) {
        volumeBar.setProgress(value);
    }

    public void startSleepTimer() {
        // A running timer is cancelled first, so two fades never run at once.
        if (((PlayerApplication)getApplication()).sleepTimer!=null)
            ((PlayerApplication)getApplication()).sleepTimer.cancel();
        findViewById(R.id.backgroundImage).setBackgroundResource(R.drawable.background_image_night);
        // The fade starts from the saved volume, not from the bar's current position.
        sleepVolume = ((PlayerApplication)getApplication()).appSettings.getInt(MainActivity.APP_PREFERENCES_VOLUME, 100);
        Log.i("STV", Integer.toString(sleepVolume));
        ((PlayerApplication)getApplication()).sleepTimer = new Timer();
        MainActivity.SleepTimerTask timerTask = new MainActivity.SleepTimerTask();
        // lower the volume one step per tick so that it reaches zero after SLEEP_TIME
        ((PlayerApplication)getApplication()).sleepTimer.schedule(timerTask, Math.round(MainActivity.SLEEP_TIME / Math.max(sleepVolume, 1)), Math.round(MainActivity.SLEEP_TIME / Math.max(sleepVolume, 1)));
    }

    /**
     * Ends the fade early: cancels the timer, restores the day background and sets the player back
     * to the saved volume as a fraction of 100. Nothing happens when no timer runs.
     */
    public void stopSleepTimer() {
        if (((PlayerApplication)getApplication()).sleepTimer!=null) {
            ((PlayerApplication)getApplication()).sleepTimer.cancel();
            ((PlayerApplication)getApplication()).sleepTimer = null;
            findViewById(R.id.backgroundImage).setBackgroundResource(R.drawable.background_image);
            int volume = ((PlayerApplication)getApplication()).appSettings.getInt(MainActivity.APP_PREFERENCES_VOLUME, 100);
            if (((PlayerApplication)getApplication()).mediaPlayer!=null)
                ((PlayerApplication)getApplication()).mediaPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    /**
     * Runs on the Timer's own thread. Ticks are skipped, not counted, while nothing plays or while
     * the application flags a call, so the fade pauses then.
     */
    private class SleepTimerTask extends TimerTask {
        public void run() {
            if (((PlayerApplication)MainActivity.this.getApplication()).mediaPlayer == null || !((PlayerApplication)MainActivity.this.getApplication()).isPlaying)
                return;
            if (((PlayerApplication)MainActivity.this.getApplicationContext()).isCalling)
                return;
            // Each tick lowers the volume by 1/100 of full: from 100 the player goes to 0.99, 0.98
            // and so on.
            sleepVolume -= 1;
            Log.i("NV", Integer.toString(sleepVolume));
            if (sleepVolume > 0)
                ((PlayerApplication)MainActivity.this.getApplication()).mediaPlayer.setVolume(sleepVolume / 100f, sleepVolume / 100f);
            else {
                // At zero the task cancels itself and moves the view work to the UI thread.
                // Unchecking the sleep toggle there runs stopSleepTimer, which cancels and clears
                // the Timer; Stop has already nulled the player, so no volume is restored.
                this.cancel();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.this.Stop();
                        MainActivity.this.findViewById(R.id.backgroundImage).setBackgroundResource(R.drawable.background_image);
                        ((ToggleButton)MainActivity.this.findViewById(R.id.sleepButton)).setChecked(false);
                    }
                });
            }
        }
    }

    /**
     * Written by startSleepTimer on the UI thread and decremented by SleepTimerTask on the Timer
     * thread.
     */
    private int sleepVolume;

    /**
     * Posts the playing notification. onPrepared calls it, and Stop removes it through
     * hideNotificationIcon.
     */
    public void showNotificationIcon() {
        Context context = getApplicationContext();
        PendingIntent intent= PendingIntent.getActivity(context, NOTIFICATION_PLAYING,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        Resources res = context.getResources();
        String NOTIFICATION_CHANNEL_ID = "dim_fm_channel";
        NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from Android O; every call uses the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "dim_fm", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("DIM FM");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(0xffff0000);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(intent)
                        .setSmallIcon(R.drawable.logo)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.logo_icon))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle("DIM FM")
                        .setContentText("Все, что нужно, из того, что можно!");
                Intent playIntent = new Intent(context, MainActivity.class);
        // The content intent built here replaces the one set on the builder above. It opens
        // MainActivity with its declared parent activities as the back stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(playIntent);
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        // Posting under the same id replaces any earlier playing notification instead of adding
        // another.
        notificationManager.notify(NOTIFICATION_PLAYING, builder.build());
    }

    public void hideNotificationIcon() {
        NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_PLAYING);

    }
}
