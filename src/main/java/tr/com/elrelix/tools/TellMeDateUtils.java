/*
 * Turns an epoch-millisecond time into a short label relative to the current local date. Today
 * gives the time of day, and yesterday gives a localized word. Other dates in the current year
 * give the day and short month name, and any other year gives year, month and day.
 */
package tr.com.elrelix.tools;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import tr.com.zalviro.R;

public class TellMeDateUtils implements Serializable {
    private Context ctx;

    public TellMeDateUtils(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Calendar fields are compared instead of elapsed time, so a time of 23:59 seen at 00:01
     * already counts as yesterday.
     */
    public String getRelativeTimeSpanString(long millis){
        Calendar cal = Calendar.getInstance();
        int nowYear = cal.get(Calendar.YEAR);
        int nowMonth = cal.get(Calendar.MONTH);
        int nowDay = cal.get(Calendar.DAY_OF_MONTH);

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(millis);
        int whenYear = when.get(Calendar.YEAR);
        int whenMonth = when.get(Calendar.MONTH);
        int whenDay = when.get(Calendar.DAY_OF_MONTH);
        int whenHour = when.get(Calendar.HOUR_OF_DAY);
        int whenMinute = when.get(Calendar.MINUTE);

        // Subtracting a day through Calendar rolls over month and year, so on the first of January
        // a time on the last day of December is still yesterday. Checking this before the year
        // comparison keeps such times out of the year branch.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        boolean isYesterday = yesterday.get(Calendar.YEAR) == whenYear && yesterday.get(Calendar.MONTH) == whenMonth && yesterday.get(Calendar.DAY_OF_MONTH) == whenDay;

        String relativeTime;
        if(nowYear == whenYear && nowMonth == whenMonth && nowDay == whenDay){
            // For example, 9:05 becomes "09:05".
            relativeTime = String.format("%02d:%02d", whenHour, whenMinute);
        } else if (isYesterday || nowYear == whenYear){
            // Other dates in this year, future ones included, show the day and the short month
            // name in the default locale.
            if(isYesterday) relativeTime = ctx.getString(R.string.time_span_yesterday);
            else relativeTime = Integer.toString(whenDay) + " " + when.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        } else {
            // Dates in any other year, past or future, show year, short month and day.
            relativeTime = Integer.toString(whenYear) + " " + when.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + Integer.toString(whenDay);
        }
        return relativeTime;
    }
}
