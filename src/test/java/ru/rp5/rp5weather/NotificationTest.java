/*
 * Tests the notification settings screen and the ongoing notification posted under id 2048,
 * driving activities through Robolectric controllers and reading back what the notification
 * manager's shadow holds. The first test goes from the weather screen's drawer into the settings
 * list. It switches the notification on, picks a city from the dialog, and inspects the rendered
 * view and its tap intent. It then returns to the drawer and finally switches the notification off
 * again. A second test corrupts one city's stored weather and checks that the picker falls back to
 * the bare id. notifyWith rewrites the stored JSON for point 174 and refreshes the notifier, so
 * the last test can step through warm, cold, zero and missing forecasts in order.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.screen.AppNotificationSettings;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.screen.StartUp;
import ru.rp5.rp5weather.widget.Rp5Notifier;

/** The notification settings screen and the ongoing notification it drives. */
public class NotificationTest extends AppTestBase {

    /** The notifier's mirrors of its settings are static: start from notifications off. */
    @Before
    public void notificationsOff() {
        // These notifier fields are static and survive from one test to the next in the same JVM,
        // so without this reset an earlier test's switched-on state or target would leak in.
        Rp5Notifier.notificationStatus = false;
        Rp5Notifier.targetPointId = 0;
        Rp5Notifier.targetName = "";
    }

    /**
     * The shadow of this manager exposes posted notifications by id, which every check here reads.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * getChildAt counts only rows currently laid out, starting from the first visible one, so
     * position works as both child index and adapter position only while the list sits scrolled to
     * the top.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void switchOnShowsTheChosenCityAndOffCancelsIt() throws Exception {
        saveCities(174, 7285);
        ActivityController<AppWeatherScreen> weather =
                Robolectric.buildActivity(AppWeatherScreen.class, new Intent(app, AppWeatherScreen.class)).setup();
        AppWeatherScreen screen = weather.get();
        settle(screen);
        // Drawer entry 3 is the Notification row, as the check at 102 confirms; the intent it
        // would start is captured and launched by hand below, so its extras reach the settings
        // screen.
        Intent started = DrawerMenuTest.pick(screen, 3);
        // The weather screen is paused and stopped as if covered by settings, so it can be
        // restarted at 100 and show the saved choice.
        weather.pause().stop();

        ActivityController<AppNotificationSettings> settings =
                Robolectric.buildActivity(AppNotificationSettings.class, started).setup();
        settle(settings.get());
        ListView list = settings.get().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Notification", "Show in the status bar", "Place"),
                StartApp.visibleTexts(list));
        // The place row (index 2) stays disabled while notifications are off; the tap on the
        // switch row (index 1) is what enables it.
        assertFalse(list.getChildAt(2).isEnabled());
        tap(list, 1);
        settle(settings.get());
        assertTrue(list.getChildAt(2).isEnabled());
        tap(list, 2);
        // The city dialog is posted through the main looper, so idling it is needed before
        // getLatestDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView cities = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("Moscow (Russia)", "Saint Petersburg (Russia)"), StartApp.visibleTexts(cities));
        // Choosing the first entry, Moscow (id 174), both updates the place row's second text and
        // posts the notification checked below.
        tap(cities, 0);
        settle(settings.get());
        assertEquals("Moscow (Russia)", StartApp.visibleTexts(list.getChildAt(2)).get(1));

        Notification shown = shadowOf(notifications()).getNotification(2048);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // contentView is a RemoteViews; apply inflates it into real views so the texts can be read
        // in order: temperature, city, feels-like, time.
        List<String> texts = StartApp.visibleTexts(shown.contentView.apply(app, new FrameLayout(app)));
        assertEquals("Moscow (Russia)", texts.get(1));
        // Expected shapes, for example "+7°", "feels like -3°" and "at 9:05 PM"; the time check
        // needs a 12-hour clock with AM/PM.
        assertTrue(texts.toString(), texts.get(0).matches("[-+]?\\d+°"));
        assertTrue(texts.toString(), texts.get(2).matches("feels like -?\\d+°"));
        assertTrue(texts.toString(), texts.get(3).matches("at \\d{1,2}:\\d\\d [AP]M"));
        // The shadow of the PendingIntent returns the intent it wraps; tapping must open StartUp
        // with POINT_ID 174 so the user lands on the chosen city.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartUp.class.getName(), tapped.getComponent().getClassName());
        assertEquals(174, tapped.getIntExtra("POINT_ID", 0));

        settings.get().findViewById(R.id.backward).performClick();
        settings.pause().stop();
        weather.restart().resume();
        settle(screen);
        assertEquals(Arrays.asList("Notification", "Moscow (Russia)"), DrawerMenuTest.row(DrawerMenuTest.openDrawer(screen), 3));

        // This fresh settings activity, built without an intent, proves the choice was stored and
        // not just held by the earlier instance.
        settings = Robolectric.buildActivity(AppNotificationSettings.class).setup();
        settle(settings.get());
        list = settings.get().findViewById(android.R.id.list);
        assertEquals("Moscow (Russia)", StartApp.visibleTexts(list.getChildAt(2)).get(1));
        // A second tap on the switch row turns notifications off. All posted notifications must be
        // gone, and the stored flag must be false. The default of true makes the check fail if the
        // key was never written.
        tap(list, 1);
        settle(settings.get());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(app.getSharedPreferences("RP5_APP_SETTINGS", 0).getBoolean("NOTIFICATION_STATUS", true));
    }

    @Test
    public void aCityWhoseDataFailsIsListedByItsId() throws Exception {
        saveCities(174, 7285);
        // Only 174 gets real data; 7285's stored weather is then replaced with text that is not
        // valid JSON.
        new WeatherLoader(app, 174, false, false, "");
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putString("WEATHER_7285", "x").commit();
        AppNotificationSettings screen = Robolectric.buildActivity(AppNotificationSettings.class).setup().get();
        settle(screen);
        ListView list = screen.findViewById(android.R.id.list);
        tap(list, 1);
        settle(screen);
        tap(list, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView cities = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // The city whose data cannot be read is listed by its id, 7285, instead of a name.
        assertEquals(Arrays.asList("Moscow (Russia)", "7285"), StartApp.visibleTexts(cities));
    }

    /** Notifies for Moscow with every temperature of its data set to celsius (null: no forecast left). */
    private View notifyWith(Integer celsius) throws Exception {
        SharedPreferences settings = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        // WEATHER_174 must already hold loaded data, so callers run a WeatherLoader for 174 first.
        JSONObject data = new JSONObject(settings.getString("WEATHER_174", null));
        JSONObject response = data.getJSONObject("response");
        if (celsius == null) {
            // With no forecast left, the notifier is expected to show "N/A" and an empty
            // feels-like line.
            response.remove("forecast");
        } else {
            // The current temperature and every hourly one get the same value, so whichever the
            // notifier reads gives the same result.
            response.getJSONObject("current_weather").getJSONObject("temperature").put("c", celsius);
            JSONArray hours = response.getJSONArray("hours");
            for (int i = 0; i < hours.length(); i++) hours.getJSONObject(i).getJSONObject("temperature").put("c", celsius);
        }
        settings.edit().putString("WEATHER_174", data.toString()).remove("LAST_TEMPERATURE_174").commit();
        // The notification is read straight after this call, so the refresh must post it before
        // returning.
        Rp5Notifier.getInstance(app).refreshNotification();
        Notification shown = shadowOf(notifications()).getNotification(2048);
        View view = shown.contentView.apply(app, new FrameLayout(app));
        // The tag records the small icon's resource entry name, for example "t7" for +7 and "t_7"
        // for -7, so icons can be compared as strings.
        view.setTag(app.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        return view;
    }

    private static String temperature(View notification) {
        return ((TextView) notification.findViewById(R.id.main_temp)).getText().toString();
    }

    private static int colour(View notification) {
        return ((TextView) notification.findViewById(R.id.main_temp)).getCurrentTextColor();
    }

    @Test
    public void iconNameSignAndColourFollowTheTemperature() throws Exception {
        // This enables the notification and targets 174 directly in the preferences, bypassing the
        // settings screen.
        new WeatherLoader(app, 174, false, false, "");
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit()
                .putBoolean("NOTIFICATION_STATUS", true).putInt("NOTIFICATION_TARGET", 174).commit();

        // 7 °C gives icon t7, an explicit plus sign and the warm colour #ff5900.
        View warm = notifyWith(7);
        assertEquals("t7", warm.getTag());
        assertEquals("+7°", temperature(warm));
        assertEquals(Color.parseColor("#ff5900"), colour(warm));

        // Minus is spelled with an underscore in the icon name, and the text turns the cold colour
        // #337ab7.
        View cold = notifyWith(-7);
        assertEquals("t_7", cold.getTag());
        assertEquals("-7°", temperature(cold));
        assertEquals(Color.parseColor("#337ab7"), colour(cold));

        // Zero carries no sign, and it shares its colour with the N/A case, so it is neither warm
        // nor cold.
        View zero = notifyWith(0);
        assertEquals("t0", zero.getTag());
        assertEquals("0°", temperature(zero));
        // The arguments are evaluated left to right, so the null refresh runs first, but zero's
        // view was already inflated and keeps its colour.
        assertEquals(colour(notifyWith(null)), colour(zero));

        View none = notifyWith(null);
        assertEquals("t0", none.getTag());
        assertEquals("N/A", temperature(none));
        assertEquals("", ((TextView) none.findViewById(R.id.feel_temp)).getText().toString());

        // Target 0 means no city, so the refresh must leave nothing under 2048 even though the
        // status flag is still true.
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putInt("NOTIFICATION_TARGET", 0).commit();
        Rp5Notifier.getInstance(app).refreshNotification();
        assertNull("no target: nothing shown", shadowOf(notifications()).getNotification(2048));
    }
}
