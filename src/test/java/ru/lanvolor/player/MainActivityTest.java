/*
 * Drives the main player screen under Robolectric, with the API server that ServerTestBase starts
 * for each test. The helpers build MainActivity and wait until the stream and city lists have
 * loaded; the tests then click its views and check the shared PlayerApplication fields, the shadow
 * MediaPlayer, notifications, toasts and saved preferences. The application and its preferences
 * outlive one activity, so a second start() within a test sees what the first one saved, which the
 * volume and bitrate tests rely on.
 */
package ru.lanvolor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.lanvolor.player.alarm.AlarmActivity;
import ru.lanvolor.player.news.NewsActivity;
import ru.lanvolor.player.settings.SettingsActivity;

public class MainActivityTest extends ServerTestBase {

    /**
     * setup() runs create, start and resume; the await then lets the background list download and
     * the main looper run until cityList is filled, so each test starts with the server's lists in
     * place.
     */
    MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> !activity.cityList.isEmpty());
        return activity;
    }

    MainActivity start() throws InterruptedException {
        return start(new Intent(app(), MainActivity.class));
    }

    ToggleButton toggle(MainActivity activity, int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    /**
     * The play button is clicked only after the lists have arrived, and the wait on isPlaying
     * covers any work the start does on background threads or the looper.
     */
    MainActivity play() throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.playButton).performClick();
        await(() -> app().isPlaying);
        return activity;
    }

    /**
     * With no city saved, the label shows Россия, the volume bar starts at 100 and the 128 bitrate
     * toggle is the one checked.
     */
    @Test
    public void startShowsTheMainScreen() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.getApplication() instanceof PlayerApplication);
        assertEquals("Россия", ((TextView) activity.findViewById(R.id.cityTextView)).getText().toString());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
        assertTrue(toggle(activity, R.id.bitrateButton128).isChecked());
        assertFalse(toggle(activity, R.id.bitrateButton64).isChecked());
        assertFalse(toggle(activity, R.id.sleepButton).isChecked());
        assertNotNull(activity.findViewById(R.id.playButton));
        assertNotNull(activity.findViewById(R.id.menuButton));
        assertTrue(activity.cityList.contains("Москва"));
    }

    /**
     * Playback starts the first URL of the list and posts one notification. A second click on play
     * releases the player, moving it to END, clears mediaPlayer and isPlaying, and removes the
     * notification.
     */
    @Test
    public void playStartsTheFirstReachableStreamAndStopReleasesIt() throws Exception {
        MainActivity activity = play();
        assertEquals("http://wr1.radio.example:48700/stream/russia-1/128", app().currentUrl);
        MediaPlayer player = app().mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        activity.findViewById(R.id.playButton).performClick();
        assertNull(app().mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(app().isPlaying);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * The default list has two URLs, so two errors move the index from 0 to 1 and back to 0. The
     * same MediaPlayer object is reset to the new source and started again, as the checks on
     * player after the error show.
     */
    @Test
    public void playerErrorMovesToTheNextUrlAndWrapsAround() throws Exception {
        play();
        MediaPlayer player = app().mediaPlayer;
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("http://wr1.radio.example:48700/stream/russia-2/128", app().currentUrl);
        await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(app().currentUrl), shadowOf(player).getDataSource());
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(app().urlList.get(0), app().currentUrl);
    }

    /**
     * With the server stopped after the lists have loaded, a play click finds no reachable URL: a
     * toast reports it, no player is created, and the play button stays clickable for another try.
     */
    @Test
    public void noReachableUrlShowsAToast() throws Exception {
        MainActivity activity = start();
        stopServer();
        activity.findViewById(R.id.playButton).performClick();
        await(() -> "URL недоступен".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app().mediaPlayer);
        assertTrue(activity.findViewById(R.id.playButton).isClickable());
    }

    /**
     * The bar's progress maps to player volume as progress / 100, so 40 gives 0.4. The value is
     * saved only when tracking stops, which setProgress does not trigger, so the test calls
     * onStopTrackingTouch itself before a fresh activity reads the value back.
     */
    @Test
    public void volumeBarSetsThePlayerAndIsSavedAndRestored() throws Exception {
        MainActivity activity = play();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.volumeSeekBar);
        bar.setProgress(40);
        assertEquals(0.4f, shadowOf(app().mediaPlayer).getLeftVolume(), 0.001f);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, app().appSettings.getInt(MainActivity.APP_PREFERENCES_VOLUME, 0));
        MainActivity next = start();
        assertEquals(40, ((SeekBar) next.findViewById(R.id.volumeSeekBar)).getProgress());
    }

    /**
     * The two bitrate toggles act as one choice. Clicking 64 unchecks 128, saves 64 and refetches
     * the list, whose URLs then end in /64. Clicking the checked toggle again leaves it on rather
     * than leaving none checked.
     */
    @Test
    public void bitrateKeepsOneToggleOnIsSavedAndRefetchesTheList() throws Exception {
        MainActivity activity = start();
        toggle(activity, R.id.bitrateButton64).performClick();
        assertFalse(toggle(activity, R.id.bitrateButton128).isChecked());
        await(() -> app().urlList.get(0).endsWith("/64"));
        assertEquals(64, app().appSettings.getInt(MainActivity.APP_PREFERENCES_BITRATE, 0));
        toggle(activity, R.id.bitrateButton64).performClick();
        assertTrue(toggle(activity, R.id.bitrateButton64).isChecked());

        MainActivity next = start();
        assertTrue(toggle(next, R.id.bitrateButton64).isChecked());
        assertFalse(toggle(next, R.id.bitrateButton128).isChecked());
    }

    /** Picks the city popup's item with the given title. */
    void chooseCity(MainActivity activity, String title) {
        activity.findViewById(R.id.cityTextView).performClick();
        // The popup's content view is the ListView of titles, and the application's latest popup
        // window is the one that this click opened.
        ListView list = (ListView) shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());
        // The popup must offer every city in cityList, though it may hold other items too.
        assertTrue(titles.containsAll(activity.cityList));
        int position = titles.indexOf(title);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /**
     * Тула's list has three URLs. Choosing Автоопределение saves an empty city, which the default
     * of "-" tells apart from no saved value, and brings back the two-URL list and the Россия
     * label.
     */
    @Test
    public void cityChoiceIsSavedAndReloadsTheList() throws Exception {
        MainActivity activity = start();
        chooseCity(activity, "Тула");
        assertEquals("Тула", app().appSettings.getString(MainActivity.APP_PREFERENCES_CITY, ""));
        assertEquals("Тула", ((TextView) activity.findViewById(R.id.cityTextView)).getText().toString());
        await(() -> app().urlList.size() == 3);

        chooseCity(activity, "Автоопределение");
        assertEquals("", app().appSettings.getString(MainActivity.APP_PREFERENCES_CITY, "-"));
        await(() -> app().urlList.size() == 2);
        assertEquals("Россия", ((TextView) activity.findViewById(R.id.cityTextView)).getText().toString());
    }

    /** The device's geocoder, as the test feeds it: it answers with one address. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * The test sets this before the activity starts, and every call returns it, whatever the
         * coordinates or maxResults.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    /**
     * Autodetection needs the coarse location permission, an enabled network provider and a known
     * location. With those and no saved city, the geocoder's locality becomes the label, and the
     * list holds the server's single novomoskovsk-1 URL.
     */
    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void autodetectUsesTheLocationAndTheGeocoder() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(54.08);
        location.setLongitude(38.18);
        shadowOf(lm).simulateLocation(location);
        Address address = new Address(new Locale("ru", "ru"));
        address.setLocality("Новомосковск");
        address.setAdminArea("Тульская область");
        GeocoderWithAddress.address = address;
        MainActivity activity = start();
        await(() -> app().urlList.size() == 1);
        assertEquals("Новомосковск", ((TextView) activity.findViewById(R.id.cityTextView)).getText().toString());
        assertTrue(app().urlList.get(0).contains("/novomoskovsk-1/"));
    }

    /**
     * Turning sleep on creates the sleep timer, switches to the night background and starts
     * playback. Turning it off clears the timer and restores the background while playback goes
     * on. With a saved volume of 0, sleep still turns on.
     */
    @Test
    public void sleepModeNightBackgroundAndTimerUntilTurnedOff() throws Exception {
        MainActivity activity = start();
        View background = activity.findViewById(R.id.backgroundImage);
        toggle(activity, R.id.sleepButton).performClick();
        assertNotNull(app().sleepTimer);
        assertEquals(R.drawable.background_image_night, shadowOf(background.getBackground()).getCreatedFromResId());
        await(() -> app().isPlaying);

        toggle(activity, R.id.sleepButton).performClick();
        assertNull(app().sleepTimer);
        assertEquals(R.drawable.background_image, shadowOf(background.getBackground()).getCreatedFromResId());
        assertTrue(app().isPlaying);

        app().appSettings.edit().putInt(MainActivity.APP_PREFERENCES_VOLUME, 0).apply();
        toggle(activity, R.id.sleepButton).performClick();
        assertNotNull(app().sleepTimer);
        toggle(activity, R.id.sleepButton).performClick();
    }

    /**
     * A ringing call sets the bar to 0, marks isCalling, and turns sleep off along with its timer.
     * When the call ends, the bar climbs back to the saved 5.
     */
    @Test
    public void callMutesAndTheVolumeRisesAgainAfterIt() throws Exception {
        app().appSettings.edit().putInt(MainActivity.APP_PREFERENCES_VOLUME, 5).apply();
        MainActivity activity = play();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.volumeSeekBar);
        toggle(activity, R.id.sleepButton).performClick();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, bar.getProgress());
        assertTrue(app().isCalling);
        assertFalse(toggle(activity, R.id.sleepButton).isChecked());
        assertNull(app().sleepTimer);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(app().isCalling);
        List<Integer> steps = new ArrayList<Integer>();
        // Each poll records the progress when it differs from the last recorded value, so more
        // than two entries, for example [0, 1, 2, 3, 4, 5], show a gradual rise rather than a
        // jump.
        await(() -> {
            if (steps.isEmpty() || steps.get(steps.size() - 1) != bar.getProgress())
                steps.add(bar.getProgress());
            return bar.getProgress() == 5;
        });
        assertTrue(steps.toString(), steps.size() > 2);
    }

    /**
     * Drawer positions 0 to 4 open news, alarms, contacts, settings and about, in that order.
     */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.menuButton).performClick();
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        Class<?>[] screens = {NewsActivity.class, AlarmActivity.class, ContactsActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * An intent with alarm set starts playback without a click and raises the volume to the saved
     * 5; a play click then finishes the activity.
     */
    @Test
    public void alarmStartPlaysWithRisingVolumeAndStopClosesTheApp() throws Exception {
        app().appSettings.edit().putInt(MainActivity.APP_PREFERENCES_VOLUME, 5).apply();
        Intent intent = new Intent(app(), MainActivity.class).putExtra("alarm", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        await(() -> app().isPlaying);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.volumeSeekBar);
        await(() -> bar.getProgress() == 5);
        activity.findViewById(R.id.playButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
