/*
 * Robolectric tests of AppWeatherScreen opened the way StartUp opens it, with cities 174 and 7285
 * saved, against WeatherServer. Expected texts are taken from the reply cached in the
 * "RP5_APP_SETTINGS" preferences (stored) or from the app's own formatters, so the tests follow
 * whatever the server sends. WeatherServer.clockShift moves the server's clock to a chosen point
 * in an hour or forecast step. Every server stop sits in a try/finally that restarts it. The
 * helpers page, text and tap locate a page's fragment view and read its labels or the toast a
 * click shows, while pullDown and drawFrames feed touches and frames so animations finish.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.display.WeatherFormatter;
import ru.rp5.rp5weather.loader.BackgroundCache;
import ru.rp5.rp5weather.loader.BackgroundLoader;
import ru.rp5.rp5weather.loader.TemperatureProvider;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.screen.AppSearch;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.screen.StartUp;
import ru.rp5.rp5weather.screen.WeatherPageFragment;
import ru.rp5.rp5weather.view.ClockView;
import ru.rp5.rp5weather.view.Rp5ObservableScrollView;
import weatherserver.WeatherServer;

/** Issue 4: the weather screen as StartUp opens it, with two saved cities, against the stand-in. */
public class WeatherScreenTest extends AppTestBase {

    /**
     * StartUp only starts the weather screen, so its next started intent is launched to get the
     * screen the user would see.
     */
    private AppWeatherScreen open(int pointId) throws Exception {
        saveCities(174, 7285);
        Activity startUp = Robolectric.buildActivity(StartUp.class,
                new Intent(app, StartUp.class).putExtra("POINT_ID", pointId)).setup().get();
        return launch(AppWeatherScreen.class, shadowOf(startUp).getNextStartedActivity());
    }

    static View page(Activity screen, int index) {
        // section_number counts from 1, so page index 0 is section 1. The method returns null if
        // no such fragment is attached.
        for (Fragment f : screen.getFragmentManager().getFragments())
            if (f instanceof WeatherPageFragment && f.getArguments().getInt("section_number") == index + 1) return f.getView();
        return null;
    }

    static String text(View page, int id) {
        return text(page.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String tap(View view) {
        // Hints appear as toasts with a custom view, and the text is read from its R.id.text. A
        // click that shows no toast would return an earlier toast's text.
        view.performClick();
        return text(ShadowToast.getLatestToast().getView().findViewById(R.id.text));
    }

    JSONObject stored(int id) throws Exception {
        // This is the server reply the loader saved for that point, the same data the page was
        // built from.
        return new JSONObject(app.getSharedPreferences("RP5_APP_SETTINGS", 0).getString("WEATHER_" + id, null))
                .getJSONObject("response");
    }

    @Test
    public void eachPageShowsTheCurrentWeatherTheServerSent() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // If now mod 3600 is 1000, the shift is 2620, so the server's time is 20 s past the hour,
        // just after a fresh observation.
        WeatherServer.clockShift = 3600 - Math.floorMod(now, 3600) + 20; // just after the hourly observation
        AppWeatherScreen screen = open(0);
        assertEquals("Saint Petersburg", text(page(screen, 1), R.id.city));
        View p = page(screen, 0);
        JSONObject r = stored(174), cur = r.getJSONObject("current_weather");
        assertEquals(r.getString("where"), text(p, R.id.city));
        ViewGroup header = p.findViewById(R.id.city_unique);
        assertEquals("(" + r.getString("where_unique") + ")", text(header.getChildAt(0)));
        SimpleDateFormat clock = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        // gmt_add is already added to the seconds, so the format uses UTC to show the city's wall
        // clock.
        long cityNow = (System.currentTimeMillis() / 1000 + WeatherServer.clockShift + r.getInt("gmt_add")) * 1000;
        String shown = text(header.getChildAt(1));
        // The minute may roll over between drawing the header and this check, so the previous
        // minute is accepted too.
        assertTrue(shown, shown.equals(clock.format(cityNow)) || shown.equals(clock.format(cityNow - 60000)));

        assertEquals(cur.getJSONObject("temperature").getInt("c") + "°", text(p, R.id.wt));
        // The expected feels-like text is recomputed from the cached copy and the same elapsed
        // time the page uses, so the test does not restate the provider's rules.
        WeatherData data = new WeatherLoader(app, 174, true, false, "").getWeather();
        TemperatureProvider.TemperatureResult t = new TemperatureProvider(app, 174)
                .getTemperatureInfo(data, AppUtils.millisSince(data, app, 174));
        assertEquals(t.feelsLike == null ? "" : "feels like " + t.feelsLikeText, text(p, R.id.fwt));

        int phenomenon = cur.getInt("phenomenon");
        // A phenomenon code of 0 or above takes precedence, and the cloud cover hint is used only
        // when it is negative.
        String sky = phenomenon >= 0 ? WeatherFormatter.getPhenomenonHint(app, phenomenon)
                : WeatherFormatter.getCloudCoverHint(app, cur.getInt("cloud_cover"));
        assertEquals(sky, text(p, R.id.archive_pressure));
        assertEquals(sky.replace("\n", " "), tap(p.findViewById(R.id.archive_pressure)));
        assertEquals(cur.getJSONObject("pressure").getInt("mmhg") + " mmHg", text(p, R.id.archive_humidity));
        assertEquals(WeatherFormatter.getPressureHint(app, cur.getInt("pressure_hint")), tap(p.findViewById(R.id.archive_humidity)));
        assertEquals(cur.getInt("humidity") + " %", text(p, R.id.archive_cloud_cover));
        assertEquals(WeatherFormatter.getHumidityHint(app, cur.getInt("humidity_hint")), tap(p.findViewById(R.id.archive_cloud_cover)));
        assertTrue(text(p, R.id.archive_wind_velocity).startsWith(cur.getJSONObject("wind_velocity").getInt("ms") + " m/s"));
        assertEquals(WeatherFormatter.getWindVelocityHint(app, cur.getInt("wind_velocity_hint")),
                tap(p.findViewById(R.id.archive_wind_velocity)));
        String[] points = app.getResources().getStringArray(R.array.wind_direction_little_hints);
        // Direction codes 1 to 16 index the 16-word array at code - 1, so code 3 gives points[2].
        // Code 0 adds no comma and no word.
        for (int i = 0; i < 2; i++) { // the 16-point word of the server's direction, none when calm
            int code = stored(i == 0 ? 174 : 7285).getJSONObject("current_weather").getInt("wind_direction");
            String wind = text(page(screen, i), R.id.archive_wind_velocity);
            assertTrue(wind, code == 0 ? !wind.contains(",") : wind.endsWith(",\n" + points[code - 1]));
        }

        assertTrue(text(p, R.id.last_archive_update).endsWith(" ago (" + cur.getInt("distance") + " km)"));
        p.findViewById(R.id.archive_string).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String description = String.join(" ", StartApp.visibleTexts(dialog.getWindow().getDecorView()));
        JSONObject archive = cur.getJSONObject("archive");
        // The dialog text must begin with the same "... ago" phrase as the page label, cut before
        // " (distance km)".
        assertTrue(description, description.startsWith(text(p, R.id.last_archive_update).split(" \\(")[0] + " Temperature "));
        assertTrue(description, description.contains("visibility " + archive.getDouble("horizontal_v") + " km"));
        assertTrue(description, description.contains("gusts " + cur.getJSONObject("wind_gusts").getString("ms")));
        // No unfilled "#" placeholder from the description template may remain.
        assertTrue(description, !description.contains("#"));
    }

    @Test
    public void seaTemperatureFillsItsPlaceWhereverTheDescriptionHasIt() throws Exception {
        // The reply is loaded into the cache first, then its template is reordered so the sea
        // placeholder comes before the air one.
        new WeatherLoader(app, 7285, false, false, "a,f");
        SharedPreferences prefs = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        JSONObject cached = new JSONObject(prefs.getString("WEATHER_7285", null));
        JSONObject archive = cached.getJSONObject("response").getJSONObject("current_weather").getJSONObject("archive");
        prefs.edit().putString("WEATHER_7285", cached.toString().replace("Temperature #t, sea #tw_sea", "Sea #tw_sea, air #t")).commit();
        saveCities(7285);
        // With the server stopped, the page must build from the edited cached copy.
        WeatherServer.stop(); // the page shows the cached copy
        try {
            page(launch(AppWeatherScreen.class, new Intent(app, AppWeatherScreen.class)), 0).findViewById(R.id.archive_string).performClick();
        } finally {
            WeatherServer.start();
        }
        String description = String.join(" ", StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(description, description.contains("Sea +" + archive.getJSONObject("temperature_sea").getDouble("c") + " °C, air "));
    }

    @Test
    public void forecastTableShowsTheDaysLeftInTheChosenUnits() throws Exception {
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putString("TEMPERATURE", "f")
                .putString("WIND", "kmh").putString("PRESSURE", "hpa").commit();
        // If now mod 10800 is 2000, the shift is 14200, so the server's time is 5400 s into a
        // 3-hour step and that day's earlier steps are past.
        WeatherServer.clockShift = 10800 - Math.floorMod(System.currentTimeMillis() / 1000, 10800) + 5400; // mid-step
        AppWeatherScreen screen = open(0);
        View p = page(screen, 0);
        JSONObject r = stored(174);
        long cityNow = System.currentTimeMillis() / 1000 + WeatherServer.clockShift + r.getInt("gmt_add");
        JSONArray days = r.getJSONObject("forecast").getJSONArray("items"), today = null;
        int left = 0;
        // A day counts as left when its last step is still ahead. The left++ == 0 test picks the
        // first such day as today.
        for (int d = 0; d < days.length(); d++) {
            JSONArray steps = days.getJSONArray(d);
            if (steps.getJSONObject(steps.length() - 1).getLong("gmt") > cityNow && left++ == 0) today = steps;
        }
        ViewGroup tables = p.findViewById(R.id.forecast);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) p.findViewById(R.id.dayTable)).getChildAt(0);
        // The day buttons have one more child than the tables because of the leading "Now" button.
        assertEquals(left, tables.getChildCount());
        assertEquals(left + 1, buttons.getChildCount());
        assertEquals("Now", text(buttons.getChildAt(0)));

        TableLayout first = (TableLayout) tables.getChildAt(0);
        assertEquals(15, first.getChildCount());
        TableRow temperature = (TableRow) first.getChildAt(4), wind = (TableRow) first.getChildAt(7),
                direction = (TableRow) first.getChildAt(9), pressure = (TableRow) first.getChildAt(11);
        assertEquals("Temperature, °F", text(temperature.getChildAt(0)));
        assertEquals("Wind, km/h", text(wind.getChildAt(0)));
        assertEquals("Pressure, hPa", text(pressure.getChildAt(0)));
        // Column 0 of each row holds its label, so step cells start at 1.
        int cell = 1;
        for (int k = 0; k < today.length(); k++) {
            JSONObject step = today.getJSONObject(k);
            if (step.getLong("gmt") < cityNow) continue; // past steps are left out
            int f = step.getJSONObject("temperature").getInt("f");
            // Positive values get a "+". Zero and negative values are shown as they are.
            assertEquals((f > 0 ? "+" : "") + f, text(temperature.getChildAt(cell)));
            assertEquals("" + step.getJSONObject("wind_velocity").getInt("kmh"), text(wind.getChildAt(cell)));
            assertEquals("" + step.getJSONObject("pressure").getInt("hpa"), text(pressure.getChildAt(cell)));
            // A direction of 400 makes the direction cell show the wind velocity hint instead of a
            // direction hint.
            assertEquals(step.getInt("wind_direction") == 400 ? WeatherFormatter.getWindVelocityHint(app, step.getInt("wind_velocity_hint"))
                    : WeatherFormatter.getWindDirectionHint(app, step.getInt("wind_direction_hint")), tap(direction.getChildAt(cell)));
            cell++;
        }
        // The cell count must match the steps still ahead, so no past or extra cells are present.
        assertEquals(cell, temperature.getChildCount());

        Rp5ObservableScrollView scroll = p.findViewById(R.id.scroll);
        // Button 2 is the second day, because button 0 is "Now". The scroll must land at that
        // table's top plus AppConfig.dayScrollOffset.
        buttons.getChildAt(2).performClick();
        settle(screen);
        assertEquals(tables.getChildAt(1).getTop() + AppConfig.dayScrollOffset, scroll.getScrollY());
        assertHighlighted(buttons, 2);
        // Scrolling by hand past the start of day 3 must move the highlight to button 3.
        scroll.scrollTo(0, AppConfig.dayOffsets.get(3) + 20);
        assertHighlighted(buttons, 3);
    }

    static void assertHighlighted(ViewGroup buttons, int index) {
        // The chosen button has a dark text colour and all the others have white.
        for (int i = 0; i < buttons.getChildCount(); i++)
            assertEquals("button " + i, i == index ? 0xFF263238 : 0xFFFFFFFF, ((TextView) buttons.getChildAt(i)).getCurrentTextColor());
    }

    @Test
    public void pageBackgroundIsTheServersImageKeptOnStorage() throws Exception {
        AppWeatherScreen screen = open(0);
        View p = page(screen, 0);
        ImageView background = p.findViewById(R.id.background_image), blur = p.findViewById(R.id.background_image_blur);
        WeatherData data = new WeatherLoader(app, 174, true, false, "").getWeather();
        long now = AppUtils.millisSince(data, app, 174);
        // The image is chosen by day or night at the page's own time, for example
        // "bg/174_day_1.png".
        String name = "bg/174_" + (AppUtils.isDaytime(data, now) ? "day" : "night") + "_1.png";
        // The stored file name is the image name with '/' replaced by '_', kept under
        // filesDir/backgrounds.
        File file = new File(app.getFilesDir(), "backgrounds/" + name.replace('/', '_')); // no external storage here
        assertTrue(file.exists());
        assertEquals(180, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertNotNull(blur.getDrawable());
        ((Rp5ObservableScrollView) p.findViewById(R.id.scroll)).scrollTo(0, 356);
        assertEquals(0.5f, blur.getAlpha(), 0.01f);

        // kept while its hash stays, fetched again when the hash changes
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2 px image replaces the downloaded 180 px one, so the width shows whether the
            // stored file or a new download was used.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] ids = {174, 7285};
        assertEquals(2, BitmapFactory.decodeFile(new BackgroundCache(app, 0, 1, ids, now).getPath()).getWidth());
        // Changing the hash stored under the image name makes BackgroundCache download the image
        // again.
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putInt(name, 0).commit();
        assertEquals(180, BitmapFactory.decodeFile(new BackgroundCache(app, 0, 1, ids, now).getPath()).getWidth());

        // none stored and no server: the bundled image
        file.delete();
        WeatherServer.stop();
        try {
            // With no stored file and the server stopped, the loader must set the bundled bg2
            // image, compared here by width.
            new BackgroundLoader(app, 0, ids, now, screen, background, blur).run();
        } finally {
            WeatherServer.start();
        }
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.bg2).getWidth(),
                ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shownPageIsRememberedAndReopened() throws Exception {
        open(0);
        // Changing the page stores the index under "POSITION".
        AppWeatherScreen.viewPager.setCurrentItem(1);
        assertEquals(1, app.getSharedPreferences("RP5_APP_SETTINGS", 0).getInt("POSITION", -1));
        AppWeatherScreen.instance = null; // StartUp would end a live screen with System.exit
        // Reopening must show the remembered page 1 instead of the one for POINT_ID.
        open(0);
        assertEquals(1, AppWeatherScreen.viewPager.getCurrentItem());
    }

    @Test
    public void pullDownAtTheTopReloadsEveryPageFromTheServer() throws Exception {
        AppWeatherScreen screen = open(0);
        // when a reply arrived (the cached copy itself may be rewritten by a cache-only load on the UI thread)
        SharedPreferences settings = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        // last_update values are in milliseconds, so they can be compared with
        // System.currentTimeMillis.
        long fetched = settings.getLong("last_update_174", 0);
        Rp5ObservableScrollView scroll = page(screen, 0).findViewById(R.id.scroll);
        scroll.scrollTo(0, 300);
        // A pull is ignored unless the page is scrolled to the top.
        pullDown(screen); // not at the top: nothing happens
        assertEquals(fetched, settings.getLong("last_update_174", 0));
        scroll.scrollTo(0, 0);
        long pulled = System.currentTimeMillis();
        pullDown(screen);
        // Both saved cities must have been fetched again after the pull started.
        assertTrue(settings.getLong("last_update_174", 0) >= pulled);
        assertTrue(settings.getLong("last_update_7285", 0) >= pulled);
        assertFalse(AppWeatherScreen.pullRefreshPager.isRefreshing());
        assertEquals("Moscow", text(page(screen, 0), R.id.city));
        ((Rp5ObservableScrollView) page(screen, 0).findViewById(R.id.scroll)).scrollTo(0, 300);
        // The old scroll view belongs to the page that was replaced, so scrolling the new page
        // must leave it at 0.
        drawFrames(screen);
        assertEquals(0, scroll.getScrollY()); // the replaced page is no longer scrolled along
    }

    void pullDown(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The touch goes down at y 200, drags to 700 and lifts there, one event every 50 ms at
        // mid-width.
        int[] ys = {200, 260, 700, 700};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], root.getWidth() / 2f, ys[i], 0));
        drawFrames(screen);
        settle(screen);
    }

    /** Scrolling and sliding views move on as frames are drawn. */
    static void drawFrames(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Each round runs 100 ms of main-looper work and then draws the whole tree. Ten rounds let
        // one second of scrolling or sliding finish.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void pageClockKeepsTimeWhenItsViewIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout header = new FrameLayout(activity);
        activity.setContentView(header);
        ClockView kept = new ClockView(activity, 0), again = new ClockView(activity, 0);
        header.addView(kept);
        header.addView(again);
        // Detaching and reattaching the second clock must not leave it behind or running twice.
        // After three minutes both must show the same text.
        header.removeView(again); // a relayout within the second
        header.addView(again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(text(kept), text(again));
    }

    @Test
    public void menuOpensTheDrawerAndAddOpensSearchOrSaysThereIsNoInternet() throws Exception {
        AppWeatherScreen screen = open(0);
        View p = page(screen, 0);
        p.findViewById(R.id.menu).performClick();
        drawFrames(screen);
        assertTrue(AppWeatherScreen.drawerLayout.isDrawerOpen(AppWeatherScreen.drawerList));
        p.findViewById(R.id.add_city).performClick();
        assertEquals(AppSearch.class.getName(), nextStarted().getComponent().getClassName());
        // With no active network, the add button shows a toast and starts no activity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("No internet connection", tap(p.findViewById(R.id.add_city)));
        assertNull(nextStarted());
    }
}
