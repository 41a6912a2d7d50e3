/*
 * Writes notification rows straight into SQLite and checks that the list screen shows only the
 * logged-in user's rows from today, as time then message, in time order.
 */
package com.example.max.datloc;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {
    private static void store(SQLiteDatabase db, long time, String message, int userId) {
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        cv.put("message", message);
        cv.put("user_id", userId);
        db.insert("notifications", null, cv);
    }

    @Test
    public void todaysNotifications() {
        AlarmActivityTest.logIn();
        SQLiteDatabase db = new DatabaseHelper(Host.start()).getWritableDatabase();
        // Rows are tied to the _id of the user row that the login wrote.
        int user = Integer.parseInt(AlarmActivityTest.userColumn("_id"));
        // "earlier" is the midpoint between the start of today and now, so it falls today, before
        // "now". Today minus 60000 ms is one minute before midnight, which is yesterday.
        long now = System.currentTimeMillis(), today = TimeUtils.startOfDay(now), earlier = (today + now) / 2;
        store(db, today - 60000, "yesterday", user);
        store(db, earlier, "first", user);
        // A row for a different user at the same time must not be listed.
        store(db, earlier, "other user", user + 1);
        store(db, now, "second", user);

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        TableLayout table = activity.findViewById(R.id.notification_list_table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        // Both the row from yesterday and the other user's row are left out.
        assertEquals(List.of(TimeUtils.formatTime(earlier) + " first", TimeUtils.formatTime(now) + " second"), rows);

        Host.returnsToMonitoring(activity);
    }
}
