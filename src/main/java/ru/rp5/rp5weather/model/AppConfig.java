/*
 * Keeps process-wide state in public static fields that other classes read and write directly. It
 * covers server addresses, timing and retry limits, log prefixes, preference handles, screen size,
 * scroll and page positions, loaded icons, worker threads and the selected place. Nothing here is
 * synchronized or reset between uses. getServerUrl is the only method and picks a server address
 * from the locale.
 */
package ru.rp5.rp5weather.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.view.Rp5ObservableScrollView;

public class AppConfig {
    public static String appVersion = "0.3.2 (12.02.2018)";
    public static String supportEmail = "android@weather.example";
    public static String serverUrlRu = "http://ru.weather.example";
    public static String serverUrlUa = "http://ua.weather.example";
    public static String timeServerUrl = "http://utc.weather.example";
    public static String cityCode = "";
    public static String infoScriptPath = "/i_n.php";
    /**
     * Seven hours in milliseconds: 7 × 60 × 60 × 1000 = 25,200,000, which fits in an int.
     */
    public static int hashCheckIntervalMillis = (int) (7.0 * 60 * 60 * 1000);
    public static int maxRetries = 3;
    public static boolean debugEnabled = false;
    public static String weatherKeyPrefix = "WEATHER_";
    public static String logInfoPrefix = "-------------------WX: ";
    public static String logErrorPrefix = "-------------------ERROR: ";
    /**
     * settings and settingsEditor start as null and must be assigned before any use.
     */
    public static SharedPreferences settings;
    public static SharedPreferences.Editor settingsEditor;
    public static Locale locale;
    public static int savedScrollY = 0;
    public static int pointCount = 0;
    public static int currentPosition = 0;
    public static int dayScrollOffset = 0;
    public static int pendingCount = 0;
    public static int loadedPageCount = 0;
    public static int builtTableCount = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static ArrayList<Thread> workerThreads = new ArrayList<>();
    public static HashSet<Icon> loadedIcons = new HashSet<>();
    public static TableLayout forecastTable = null;
    public static Rp5ObservableScrollView scrollView = null;
    public static LinearLayout rootLayout = null;
    public static Map<Integer, ArrayList<TextView>> textViewsByDay = new HashMap<>();
    public static boolean isRefreshing = false;
    public static ArrayList<Integer> dayOffsets = new ArrayList<>();
    /**
     * Ten layout resource ids, the main layout first and then layout1 to layout9.
     */
    public static int[] layoutIds = new int[]{R.id.mains, R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7, R.id.layout8, R.id.layout9};
    public static boolean autoRefresh = true;
    public static boolean showAds = false;
    public static String adUnitId = "YOUR_AD_UNIT_ID";
    public static boolean reloadOnResume = false;
    public static boolean isDataLoaded = false;
    public static double latitude = 0.0;
    public static double longitude = 0.0;
    public static int selectedDay = 0;
    public static String currentCity = "";
    public static String currentCountry = "";
    public static String currentRegion = "";
    public static String defaultCondition = "clear";
    public static String defaultCityId = "174";
    public static int reloadReason = 0;
    public static Toast toast;
    public static Intent serviceIntent;

    /**
     * A locale of "uk" selects serverUrlUa, and any other value selects serverUrlRu. The literal
     * is compared first, so a null locale also gives serverUrlRu.
     */
    public static String getServerUrl(Context context) {
        return "uk".equals(AppUtils.getLocale(context)) ? serverUrlUa : serverUrlRu;
    }

}
