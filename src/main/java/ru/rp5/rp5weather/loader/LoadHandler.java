package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.ViewHolder;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.view.DrawerNavigator;

/**
 * Handler used to handle messages when data has been loaded.
 */
public class LoadHandler extends Handler {

    /**
     * Holder of the page widgets; its index decides whether this page becomes the one whose table
     * and scroll view are faded in.
     */
    ViewHolder h;
    Context c;
    int id;

    /**
     * Creates LoadHandler object
     *
     * @param context activity context
     * @param holder  widgets holder
     * @param id      point id
     */
    public LoadHandler(Context context, ViewHolder holder, int id) {
        this.c = context;
        this.h = holder;
        this.id = id;
    }

    @Override
    public void handleMessage(Message msg) {

        // Page count comes from the stored "IDS" array; the finishing steps run once loadedPageCount
        // reaches its length.
        int[] ids = AppUtils.loadIntArray("IDS", c);

        // Only the page whose index equals currentPosition registers its views in AppConfig, so the
        // fade-in below acts on that page alone.
        if (AppConfig.currentPosition == h.index) {
            AppConfig.forecastTable = h.detailTable;
            AppConfig.scrollView = h.scrollView;
            AppConfig.rootLayout = h.row;
        }

        // The loading animation only runs on the first page and only when more than one point is
        // stored; it is stopped and reset to frame 0 after 5000 ms.
        if (h.index == 0 && ids.length > 1 && h.loadingAnimation != null) {
            h.loadingAnimation.start();

            new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      h.loadingAnimation.stop();
                      h.loadingAnimation.selectDrawable(0);
                  }
            }, 5000);

        }

        // Shared counter across all pages; with 3 stored ids the block below runs on the third
        // call only, so loadedPageCount must be reset before a new load round.
        AppConfig.loadedPageCount++;
        if (AppConfig.loadedPageCount == ids.length) {

            DrawerNavigator.getInstance(c, AppWeatherScreen.drawerLayout, AppWeatherScreen.drawerList).refresh();

            if (AppConfig.rootLayout != null) {
                AppConfig.rootLayout.setVisibility(View.GONE);
            }

            // With builtTableCount at 0 the table is left hidden, because the error row built at the
            // end of this method replaces the content.
            if (AppConfig.forecastTable != null && AppConfig.builtTableCount != 0) {
                AppConfig.forecastTable.setVisibility(View.VISIBLE);
                AppConfig.forecastTable.setAlpha(0f);
                // The table starts 200 ms in and the scroll view 300 ms in, both over 700 ms, so
                // they appear one after the other.
                AppConfig.forecastTable.animate()
                        .setDuration(700)
                        .setStartDelay(200)
                        .alpha(1f);
            }

            if (AppConfig.scrollView != null) {
                AppConfig.scrollView.setVisibility(View.VISIBLE);
                AppConfig.scrollView.setAlpha(0f);
                AppConfig.scrollView.animate()
                        .setDuration(700)
                        .setStartDelay(300)
                        .alpha(1f);
            }

            // Only threads not yet started are started; a Thread can be started once, and starting
            // it again would throw IllegalThreadStateException.
            for (Thread t : AppConfig.workerThreads) {
                if(t.getState() == Thread.State.NEW) {
                    t.start();
                } else continue;
            }

            // The first layout always maps to offset 0; each later table adds its top plus
            // dayScrollOffset, and tables not found are skipped, so dayOffsets can hold fewer entries than
            // layoutIds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    for (int layoutId : AppConfig.layoutIds) {
                        if (i == 0) {
                            AppConfig.dayOffsets.add(0);
                        } else {
                            TableLayout t = h.root.findViewById(layoutId);
                            if (t != null) {
                                int y = t.getTop() + AppConfig.dayScrollOffset;
                                AppConfig.dayOffsets.add(y);
                            }
                        }
                        i++;
                    }
                }
            }).start();

        }

        // A builtTableCount of 0 replaces the horizontal forecast strip with a single centred error
        // text and hides the main weather views.
        if (AppConfig.builtTableCount == 0) {

            final int px_2 = (int) AppUtils.dpToPx(12, c);
            final int px_3 = (int) AppUtils.dpToPx(20, c);

            LinearLayout ll = new LinearLayout(c);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            ll.setPadding(0, px_2, 0, px_2);

            TextView tv = new TextView(c);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            // The width is based on screenHeight minus 20 dp.
            tv.setWidth(AppConfig.screenHeight-px_3);
            tv.setTextAppearance(c, R.style.DayTableText);
            tv.setText(c.getString(R.string.long_time_error));
            ll.addView(tv);

            h.horizontalScroll.removeAllViews();
            h.horizontalScroll.setMinimumHeight((int) AppUtils.dpToPx(110, c));
            h.horizontalScroll.addView(ll);

            for (View v : new View[] { h.temperatureText, h.feelsLikeText, h.windIcon,
                                       h.dateText, h.detailTable, h.header }) {
                if (v != null) {
                    v.setVisibility(View.INVISIBLE);
                }
            }

        }

    }

}
