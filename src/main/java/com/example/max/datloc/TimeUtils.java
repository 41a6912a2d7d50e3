package com.example.max.datloc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date-time text and day bounds in the local time zone.
 */
final class TimeUtils {
    static String formatTime(long millis) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(millis));
    }

    // local midnight of the day that holds millis
    static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
