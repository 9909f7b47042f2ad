/*
 * A digital clock view on top of ClockBase that chooses its format from the system 24-hour setting
 * when constructed. Each attach to a window creates a Handler and starts a ClockTicker for this
 * view. Detaching only sets the detached flag; attaching clears it.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Упрощённый вид часов
 */
public class Rp5DigitalClock extends ClockBase {
    Calendar calendar;
    String timeFormat;
    Runnable ticker;
    Handler handler;
    /**
     * Holds the value passed as before, or 0 from the other constructors.
     */
    long time;
    boolean detached = false;

    public Rp5DigitalClock(Context context) {
        super(context);
        init(context, 0L);
    }

    public Rp5DigitalClock(Context context, long before) {
        super(context);
        init(context, before);
    }

    public Rp5DigitalClock(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, 0L);
    }

    private void init(Context context, long before) {
        time = before;

        // The calendar is created only once.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        updateFormat();
    }

    private void updateFormat() {
        // Chooses "k:mm" in 24-hour mode and "h:mm aa" otherwise.
        if (get24HourMode()) {
            timeFormat = "k:mm";
        } else {
            timeFormat = "h:mm aa";
        }
    }

    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        // The flag is cleared before the ticker starts, so a view attached again runs again.
        detached = false;
        super.onAttachedToWindow();
        handler = new Handler();

        ticker = new ClockTicker(this);
        // Runs the first tick right away instead of waiting for a scheduled one.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }
}
