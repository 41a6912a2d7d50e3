/*
 * Supplies a spinner of groups: the closed view shows a group icon tinted with the selected
 * group's colour, and the drop-down lists the labels with the selected one highlighted. labels and
 * colors are parallel lists filled from outside, and selectedPosition, also set from outside,
 * drives both the tint and the highlight.
 */
package com.example.max.datloc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class GroupSpinnerAdapter extends BaseAdapter {

    List<String> labels = new ArrayList<>();
    /**
     * Hex colour strings without the leading '#', one per label.
     */
    List<String> colors = new ArrayList<>();
    private Context context;
    public int selectedPosition = 0;

    public GroupSpinnerAdapter(Context context) {
        this.context = context;
    }

    public String getHexColor(int position) {
        // Example: "3F51B5" becomes "#3F51B5" for Color.parseColor, which throws
        // IllegalArgumentException on a string it cannot parse.
        return "#" + colors.get(position);
    }

    public int getCount() {
        return labels.size();
    }

    public Object getItem(int position) {
        return labels.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The tag tells the two layouts apart, since the spinner may hand in a view inflated for
        // the drop-down; such a view is replaced rather than reused.
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.spinner_group_title, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        Drawable group_icon = ContextCompat.getDrawable(context, R.drawable.ic_group);
        // Tinted with selectedPosition's colour, not position's; SRC_IN keeps the icon's shape and
        // replaces its colour.
        group_icon.setColorFilter(new PorterDuffColorFilter(Color.parseColor(getHexColor(selectedPosition)),
                PorterDuff.Mode.SRC_IN));
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, group_icon, null);
        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.spinner_group_list, parent, false);
            convertView.setTag("DROPDOWN");
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        String text = "";
        // An out-of-range position gives an empty row instead of throwing.
        if(position >= 0 && position < labels.size()) {
            text = labels.get(position);
        }
        textView.setText(text);
        if(position == selectedPosition) {
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.buttonBackColorActive));
        } else {
            // a recycled row may still carry the highlight of another position
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
