/*
 * Tests the alarm screens and their scheduling under Robolectric. The list activity starts the
 * detail editor, which saves alarms through AlarmUtils and registers them with AlarmManager, and
 * AlarmReceiver later opens the player. The helpers open the editor with the intent the list
 * produced and then collect the rows the refreshed list shows. Stored alarms outlive the
 * activities within a test.
 */
package ru.lanvolor.player.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.R;
import ru.lanvolor.player.ServerTestBase;

public class AlarmTest extends ServerTestBase {
    /**
     * Buttons run from Monday to Sunday, so index i stands for day i + 1 in save's numbering.
     */
    static final int[] DAY_BUTTONS = {R.id.daysButton1, R.id.daysButton2, R.id.daysButton3, R.id.daysButton4,
            R.id.daysButton5, R.id.daysButton6, R.id.daysButton7};

    /** Opens the detail screen as the list starts it, sets the time and the days (1 = Monday), saves. */
    AlarmDetailActivity save(Intent intent, int hour, int minute, Integer... days) {
        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
        TimePicker picker = (TimePicker) detail.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Every button is set, on or off, so an edited alarm keeps no day that is not given.
        for (int i = 0; i < 7; i++)
            ((ToggleButton) detail.findViewById(DAY_BUTTONS[i])).setChecked(Arrays.asList(days).contains(i + 1));
        detail.findViewById(R.id.saveAlarmButton).performClick();
        return detail;
    }

    Intent addFromMenu(AlarmActivity list) {
        shadowOf(list).clickMenuItem(R.id.addAlarm);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Pausing and resuming refreshes the list, and laying it out on a tall screen creates a row
     * view for each alarm, returned from top to bottom.
     */
    List<View> shown(ActivityController<AlarmActivity> controller) {
        controller.pause().resume();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.alarmList);
        layOut(list);
        List<View> items = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++)
            items.add(list.getChildAt(i));
        return items;
    }

    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * An alarm at 07:05 on all seven days reads "ежедневно" and one at 08:30 Monday to Friday
     * reads "по будням", with times zero-padded and one AlarmManager alarm each. Editing the
     * second alarm keeps its row. Deleting asks first, and only the positive button removes the
     * alarm.
     */
    @Test
    public void alarmsAreAddedListedEditedAndDeleted() throws Exception {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        assertTrue(save(addFromMenu(controller.get()), 7, 5, 1, 2, 3, 4, 5, 6, 7).isFinishing());
        save(addFromMenu(controller.get()), 8, 30, 1, 2, 3, 4, 5);
        List<View> items = shown(controller);
        assertEquals(2, items.size());
        assertEquals("07:05", text(items.get(0), R.id.alarmTime));
        assertEquals("ежедневно", text(items.get(0), R.id.alarmDays));
        assertEquals("08:30", text(items.get(1), R.id.alarmTime));
        assertEquals("по будням", text(items.get(1), R.id.alarmDays));
        assertEquals(2, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        items.get(1).performClick();
        Intent edit = shadowOf(controller.get()).getNextStartedActivity();
        // The editor opened from the row shows the stored days, Friday on and Saturday off. The
        // resave with Monday, Wednesday and Sunday lists them in that order.
        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class, edit).setup().get();
        assertFalse(((ToggleButton) detail.findViewById(R.id.daysButton6)).isChecked());
        assertTrue(((ToggleButton) detail.findViewById(R.id.daysButton5)).isChecked());
        save(edit, 9, 0, 1, 3, 7);
        items = shown(controller);
        assertEquals("09:00", text(items.get(1), R.id.alarmTime));
        assertEquals("пн, ср, вс", text(items.get(1), R.id.alarmDays));

        items.get(0).findViewById(R.id.deleteAlarmButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dialog's dismissal run before isShowing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, AlarmUtils.getAlarms(app()).size());
        items.get(0).findViewById(R.id.deleteAlarmButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, AlarmUtils.getAlarms(app()).size());
        assertEquals(1, shown(controller).size());
        assertEquals("09:00", text(shown(controller).get(0), R.id.alarmTime));
    }

    /**
     * With no day checked, the editor refuses to save: it stays open, shows a toast and stores
     * nothing.
     */
    @Test
    public void saveWithNoWeekdayIsRefused() {
        Intent add = new Intent(app(), AlarmDetailActivity.class).putExtra("id", -1);
        assertFalse(save(add, 7, 0).isFinishing());
        assertEquals("Выберите хотя бы один день недели.", ShadowToast.getTextOfLatestToast());
        assertTrue(AlarmUtils.getAlarms(app()).isEmpty());
    }

    /**
     * The alarm is stored but its scheduled entry is cleared, so the entry found after onCreate
     * shows that application start registers stored alarms again: a daily interval, the alarm's id
     * 1000 in the pending intent, and 06:45 local time.
     */
    @Test
    public void storedAlarmsAreRegisteredAtAppStart() {
        AlarmUtils.addAlarm(app(), new Intent(app(), AlarmReceiver.class), 1000, new ArrayList<Integer>(Arrays.asList(2)), 6, 45);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        alarms.getScheduledAlarms().clear();
        app().onCreate();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(1000, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
    }

    @Test
    public void receiverOpensThePlayerOnceTheAlarmsTimeComesOnItsDaysAndStopLocksAgain() throws Exception {
        // Past second 55, the test waits five seconds into the next minute, so the alarm set for
        // the current minute is still current when the receiver runs.
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.SECOND) > 55) {
            Thread.sleep(5000);
            now = Calendar.getInstance();
        }
        Intent receiverIntent = new Intent(app(), AlarmReceiver.class);
        // The days given here are Calendar.DAY_OF_WEEK values, with Sunday as 1.
        AlarmUtils.addAlarm(app(), receiverIntent, 1000, new ArrayList<Integer>(Arrays.asList(now.get(Calendar.DAY_OF_WEEK))),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // DAY_OF_WEEK % 7 + 1 is tomorrow, wrapping Saturday (7) to Sunday (1), so this alarm has
        // today's time on the wrong day and starts nothing.
        AlarmUtils.addAlarm(app(), new Intent(app(), AlarmReceiver.class), 1001, new ArrayList<Integer>(Arrays.asList(now.get(Calendar.DAY_OF_WEEK) % 7 + 1)),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        new AlarmReceiver().onReceive(app(), new Intent(receiverIntent).putExtra("id", 1001));
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Today at 00:00 has already passed, yet the receiver still opens the player, as it would
        // for an alarm delivered late.
        AlarmUtils.addAlarm(app(), new Intent(app(), AlarmReceiver.class), 1002, new ArrayList<Integer>(Arrays.asList(now.get(Calendar.DAY_OF_WEEK))), 0, 0);
        new AlarmReceiver().onReceive(app(), new Intent(receiverIntent).putExtra("id", 1002));
        assertNotNull("delivered late", shadowOf(app()).getNextStartedActivity());

        // getNextStartedActivity has already consumed the late alarm's start, so the intent read
        // next belongs to this alarm: MainActivity with alarm set. The keyguard stays disabled
        // until play is clicked in the player.
        new AlarmReceiver().onReceive(app(), new Intent(receiverIntent).putExtra("id", 1000));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("alarm", false));
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));
        assertFalse(keyguard.isEnabled());
        MainActivity player = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        await(() -> app().isPlaying);
        player.findViewById(R.id.playButton).performClick();
        assertTrue(keyguard.isEnabled());
    }
}
