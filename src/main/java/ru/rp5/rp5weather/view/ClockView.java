/*
 * Shows a clock that starts at the time passed to the constructor and advances that value by one
 * second on each tick, instead of reading the system clock again. The text uses a 12- or 24-hour
 * pattern chosen from the device setting, in the app's locale. Attaching to a window starts a tick
 * that reposts itself through a Handler. Detaching sets the paused flag and removes the pending
 * tick.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.rp5.rp5weather.display.AppUtils;

public class ClockView extends BaseTextView {
    /**
     * Time shown on the next tick. It starts at the constructor value and grows by 1000 ms after
     * each tick.
     */
    private long timeMillis;
    private boolean paused = false;
    private SimpleDateFormat formatter;
    private Handler handler;
    private Runnable ticker;
    String timePattern;
    Calendar calendar;

    public ClockView(Context context, long time) {
        super(context);
        initialize(context, time);
    }

	private void initialize(Context context, long time) {
        timeMillis = time;
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        updateTimePattern();
        // The formatter is built once, so the pattern chosen at construction stays for the view's
        // life.
        formatter = new SimpleDateFormat(timePattern, new Locale(AppUtils.getLocale(context)));
    }

    private void updateTimePattern() {
            /*
             * Time patterns for 12 and 24 hour formats.
             */
        if (get24HourMode()) {
            timePattern = "H:mm";
        } else {
            timePattern = "h:mm aa";
        }
    }

    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }

    @Override
    protected void initView() {}


    @Override
    protected void onAttachedToWindow() {
        paused = false;
        super.onAttachedToWindow();
        handler = new Handler();

            /**
             * requests a tick on the next hard-second boundary
             */
        ticker = new Runnable() {
            @Override
            public void run() {
                // A paused tick neither updates the text nor reposts itself, which ends the chain.
                if (paused) return;
                calendar.setTimeInMillis(timeMillis);
                setText(formatter.format(timeMillis));
                invalidate();
                long now = SystemClock.uptimeMillis();
                // Rounds uptime up to the next whole second. With now = 12345, next = 12345 +
                // (1000 - 345) = 13000. If now is exactly 13000, next is 14000, a full second
                // later.
                long next = now + (1000 - now % 1000);
                timeMillis += 1000;
                handler.postAtTime(ticker, next);
            }
        };
        // The first tick runs at once, so the text appears before the first posted tick.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending tick is removed, so a reattach starts the only tick chain.
        paused = true;
        handler.removeCallbacks(ticker);
    }
}
