/*
 * A ScrollView that passes each scroll-position change to one optional ScrollViewListener, after
 * the base class has handled it. The listener is set with setScrollViewListener, and setting null
 * stops the callbacks.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class Rp5ObservableScrollView extends ScrollView {
    /**
     * Holds at most one listener; each call to setScrollViewListener replaces it.
     */
    private ScrollViewListener scrollListener = null;

    public Rp5ObservableScrollView(Context context) {
        super(context);
    }

    public Rp5ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Rp5ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            // Passes this view with the new and old offsets, so one listener can serve several
            // scroll views.
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
}
