package com.example.max.datloc;

/**
 * Gives the calendar view its year bounds and receives single-day and range selections.
 */
public interface DatePickerController {
    int getMaxYear();

    int getMinYear();

    void onDateChanged(int year, int month, int day);

    void onSelectionChanged(DaySelection<Day> selection);
}
