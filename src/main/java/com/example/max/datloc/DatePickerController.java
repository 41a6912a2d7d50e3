/*
 * Callback contract through which a calendar view asks for its year bounds and reports either a
 * single picked day or a day range.
 */
package com.example.max.datloc;

import com.example.max.datloc.DayPickerAdapter.Day;
import com.example.max.datloc.DayPickerAdapter.DaySelection;

public interface DatePickerController {
    int getMaxYear();

    int getMinYear();

    void onDateChanged(int year, int month, int day);

    void onSelectionChanged(DaySelection<Day> selection);
}
