package com.example.max.datloc;

/**
 * Receives a time picked in TimeFragment; numb is 0 for the range start and 1 for its end.
 */
interface TimeSelectionListener {
    void onTimeSelected(int numb, int hour, int minute);
}
