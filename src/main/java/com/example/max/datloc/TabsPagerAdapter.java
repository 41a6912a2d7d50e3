/*
 * Two-page pager adapter for the date and time picker. Position 0 builds a DatePickerFragment
 * titled from R.string.date, and any other position builds a TimeFragment titled from
 * R.string.time. FragmentPagerAdapter calls getItem only when a page's fragment does not yet exist
 * in the FragmentManager.
 */
package com.example.max.datloc;

import android.content.Context;

public final class TabsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private Context context;

    public TabsPagerAdapter(Context ct, androidx.fragment.app.FragmentManager fm) {
        super(fm);
        this.context = ct;
    }

    // page 0 is the date picker, every other page the time picker
    @Override
    public final androidx.fragment.app.Fragment getItem(int position) {

        if (position != 0) {
            return TimeFragment.newInstance();
        }
        return DatePickerFragment.newInstance();
    }

    // date and time
    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        CharSequence charSequence;

        if (position != 0) {
            charSequence = this.context.getText(R.string.time);
        } else {
            charSequence = context.getText(R.string.date);
        }
        // toString turns the possibly styled text returned by getText into plain text, dropping
        // any spans.
        return charSequence.toString();
    }
}
