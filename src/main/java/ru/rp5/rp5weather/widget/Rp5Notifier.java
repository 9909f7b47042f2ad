/*
 * Keeps one ongoing status-bar notification with the current temperature for a chosen point. The
 * settings live in RP5_APP_SETTINGS and are mirrored into the public static fields by
 * loadSettings, which refreshNotification and dismissNotification call again so that the mirrors
 * follow the stored values. refreshNotification either builds the notification from freshly loaded
 * weather and a temperature-based icon, or cancels all notifications when the feature is off or
 * has no target. dismissNotification turns the feature off and empties its target.
 */
package ru.rp5.rp5weather.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.loader.TemperatureProvider;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.screen.StartUp;

public class Rp5Notifier {
    /**
     * volatile lets getInstance's double-checked locking publish a fully built instance to other
     * threads.
     */
    private static volatile Rp5Notifier instance = null;

    /**
     * The context passed by the first getInstance call is kept for the life of the singleton;
     * contexts from later calls are used only to set the locale.
     */
    private Context context;
    private NotificationManager notificationManager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Static copies of the three stored settings, overwritten by each loadSettings call.
     */
    public static boolean notificationStatus = false;
    public static int targetPointId = 0;
    public static String targetName = "";

    private Rp5Notifier(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("RP5_APP_SETTINGS", 0);
        editor = preferences.edit();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        loadSettings();
    }

    public static Rp5Notifier getInstance(Context context) {
        Rp5Notifier localInstance = instance;
        if (localInstance == null) {
            synchronized (Rp5Notifier.class) {
                localInstance = instance;
                if (localInstance == null) {
                    AppUtils.logInfo("--------------localInstance == null ");
                    instance = localInstance = new Rp5Notifier(context);
                }
            }
        }
        // The locale is applied on every call, not only when the instance is first created.
        AppUtils.setLocale(context, AppUtils.getLocale(context));
        return localInstance;
    }

    private void loadSettings() {

        notificationStatus = preferences.getBoolean("NOTIFICATION_STATUS", false);

        targetPointId = preferences.getInt("NOTIFICATION_TARGET", 0);

        targetName = preferences.getString("NOTIFICATION_TARGET_NAME", "");

        // Without a target point any stored name is discarded.
        if (targetPointId == 0) targetName = "";

    }

    public void refreshNotification() {
        // Sets the default time zone for the whole process before the formatter is built, so the
        // time text is a UTC reading of qt.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        loadSettings();

        // Cancels instead of building when the feature is off or no point is set.
        if (notificationStatus && (targetPointId != 0)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            Intent appMainActivityIntent = new Intent(context, StartUp.class);
            appMainActivityIntent.putExtra("POINT_ID", targetPointId);
            appMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(StartUp.class);
            stackBuilder.addNextIntent(appMainActivityIntent);
            // Request code 0 gives one shared PendingIntent, and FLAG_UPDATE_CURRENT swaps in the
            // current target's point id.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rp5_app_notification);

            WeatherLoader loader;
            SimpleDateFormat sdf;
            try {

                String timeFormat24 = context.getString(R.string.widget_time_24);
                String timeFormat12 = context.getString(R.string.widget_time_12);

                String timeFormat = "";

                if (DateFormat.is24HourFormat(context)) timeFormat = timeFormat24; else timeFormat = timeFormat12;

                sdf = new SimpleDateFormat(timeFormat, new Locale(AppUtils.getLocale(context)));

                loader = new WeatherLoader(context, targetPointId, true , false, "");
                WeatherData localCC = loader.getWeather();

                String localName = localCC.updateInfo.getStatus();
                String localRegion = localCC.updateInfo.getMessage();
                if (!localRegion.equals("")) localName += " (" + localRegion + ")";
                long qt = AppUtils.millisSince(localCC, context, targetPointId);
                // The "in time" label is joined directly to the formatted time, with no separator
                // added here.
                String qdt = context.getString(R.string.in_time) + sdf.format(new Date(qt));

                // Stays 0 whenever no temperature is available, which yields the "t0" icon and no
                // sign or color.
                int t_int = 0;
                String temperatureString = "";
                String temperatureFeels = "";

                if (AppUtils.hasForecastAfter(localCC, qt)) {
                    TemperatureProvider.TemperatureResult temperatureResult = new TemperatureProvider(context, targetPointId).getTemperatureInfo(localCC, qt);
                    if (temperatureResult != null && temperatureResult.temperature != null) {
                        t_int = temperatureResult.temperature;
                        temperatureString = temperatureResult.temperatureText;
                    } else {
                        temperatureString = "";
                    }
                    if (temperatureResult != null && temperatureResult.feelsLike != null) {
                        temperatureFeels = context.getString(R.string.app_feel_like) + " " + temperatureResult.feelsLikeText;
                    } else {
                        temperatureFeels = "";
                    }
                } else {
                    temperatureString = "N/A";
                    t_int = 0;
                    temperatureFeels = "";
                }

                // Drawable name for the status bar icon: t<N> or t_<N> for negatives
                String thermS = "t" + t_int;

                // Example: -5 becomes "t_5" with blue text; 3 becomes "t3" with "+3..." in orange;
                // 0 keeps "t0", no sign and the layout's text color.
                if (t_int < 0) {
                    thermS = "t_" + Math.abs(t_int);
                    rv.setInt(R.id.main_temp, "setTextColor", Color.parseColor("#337ab7"));
                } else
                if (t_int > 0) {
                    temperatureString = "+" + temperatureString;
                    rv.setInt(R.id.main_temp, "setTextColor", Color.parseColor("#ff5900"));
                }

                AppUtils.logInfo("" + t_int);
                AppUtils.logInfo(thermS);

                // getIdentifier returns 0 when no drawable of that name exists.
                int localResId = context.getResources().getIdentifier(thermS, "drawable", context.getPackageName());

                // The resolved name is stored, so later loadSettings calls return it as
                // targetName.
                targetName = localName;

                editor.putString("NOTIFICATION_TARGET_NAME", localName);
                editor.commit();

                rv.setTextViewText(R.id.title, localName);
                rv.setTextViewText(R.id.text, qdt);
                rv.setTextViewText(R.id.main_temp, temperatureString);
                rv.setTextViewText(R.id.feel_temp, temperatureFeels);

                builder
                        .setSmallIcon(
                                localResId
                        )
                        .setOngoing(true)
                        .setContentIntent(resultPendingIntent);
                builder.setContent(rv);

                Notification notification = builder.build();
                // A fixed id means each refresh replaces the same notification instead of adding
                // another.
                notificationManager.notify(2048, notification);


            } catch (JSONException e) {
            }

        } else {
            // cancelAll removes every notification this app has posted, not only id 2048.
            notificationManager.cancelAll();
        }
    }

    /**
     * It clears only if pointId matches the current target, while 0 clears
     * unconditionally. Afterwards the settings are reloaded so the static mirrors show the
     * disabled state.
     */
    public void dismissNotification(int pointId) {
        if ((targetPointId == pointId) || (pointId == 0)) {
            notificationManager.cancelAll();
            // After these writes loadSettings leaves notificationStatus false and targetPointId 0,
            // so a later refreshNotification cancels instead of showing.
            editor.putBoolean("NOTIFICATION_STATUS", false);
            editor.putInt("NOTIFICATION_TARGET", 0);
            editor.putString("NOTIFICATION_TARGET_NAME", "");
            editor.commit();
            loadSettings();

            AppUtils.logInfo("Notifications dropped");
            AppUtils.logInfo("STATUS: " + notificationStatus);
            AppUtils.logInfo("POINT_ID: " + targetPointId);
        }
    }
}
