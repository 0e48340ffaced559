/*
 * Lists the stored alarms in a RecyclerView and offers a menu entry that adds one. The list is
 * rebuilt from AlarmUtils in onResume, so changes made in AlarmDetailActivity or through the
 * adapter's delete dialog appear when the user comes back.
 */
package ru.lanvolor.player.alarm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import ru.lanvolor.player.R;

public class AlarmActivity extends AppCompatActivity {
    private RecyclerView alarmsList;
    public Intent alarmIntent;
    public PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // The receiver intent and its broadcast PendingIntent (request code 0, no flags) are kept
        // in public fields. syncAlarms below is given the same intent.
        alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        alarmsList = (RecyclerView) findViewById(R.id.alarmList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        alarmsList.setLayoutManager(llm);
        alarmsList.setHasFixedSize(true);
        AlarmUtils.syncAlarms(getApplicationContext(), alarmIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        // Runs after onCreate and again each time the user returns, so the list always shows the
        // alarms currently stored.
        showAlarms();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarms, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.addAlarm:
                Intent intent = new Intent(this, AlarmDetailActivity.class);
                // An id of -1 tells AlarmDetailActivity to create a new alarm rather than edit
                // one.
                intent.putExtra("id", -1);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showAlarms() {
        List<AlarmItem> alarmList = AlarmUtils.getAlarms(getApplicationContext());
        Log.e("ALARM", "loaded alarms: " + alarmList.toString());
        // Each call builds a fresh adapter that replaces the old one, so no change notifications
        // are needed.
        AlarmItemViewAdapter adapter = new AlarmItemViewAdapter(alarmList);
        alarmsList.setAdapter(adapter);
        Log.i("LOAD", "alarms loaded");
    }
}
