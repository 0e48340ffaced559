/*
 * Edits an existing alarm or creates a new one, depending on the "id" extra. An id of zero or more
 * loads that alarm, while a negative id starts from 07:00 on all seven days. Seven toggles stand
 * for the week from Monday to Sunday, and each toggle's index maps to a Calendar.DAY_OF_WEEK
 * number both when loading and when saving. Saving requires at least one checked day. An edit
 * cancels the old entry and adds it again under the same id, while a new alarm gets an id one
 * above the largest stored id, and never below 1000.
 */
package ru.lanvolor.player.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import ru.lanvolor.player.R;

public class AlarmDetailActivity extends AppCompatActivity {

    /**
     * The order matters: index 0..6 is converted to a day number by ((i + 1) % 7) + 1.
     */
    private ArrayList<ToggleButton> dayButtons;
    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        this.dayButtons = new ArrayList<ToggleButton>();

        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton1));
        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton2));
        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton3));
        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton4));
        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton5));
        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton6));
        this.dayButtons.add((ToggleButton)findViewById(R.id.daysButton7));

        for (ToggleButton btn : this.dayButtons) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // Ids from 0 up are treated as existing alarms, and AlarmActivity passes -1 for a new one.
        if (getIntent().getExtras().getInt("id") >= 0) {
            Log.e("ALARM", "edit alarm " + getIntent().getExtras().getInt("id"));
            AlarmItem alarm = AlarmUtils.getAlarm(
                    this.getApplicationContext(),
                    getIntent().getExtras().getInt("id")
            );
            timePicker.setCurrentHour(alarm.hour);
            timePicker.setCurrentMinute(alarm.minute);
            // Copied into a list only so that contains() can test each toggle's day.
            ArrayList<Integer> daysList = new ArrayList<Integer>();
            for (int i = 0; i < alarm.days.length; i++) {
                daysList.add(alarm.days[i]);
            }
            for (int i = 0; i < this.dayButtons.size(); i++) {
                // Index i maps to ((i + 1) % 7) + 1, so i = 0 gives 2 (Calendar.MONDAY), i = 5
                // gives 7 (SATURDAY) and i = 6 gives 1 (SUNDAY).
                this.dayButtons.get(i).setChecked(daysList.contains(((i + 1) % 7) + 1));
            }
        } else {
            Log.e("ALARM", "create alarm");
            timePicker.setCurrentHour(7);
            timePicker.setCurrentMinute(0);
            for (int i = 0; i < this.dayButtons.size(); i++) {
                this.dayButtons.get(i).setChecked(true);
            }
        }

        findViewById(R.id.saveAlarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked days are counted first. If none are checked, nothing is saved and a
                // toast asks the user to pick at least one weekday.
                int altRingsCount = 0;
                for (int i = 0; i < dayButtons.size(); i++) {
                    if (dayButtons.get(i).isChecked()) altRingsCount ++;
                }
                if (altRingsCount > 0) {
                    // Days recalculating
                    ArrayList<Integer> altRings = new ArrayList<Integer>();
                    for (int i = 0; i < dayButtons.size(); i++) {
                        if (dayButtons.get(i).isChecked()) {
                            // Uses the same index-to-day mapping as loading, so a saved alarm
                            // reloads with the same toggles checked.
                            altRings.add(((i + 1) % 7) + 1);
                        }
                    }
                    // Editing
                    if (getIntent().getExtras().getInt("id") >= 0) {
                        // The old entry for this id is cancelled before it is added again with the
                        // new days and time.
                        AlarmUtils.cancelAlarm(
                                getApplicationContext(),
                                new Intent(getApplicationContext(), AlarmReceiver.class),
                                getIntent().getExtras().getInt("id")
                        );
                        AlarmUtils.addAlarm(
                                getApplicationContext(),
                                new Intent(getApplicationContext(), AlarmReceiver.class),
                                getIntent().getExtras().getInt("id"),
                                altRings,
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute()
                        );
                    // Adding
                    } else {
                        List<AlarmItem> alarms = AlarmUtils.getAlarms(
                                getApplicationContext()
                        );
                        // Starting at 999 makes the first alarm 1000. With stored ids 1000 and
                        // 1003 the loop ends at 1003 and the new id is 1004. With no alarms stored
                        // the value stays 999, so the new id is 1000.
                        Integer lastId = 999;
                        for (int i = 0; i < alarms.size(); i++) {
                            if (alarms.get(i).id > lastId)
                                lastId = alarms.get(i).id;
                        }
                        Integer newId = lastId + 1;
                        AlarmUtils.addAlarm(
                                getApplicationContext(),
                                new Intent(getApplicationContext(), AlarmReceiver.class),
                                newId,
                                altRings,
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute()
                        );
                    }
                    Log.i("AVC", "finished");
                    // Closes the screen. When it was opened from AlarmActivity, that activity's
                    // onResume reloads the list.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Выберите хотя бы один день недели.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
