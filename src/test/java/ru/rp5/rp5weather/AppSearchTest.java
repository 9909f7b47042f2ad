/*
 * Tests the city search screen with the device's last known location fixed near Moscow. Each test
 * first clears AppSearch's static query, response, thread, adapter and flags by reflection, so one
 * test's search cannot leak into the next. Tests type into the SearchView, then tap or swipe rows
 * with synthetic touch events. After each action, settle lets background fetches and posted UI
 * work finish. Results are read from the laid-out list rows. Saved cities are checked through the
 * IDS int array and the cached preference keys that cityKeys collects.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.screen.AppSearch;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.screen.StartUp;
import ru.rp5.rp5weather.widget.Rp5Notifier;
import weatherserver.WeatherServer;

/** City search (issue 5): find, add, nearby and saved cities, remove, offline. Device near Moscow. */
@Config(qualifiers = "w320dp-h800dp")
public class AppSearchTest extends AppTestBase {
    /**
     * The rows shown for the fixed location before any saved city. Tests compare whole lists
     * against it and use its size as the index of the first saved row.
     */
    private static final List<String> NEARBY = List.of("Moscow, Russia", "Tver, Tver Oblast, Russia",
            "Tula, Tula Oblast, Russia", "Saint Petersburg, Russia", "Minsk, Belarus");

    @Before
    public void resetSearch() throws Exception {
        // Fields are found by name, so renaming one in AppSearch makes getDeclaredField throw
        // NoSuchFieldException here and fails every test in the class.
        for (String name : new String[] {"lastQuery", "lastResponse", "searchThread", "cityAdapter"}) set(name, null);
        for (String name : new String[] {"isFirstLaunch", "isCommaQuery", "isAnimating", "isScrolling",
                "isTouchActive"}) set(name, false);
        // The granted permission plus a passive last-known fix at 55.75, 37.62 give the search a
        // location without any real provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    /**
     * Passing null as the target only works for static fields; an instance field would make
     * field.set throw NullPointerException.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = AppSearch.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // ---- jobs ----

    @Test
    public void typingListsServerMatchesWithTypedPartBold() throws Exception {
        AppSearch search = openFromStartUp();
        assertEquals(NEARBY, texts(search));
        // One letter leaves the nearby list in place; only the two-letter query replaces it with
        // server matches.
        type(search, "k");
        assertEquals(NEARBY, texts(search));
        type(search, "ka");
        assertEquals(List.of("Kaliningrad, Kaliningrad Oblast, Russia", "Kazan, Republic of Tatarstan, Russia",
                "Yekaterinburg, Sverdlovsk Oblast, Russia"), texts(search));
        // The Kazan row carries exactly one bold StyleSpan, and it covers the typed prefix as it
        // appears in the row, "Ka", not the whole name.
        Spanned kazan = (Spanned) rows(search).get(1).getText();
        StyleSpan[] bold = kazan.getSpans(0, kazan.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Ka", kazan.subSequence(kazan.getSpanStart(bold[0]), kazan.getSpanEnd(bold[0])).toString());
        // With the server stopped, the comma query is still answered, narrowing the list to one
        // row; the finally block restarts the server so later tests are not left offline.
        WeatherServer.stop();
        try {
            type(search, "kazan, r");
            assertEquals(List.of("Kazan, Republic of Tatarstan, Russia"), texts(search));
        } finally {
            WeatherServer.start();
        }
    }

    @Test
    public void firstCityTappedIsSavedAndOpensWeatherScreen() throws Exception {
        AppSearch search = openFromStartUp();
        type(search, "tv");
        // rowView counts by adapter position, so 0 is the first match for "tv"; tap sends down and
        // up at one point, which counts as a tap, not a swipe.
        tap(search, rowView(search, 0));
        // The first city chosen becomes the only entry in IDS.
        assertArrayEquals(new int[] {2560}, AppUtils.loadIntArray("IDS", app));
        Intent next = nextStarted();
        assertEquals(AppWeatherScreen.class.getName(), next.getComponent().getClassName());
        // The weather screen is told this is the first launch, and the search finishes, leaving
        // only the weather screen behind it.
        assertTrue(next.getBooleanExtra("first_launch", false));
        assertTrue(search.isFinishing());
    }

    @Test
    public void savedCityTappedFromWeatherScreenBecomesThePageShown() throws Exception {
        // Both cities are saved before the weather screen opens, so "sa" matches one already saved
        // and the tap must not add it again.
        saveCities(174, 7285);
        ActivityController<AppWeatherScreen> screen = Robolectric.buildActivity(AppWeatherScreen.class).setup();
        screen.get().findViewById(R.id.add_city).performClick();
        AppSearch search = launch(AppSearch.class, nextStarted());
        type(search, "sa");
        tap(search, rowView(search, 0));
        assertTrue(search.isFinishing());
        assertArrayEquals(new int[] {174, 7285}, AppUtils.loadIntArray("IDS", app));
        // The page switch is only checked after the weather screen pauses, resumes and settles;
        // read earlier, the pager would still be on its old page.
        screen.pause().resume();
        settle(screen.get());
        // Position 1 is 7285, the second id in IDS, so the pager shows the tapped saved city.
        assertEquals(1, AppWeatherScreen.viewPager.getCurrentItem());
    }

    @Test
    public void listsNearbyThenSavedCitiesAndRemovesOneBySwipeOrButton() throws Exception {
        // Three cities are saved with their weather cached, so their rows follow the nearby ones
        // and removals can be checked to clear their cached keys.
        cacheCities(2560, 5483, 7733);
        SharedPreferences prefs = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        prefs.edit().putBoolean("NOTIFICATION_STATUS", true).putInt("NOTIFICATION_TARGET", 5483).commit();
        // A notification for 5483 is turned on and shown, so removing that city can be checked to
        // cancel it.
        Rp5Notifier.getInstance(app).refreshNotification();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        AppSearch search = launch(AppSearch.class, new Intent(app, AppSearch.class));
        List<String> expected = new ArrayList<>(NEARBY);
        expected.addAll(List.of("Tver (Tver Oblast, Russia)", "Kazan (Republic of Tatarstan, Russia)",
                "Vladivostok (Primorsky Krai, Russia)"));
        assertEquals(expected, texts(search));
        // Nearby rows are grey and saved rows white; index 5 is the first saved row, right after
        // the five nearby ones.
        assertEquals(Color.GRAY, rows(search).get(1).getCurrentTextColor());
        assertEquals(Color.WHITE, rows(search).get(5).getCurrentTextColor());
        assertEquals("Saved places: 3 of 5", traffic(search));
        // Eight keys: WEATHER_, last_update_, delta_time_ and locale_ followed by 5483, plus
        // ARCHIVE and FORECAST each with UPDATED and HASH.
        assertEquals(8, cityKeys(prefs, 5483).size());

        // Row 6 is the second saved row, 5483. Swiping it removes its id and all eight keys,
        // cancels the notification and resets the target to 0.
        swipe(search, rowView(search, 6));
        assertArrayEquals(new int[] {2560, 7733}, AppUtils.loadIntArray("IDS", app));
        assertEquals(List.of(), cityKeys(prefs, 5483));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, prefs.getInt("NOTIFICATION_TARGET", -1));
        assertEquals("Saved places: 2 of 5", traffic(search));

        // The delete button on the first saved row, 2560, removes it the same way as a swipe;
        // settle waits for the removal to finish.
        rowView(search, 5).findViewById(R.id.delete).performClick();
        settle(search);
        assertArrayEquals(new int[] {7733}, AppUtils.loadIntArray("IDS", app));
        assertEquals(List.of(), cityKeys(prefs, 2560));
        // One saved row is left, and it sits at index NEARBY.size(), straight after the nearby
        // rows.
        assertEquals(NEARBY.size() + 1, texts(search).size());
        assertEquals("Vladivostok (Primorsky Krai, Russia)", texts(search).get(NEARBY.size()));
        assertEquals("Saved places: 1 of 5", traffic(search));

        swipe(search, rowView(search, NEARBY.size())); // the last row: no other row moves
        assertArrayEquals(new int[0], AppUtils.loadIntArray("IDS", app));
        // After the last saved city goes, IDS is empty and the list must be enabled again so it
        // still takes touches.
        assertTrue(search.findViewById(R.id.search_results).isEnabled());
    }

    @Test
    public void serverUnreachableShowsToastAndSavedCitiesOnly() throws Exception {
        // One city is saved with its weather cached before the server is stopped.
        cacheCities(174);
        WeatherServer.stop();
        try {
            AppSearch search = launch(AppSearch.class, new Intent(app, AppSearch.class));
            // Offline, the search shows a toast and no nearby rows, only the saved city in its
            // "name (region)" form.
            assertEquals("No internet connection", toastText());
            assertEquals(List.of("Moscow (Russia)"), texts(search));
        } finally {
            WeatherServer.start();
        }
    }

    @Test
    public void aSearchCutShortByFurtherTypingShowsNothing() throws Exception {
        AppSearch search = openFromStartUp();
        PausedExecutorService fetches = new PausedExecutorService(); // replies wait until run
        // AsyncTask work now goes to the paused executor, so each fetch's reply stays queued until
        // runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        SearchView field = search.findViewById(R.id.search_field);
        Field thread = AppSearch.class.getDeclaredField("searchThread");
        thread.setAccessible(true);
        field.setQuery("ka", false);
        // The thread started for "ka" is captured from the static field before "tv" replaces it,
        // so it can be joined.
        Thread older = (Thread) thread.get(null);
        field.setQuery("tv", false); // before "ka" has its reply
        older.join();
        // Idling the main looper delivers anything the older thread posted before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEARBY, texts(search)); // "ka" left nothing behind, not an empty list
        // Each pass runs the queued fetches so the newer thread can finish, then sleeps 10 ms; a
        // fetch queued later is run on a later pass.
        for (Thread newer = (Thread) thread.get(null); newer.isAlive(); Thread.sleep(10)) fetches.runAll();
        fetches.shutdown(); // its worker thread would hold up settle
        settle(search);
        assertEquals(List.of("Tver, Tver Oblast, Russia"), texts(search));
    }

    // ---- rules ----

    @Test
    public void resultListRemovesTheSavedRowOnlyAndKeepsIdsInStep() throws Exception {
        // Moscow, 174, is both nearby and saved, so it appears twice; only the saved copy at index
        // 5 has a working remove button.
        cacheCities(174, 7285);
        AppSearch search = launch(AppSearch.class, new Intent(app, AppSearch.class));
        // greyed nearby rows have no remove button
        assertEquals(View.INVISIBLE, rowView(search, 0).findViewById(R.id.delete).getVisibility());
        // saved Moscow goes, the nearby Moscow stays
        rowView(search, 5).findViewById(R.id.delete).performClick();
        settle(search);
        List<String> expected = new ArrayList<>(NEARBY);
        // The nearby rows keep their places, and only Saint Petersburg is left among the saved
        // rows.
        expected.add("Saint Petersburg (Russia)");
        assertEquals(expected, texts(search));
        assertArrayEquals(new int[] {7285}, AppUtils.loadIntArray("IDS", app));
        // a greyed row tapped after the removal adds its own city, first
        tap(search, rowView(search, 2));
        // Row 2 is still the third nearby city after the removal, and its id goes in front of
        // 7285.
        assertArrayEquals(new int[] {3384, 7285}, AppUtils.loadIntArray("IDS", app));
    }

    @Test
    public void newCityGoesFirstAndFiveIsTheMost() throws Exception {
        saveCities(174, 7285);
        AppConfig.pointCount = 2; // as the weather screen that opens the search sets it
        AppSearch search = launch(AppSearch.class, new Intent(app, AppSearch.class));
        type(search, "tv");
        tap(search, rowView(search, 0));
        // The new city goes to the front of IDS. No activity is started because the weather screen
        // is already open. currentPosition becomes 0, the new city's index, and reloadReason
        // becomes 69.
        assertArrayEquals(new int[] {2560, 174, 7285}, AppUtils.loadIntArray("IDS", app));
        assertNull(nextStarted());
        assertEquals(0, AppConfig.currentPosition);
        assertEquals(69, AppConfig.reloadReason);

        // Five saved cities is the limit. Tapping a greyed row neither saves it nor finishes the
        // search, and a matched city is refused too, so IDS keeps the same five.
        saveCities(174, 7285, 2560, 3384, 5483);
        AppConfig.pointCount = 5;
        search = launch(AppSearch.class, new Intent(app, AppSearch.class));
        assertEquals("You can save up to 5 places", toastText());
        tap(search, rowView(search, 3));
        assertFalse(search.isFinishing());
        type(search, "mu");
        tap(search, rowView(search, 0));
        assertArrayEquals(new int[] {174, 7285, 2560, 3384, 5483}, AppUtils.loadIntArray("IDS", app));
    }

    // ---- helpers ----

    private AppSearch openFromStartUp() throws Exception {
        // StartUp starts the search on its own, and the intent it queued is launched so the search
        // gets the extras StartUp put in it.
        Robolectric.buildActivity(StartUp.class).setup();
        return launch(AppSearch.class, nextStarted());
    }

    /** Saves the cities with their weather, flags and hashes cached as the app caches them. */
    private void cacheCities(int... ids) throws Exception {
        saveCities(ids);
        for (int id : ids) {
            // Both calls fill the same preference keys the app fills; the loader is built only for
            // that side effect and then discarded.
            new ForecastSync(app, id).checkHashes(app, false);
            new WeatherLoader(app, id, false, false, "a,f");
        }
    }

    /** The city's cached weather, timestamps, locale, update flags and hashes. */
    private static List<String> cityKeys(SharedPreferences prefs, int id) {
        List<String> keys = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            // String.matches needs the whole key to match, and the id is tied to each alternative.
            // So for 174 it accepts WEATHER_174 or 174_FORECAST_HASH but not WEATHER_1740.
            if (key.matches("(WEATHER_|last_update_|delta_time_|locale_)" + id + "|" + id + "_(ARCHIVE|FORECAST)_(UPDATED|HASH)")) keys.add(key);
        }
        return keys;
    }

    private void type(AppSearch search, String text) throws Exception {
        ((SearchView) search.findViewById(R.id.search_field)).setQuery(text, false);
        settle(search);
    }

    private View rowView(AppSearch search, int position) {
        ListView list = search.findViewById(R.id.search_results);
        // getChildAt indexes only the rows laid out, so the adapter position is shifted by the
        // first visible one; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private List<TextView> rows(AppSearch search) {
        ListView list = search.findViewById(R.id.search_results);
        List<TextView> rows = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of view are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i).findViewById(R.id.innerText));
        return rows;
    }

    private List<String> texts(AppSearch search) {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows(search)) texts.add(row.getText().toString());
        return texts;
    }

    private String traffic(AppSearch search) {
        return ((TextView) search.findViewById(R.id.traffic)).getText().toString();
    }

    private String toastText() {
        // Reads the text view inside the latest toast's own view; if no toast has been shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private void tap(Activity search, View row) throws Exception {
        // Down and up both 5 px from the left edge, with no move between them, form a tap.
        touch(row, MotionEvent.ACTION_DOWN, 5);
        touch(row, MotionEvent.ACTION_UP, 5);
        settle(search);
    }

    private void swipe(Activity search, View row) throws Exception {
        // The move goes right by a third of the row's width; for a 300 px row that is x = 105,
        // enough for the list to take it as a swipe-to-remove.
        int x = 5 + row.getWidth() / 3;
        touch(row, MotionEvent.ACTION_DOWN, 5);
        touch(row, MotionEvent.ACTION_MOVE, x);
        touch(row, MotionEvent.ACTION_UP, x);
        settle(search);
    }

    private static void touch(View row, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same instant; y is fixed at 5 and the meta state is 0.
        // recycle returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 5, 0);
        row.dispatchTouchEvent(event);
        event.recycle();
    }
}
