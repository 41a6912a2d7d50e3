package com.example.max.datloc;

import android.content.Context;

/**
 * Position 0 gets the date picker and the date title. Every other position gets the time picker
 * and the time title.
 */
public final class TabsPagerAdapter extends androidx.e.a.m {
    private Context context;

    public TabsPagerAdapter(Context ct, androidx.e.a.i fm) {
        super(fm);
        this.context = ct;
    }

    // page 0 is the date picker, every other page the time picker
    @Override
    public final androidx.e.a.d a(int position) {

        if (position != 0) {
            androidx.e.a.d fragment = TimeFragment.newInstance();

            return fragment;
        }
        androidx.e.a.d fragment = DatePickerFragment.newInstance();
        return fragment;
    }

    @Override
    public final CharSequence b(int position) {
        CharSequence charSequence;

        if (position != 0) {
            charSequence = this.context.getText(R.string.time);
        } else {
            charSequence = context.getText(R.string.date);
        }
        // Converted to a plain String, which drops any styling spans in the resource text.
        return charSequence.toString();
    }
}
