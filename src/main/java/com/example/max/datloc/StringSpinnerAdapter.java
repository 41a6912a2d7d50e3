/*
 * Spinner adapter over a list of strings that uses two layouts: spinner_title for the closed
 * spinner and spinner_list for dropdown rows. In the dropdown, the row at selectedPosition gets
 * the active button colour and every other row a transparent background. A recycled view is reused
 * only when its tag marks it as the right kind. The list is filled through clear and add.
 */
package com.example.max.datloc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class StringSpinnerAdapter extends BaseAdapter {
    private List<String> items = new ArrayList();
    /**
     * Set by the caller and read only by getDropDownView to pick the highlighted row; the default
     * 0 highlights the first row.
     */
    public int selectedPosition = 0;

    private Context context;

    public StringSpinnerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Out-of-range positions give an empty string, so both view methods show blank text rather
     * than throw; getItem has no such check.
     */
    private String itemAt(int pos) {
        if (pos >= 0 && pos < this.items.size()) {
            return this.items.get(pos);
        }
        return "";
    }

    public final void clear() {
        this.items.clear();
    }

    public final void add(String item) {
        this.items.add(item);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View cV, ViewGroup parent) {
        // A recycled view is kept only when tagged NON_DROPDOWN, because it may have been built
        // from the dropdown layout; every view inflated here gets a tag, so getTag is set on views
        // from this adapter.
        if (cV == null || !cV.getTag().toString().equals("NON_DROPDOWN")) {
            cV = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_title, parent, false);
            cV.setTag("NON_DROPDOWN");
        }
        ((TextView) cV.findViewById(android.R.id.text1)).setText(this.itemAt(position));
        return cV;
    }

    @Override
    public final View getDropDownView(int position, View cV, ViewGroup parent) {
        if (cV == null || !cV.getTag().toString().equals("DROPDOWN")) {
            cV = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_list, parent, false);
            cV.setTag("DROPDOWN");
        }
        TextView textView = (TextView) cV.findViewById(android.R.id.text1);
        textView.setText(this.itemAt(position));
        // highlight the currently selected entry
        if (position == this.selectedPosition) {
            // Rows that are not selected are set back to transparent because a recycled row may
            // still carry an earlier highlight.
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.buttonBackColorActive));
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        return cV;
    }
}
