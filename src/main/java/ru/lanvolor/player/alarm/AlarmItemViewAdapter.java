/*
 * Binds AlarmItem objects to cards in the alarm list, and each card carries its alarm id as a view
 * tag set at bind time. Tapping a card opens AlarmDetailActivity for that id. The delete button
 * asks for confirmation, cancels the alarm through AlarmUtils and makes the hosting AlarmActivity
 * reload its list.
 */
package ru.lanvolor.player.alarm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.lanvolor.player.R;

public class AlarmItemViewAdapter extends RecyclerView.Adapter<AlarmItemViewAdapter.AlarmViewHolder> {

    /**
     * Holds the views of one card. Its listeners are attached once, when the holder is created,
     * and read the id only when clicked, because a recycled holder may since have been bound to
     * another alarm.
     */
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        Integer alarmId;
        TextView alarmTime;
        TextView alarmDays;
        /**
         * Must be an AlarmActivity, because the delete confirmation casts it to call showAlarms.
         */
        Context context;

        AlarmViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView)itemView.findViewById(R.id.alarmItem);
            this.alarmTime = (TextView)itemView.findViewById(R.id.alarmTime);
            this.alarmDays = (TextView)itemView.findViewById(R.id.alarmDays);
            this.context = itemView.getContext();
            // delete listener
            itemView.findViewById(R.id.deleteAlarmButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read from the tag at click time rather than captured earlier, so the current
                    // binding is used.
                    alarmId = (Integer)cardView.getTag(R.id.alarmItem);
                    // The alarm is loaded only to show its time in the confirmation message.
                    AlarmItem alarm = AlarmUtils.getAlarm(
                            context.getApplicationContext(),
                            alarmId
                    );
                    Log.i("ClickBtn", Integer.toString(alarmId));
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Удаление будильника");
                    builder.setMessage("Вы действительно хотите удалить будильник на " + alarm.getTime() + "?");

                    builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent altIntent = new Intent (
                                    context.getApplicationContext(),
                                    AlarmReceiver.class
                            );
                            // After cancelling, the activity rebuilds the list from storage so the
                            // deleted card disappears.
                            AlarmUtils.cancelAlarm(context.getApplicationContext(), altIntent, alarmId);
                            ((AlarmActivity)context).showAlarms();
                        }
                    });
                    // "No" only lets the dialog close.
                    builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {

                       }
                    });
                    builder.show();
                }
            });
        }
    }


    /**
     * The list passed in is used as is and never reloaded here, so showing a change needs a new
     * adapter.
     */
    private List<AlarmItem> alarms;


    AlarmItemViewAdapter(List<AlarmItem> alarms){
        this.alarms = alarms;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alarm_item, viewGroup, false);

        // Each inflated view gets one listener. The id it sends comes from the tag under the
        // R.id.alarmItem key, read at click time.
        v.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Click", Integer.toString((Integer)v.getTag(R.id.alarmItem)));
                    Context context = v.getContext();
                    Intent intent = new Intent(context, AlarmDetailActivity.class);
                    intent.putExtra("id", (Integer)v.getTag(R.id.alarmItem));
                    context.startActivity(intent);
                }
            }
        );

        return new AlarmViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder alarmViewHolder, int i) {
        // The id is stored as a tag keyed by R.id.alarmItem, which both the delete button and the
        // card click read back.
        alarmViewHolder.cardView.setTag(R.id.alarmItem, alarms.get(i).id);
        alarmViewHolder.alarmTime.setText(alarms.get(i).getTime());
        alarmViewHolder.alarmDays.setText(alarms.get(i).getDays());
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }
}
