package ru.rp5.rp5weather.view;

import android.content.Context;
import android.widget.TextView;

/**
 * TextView base whose subclasses set themselves up in initView(), called on construction.
 */
public class BaseTextView extends TextView {

    public BaseTextView(Context context) {
        super(context);
        // Runs before any subclass field initializers, so overrides must not rely on their own
        // fields being set.
        initView();
    }

    protected void initView() {}
}
