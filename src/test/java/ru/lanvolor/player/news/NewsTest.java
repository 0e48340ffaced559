/*
 * Tests the news screens and the background news service against a local API server. The list, the
 * detail screen, its close on a missing server, the notification check and the push switch are
 * each covered. Some tests shift the default time zone through midday() and keep the service in a
 * field, and the @After method undoes both after every test. Network work is asynchronous, so
 * results are polled with await() or waited for with a sleep followed by idling the main looper.
 */
package ru.lanvolor.player.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.R;
import ru.lanvolor.player.ServerTestBase;
import ru.lanvolor.player.settings.SettingsActivity;

public class NewsTest extends ServerTestBase {
    /**
     * Captured once, when the class loads, so that every change made by midday() can be rolled
     * back.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    NewsService service;

    @After
    public void stopTimer() {
        TimeZone.setDefault(ZONE);
        if (service != null)
            service.newsTimer.cancel();
    }

    @Test
    public void listShowsTheSavedCitysNewsAndATapOpensTheDetail() throws Exception {
        app().appSettings.edit().putString(MainActivity.APP_PREFERENCES_CITY, "Москва").apply();
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.newsList);
        // The adapter is only set once the news download finishes, so the test polls for it
        // instead of checking at once.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // The children must be laid out before getChildAt can return a card.
        layOut(list);
        // Child 1 is the second item of the saved city, the one with id "2".
        View card = list.getChildAt(1);
        assertEquals("Концерт на площади", ((TextView) card.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("15.01.2027", ((TextView) card.findViewById(R.id.newsDate)).getText().toString());
        assertEquals("В субботу на площади пройдёт концерт.", ((TextView) card.findViewById(R.id.newsText)).getText().toString().trim());
        card.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("id"));
    }

    @Test
    public void detailShowsTheItem() throws Exception {
        Intent intent = new Intent(app(), NewsDetailActivity.class).putExtra("id", "1");
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        await(() -> activity.newsTitle.length() > 0);
        assertEquals("Открыт новый парк", activity.newsTitle.getText().toString());
        assertEquals("14.11.2023", activity.newsDate.getText().toString());
        assertTrue(activity.newsText.getText().toString().contains("В центре города открыли новый парк."));
        // The image is fetched separately from the text, so it gets its own wait.
        await(() -> activity.newsImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void detailClosesWhenNoServerAnswers() throws Exception {
        stopServer();
        Intent intent = new Intent(app(), NewsDetailActivity.class).putExtra("id", "1");
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        await(activity::isFinishing);
    }

    /** A time zone in which it is now midday, inside the service's 08-21h. */
    static void midday() {
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Shifts UTC by 12 minus the UTC hour, wrapped into -12..+11. Adding 36 keeps the %
        // operand positive. At UTC hour 20: (12-20+36)%24-12 = -8, and 20-8 = 12. At hour 3:
        // (45%24)-12 = 9, and 3+9 = 12.
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(((12 - hour + 36) % 24) - 12)));
    }

    List<Notification> runService() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is stored in the field so that the @After method cancels its timer.
        service = Robolectric.buildService(NewsService.class).create().startCommand(0, 1).get();
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void serviceNotifiesOfNewsNewerThanTheLastCheck() throws Exception {
        // NewsService is already started once the app comes up, before any test code starts it.
        assertEquals(NewsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        midday();
        app().appSettings.edit().putString(MainActivity.APP_PREFERENCES_CITY, "Москва")
                .putLong(NewsService.APP_PREFERENCES_LAST_NEWS, 1750000000000L).apply();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        runService();
        await(() -> shadowOf(nm).getAllNotifications().size() > 0);
        // The sleep and idle let any further notification post, so that the count of exactly one
        // is meaningful.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Концерт на площади", shadowOf(notifications.get(0)).getContentText().toString());
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(NewsDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("2", tap.getStringExtra("id"));
    }

    @Test
    public void eachNotificationOpensItsOwnItem() throws Exception {
        midday();
        app().appSettings.edit().putString(MainActivity.APP_PREFERENCES_CITY, "Москва")
                .putLong(NewsService.APP_PREFERENCES_LAST_NEWS, 1600000000000L).apply();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        runService();
        await(() -> shadowOf(nm).getAllNotifications().size() == 2);
        for (Notification notification : shadowOf(nm).getAllNotifications())
            assertFalse(shadowOf(notification.contentIntent).isCanceled());
    }

    static boolean cancelled(Timer timer) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled. On a live timer
        // it only queues a task that does nothing.
        try {
            timer.schedule(new TimerTask() { public void run() {} }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void serviceKeepsOneTimerAndStopsItWhenDestroyed() {
        // no check runs, so none of its work outlasts this test, whatever the hour
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("push", false).apply();
        ServiceController<NewsService> controller = Robolectric.buildService(NewsService.class).create().startCommand(0, 1);
        service = controller.get();
        Timer first = service.newsTimer;
        // A second start must cancel the timer made by the first start, so only one timer runs.
        controller.startCommand(0, 2);
        assertTrue(cancelled(first));
        controller.destroy();
        assertTrue(cancelled(service.newsTimer));
    }

    @Test
    public void pushSwitchOffInSettingsStopsTheNotifications() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreference push = (SwitchPreference) settings.findPreference("push");
        assertTrue(push.isChecked());
        push.setChecked(false);
        // Unchecking the switch writes false straight into the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("push", true));

        midday();
        // A last check of 1 ms is older than any item, so anything that would be posted is held
        // back only by the switch.
        app().appSettings.edit().putLong(NewsService.APP_PREFERENCES_LAST_NEWS, 1L).apply();
        List<Notification> notifications = runService();
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        // With push off, the stored last-check time is left as it was.
        assertEquals(1L, app().appSettings.getLong(NewsService.APP_PREFERENCES_LAST_NEWS, 0));
    }
}
