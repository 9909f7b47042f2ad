/*
 * Groups a label, its container layout and an item index.
 */
package ru.rp5.rp5weather.model;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ItemViews {
    public TextView label;
    public LinearLayout container;
    public int index;
}
