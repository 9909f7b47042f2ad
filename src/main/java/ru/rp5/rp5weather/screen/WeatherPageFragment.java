/*
 * Builds one swipeable weather page for a saved point and fills it from data loaded on a
 * background thread. onActivityCreated picks the point id from the stored IDS array by the page's
 * zero-based index, syncs and loads its weather off the main thread, and sends the result as a map
 * to a WeatherUpdateHandler that holds the same ViewHolder. Scroll events from the custom scroll
 * view drive the blurred image's fade, the swipe hint, pull-to-refresh mode and which day button
 * is highlighted. The vertical offset is kept in AppConfig.savedScrollY, which every page both
 * writes on scroll and restores before drawing.
 */
package ru.rp5.rp5weather.screen;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.NetworkUtil;
import ru.rp5.rp5weather.loader.WeatherUpdateHandler;
import ru.rp5.rp5weather.loader.BackgroundLoader;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.ViewHolder;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.view.Rp5ObservableScrollView;
import ru.rp5.rp5weather.view.ScrollViewListener;
import ru.rp5.rp5weather.widget.Rp5Notifier;

/**
 * Acts as its own scroll view's listener, so onScrollChanged receives that view's scroll events.
 */
public class WeatherPageFragment extends Fragment implements ScrollViewListener {

    /**
     * All view references and the page index live in this holder, which is also handed to the
     * update handler and the button listeners.
     */
    private ViewHolder views = new ViewHolder();
    /**
     * Remembers that pull-to-refresh was already switched off, so setMode is not called again for
     * every pixel of scrolling.
     */
    private boolean pullToRefreshDisabled = false;
    /**
     * Static, so one switch affects every page; when false, cached data is not treated as up to
     * date.
     */
    public static boolean cacheEnabled = true;
    /**
     * Offset of the day button last highlighted; 0 until a day window is first entered.
     */
    private int lastSelectedOffset = 0;
    private ViewTreeObserver.OnPreDrawListener scrollRestorer;

    public static WeatherPageFragment newInstance(int sectionNumber) {

        // section_number is one-based: newInstance(1) gives index 0 in onActivityCreated, the
        // first id in IDS.
        WeatherPageFragment fragment = new WeatherPageFragment();

        Bundle arguments = new Bundle();

        arguments.putInt("section_number", sectionNumber);

        fragment.setArguments(arguments);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up and stores views; data loading and listeners are set up later in
        // onActivityCreated, once the activity exists.
        views.root = inflater.inflate(R.layout.rp5_app_weather_page, container, false);

        views.nextButton = (Button) views.root.findViewById(R.id.menu);
        views.prevButton = (Button) views.root.findViewById(R.id.add_city);
        views.icon = (ImageView) views.root.findViewById(R.id.background_image);
        views.iconSmall = (ImageView) views.root.findViewById(R.id.background_image_blur);
        views.container = (RelativeLayout) views.root.findViewById(R.id.mains);
        views.scrollView = (Rp5ObservableScrollView) views.root.findViewById(R.id.scroll);
        views.horizontalScroll = (HorizontalScrollView) views.root.findViewById(R.id.archive);
        views.title = (TextView) views.root.findViewById(R.id.city);
        views.header = (LinearLayout) views.root.findViewById(R.id.city_unique);
        views.footer = (LinearLayout) views.root.findViewById(R.id.clock);
        views.temperatureText = (TextView) views.root.findViewById(R.id.wt);
        views.feelsLikeText = (TextView) views.root.findViewById(R.id.fwt);
        views.windText = (TextView) views.root.findViewById(R.id.archive_string);
        views.cloudText = (TextView) views.root.findViewById(R.id.archive_cloud_cover);
        views.pressureText = (TextView) views.root.findViewById(R.id.archive_pressure);
        views.humidityText = (TextView) views.root.findViewById(R.id.archive_humidity);
        views.precipText = (TextView) views.root.findViewById(R.id.archive_wind_velocity);
        views.dateText = (TextView) views.root.findViewById(R.id.last_archive_update);
        views.table = (TableLayout) views.root.findViewById(R.id.archive_icons);
        views.detailTable = (TableLayout) views.root.findViewById(R.id.dayTable);
        views.row = (LinearLayout) views.root.findViewById(R.id.progress);
        views.weatherIcon = (ImageView) views.root.findViewById(R.id.rp5_weather_loading_app);
        // Kept so the search button's listener can build a toast view later.
        views.inflater = inflater;

        return views.root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        final Context context = getActivity();

        Bundle arguments = getArguments();
        final int[] ids = AppUtils.loadIntArray("IDS", context);
        // Converts the one-based section number to the zero-based index used for IDS and the
        // per-page maps in AppConfig.
        views.index = arguments.getInt("section_number") - 1;
        context.getSharedPreferences("RP5_APP_SETTINGS", 0);

        // The loading animation runs only on the page currently shown; any failure while starting
        // it is ignored.
        if (AppConfig.currentPosition == views.index) {
            try {
                views.weatherIcon.setBackgroundResource(R.drawable.rp5_app_loading);
                AnimationDrawable loadingUp = (AnimationDrawable) views.weatherIcon.getBackground();
                loadingUp.start();
            }
            catch (Exception e) { }
        }

        // The swipe hint's frame animation is stored as views.loadingAnimation and started from
        // onScrollChanged.
        ImageView dragHintImageView = (ImageView) views.root.findViewById(R.id.swipe_hint);
        dragHintImageView.setBackgroundResource(R.drawable.rp5_app_swipe);
        views.loadingAnimation = (AnimationDrawable) dragHintImageView.getBackground();

        // Created here, before the worker thread starts, and given the same views so it can fill
        // them with the loaded result.
        final WeatherUpdateHandler handler = new WeatherUpdateHandler(context, views);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The page index goes through AppUtils.clampIndex before it reads ids, so the
                    // point id comes from ids at the index that call returns.
                    int currentPointId = ids[AppUtils.clampIndex(ids, views.index)];
                    ForecastSync forecastSync = new ForecastSync(context, currentPointId);
                    // Hashes are checked only when a network is available; offline, the sync state
                    // stays as ForecastSync built it.
                    if (NetworkUtil.isNetworkAvailable(context)) forecastSync.checkHashes(context, true);
                    // With the cache switched off, the pending update list is replaced by a fixed
                    // value before loading.
                    if (!cacheEnabled) forecastSync.pendingUpdates = "a,f";

                    // Cached data counts as current only if the sync says so and the cache is
                    // enabled.
                    boolean isUpToDate = forecastSync.upToDate && cacheEnabled;
                    // When reloadReason is 69 and this page shows the first saved point, the cache
                    // is skipped once and the flag reset to 0, so other pages and later loads are
                    // not affected.
                    if (AppConfig.reloadReason == 69 && currentPointId == ids[0]) {
                        isUpToDate = false;
                        AppConfig.reloadReason = 0;
                    }

                    WeatherData currentWeather = new WeatherLoader(context,
                            currentPointId, isUpToDate, true,
                            forecastSync.pendingUpdates).getWeather();

                    // Derived from the loaded weather and is passed both to BackgroundLoader and
                    // to the handler under "time".
                    final long millis = AppUtils.millisSince(currentWeather, context, currentPointId);

                    BackgroundLoader loader = new BackgroundLoader(context, views.index, ids, millis,
                            getActivity(), views.icon, views.iconSmall);
                    // The background loader is wrapped in a thread and added to
                    // AppConfig.workerThreads; this method does not start it.
                    AppConfig.workerThreads.add(new Thread(loader));

                    String info = "POINT_ID> " + currentPointId + " POSITION> " + AppConfig.currentPosition +
                            "; page.section> " + views.index + "; FIELDS> " + forecastSync.pendingUpdates;
                    AppUtils.logInfo(info);

                    // The ongoing notification is refreshed only when this page's point is the one
                    // it shows.
                    if (Rp5Notifier.targetPointId == currentPointId) {
                        Rp5Notifier.getInstance(context).refreshNotification();
                    }

                    // The map keys "time", "weather" and "pointId" are what the handler receives;
                    // a JSONException above ends the run before any message is sent.
                    Message m = new Message();
                    Map<String, Object> messageMap = new HashMap<String, Object>();
                    messageMap.put("time", millis);
                    messageMap.put("weather", currentWeather);
                    messageMap.put("pointId", currentPointId);
                    m.obj = messageMap;
                    handler.sendMessage(m);

                } catch (JSONException e) {
                }
            }
        });

        // Loading continues in parallel while the rest of this method sets up layout and
        // listeners.
        thread.start();

        // Example: at density 3 the 10 dp padding is 30 px, so the wind text width is
        // AppConfig.screenHeight minus 30.
        int padding = (int) AppUtils.dpToPx(10, context);
        views.windText.setLayoutParams(new TableRow.LayoutParams(AppConfig.screenHeight - padding,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        views.table.setMinimumWidth(AppConfig.screenHeight);

        views.nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This button opens the drawer list held by AppWeatherScreen.
                AppWeatherScreen.drawerLayout.openDrawer(AppWeatherScreen.drawerList);
            }
        });

         views.prevButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 // Search is opened only with a network; otherwise a toast with the internet error
                 // text is shown and stored in AppConfig.toast.
                 if (NetworkUtil.isNetworkAvailable(context)) {
                     Intent search = new Intent(context, AppSearch.class);
                     startActivity(search);
                 }
                 else {
                     AppConfig.toast = AppUtils.showToast(context, AppConfig.toast,
                             views.inflater, views.root, context.getString(R.string.internet_error));
                 }

             }
         });

        // Registered before the pre-draw listener so scroll changes feed savedScrollY, which that
        // listener restores.
        views.scrollView.setScrollViewListener(this);
        // Runs before every draw and restores the shared scroll offset, so all pages stay at the
        // same vertical position as the user swipes between them. It is removed with the view.
        scrollRestorer = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                views.scrollView.scrollTo(0, AppConfig.savedScrollY);
                return true;
            }
        };
        views.scrollView.getViewTreeObserver().addOnPreDrawListener(scrollRestorer);

        // fit the main block into the screen below the header (and the ad banner, if shown)
        ViewGroup.LayoutParams params = views.container.getLayoutParams();
         params.height = AppConfig.pendingCount;

        // When auto refresh is on and data is not loaded yet, the banner height is subtracted
        // too; otherwise only the 117 dp clock block is.
        if (AppConfig.autoRefresh && !AppConfig.isDataLoaded) {
            // Banner height is converted from pixels to dp here and back to pixels together with
            // the clock height below.
            int bannerHeight = (int) AppUtils.pxToDp(AdSize.SMART_BANNER.getHeightInPixels(context), context);
            int clockWrapperHeight = 117;


            AppUtils.logInfo(" asd as " + bannerHeight);
            // Example: screenWidth 1920 px, density 3, banner 50 dp, clock 117 dp gives 1920 -
            // 501 = 1419 px.
            params.height = AppConfig.screenWidth - (int) AppUtils.dpToPx(bannerHeight + clockWrapperHeight, context);
            // dayScrollOffset is the same height less another 6 dp, 18 px at density 3.
            AppConfig.dayScrollOffset = AppConfig.screenWidth - (int) AppUtils.dpToPx(clockWrapperHeight + bannerHeight, context)
                    - (int) AppUtils.dpToPx(6, context);
        }
        else {
            params.height = AppConfig.screenWidth - (int) AppUtils.dpToPx(117, context);
            AppConfig.dayScrollOffset = AppConfig.screenWidth - (int) AppUtils.dpToPx(117, context)
                    - (int) AppUtils.dpToPx(6, context);
        }
    }

    @Override
    public void onScrollChanged(Rp5ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Fades in the blurred image as the page scrolls down: y = 356 gives alpha about 0.5, and
        // negative y leaves it unchanged.
        if (y >= 0) views.iconSmall.setAlpha(y * 0.0014044944f);

        // The swipe hint plays only on the first page, with more than one point, near the top; the
        // isRunning check stops repeated scroll events from stacking delayed stops.
        if (views.index == 0 && AppConfig.pointCount > 1 && y < 50 && y >= 0) {
            if (!views.loadingAnimation.isRunning()) {
                views.loadingAnimation.start();
                // After 4 seconds the hint stops and goes back to its first frame.
                new Handler().postDelayed(new Runnable() {
                    @Override
                        public void run() {
                           views.loadingAnimation.stop();
                           views.loadingAnimation.selectDrawable(0);
                        }
                }, 4000);
            }

        }
        // Written on every scroll so the other pages' pre-draw listeners restore this same offset.
        AppConfig.savedScrollY = y;
        // Pull-to-refresh on the pager works only at the top; any downward scroll disables it once
        // until y returns to 0 or below.
        if (y > 0) {
            if (!pullToRefreshDisabled) {
                AppWeatherScreen.pullRefreshPager.setMode(Mode.DISABLED);
                pullToRefreshDisabled = true;
            }
        }
        else {
            AppWeatherScreen.pullRefreshPager.setMode(Mode.PULL_FROM_START);
            pullToRefreshDisabled = false;
        }
        // Day buttons are highlighted when the scroll position is within 50 px of a day's offset;
        // lastSelectedOffset stops restyling on every pixel inside that window.
        if (!AppConfig.isRefreshing) {
            // Skipped entirely while AppConfig.isRefreshing is true, so highlights do not change
            // during a refresh.
            for (int i = 0; i < AppConfig.dayOffsets.size(); i++) {
                int dayOffset = AppConfig.dayOffsets.get(i);
                // Example: dayOffsets [0, 800] and y = 820 matches i = 1 (750 to 850), so the
                // second button in this page's list is highlighted and the rest are reset.
                if (y >= dayOffset - 50 && y <= dayOffset + 50) {
                    if (lastSelectedOffset != dayOffset) {
                        ArrayList<TextView> lst = AppConfig.textViewsByDay.get(views.index);
                        int index = 0;
                        if (lst != null) {
                            for (TextView l: lst) {
                                // The list order must match dayOffsets, since the position in dayOffsets
                                // picks which button is highlighted.
                                if (i == index) {
                                    l.setBackgroundResource(R.drawable.app_day_button_background_test);
                                    l.setTextAppearance(getActivity(), R.style.DayButtonTextInverse);
                                }
                                else {
                                    l.setBackgroundResource(0);
                                    l.setTextAppearance(getActivity(), R.style.DayButtonText);
                                }
                                index++;
                            }
                        }
                        // Recorded even when this page has no button list, so the same window is
                        // not processed again.
                        lastSelectedOffset = dayOffset;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The listener sits on the window's observer, which outlives this page's views.
        views.scrollView.getViewTreeObserver().removeOnPreDrawListener(scrollRestorer);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only asks the runtime for a collection; it may ignore the request.
        System.gc();
    }
}
