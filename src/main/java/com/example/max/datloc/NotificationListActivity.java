/*
 * Shows the session user's notifications stored today as a two-column table of time and message,
 * inside a navigation drawer screen. onCreate reads the session user from the last row of "main";
 * with none, the table stays empty. It queries the rows between the start of the day and now, and
 * appends each one in the order the query returns it, since no ORDER BY is given. After that, the
 * view scrolls to the bottom. The drawer's monitoring item leaves for LoginActivity when the
 * screen was opened with the start_login extra, as notifications from the messaging service are,
 * and for MainActivity otherwise.
 */
package com.example.max.datloc;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class NotificationListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private boolean fromLogin = false;

    /**
     * Builds one row from data, where data[0] is a millisecond timestamp string and data[1] is the
     * message. A non-numeric data[0] makes Long.valueOf throw. The row is inserted at index, and
     * index + 1 is returned so that callers chain rows in order. For example, index 0 places the
     * row first and returns 1.
     */
    private int addTableRow(TableLayout table, String[] data, int padding, int margin, int index) {
        TableRow tableRow = new TableRow(this);
        TableLayout.LayoutParams layoutParams =
                new TableLayout.LayoutParams
                        (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, margin);
        tableRow.setLayoutParams(layoutParams);
        tableRow.setPadding(padding, padding, padding, padding);
        // Exactly two columns are read, so data needs at least two elements.
        for (int i = 0; i < 2; i++) {
            TextView textView = new TextView(this);
            if (i == 0) {
                textView.setText(TimeUtils.formatTime(Long.valueOf(data[i])));
            } else {
                textView.setText(data[i]);
            }
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_list_table_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.notification_list_table_row_text_size));
            TableRow.LayoutParams layoutParams2;
            if (i == 0) {
                // The time column has a fixed width from resources.
                layoutParams2 =
                        new TableRow.LayoutParams(getResources().
                                getDimensionPixelOffset(R.dimen.notification_list_table_first_row_width),
                                TableRow.LayoutParams.WRAP_CONTENT);
            } else {
                // A width of 0 with weight 1 gives the message column all of the remaining width,
                // so long text wraps.
                layoutParams2 =
                        new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams2.weight = 1;
            }
            textView.setLayoutParams(layoutParams2);
            tableRow.addView(textView);

        }
        tableRow.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.notification_list_table_background_color));
        // The post-increment passes the original index to addView and returns the next slot.
        table.addView(tableRow, index++);
        return index;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item only closes the drawer.
        if (id == R.id.alarm_to_monitoring) {
            Intent intent;
            if (fromLogin) {
                intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent = new Intent(this, MainActivity.class);
                // CLEAR_TASK takes effect only with NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            // Removes this screen so that Back does not return to it.
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Only the presence of the extra counts; its value is ignored.
        fromLogin = getIntent().hasExtra("start_login");

        SQLiteDatabase sqLiteDatabase;
        TableLayout tableLayout = (TableLayout) findViewById(R.id.notification_list_table);
        // Clears any rows left from an earlier layout pass before refilling.
        tableLayout.removeAllViews();

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        sqLiteDatabase = databaseHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("main", null, null, null, null, null, null);
        int sessionUser = 0;
        while (cursor.moveToNext()) {
            sessionUser = cursor.getInt(cursor.getColumnIndex("session_user"));
        }
        cursor.close();
        // Without a session user, it returns before the scroll setup, leaving an empty table.
        if (sessionUser == 0) {
            databaseHelper.close();
            sqLiteDatabase.close();
            return;
        }
        Long time = System.currentTimeMillis();
        Long startDay = TimeUtils.startOfDay(time);

        int rowIndex = 0;
        int margin = getResources().getDimensionPixelOffset(R.dimen.notification_list_table_margin),
                padding = getResources().getDimensionPixelOffset(R.dimen.notification_list_table_padding),
                columnCount = 2;
        // BETWEEN includes both ends, so rows stamped exactly at the start of the day or at this
        // moment are shown.
        cursor = sqLiteDatabase.query("notifications", null,
                "user_id = ? AND time BETWEEN ? AND ?",
                new String[]{String.valueOf(sessionUser), startDay.toString(), time.toString()}, null, null, null);
        while (cursor.moveToNext()) {
            String[] cols = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                switch (i) {
                    case 0:
                        cols[i] = cursor.getString(cursor.getColumnIndex("time"));
                        break;
                    case 1:
                        cols[i] = cursor.getString(cursor.getColumnIndex("message"));
                        break;
                }
            }
            // rowIndex moves forward by one per row, so rows keep the order of the cursor.
            rowIndex = addTableRow(tableLayout, cols, padding, margin, rowIndex);
        }
        cursor.close();
        databaseHelper.close();
        sqLiteDatabase.close();

        final ScrollView scroll = (ScrollView) findViewById(R.id.notification_list_scroll);
        // Posting defers the scroll until after layout, when the added rows have a measured
        // height; scrolling at once would not reach the last rows.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
