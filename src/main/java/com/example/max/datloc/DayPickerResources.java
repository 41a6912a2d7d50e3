package com.example.max.datloc;

/**
 * The attributes DateCalendarView reads from its layout and hands to DayPickerAdapter.
 */
final class DayPickerResources {
    static final class DayPickerStyleable {
        static final int[] DayPickerView = R.styleable.DayPickerView;
        static final int DayPickerView_colorSelectedDay = R.styleable.DayPickerView_colorSelectedDay;
    }
}
