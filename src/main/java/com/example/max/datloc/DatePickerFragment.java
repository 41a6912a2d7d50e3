/*
 * Hosts the calendar page of the date and time picker. It inflates the layout and hands itself to
 * the DateCalendarView as its controller. It then forwards every date choice to the parent
 * fragment as a start and an end date. The year window the view asks for is read from the device
 * clock on each call.
 */
package com.example.max.datloc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.max.datloc.DayPickerAdapter.Day;
import com.example.max.datloc.DayPickerAdapter.DaySelection;

import java.util.Calendar;

public final class DatePickerFragment extends androidx.fragment.app.Fragment implements DatePickerController {
    private DateSetListener dateListener;

    interface DateSetListener {
        void onDateSet(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
    }

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final int getMaxYear() {
        Calendar instance = Calendar.getInstance();
        // The latest selectable year is the current one.
        return instance.get(Calendar.YEAR);
    }

    @Override
    public final int getMinYear() {
        Calendar instance = Calendar.getInstance();
        // With the clock in year Y, the window runs from Y-2 to Y, three selectable years in all.
        return instance.get(Calendar.YEAR) - 2;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_fragment_page, container, false);
        // Whatever getParentFragment() returns must implement DateSetListener, otherwise this cast
        // throws ClassCastException when the view is created.
        this.dateListener = (DateSetListener) getParentFragment();
        ((DateCalendarView) view.findViewById(R.id.picker_view)).setController(this);
        return view;
    }

    // a single day is reported as a range that starts and ends on it
    @Override
    public final void onDateChanged(int year, int month, int day) {
        this.dateListener.onDateSet(year, month, day, year, month, day);
    }

    @Override
    public final void onSelectionChanged(DaySelection<Day> selection) {
        // The selection's start and end are passed in that order, each as year, month and day,
        // with the values left exactly as the view supplied them.
        this.dateListener.onDateSet(selection.start.year, selection.start.month, selection.start.day, selection.end.year, selection.end.month, selection.end.day);
    }
}
