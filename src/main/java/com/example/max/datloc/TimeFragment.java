package com.example.max.datloc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The pager's time page: two 24-hour pickers for the range start and end. Each change goes to the
 * parent fragment, which must implement TimeSelectionListener.
 */
public final class TimeFragment extends androidx.fragment.app.Fragment {

    public static TimeFragment newInstance() {
        return new TimeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_fragment, container, false);
        final TimeSelectionListener listener = (TimeSelectionListener) getParentFragment();
        // The same defaults as the panel's texts: 00:00 to now.
        Calendar calendar = Calendar.getInstance();
        setupPicker((TimePicker) view.findViewById(R.id.time_picker_start), 0, 0, 0, listener);
        setupPicker((TimePicker) view.findViewById(R.id.time_picker_end), 1,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), listener);
        return view;
    }

    private static void setupPicker(TimePicker picker, final int numb, int hour, int minute,
                                    final TimeSelectionListener listener) {
        picker.setIs24HourView(true);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                listener.onTimeSelected(numb, hourOfDay, minute);
            }
        });
    }
}
