package com.example.max.datloc;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One row per month, from January of the controller's min year to the current month, each a
 * title and week rows of day cells. A first tap on a day starts a range and a second ends it: the
 * controller hears the first through onDateChanged and the finished range through
 * onSelectionChanged, with 0-based months.
 */
public class DayPickerAdapter extends RecyclerView.Adapter<DayPickerAdapter.MonthHolder>
        implements View.OnClickListener {
    private final Context context;
    private final DatePickerController controller;
    private final int selectedColor;
    DaySelection<Day> selectedDays = new DaySelection<>();

    public DayPickerAdapter(Context context, DatePickerController controller, TypedArray typedArray) {
        this.context = context;
        this.controller = controller;
        selectedColor = typedArray.getColor(R.styleable.DayPickerView_colorSelectedDay,
                ContextCompat.getColor(context, R.color.buttonBackColorActive));
    }

    @Override
    public int getItemCount() {
        Calendar now = Calendar.getInstance();
        return (now.get(Calendar.YEAR) - controller.getMinYear()) * 12 + now.get(Calendar.MONTH) + 1;
    }

    @Override
    public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout month = new LinearLayout(context);
        month.setOrientation(LinearLayout.VERTICAL);
        month.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MonthHolder(month);
    }

    @Override
    public void onBindViewHolder(MonthHolder holder, int position) {
        LinearLayout month = (LinearLayout) holder.itemView;
        month.removeAllViews();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(controller.getMinYear() + position / 12, position % 12, 1);

        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(new SimpleDateFormat("LLLL yyyy").format(calendar.getTime()));
        month.addView(title);

        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // empty cells before day 1, so that each column is one weekday
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        LinearLayout week = null;
        for (int cell = 0; cell < (offset + days + 6) / 7 * 7; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(context);
                month.addView(week);
            }
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, 10, 0, 10);
            int day = cell - offset + 1;
            if (day >= 1 && day <= days) {
                calendar.set(Calendar.DAY_OF_MONTH, day);
                Day tag = new Day(calendar.getTimeInMillis());
                dayView.setText(String.valueOf(day));
                dayView.setTag(tag);
                dayView.setOnClickListener(this);
                if (isSelected(tag)) {
                    dayView.setBackgroundColor(selectedColor);
                }
            }
            week.addView(dayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    @Override
    public void onClick(View view) {
        setSelectedDay((Day) view.getTag());
    }

    // a tap: it starts a new range unless one was started and not yet ended
    public void setSelectedDay(Day day) {
        if (selectedDays.start == null || selectedDays.end != null) {
            selectedDays.start = day;
            selectedDays.end = null;
            controller.onDateChanged(day.year, day.month, day.day);
        } else {
            selectedDays.end = day;
            controller.onSelectionChanged(selectedDays);
        }
        notifyDataSetChanged();
    }

    // a range may be tapped end first, so its bounds are ordered here
    private boolean isSelected(Day day) {
        if (selectedDays.start == null) {
            return false;
        }
        int start = selectedDays.start.key();
        int end = selectedDays.end == null ? start : selectedDays.end.key();
        return day.key() >= Math.min(start, end) && day.key() <= Math.max(start, end);
    }

    static class MonthHolder extends RecyclerView.ViewHolder {
        MonthHolder(View itemView) {
            super(itemView);
        }
    }

    public static class Day {
        int year, month, day;

        public Day(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // yyyymmdd as a number, for ordering days
        int key() {
            return year * 10000 + month * 100 + day;
        }
    }

    public static class DaySelection<K> {
        K start, end;
    }
}
