/*
 * Runs a city search screen that keeps a saved list of at most five city ids under the "IDS" key.
 * On open, a background thread probes the server and asks for cities near the last known location.
 * The reply goes to a SearchHandler in delete mode, which lists those cities in grey and appends
 * the saved ones, which can be swiped or removed with their remove button. Typing two or more
 * characters starts a search thread whose reply is shown in plain mode, where tapping a row puts
 * the city at the front of the saved list and closes the screen. All state lives in static fields
 * shared by the activity, its threads and the handler, so onCreate must fill them before any
 * handler runs. Each handler is built on the UI thread, so its messages are handled there.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.appinfo.SignedRequest;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.display.StableIdListAdapter;
import ru.rp5.rp5weather.loader.LocationHelper;
import ru.rp5.rp5weather.loader.NetworkUtil;
import ru.rp5.rp5weather.loader.TextCodec;
import ru.rp5.rp5weather.loader.UrlFetchTask;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.ItemViews;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.widget.Rp5Notifier;

public class AppSearch extends Activity implements SearchView.OnQueryTextListener {
    private static SearchView searchView;
    private static ListView resultsList;

    private static LinearLayout searchFormLayout;
    private static LinearLayout rootLayout;
    private static LinearLayout resultsLayout;
    private static TextView noResultsView;
    private static TextView trafficView;

    /**
     * Static reference to the running screen, so the static SearchHandler can start the weather
     * screen and finish this one.
     */
    private static Activity activity;
    /**
     * Written on the UI thread at each keystroke and read by search threads and the handler. It is
     * volatile so a thread sees the newest query when it decides whether its reply is stale.
     */
    private static volatile String lastQuery;
    private static Context appContext;
    /**
     * The last reply accepted for a query without a comma. Comma queries reuse it instead of
     * asking the server. It stays null until the first such reply arrives.
     */
    private static String lastResponse = null;
    /**
     * True when the current query contains a comma. The handler then keeps only names that start
     * with the whole query.
     */
    private static boolean isCommaQuery = false;
    /**
     * The adapter now shown in resultsList. handleMessage replaces it on each reply, and the
     * removal animation reads its stable ids.
     */
    private static StableIdListAdapter cityAdapter;
    /**
     * Set once a drag passes the touch slop, and cleared when the swipe or row-shift animation
     * ends. While it is set, a lifted finger is not taken as a tap.
     */
    private static boolean isAnimating = false;
    /**
     * True while the list is being dragged or flung, so that lifting the finger at the end of a
     * scroll does not select a row.
     */
    private static boolean isScrolling = false;
    /**
     * Marks a touch in progress, so a second finger going down on another row is ignored until the
     * first touch ends.
     */
    private static boolean isTouchActive = false;
    /**
     * Maps stable item id to a row's top in pixels before a removal. The pre-draw pass compares it
     * with the new top and then clears it.
     */
    private static HashMap<Long, Integer> itemTops = new HashMap<Long, Integer>();
    /**
     * Set when no cities are saved yet. selectCity then opens the weather screen instead of only
     * finishing.
     */
    private static boolean isFirstLaunch = false;
    /**
     * The newest search thread. It is kept so that an older one still running can be interrupted
     * when the query changes.
     */
    private static Thread searchThread = null;
    /**
     * Connectivity snapshot. onCreate sets it and the nearby-cities thread can clear it. Every
     * later check reads it instead of asking again.
     */
    private static boolean isOnline = true;

    /**
     * Builds and shows the "too many cities" toast. Callers store the result in AppConfig.toast.
     */
    private Toast createCityCountErrorToast() {

        return (AppUtils.showToast(getApplicationContext(),

                AppConfig.toast, getLayoutInflater(), getWindow()
                        .getDecorView().getRootView(),

                getApplicationContext().getString(R.string.cities_count_error)));
    }

    /**
     * Builds and shows the no-connection toast. Callers store the result in AppConfig.toast, as
     * with the city-count toast.
     */
    private Toast createInternetErrorToast() {

        return (AppUtils.showToast(getApplicationContext(),

                AppConfig.toast, getLayoutInflater(), getWindow()
                        .getDecorView().getRootView(),

                getApplicationContext().getString(R.string.internet_error)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The application context outlives this activity. The static helpers and background
        // threads use it instead of the activity.
        appContext = getApplicationContext();
        activity = this;

        Typeface font = Typeface.createFromAsset(appContext.getAssets(),

                "fonts/Roboto-Light.ttf");

        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.rp5_app_search);

        searchView = findViewById(R.id.search_field);

        searchView.setQueryHint(getApplicationContext().getString(
                R.string.action_search));

        searchView.setQuery("", false);

        // Opens the field expanded instead of as a bare search icon. The error checks below may
        // collapse it again.
        searchView.setIconified(false);

        searchView.setOnQueryTextListener(this);

        // Together with clearFocus and the later rootLayout.requestFocus, this keeps the keyboard
        // closed when the screen opens.
        searchView.setFocusable(false);

        // Opens the soft keyboard for whatever view inside the search field holds focus, once the
        // query text gains focus.
        View.OnFocusChangeListener showKeyboardOnFocus = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {

                        imm.showSoftInput(

                        v.findFocus(), 0);
                    }
                }
            }
        };

        searchView.setOnQueryTextFocusChangeListener(showKeyboardOnFocus);

        searchView.clearFocus();

        // Looks up the framework's own id for the SearchView text field at run time, so that field
        // can be restyled. setTextSize(16) below is in sp.
        int searchTextId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        TextView textView = searchView.findViewById(searchTextId);

        textView.setTypeface(font);

        textView.setTextSize(16);

        findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rootLayout = findViewById(R.id.root_search);

        searchFormLayout = rootLayout.findViewById(R.id.search_form);

        resultsList = findViewById(R.id.search_results);

        noResultsView = findViewById(R.id.no_results);

        resultsLayout = findViewById(R.id.search_results_layout);

        trafficView = findViewById(R.id.traffic);

        // Only the scroll state matters here. States above 0 are touch scroll and fling, and 0 is
        // idle.
        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isScrolling = ((scrollState > 0) ? true : false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        ViewTreeObserver observer = resultsLayout.getViewTreeObserver();
        //LAYOUT ROOT AND SEARCH INPUT FOR CORRECT CHANGING SIZE (AND BEHAVIOR)
        //OF THE LIST VIEW DEPENDING ON OPEN OR CLOSE ANDROID KEYBOARD
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Sizes the results area to the space left above the keyboard. For example, root
                // 2000 px, visible frame 1200 px (so keyboard 800), form 150, search view 120 and
                // a 21 px margin give 2000-800-150-120-21 = 909 px.
                Rect rect = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(rect);
                int mainHeight = rootLayout
                        .getRootView()
                        .getHeight();
                int displayHeight = rect.bottom - rect.top;
                int keyboardHeight = mainHeight - displayHeight;
                int margin = (int) AppUtils.dpToPx(7.0f, appContext);

                int searchFormHeight = searchFormLayout.getHeight();
                int searchViewHeight = searchView.getHeight();

                int newHeight = mainHeight - keyboardHeight -
                                searchFormHeight - searchViewHeight - margin;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        newHeight
                );

                // Setting equal params again would request another layout and loop forever.
                if (resultsLayout.getLayoutParams().height != newHeight) {
                    resultsLayout.setLayoutParams(params);
                }
            }
        });

        // Focus goes to the root so the search field does not take it and pop up the keyboard.
        rootLayout.requestFocus();

        // Only the network state is read here. The server probe waits up to 1500 ms, so the
        // nearby-cities thread runs it and turns isOnline off if the server is out of reach. Later
        // searches and click handlers rely on this snapshot.
        isOnline = NetworkUtil.isNetworkAvailable(appContext);

        //FILL LIST WITH CITIES AROUND YOU
        fetchCitiesByLocation();
        //DISPLAY INTERNET CONNECTION ERROR TOAST
        if(isOnline == false) {

            AppConfig.toast = createInternetErrorToast();
            searchView.setIconified(true);
        }
        //DISPLAY CITY COUNT ERROR TOAST
        if(AppConfig.pointCount >= 5) {

            AppConfig.toast = createCityCountErrorToast();
            searchView.setIconified(true);
        }
        // With no saved cities, the first pick must open the weather screen, because there is no
        // earlier screen to return to.
        if(AppConfig.pointCount == 0) {

            isFirstLaunch = true;
        }

        // Shows how many cities are saved, as read from "IDS", for example "#count" becomes 3. The
        // label is hidden when none are saved.
        updateTrafficMessage();

        //FOR SEARCH BUTTON, INSIDE SEARCH VIEW AND OUTSIDE OF IT
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                int[] cityIDs = AppUtils.loadIntArray("IDS", appContext);

                if(cityIDs.length >= 5) {

                    AppConfig.toast = createCityCountErrorToast();
                    searchView.onActionViewCollapsed();
                }
                if(isOnline == false) {

                    AppConfig.toast = createInternetErrorToast();
                    searchView.onActionViewCollapsed();
                }
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                int[] cityIDs = AppUtils.loadIntArray("IDS", appContext);

                if(cityIDs.length >= 5) {

                    AppConfig.toast = createCityCountErrorToast();
                }
                if(isOnline == false) {

                    AppConfig.toast = createInternetErrorToast();
                }
            }
        });
    }

    /**
     * Static so SearchHandler can refresh the label after a removal. It relies on appContext and
     * trafficView, which onCreate sets.
     */
    private static void updateTrafficMessage() {

        int[] cityIDs = AppUtils.loadIntArray("IDS", appContext);

        if(cityIDs.length != 0) {

            String trafficMessage = (appContext

                    .getString(R.string.traffic_message)).replace("#count",

                    String.valueOf(cityIDs.length));

            trafficView.setText(trafficMessage);
            trafficView.setVisibility(View.VISIBLE);
        }
        else {

            trafficView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests cities near the last known location on a background thread, which first probes
     * the server and shows the internet error if it is out of reach. The handler receives the
     * decoded response in delete mode. Coordinates go base64 encoded as "lat,lon". Without a
     * location, g is sent empty.
     */
    private void fetchCitiesByLocation() {

        // Built on the UI thread, so handleMessage runs there even though the message is sent from
        // the worker thread below.
        final SearchHandler handler = new SearchHandler(getApplicationContext(), true);
        Thread thread = new Thread() {

            @Override
            public void run() {

                String urlResponse = "";

                // The probe only runs if the device reports a network. Its result is switched to
                // the UI thread, because toasts and SearchView calls must run there.
                if(isOnline && NetworkUtil.isServerReachable() == false) {

                    isOnline = false;
                    runOnUiThread(new Runnable() {
                        @Override public void run() {

                            AppConfig.toast = createInternetErrorToast();
                            searchView.setIconified(true);
                        }
                    });
                }
                if(isOnline) {

                    Location coordinates = LocationHelper.lastKnownLocation(appContext);
                    String locale = AppUtils.getLocale(appContext);

                    SignedRequest sreq = new SignedRequest(

                        AppConfig.getServerUrl(appContext) + AppConfig.cityCode,

                        AppConfig.infoScriptPath, 0);

                    sreq.addParam("v", String.valueOf(AppConfig.maxRetries));
                    sreq.addParam("l", AppUtils.base64Encode(locale.getBytes()));

                    if(coordinates != null) {

                        // The coordinates are also kept in AppConfig for use elsewhere, not only
                        // in this request.
                        AppConfig.latitude = coordinates.getLatitude();
                        AppConfig.longitude = coordinates.getLongitude();

                        sreq.addParam("g", AppUtils.base64Encode((AppConfig.latitude
                                + "," + AppConfig.longitude).getBytes()));
                    }
                    else {

                        sreq.addParam("g", "");
                    }

                    // The finished URL replaces the empty default, and the fetch below downloads
                    // it.
                    urlResponse = sreq.buildUrl();
                    Log.i(AppConfig.logInfoPrefix, urlResponse);
                }
                // If the fetch or decode throws, no message is sent, so the list stays as it was.
                try {

                    urlResponse = TextCodec.decodeChunks(

                               UrlFetchTask.fetchUrl(urlResponse));

                    Message message = new Message();
                    message.obj = urlResponse;
                    handler.sendMessage(message);
                }
                catch(Exception networkException) {}
            }
        };
        thread.start();
    }

    @Override
    public boolean onQueryTextSubmit(String query) { //HANDLE SUBMIT BUTTON FOR ON SCREEN KEYBOARD
        // Returning true marks the submit as handled, so SearchView does not run its default
        // search action. Results come only from typing.
        return(true);
    }

    @Override //HANDLE KEY PRESS FOR ON SCREEN KEYBOARD AND SHOW THE LIST WITH RESULTS
    public boolean onQueryTextChange(String query) {

        lastQuery = query;
        // Any earlier "no results" label is hidden at once. The handler shows it again if the new
        // reply is empty.
        noResultsView.setVisibility(View.GONE);

        // Queries shorter than two characters start no search and leave the last list in place.
        if(query.length() >= 2) {

            // A handler made here on the UI thread in plain mode: rows are not greyed and cannot
            // be swiped.
            final SearchHandler handler = new SearchHandler(getApplicationContext(), false);

            if (searchThread != null &&
                searchThread.isAlive() == true
            ) {

                // An older search is interrupted so that it stops waiting for its reply. Whatever it
                // gets back is dropped, as lastQuery no longer matches its query.
                searchThread.interrupt();
            }

            searchThread = new Thread() {

                @Override
                public void run() {

                    String queryStr = "";

                    try {

                        // Spaces become "+" and other characters become percent escapes, for
                        // example "New York" gives "New+York". UTF-8 is always supported, so
                        // queryStr is not left empty in practice.
                        queryStr = URLEncoder.encode(query, "UTF-8");

                    } catch(UnsupportedEncodingException encodeException) {}

                    String locale = AppUtils.getLocale(appContext);

                    // A query containing a comma, such as "Paris, Fr", asks the server nothing.
                    // The last accepted reply is filtered again instead.
                    if (query.matches(".*?,.*?") == false) {

                        SignedRequest sreq = new SignedRequest(

                                AppConfig.getServerUrl(appContext) + AppConfig.cityCode,

                                AppConfig.infoScriptPath, 0);

                        sreq.addParam("v", String.valueOf(AppConfig.maxRetries));
                        sreq.addParam("l", AppUtils.base64Encode(locale.getBytes()));
                        sreq.addParam("s", queryStr);
                        //DECODING JSON ANSWER RECEIVED FROM THE NETWORK
                        String response = TextCodec.decodeChunks(UrlFetchTask.fetchUrl(sreq.buildUrl()));
                        // If the user typed on meanwhile, this reply, or the empty one an interrupt
                        // leaves, is for an older query and is dropped, leaving the newer one's.
                        if (query.equals(lastQuery) == false) {

                            return;
                        }
                        lastResponse = response;
                        // isCommaQuery is a static shared with the handler. It is set before
                        // the message is sent, so handleMessage reads the value for this query.
                        isCommaQuery = false;
                    }
                    else {

                        isCommaQuery = true;
                    }
                    // For a comma query this resends the stored lastResponse. If none exists yet,
                    // obj is null and the handler shows nothing new.
                    Message message = new Message();
                    message.obj = lastResponse;
                    handler.sendMessage(message);
                }
            };
            searchThread.start();
        }
        return(true);
    }

    /**
     * Builds the result list and its adapter from one reply. In delete mode, server rows are
     * marked selected (grey, fixed) and the saved cities appended after them are unselected, so
     * only they can be removed. In plain mode no row is selected.
     */
    static class SearchHandler extends Handler {

        private Context context;
        /**
         * Rebuilt on each message. Its order matches the adapter rows, so a list position indexes
         * both.
         */
        private ResultList<CityItem> cities;
        private boolean deleteMode = false;
        /**
         * Blocks a second remove button press until the removal animation finishes its pre-draw
         * pass.
         */
        boolean isRemoving = false;

        public SearchHandler(Context context, boolean deleteMode) {

            this.context = context;
            this.deleteMode = deleteMode;
        }

        /**
         * Removes the saved city shown at this list position. The city's cached preference keys
         * are deleted, its notification is dismissed and "IDS" is rewritten from the unselected
         * rows that remain, keeping their order.
         */
        private void removeCityAt(int position) {

            // getIds(true) lists every row's id in list order, so the position maps straight to
            // the id.
            int cityId = cities.getIds(true).get(position);

            cities.removeById(cityId);

            // Only unselected rows are saved cities, so their count after removal is the new
            // length of "IDS".
            int[] newIDs = new int[cities.countNotSelected()];

            int i = 0;

            for(Integer id : cities.getIds(false)) {

                newIDs[i] = id; i++;
            }
            SharedPreferences prefs = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor storage = prefs.edit();

            storage.remove(AppConfig.weatherKeyPrefix + cityId);
            storage.remove("last_update_" + cityId);
            storage.remove("delta_time_" + cityId);
            storage.remove("locale_" + cityId);
            storage.remove(cityId + "_ARCHIVE_UPDATED");
            storage.remove(cityId + "_FORECAST_UPDATED");
            storage.remove(cityId + "_ARCHIVE_HASH");
            storage.remove(cityId + "_FORECAST_HASH");
            // commit writes synchronously, so the keys are gone before "IDS" is saved below.
            storage.commit();

            Rp5Notifier notifier = Rp5Notifier.getInstance(context);
            notifier.dismissNotification(cityId);

            AppUtils.saveIntArray(newIDs, "IDS", context);

            // Tells the weather screen to reload when it resumes, because its city list changed.
            AppConfig.reloadOnResume = true;

            // Clears the query and refocuses the field. An empty query starts no search, so the
            // delete-mode list stays on screen.
            searchView.setIconified(false);
            searchView.clearFocus();
            searchView.requestFocusFromTouch();
            searchView.setQuery("", true);

            updateTrafficMessage();
        }

        /**
         * Handles a tap on a row. An already saved city becomes the current one, and a new city
         * goes to the front of "IDS" if fewer than five are saved. The screen then finishes in
         * both cases.
         */
        private void selectCity(View listItem) {

            int position = resultsList.getPositionForView(listItem);

            // Unselected rows (saved cities, or any plain search result) always pass. Grey server
            // rows pass only while fewer than five cities are saved.
            if(cities.isSelectedAt(position) == false ||
                AppUtils.loadIntArray("IDS", context).length

                < 5
            ) {
                int cityId = ((CityItem) cities.get(position)).cityId;

                //IF CITY ALREADY EXISTS IN THE LIST
                int[] currentIDs = AppUtils.loadIntArray("IDS", context);
                boolean alreadySaved = false;
                int i;
                for(i = 0; i < currentIDs.length; i++) {

                    // An already saved city is not added again. currentPosition gets its index in IDS,
                    // e.g. index 2 in [4,8,11] for id 11.
                    if(currentIDs[i] == cityId) {

                        AppConfig.currentPosition = i;
                        AppConfig.reloadOnResume = true;
                        alreadySaved = true;
                    }
                }
                //ADD NEW CITY TO THE TOP OF THE LIST
                if(currentIDs.length < 5 && alreadySaved == false) {

                    int[] newIDs = new int[currentIDs.length + 1];

                    for (i = 0; i < newIDs.length; i++) {

                        if (i == 0) {

                            newIDs[i] = cityId;
                        }
                        else {

                            newIDs[i] = currentIDs[i - 1];
                        }
                    }
                    AppUtils.saveIntArray(newIDs, "IDS", context);
                    //ON FIRST LAUNCH OR FOR THE FIRST CITY OPEN THE WEATHER SCREEN
                    if(isFirstLaunch == true || currentIDs.length == 0) {

                        Intent intent = new Intent(context, AppWeatherScreen.class);
                        intent.putExtra("first_launch", true);
                        //CLEAR THE ACTIVITIES ABOVE IT FROM THE BACK STACK
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        activity.startActivity(intent);
                        isFirstLaunch = false;
                    }
                    else {

                        // The new city sits at index 0, so it becomes the current one when the
                        // weather screen reloads.
                        AppConfig.currentPosition = 0;
                        AppConfig.reloadOnResume = true;
                        AppConfig.reloadReason = 69;
                    }
                }
                // Runs even when nothing was saved, so any tap that passes the check closes the
                // search screen.
                activity.finish();
            }
        }

        /**
         * Removes a saved city's row with an animation. Row tops are recorded, the row is removed
         * from the adapter and storage, and then just before the next draw each row slides from
         * its old top to its new one. Grey rows are left alone.
         */
        private void removeWithAnimation(final ListView listView, View listItem) {

            isRemoving = true;

            // getPositionForView also resolves a view nested inside a row, such as the remove
            // button, to that row's position.
            final int position = resultsList.getPositionForView(listItem);

            if (position == AdapterView.INVALID_POSITION) {

                return;
            }
            if (cities.isSelectedAt(position) != true) {
                //REMEMBER THE TOP OF EVERY OTHER VISIBLE ROW BEFORE REMOVING
                final int firstVisiblePosition = listView.getFirstVisiblePosition();

                for (int i = 0; i < listView.getChildCount(); ++i) {

                    View child = listView.getChildAt(i);

                    if (child != listItem) {

                        // Tops are stored by stable id rather than position, because positions
                        // shift once the row is removed.
                        final long itemId = cityAdapter.getItemId(firstVisiblePosition + i);
                        itemTops.put(itemId, child.getTop());
                    }
                }
                // The adapter row goes first. removeCityAt then reads the same position from
                // cities, which is still unchanged.
                cityAdapter.remove(cityAdapter.getItem(position));
                removeCityAt(position);

                final ViewTreeObserver observer = listView.getViewTreeObserver();

                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {

                        // One-shot: the listener removes itself so it only runs on the first draw
                        // after the data change.
                        observer.removeOnPreDrawListener(this);

                        boolean firstAnimation = true;
                        int firstVisiblePosition = listView.getFirstVisiblePosition();

                        for (int i = 0; i < listView.getChildCount(); ++i) {

                            final View child = listView.getChildAt(i);
                            int position = firstVisiblePosition + i;
                            long itemId = cityAdapter.getItemId(position);
                            
                            Integer startTop = itemTops.get(itemId);
                            int top = child.getTop();

                            if (startTop != null) {

                                // A row that moved starts at its old place and slides back to zero
                                // offset. For example, old top 300 and new top 200 give
                                // translationY 100, which then goes to 0 over MOVE_DURATION.
                                if (startTop != top) {

                                    int delta = startTop - top;
                                    child.setTranslationY(delta);
                                    child.animate().setDuration(

                                                    MOVE_DURATION).translationY(0);

                                    if (firstAnimation) {

                                        // Only the first animation started gets the end action.
                                        // All of them share the same duration, so that one ends
                                        // when the others do.
                                        child.animate().withEndAction(new Runnable() {

                                            public void run() {

                                                isAnimating = false;
                                                resultsList.setEnabled(true);
                                            }
                                        });
                                        firstAnimation = false;
                                    }
                                }

                            } else {
                                // Animate new views along with the others.

                                int childHeight = child.getHeight() + listView.getDividerHeight();
                                // A row with no recorded top was off screen. It slides in from one
                                // row height below, or from above for the first child. For
                                // example, height 120 plus a 2 px divider gives 122.
                                startTop = top + (i > 0 ? childHeight

                                                       : -childHeight);

                                int delta = startTop - top;
                                child.setTranslationY(delta);
                                child.animate().setDuration(

                                                MOVE_DURATION).translationY(0);

                                if (firstAnimation) {

                                    child.animate().withEndAction(new Runnable() {

                                        public void run() {

                                            isAnimating = false;
                                            resultsList.setEnabled(true);
                                        }
                                    });
                                    firstAnimation = false;
                                }
                            }
                        }
                        // No row moved, e.g. when the last row went, so no end action gives the
                        // list back. It is given back here.
                        if (firstAnimation) {

                            isAnimating = false;
                            resultsList.setEnabled(true);
                        }
                        itemTops.clear();
                        isRemoving = false;
                        // Returning true lets this frame draw with the offsets just set.
                        return true;
                    }
                });
            }
        }

        /**
         * Drives taps and horizontal swipes on a row. A move past the touch slop turns the touch
         * into a drag. Lifting the finger then snaps the row away or back, or counts as a tap if
         * no drag began.
         */
        private class SwipeTouchListener implements View.OnTouchListener {

            private boolean swipeEnabled;
            /**
             * Read lazily from ViewConfiguration on the first touch. It is cached per listener.
             */
            private int touchSlop = -1;
            /**
             * X where the finger went down, in the row's untranslated coordinates.
             */
            float startX;

            public SwipeTouchListener(boolean swipeEnabled) {

                this.swipeEnabled = swipeEnabled;
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                Integer listItemPosition = null;

                try {

                    listItemPosition = resultsList

                            .getPositionForView(view);

                } catch(NullPointerException exception) {

                    // If the row is no longer attached to the list, the position lookup can throw.
                    // The touch is then dropped and the shared flag reset.
                    isTouchActive = false;
                    return(true);
                }
                if(touchSlop < 0) {

                    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //AVOID PROCESSING MULTIPLE DOWN EVENTS ON DIFFERENT ITEMS IN THE LIST
                        if(isTouchActive == true) {

                           return false;
                        }
                        isTouchActive = true;
                        startX = motionEvent.getX();
                        // Pressed-row highlight. Up or cancel restores the normal row color.
                        view.setBackgroundColor(Color.parseColor("#222222"));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundColor(Color.parseColor("#191919"));
                        //ONLY NOT-SELECTED CELLS CAN BE SWIPED AWAY
                        if(isAnimating == true && this.swipeEnabled == true &&
                            cities.isSelectedAt(listItemPosition) != true) {

                               // getX is relative to the row, which moves with the finger, so
                               // adding its translation gives the finger's position in unmoved
                               // coordinates.
                               float endX = motionEvent.getX() + view.getTranslationX();
                               float deltaX = endX - this.startX;
                               float deltaXAbs = Math.abs(deltaX);
                               float fraction;
                               float endTranslationX;
                               float endAlpha = 0.0f;
                               boolean remove = false;
                               final boolean removeAfter;
                               //DETECTING IF THE LIST ITEM MUST BE SWIPED AWAY
                               //OR BROUGHT BACK
                               if (deltaXAbs > view.getWidth() / 5) {
                                   //SWIPING LINE TO REMOVE THIS LIST ROW
                                   fraction = deltaXAbs / view.getWidth();

                                   endTranslationX = deltaX < 0
                                           ? -view.getWidth()
                                            : view.getWidth();

                                   remove = true;
                               } else {
                                   //SWIPING LINE TO BRING IT BACK
                                   fraction = 1.0f - (deltaXAbs / view.getWidth());
                                   endTranslationX = 0.0f;
                                   endAlpha = 1.0f;
                               }

                               int duration = (int) (250 * (1.0f - fraction));
                               // The list is disabled until the end action, or the row animation
                               // after a removal, enables it again.
                               resultsList.setEnabled(false);

                               // The duration goes negative only when the drag passes the full row
                               // width, so fraction exceeds 1. The row then ends at once.
                               if (duration < 0) {

                                   duration = 0;
                               }
                               removeAfter = remove;
                               //LETS GO TO ANIMATION: BRING IT BACK OR REMOVE IT BY SWIPE
                               final View finalView = view;
                               view.animate()
                                     .setDuration(duration)
                                     .alpha(endAlpha)
                                     .translationX(endTranslationX)
                                     .withEndAction(new Runnable() {

                                          public void run() {

                                              // Alpha and offset are reset before removal because
                                              // the row view may be recycled for another item.
                                              finalView.setAlpha(1.0f);
                                              finalView.setTranslationX(0);

                                              if(removeAfter == true) {

                                                removeWithAnimation(resultsList, finalView);

                                              } else {

                                                isAnimating = false;
                                                resultsList.setEnabled(true);
                                              }
                                          }
                               });

                        } else {
                               // A touch that ends without passing the slop counts as a tap,
                               // unless the list is still scrolling, which would make it a fling.
                               // A drag past the slop on a row that cannot be swiped ends here.
                               if(isScrolling == false && isAnimating == false) {

                                  selectCity(view);
                               }
                               isAnimating = false;
                        }
                        isTouchActive = false;
                        break;
                    // Past the slop, the list is told not to intercept, so a sideways drag is not
                    // taken over as a vertical scroll.
                    case MotionEvent.ACTION_MOVE:
                        //START SWIPING ONCE THE MOVEMENT EXCEEDS THE TOUCH SLOP
                        float endX = motionEvent.getX() + view.getTranslationX();
                        float diff = endX - this.startX;

                        if (isAnimating == false &&
                            Math.abs(diff) > touchSlop
                        ) {
                            isAnimating = true;
                            resultsList.requestDisallowInterceptTouchEvent(true);
                        }
                        if (isAnimating &&
                            this.swipeEnabled &&
                            cities.isSelectedAt(listItemPosition) == false
                        ) {
                            view.setTranslationX(endX - this.startX);
                            // Fades as it moves. For example, a 300 px drag on a 1000 px row gives
                            // alpha 0.7.
                            view.setAlpha(1.0f - Math.abs(diff) / view.getWidth());
                        }
                        break;
                    default:
                       // Returning false for other actions leaves them to normal handling.
                       return(false);
                }
                return(true);
            }
        }

        /**
         * Runs on the UI thread. The JSON array is parsed into CityItems, saved cities are
         * appended in delete mode, and a new adapter is built whose rows bold the query and get
         * their own swipe listeners.
         */
        @Override
        public void handleMessage(Message message) {

            AppUtils.loadIntArray("IDS", context);
            cities = new ResultList<CityItem>();
            //KEYWORD TO WRAP INTO THE BOLD HTML SYNTAX
            final String keyword = AppUtils.capitalize(lastQuery);

            if(cityAdapter != null) {

                cityAdapter.clear();
            }
            String response = (String) message.obj;
            if (response != null) {

                try {

                    // Offline, the reply is ignored. In delete mode the list then holds only the
                    // saved cities.
                    if (isOnline == true) {

                        JSONArray jsonArray = new JSONArray(response);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            //PARSED JSON OBJECT
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            //NAME OF THE CITY AS TEXT, THE KEYWORD IS BOLDED WHEN SHOWN
                            String cityName = String.valueOf(Html.fromHtml(jsonObject

                                    .getString("name")));
                            //THE NUMERIC ID OF THE CITY
                            int cityId = jsonObject.getInt("id");
                            //FOR QUERIES WITH A COMMA KEEP ONLY NAMES STARTING WITH THE QUERY
                            if(isCommaQuery == false ||
                                cityName.matches(
                                "(?i)" +
                                    Pattern.quote(lastQuery) + ".*?"
                                )
                            ) {
                                cities.add(new CityItem(cityId, cityName, deleteMode));
                            }
                        }
                    }
                } catch (JSONException exception) {}

                if(deleteMode == true) {

                   fillCityNames(cities);
                }

                // The "no results" label depends on the final list. In delete mode, saved cities
                // alone are enough to hide it.
                if(cities.size() == 0) {

                    noResultsView.setVisibility(View.VISIBLE);
                }
                else {

                    noResultsView.setVisibility(View.GONE);
                }

                cityAdapter = new StableIdListAdapter(

                        context, R.layout.rp5_list_item, cities.getNames(),

                        new SwipeTouchListener(deleteMode)) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        AppUtils.logInfo("-----GET VIEW: " + position);

                        View itemLayout = super.getView(position, convertView, parent);

                        ItemViews itemViews = (ItemViews) itemLayout.getTag();

                        //BOLDED NAME OF THE CITY CONTAINING KEYWORD AS WELL
                        itemViews.label.setText(Html.fromHtml(((CityItem) cities.get(position)).cityName

                                .replace(keyword, "<b>" + keyword + "</b>")));

                        // The index is the first row whose name equals this one, so rows with
                        // identical names all take the first one's index.
                        itemViews.index = super.getPosition(

                                ((CityItem) cities.get(position)).cityName);

                        if(cities.isSelectedAt(itemViews.index) != true &&
                            deleteMode == true
                        ) {
                            //REMOVE BUTTON ONLY FOR NOT-SELECTED CELLS
                            itemViews.container.setVisibility(View.VISIBLE);
                            // The button passes itself as the view. removeWithAnimation resolves
                            // it to its row's position.
                            itemViews.container.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if(isRemoving == false) {
                                       removeWithAnimation(resultsList, v);
                                    }
                                }
                            });
                        }
                        else {

                            itemViews.container.setVisibility(View.INVISIBLE);
                        }
                        //HIGHLIGHT SELECTED CELLS WITH GREY COLOR
                        if(cities.isSelectedAt(position) && deleteMode == true) {

                            itemViews.label.setTextColor(Color.GRAY);
                        }
                        else {

                            itemViews.label.setTextColor(Color.WHITE);
                        }
                        // A fresh listener on each bind keeps the drag state per bound view.
                        // Recycled rows get a clean startX.
                        itemLayout.setOnTouchListener(new SwipeTouchListener(deleteMode));
                        return(itemLayout);
                    }
                };
                resultsList.setAdapter(cityAdapter);
            }
        }

        /**
         * Adds a row for each saved city, in "IDS" order, named from its stored weather data. The
         * name is the status text plus the message in parentheses when there is one. Cities whose
         * data throws a JSONException are skipped.
         */
        private void fillCityNames(ResultList<CityItem> cities) {

            int[] currentCities = AppUtils.loadIntArray("IDS", context);

            for(int cityID : currentCities) {

                try {

                    WeatherData weather = new WeatherLoader(context, cityID, true, false, "").getWeather();
                    String cityName = weather.updateInfo.getStatus();

                    if(weather.updateInfo.getMessage().equals("") == false) {

                        cityName += " (" + weather.updateInfo.getMessage() + ")";
                    }

                    cities.add(new CityItem(cityID, cityName, false));
                }
                catch(JSONException exception) {}
            }
        }
    }
    /**
     * The screen finishes whenever it is no longer visible, so each visit starts fresh through
     * onCreate and refills the static fields.
     */
    @Override
    public void onStop() {

        super.onStop();
        finish();
    }

    /**
     * Duration in milliseconds of the slide that moves rows into place after a removal.
     */
    private static final long MOVE_DURATION = 150;

    /**
     * A raw ArrayList of CityItems with helpers that read each item's selected flag. Every element
     * is cast to CityItem, so only CityItems may be added.
     */
    private static class ResultList<E> extends ArrayList {

        public ArrayList<String> getNames() {

            ArrayList<String> names = new ArrayList<String>();

            for(CityItem city : (Iterable<CityItem>) this) {

                names.add(city.cityName);
            }
            return(names);
        }

        /**
         * With all true, every id is returned in list order. Otherwise only unselected ones are.
         * For example, [A grey, B, C] gives [B, C].
         */
        public ArrayList<Integer> getIds(boolean all) {

            ArrayList<Integer> ids = new ArrayList<Integer>();

            for(int i = 0; i < this.size(); i ++) {

               if(((CityItem) this.get(i)).selected != true || all != false) {

                  ids.add(((CityItem) this.get(i)).cityId);
               }
            }
            return(ids);
        }

        /**
         * Removes only the first unselected row with this id, so a grey server row for the same
         * city stays.
         */
        public void removeById(int id) {

            int i;
            for(i = 0; i < this.size(); i ++) {

                if(((CityItem) this.get(i)).selected != true && ((CityItem) this.get(i)).cityId == id) {

                   this.remove(i);
                   break;
                }
            }
        }

        /**
         * Counts saved-city rows. removeCityAt uses it to size the new "IDS" array.
         */
        public int countNotSelected() {

            int count = 0;

            for(CityItem city : (Iterable<CityItem>) this) {

                if(city.selected != true) {
                   count ++;
                }
            }
            return(count);
        }

        public boolean isSelectedAt(int position) {

            return(((CityItem) this.get(position)).selected);
        }
    }

    /**
     * One result row. selected marks a grey server row in delete mode. The name is abbreviated
     * when the item is built, so the list shows the short form.
     */
    private static class CityItem {

        public int cityId; public String cityName; public boolean selected;

        CityItem(int cityId, String cityName, boolean selected) {

            this.cityId = cityId;
            this.cityName = AppUtils.abbreviateAddress(cityName);
            this.selected = selected;
        }
    }
}
