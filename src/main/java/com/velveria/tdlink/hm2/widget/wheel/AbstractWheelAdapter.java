/*
 * Supplies the items of a WheelView. Subclasses give the item count and texts; the item views
 * are inflated from R.layout.wheel_item (or reused when the wheel passes one back) and the text
 * goes into the TextView with id itemTextResourceId, or into the item view itself when that id
 * is 0.
 */
package com.velveria.tdlink.hm2.widget.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveria.tdlink.hm2.R;

public abstract class AbstractWheelAdapter {

    public final Context context;
    public final LayoutInflater inflater;
    /** id of the TextView in the item layout that shows the text; 0 = the item view itself */
    public int itemTextResourceId;

    public AbstractWheelAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    /**
     * Returns the view of item index (null outside 0..count-1), reusing convertView when given.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wheel_item, parent, false);
        }
        View textView = itemTextResourceId != 0 ? convertView.findViewById(itemTextResourceId) : convertView;
        if (textView instanceof TextView) {
            ((TextView) textView).setText(getItemText(index));
        }
        return convertView;
    }
}
