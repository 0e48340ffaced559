/*
 * Value object for one stored alarm: an id, a time of day, and the Calendar.DAY_OF_WEEK numbers it
 * rings on. Two formatters turn these into the text shown in the alarm list and in dialogs.
 */
package ru.lanvolor.player.alarm;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlarmItem {
    int id;
    int hour;
    int minute;
    /**
     * Calendar day numbers, 1 for Sunday through 7 for Saturday, as written by
     * AlarmDetailActivity.
     */
    Integer[] days;

    public AlarmItem(int id, Integer[] days, int hour, int minute) {
        this.id = id;
        this.days = days;
        this.hour = hour;
        this.minute = minute;
    }

    public String getTime() {
        String altTime = "";
        // The pattern "00" pads to two digits, so hour 7 and minute 5 give "07:05".
        DecimalFormat formatter = new DecimalFormat("00");
        try {
            String hourFmt = formatter.format(this.hour);
            String minuteFmt = formatter.format(this.minute);
            altTime = hourFmt + ":" + minuteFmt;
        } catch (Exception ex) {
            altTime = "";
        }
        return altTime;
    }

    public String getDays() {
        String altDays = "";
        ArrayList<Integer> altArr = new ArrayList<Integer>();
        for (int i = 0; i < this.days.length; i++) {
            altArr.add(this.days[i]);
        }
        // All seven days give "ежедневно" (daily). Exactly Monday to Friday gives "по будням" (on
        // weekdays); the size check keeps Monday to Friday plus a weekend day out of that case.
        if (
            altArr.size() == 7 && altArr.contains(2) && altArr.contains(3) && altArr.contains(4)
                && altArr.contains(5) && altArr.contains(6) && altArr.contains(7) && altArr.contains(1)
        ) {
            altDays = "ежедневно";
        } else if (altArr.size() == 5 && altArr.contains(2) && altArr.contains(3) && altArr.contains(4)
                && altArr.contains(5) && altArr.contains(6)
        ) {
            altDays = "по будням";
        } else {
            Calendar cal = Calendar.getInstance();
            ArrayList<String> dayNames = new ArrayList<String>();
            // i runs from 2 to 8, so day takes the values 2..7 and then 1. Names are therefore
            // listed Monday first and Sunday last; for example, days {1, 3} give the short Russian
            // name for Tuesday, then Sunday's, joined by ", ".
            for (int i = 2; i <= 8; i++) {
                int day = (i - 1) % 7 + 1;
                if (altArr.contains(day)) {
                    cal.set(Calendar.DAY_OF_WEEK, day);
                    dayNames.add(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, new Locale("ru")));
                }
            }
            altDays = TextUtils.join(", ", dayNames.toArray());
        }
        return altDays;
    }
}
