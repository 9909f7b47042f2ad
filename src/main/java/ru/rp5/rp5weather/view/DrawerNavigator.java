/*
 * Wires a screen's drawer list and DrawerLayout into app navigation and fills the list with
 * titles, icons and subtitles that show current settings. A tapped row only stores the target
 * screen's intent in AppConfig.serviceIntent and closes the drawer. The drawer listener starts
 * that intent once the drawer has closed, then clears it. refresh rebuilds the rows from saved
 * point ids, stored unit and language settings, the notification target and the app version, and
 * sets a new DrawerAdapter. The constructor adds no rows, so the list stays empty until refresh
 * runs.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.appinfo.NetUtils;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.screen.AppAbout;
import ru.rp5.rp5weather.screen.AppLanguageSettings;
import ru.rp5.rp5weather.screen.AppNotificationSettings;
import ru.rp5.rp5weather.screen.AppSearch;
import ru.rp5.rp5weather.screen.AppUnitSettings;
import ru.rp5.rp5weather.screen.ScreenOldApp;
import ru.rp5.rp5weather.widget.Rp5Notifier;

public class DrawerNavigator {

    /**
     * Volatile, so the unsynchronized first check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile DrawerNavigator instance;

    private Context context;
    private ListView listView;
    private DrawerLayout drawerLayout;
    /**
     * Reused across refresh calls: it is cleared, refilled, then handed to a new adapter.
     */
    private ArrayList<DrawerItem> items;

    /**
     * The instance is kept while calls pass the same list; a new screen's drawer and list get a
     * new instance. The context is also used to reapply the locale.
     */
    public static DrawerNavigator getInstance(Context context, DrawerLayout drawerLayout, ListView list) {

        // Double check locking pattern
        if (instance == null || instance.listView != list) {

            //Check for the first time

            synchronized (DrawerNavigator.class) {

                //Check for the second time.
                //if there is no instance for this list... create new one
                if (instance == null || instance.listView != list) {
                    // Passing a different ListView replaces the shared instance. An older list
                    // keeps the listeners it was given.
                    instance = new DrawerNavigator(context, drawerLayout, list);
                }
            }
        }
        // Runs on every call, including when the existing instance is returned.
        AppUtils.setLocale(context, AppUtils.getLocale(context));
        return instance;
    }

    private DrawerNavigator(final Context appContext, DrawerLayout drawerLayout, ListView listView) {
        // This context is used for resources, loaders and starting activities for as long as the
        // instance lives.
        this.context = appContext;
        this.drawerLayout = drawerLayout;
        this.listView = listView;
        this.items = new ArrayList<DrawerItem>();
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of nav_drawer_titles. A position outside 0 to 6
                // leaves any earlier intent in place.
                switch (position) {
                    case 0: //Search
                        AppConfig.serviceIntent = new Intent(appContext, AppSearch.class);
                        break;
                    case 1: //Language
                        AppConfig.serviceIntent = new Intent(appContext, AppLanguageSettings.class);
                        break;
                    case 2: //Unit
                        AppConfig.serviceIntent = new Intent(appContext, AppUnitSettings.class);
                        break;
                    case 3: //Notification
                        AppConfig.serviceIntent = new Intent(appContext, AppNotificationSettings.class);
                        break;
                    case 4: //Email
                        // ACTION_SENDTO with a mailto: URI restricts the handlers to apps that
                        // send email.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                                "mailto:" + AppConfig.supportEmail));

                        // The "#version" token in the subject resource is replaced with
                        // AppConfig.appVersion.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                appContext.getString(R.string.support_email_subject)
                                        .replace("#version", String.valueOf(AppConfig.appVersion)));

                        emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                        // A chooser asks the user which email app to use each time.
                        AppConfig.serviceIntent =  Intent.createChooser(emailIntent,
                                appContext.getString(R.string.send_email));

                        break;
                    case 5: //About app
                        AppConfig.serviceIntent =  new Intent(appContext, AppAbout.class);
                        break;
                    case 6: //Old app
                        AppConfig.serviceIntent = new Intent(appContext, ScreenOldApp.class);
                        break;
                }

                // The activity is not started here: onDrawerClosed starts it after the drawer has
                // fully closed.
                DrawerNavigator.this.drawerLayout.closeDrawer(DrawerNavigator.this.listView);
            }
        });

        this.drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int i) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerClosed(View view) {
                if (AppConfig.serviceIntent != null) {
                    // Needed because startActivity from a context that is not an Activity requires
                    // a new task.
                    AppConfig.serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(AppConfig.serviceIntent);
                    // Cleared so that a later plain close of the drawer does not start the screen
                    // again.
                    AppConfig.serviceIntent = null;
                }
            }
        });
    }

    /**
     * Builds the support email body: header and footer joined with no separator, then the network
     * description, the device name and the release as CODENAME-SDK_INT (for example "REL-28"),
     * each on its own line.
     */
    private String buildEmailBody(){
        String network = NetUtils.getNetworkDescription(context);
        String release = Build.VERSION.CODENAME + "-" + Build.VERSION.SDK_INT;
        String device = AppUtils.getDeviceName();

        return context.getString(R.string.support_email_header) +
                context.getString(R.string.support_email_footer) + "\n" +
                network + "\n" +
                device + "\n" +
                release;
    }

    /**
     * Replaces the "NewOldApp" placeholder title with open or load text, depending on whether the
     * other app is installed.
     */
    private String[] getDrawerTitles(){
        String [] drawerTitles = context.getResources().getStringArray(R.array.nav_drawer_titles);
        for(int i = 0; i < drawerTitles.length; i++){
            String item = drawerTitles[i];
            if("NewOldApp".equals(item)){
                if(AppUtils.isHorizontalAppInstalled(context)){
                    drawerTitles[i] = context.getResources().getString(R.string.open_new_app);
                }
                else {
                    drawerTitles[i] = context.getResources().getString(R.string.load_new_app);
                }
            }
        }
        return drawerTitles;
    }

    public void refresh() {
        drawerLayout.setBackgroundColor(Color.parseColor("#337ab7"));
        // A point that fails to load with JSONException is skipped; if it was the last one, the
        // trailing ", " is dropped after the loop.
        int[] pointIds = AppUtils.loadIntArray("IDS", context);
        String cityStr = "";
        String units;
        String region;
        WeatherData weather;
        // Each point's name comes from the status and its region from the message. For points A
        // and B where B has region R, this gives "A, B (R)".
        for (int i = 0; i < pointIds.length; i++) {
            try {
                weather = new WeatherLoader(context, pointIds[i], true, false, "").
                        getWeather();
                String pointName = weather.updateInfo.getStatus();
                region = weather.updateInfo.getMessage();
                if (region.equals("")) {
                    cityStr += pointName;
                } else {
                    cityStr += pointName + " (" + region + ")";
                }
                if (i != pointIds.length - 1) {
                    cityStr += ", ";
                }
            } catch (JSONException ignored) {}
        }
        // If the last of three points fails, "A, B, " becomes "A, B".
        if (cityStr.endsWith(", ")) cityStr = cityStr.substring(0, cityStr.length() - 2);

        // These defaults are used when a unit setting has never been stored.
        String temp_type = AppConfig.settings.getString("TEMPERATURE", "c");
        String precipitation_type = AppConfig.settings.getString("PRECIPITATION", "mm");
        String wind_type = AppConfig.settings.getString("WIND", "ms");
        String pressure_type = AppConfig.settings.getString("PRESSURE", "mmhg");
        String cloud_cover_type = AppConfig.settings.getString("CLOUD_COVER", "pct");

        // Each stored code is mapped to its display name through a pair of value and name arrays,
        // and the names are joined with ", ".
        units =  AppUtils.translateUnit(temp_type, R.array.temperature_values, R.array.temperature_names, context, 0)
                + ", " + AppUtils.translateUnit(precipitation_type, R.array.precipitation_values, R.array.precipitation_names, context, 0)
                + ", " + AppUtils.translateUnit(wind_type, R.array.wind_values, R.array.wind_names, context, 0)
                + ", " + AppUtils.translateUnit(pressure_type, R.array.pressure_values, R.array.pressure_names, context, 0)
                + ", " + AppUtils.translateUnit(cloud_cover_type, R.array.cloud_cover_values, R.array.cloud_cover_names_another, context, 0);

        String language = AppUtils.translateUnit(AppUtils.getLocale(context), R.array.lang_values, R.array.lang_names, context, 0);

        String notification = "";
        // The target is named only when notifications are on and a point is set. Otherwise the
        // empty string makes DrawerAdapter show the disabled text on row 3.
        if (Rp5Notifier.notificationStatus && Rp5Notifier.targetPointId != 0) {
            try {
                weather = new WeatherLoader(context, Rp5Notifier.targetPointId, true, false, "").
                        getWeather();
                notification = weather.updateInfo.getStatus();
                region = weather.updateInfo.getMessage();
                if (!region.equals("")) {
                    notification += " (" + region + ")";
                }

            } catch (JSONException ignored) {
                notification = "";
            }
        }
        String versionText = context.getResources().getString(R.string.version) + " " + AppConfig.appVersion;

        // Indexed by row, matching the click switch: search, language, units, notification, email,
        // about, old app. The titles array must not have more than seven entries, because each row
        // reads subtitles[i].
        String[] subtitles = {cityStr, language, units, notification,  AppConfig.supportEmail, versionText, ""};
        TypedArray navMenuIcons = context.getResources().obtainTypedArray( R.array.nav_drawer_icons);
        String[] drawerTitles = getDrawerTitles();

        // adding nav drawer items to array
        if(items != null)
            items.clear();
        for(int i = 0; i < drawerTitles.length; i++){
            items.add(new DrawerItem(
                    drawerTitles[i],
                    subtitles[i],
                    navMenuIcons.getResourceId(i, -1)));
        }

        // Recycle the typed array
        navMenuIcons.recycle();

        // A new adapter is set on every refresh, so the list redraws from the rebuilt items.
        DrawerAdapter adapter = new DrawerAdapter(context, items);
        listView.setAdapter(adapter);
    }
}
