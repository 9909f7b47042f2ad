/*
 * Builds the home-screen weather widget for each widget id. updateWidget reads the layout name and
 * background style stored per id in RP5_WIDGET_SETTINGS, attaches a click intent that opens
 * StartUp for the widget's point, and hands the views to fillWidgetViews for the temperature,
 * place name and time. A widget's layout is recorded once, from the static layoutId that the
 * size-specific subclasses set in their constructors, and is read back by name on every update.
 * onUpdate runs updateWidget for each id, and onDeleted removes the four per-id keys.
 */
package ru.rp5.rp5weather.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.loader.TemperatureProvider;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.resources.ResourceMaps;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.screen.StartUp;

public class BaseRp5Widget extends AppWidgetProvider {

    /**
     * Static, so every subclass shares one slot, and it holds whatever the most recently
     * constructed subclass set; updateWidget reads it only when it records a widget's layout name.
     */
    public static int layoutId = R.layout.rp5_widget_large;
    /**
     * These size flags are static too; each subclass constructor sets exactly one of them to true
     * and the other three to false.
     */
    public static boolean isLarge = false;
    public static boolean isXMedium = false;
    public static boolean isMedium = false;
    public static boolean isSmall = false;


    /**
     * Must run for a widget id before that id is shown, because this is where the id's layout name
     * is first stored; later calls reuse the stored name instead of the current layoutId.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        SharedPreferences qspW = context.getSharedPreferences("RP5_WIDGET_SETTINGS", 0);

        SharedPreferences.Editor wse = qspW.edit();

        // The layout name is re-derived when a WIDGET_VIEW flag above zero is stored or no name
        // exists yet; removing WIDGET_VIEW afterwards stops the flag from forcing the same
        // re-derivation on the next update.
        if (qspW.getInt("WIDGET_VIEW_" + appWidgetId, 0) > 0 || qspW.getString("WIDGET_LAYOUT_SIZE_" + appWidgetId, "").equals("")) {
            String layoutInfo = context.getResources().getResourceEntryName(layoutId);

            // Any entry name other than the four known layouts falls back to "rp5_widget_large",
            // so the stored name always resolves in the getIdentifier call below.
            String layoutParse = layoutInfo.equals("rp5_widget_large") ?
                    "rp5_widget_large" : layoutInfo.equals("rp5_widget_xmedium") ?
                            "rp5_widget_xmedium" : layoutInfo.equals("rp5_widget_medium") ?
                                    "rp5_widget_medium" : layoutInfo.equals("rp5_widget_small") ?
                                            "rp5_widget_small" : "rp5_widget_large";

            wse.putString("WIDGET_LAYOUT_SIZE_" + appWidgetId, layoutParse);
            wse.remove("WIDGET_VIEW_" + appWidgetId);
            wse.commit();
        }

        // The stored name is turned back into a layout resource id; an id with no stored name
        // defaults to the large layout.
        int localLayout = context.getResources().getIdentifier(
                qspW.getString("WIDGET_LAYOUT_SIZE_" + appWidgetId, "rp5_widget_large"), "layout", context.getPackageName());

        String widgetStyle = qspW.getString("WIDGET_STYLE_" + appWidgetId, "");

        RemoteViews views = new RemoteViews(context.getPackageName(), localLayout);

        // Plain styles map to a single background resource, the others to one image per layout size
        for (Map.Entry entry : ResourceMaps.getDrawableMap().entrySet()) {
            // When no key matches, for example when the style is still the default "", the layout
            // keeps its own background and no padding is applied.
            if (widgetStyle.equals(entry.getKey())) {
                // Both backgrounds are cleared first, so a style switch between the plain and
                // image kinds never leaves the previous one showing.
                views.setInt(R.id.widget_background, "setBackgroundResource", 0);
                views.setImageViewResource(R.id.widget_background_image, 0);

                int sizeIndex;
                int padding = (int)AppUtils.dpToPx(8, context);
                if (entry.getKey().equals("clear") || entry.getKey().equals("transparent") || entry.getKey().equals("white") || entry.getKey().equals("black")) {
                    views.setInt(R.id.widget_background, "setBackgroundResource", (Integer) entry.getValue());
                } else {
                    // Picks the image for the current size from the style's array: small 0, medium
                    // 1, xmedium 2, large 3, anything else 0; so each image style's array needs at
                    // least four entries.
                    sizeIndex = localLayout == R.layout.rp5_widget_small ?
                            0 : localLayout == R.layout.rp5_widget_medium ?
                            1 : localLayout == R.layout.rp5_widget_xmedium ?
                            2 : localLayout == R.layout.rp5_widget_large ?
                            3 : 0;
                    views.setImageViewResource(R.id.widget_background_image, ((int[]) entry.getValue())[sizeIndex]);
                }
                views.setViewPadding(R.id.widget_background, padding, padding, padding, padding);
            }
        }

        // A widget with no stored point passes 0, which fillWidgetViews treats as no point.
        int pointId = qspW.getInt("POINT_ID_" + appWidgetId, 0);

        // Create an intent to launch StartUp when the widget is clicked
        Intent intent = new Intent(context, StartUp.class);
        intent.putExtra("POINT_ID", pointId);
        intent.putExtra("WIDGET", appWidgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One PendingIntent per widget; FLAG_UPDATE_CURRENT replaces the extras of its existing one
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_background, pendingIntent);

        fillWidgetViews(views, context, appWidgetId);

        // Update widget instance:
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Fills only the text views; on a JSONException the views keep whatever text was already set.
     */
    public static void fillWidgetViews(RemoteViews views, Context context, int widgetId) {

        boolean hasPoint = false;

        // Changes the process-wide default time zone, and the SimpleDateFormat built below takes
        // that default when it is created, so qt is formatted as a UTC reading.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AppUtils.setLocale(context, AppUtils.getLocale(context));

        WeatherLoader loader;
        SimpleDateFormat sdf;
        try {
            String timeFormat24 = context.getString(R.string.widget_time_24);
            String timeFormat12 = context.getString(R.string.widget_time_12);

            String timeFormat = "";

            // Follows the device's 12/24-hour setting, choosing between two format strings taken
            // from resources.
            if (DateFormat.is24HourFormat(context)) timeFormat = timeFormat24; else timeFormat = timeFormat12;

            SharedPreferences qspW = context.getSharedPreferences("RP5_WIDGET_SETTINGS", 0);

            sdf = new SimpleDateFormat(timeFormat, new Locale(AppUtils.getLocale(context)));

            int widgetPointId = qspW.getInt("POINT_ID_" + widgetId, 0);

            // The widget's point is shown only while it still appears in the stored IDS list; a
            // point missing from that list, or point 0, gives the N/A branch.
            int[] tempIntArray = AppUtils.loadIntArray("IDS", context);

            for (int arrId : tempIntArray) {
                if (arrId == widgetPointId) {
                    hasPoint = true;
                }
            }

            if ((widgetPointId != 0) && hasPoint) {

                context.getSharedPreferences("RP5_APP_SETTINGS", 0);

                loader = new WeatherLoader(context, widgetPointId, true, false, "");
                WeatherData localCC = loader.getWeather();

                // The place name comes from the update status and the region from the message; a
                // non-empty region is appended in parentheses, giving for example "Name (Region)".
                String localName = localCC.updateInfo.getStatus();
                String localRegion = localCC.updateInfo.getMessage();
                if (!localRegion.equals("")) localName += " (" + localRegion + ")";
                long qt = AppUtils.millisSince(localCC, context, widgetPointId);
                String qdt = sdf.format(new Date(qt));

                String temperatureString = "";
                String temperatureFeels = "";


                // With no forecast after qt the temperature reads "N/A"; otherwise a null
                // temperature or feels-like value leaves its text empty.
                if (AppUtils.hasForecastAfter(localCC, qt)) {
                    TemperatureProvider.TemperatureResult temperatureResult = new TemperatureProvider(context, widgetPointId).getTemperatureInfo(localCC, qt);
                    if (temperatureResult != null && temperatureResult.temperature != null) {
                        temperatureString = temperatureResult.temperatureText;
                    }
                    if (temperatureResult != null && temperatureResult.feelsLike != null) {
                        temperatureFeels = context.getString(R.string.app_feel_like) + " " + temperatureResult.feelsLikeText;
                    }
                } else {
                    temperatureString = "N/A";
                    temperatureFeels = "";
                }

                views.setTextViewText(R.id.main_temp, temperatureString);
                views.setTextViewText(R.id.feel_temp, temperatureFeels);
                views.setTextViewText(R.id.city, localName);
                views.setTextViewText(R.id.v, context.getString(R.string.in_time));

                views.setTextViewText(R.id.time, qdt);
            } else {
                views.setTextViewText(R.id.main_temp, "N/A");
                views.setTextViewText(R.id.feel_temp, "");
                views.setTextViewText(R.id.city, "N/A");
            }

        } catch (JSONException e) {
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences qspW = context.getSharedPreferences("RP5_WIDGET_SETTINGS", 0);

        SharedPreferences.Editor wse = qspW.edit();

        // Each id's four keys are removed with one editor and written by a single commit after the
        // loop.
        for (int delWid : appWidgetIds) {
            wse.remove("POINT_ID_" + delWid);
            wse.remove("WIDGET_VIEW_" + delWid);
            wse.remove("WIDGET_STYLE_" + delWid);
            wse.remove("WIDGET_LAYOUT_SIZE_" + delWid);
        }
        wse.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // For each widget that needs an update, get the text that we should display:
        //   - Create a RemoteViews object for it
        //   - Set the text in the RemoteViews object
        //   - Tell the AppWidgetManager to show that views object for the widget.
        for (int appWidgetId : appWidgetIds) {
            //start update widget
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
