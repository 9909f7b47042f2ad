/*
 * Tests the background service Rp5Assistant and the receivers that start or refresh it, using the
 * preferences and widget manager shadow set up in prefs(). Broadcasts such as time tick, screen on
 * and connectivity change drive the running service. tick() and waitForThreads then wait for its
 * work before the checks on stored weather, forecast hashes, notification 2048 and widget views.
 * loadThenMoveServerClock loads cities and then moves WeatherServer's clock six hours ahead, so
 * assertReloaded can recognise fresh data by a creation time more than five hours past now. A last
 * test checks which manifest components answer each intent.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.rp5.rp5weather.controller.NetworkStateReceiver;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.screen.WidgetSettings;
import ru.rp5.rp5weather.service.AppUpdate;
import ru.rp5.rp5weather.service.Boot;
import ru.rp5.rp5weather.service.Rp5Assistant;
import ru.rp5.rp5weather.service.UpdateReceiver;
import ru.rp5.rp5weather.widget.Rp5Widget1x1;
import ru.rp5.rp5weather.widget.Rp5Widget2x1;
import ru.rp5.rp5weather.widget.Rp5Widget3x1;
import ru.rp5.rp5weather.widget.Rp5Widget4x1;
import weatherserver.WeatherServer;

/** The background service Rp5Assistant and the receivers that start it, with saved cities. */
public class ServiceTest extends AppTestBase {
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void prefs() {
        prefs = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        // The widget manager shadow creates widgets and returns their rendered views, which city()
        // reads.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void minuteTickRefreshesWidgetsNotificationHashesAndEveryCity() throws Exception {
        saveCities(174, 7285);
        new WeatherLoader(app, 174, false, false, "a,f");
        int widget = widgets.createWidget(Rp5Widget1x1.class, R.layout.rp5_widget_small);
        // Widget preferences map a widget to its city through the key POINT_ID_ plus the widget
        // id.
        app.getSharedPreferences("RP5_WIDGET_SETTINGS", 0).edit().putInt("POINT_ID_" + widget, 174).commit();
        prefs.edit().putBoolean("NOTIFICATION_STATUS", true).putInt("NOTIFICATION_TARGET", 174).commit();
        // Only onCreate runs here; the static running flag must then be true.
        Robolectric.buildService(Rp5Assistant.class).create();
        assertTrue(Rp5Assistant.running);

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // tick() idles the looper, which delivers the broadcast, and then joins the refresh thread
        // the service started.
        tick();
        assertEquals("Moscow (Russia)", city(widget));
        assertNotNull(shadowOf(notifications()).getNotification(2048));
        // HASH_UPDATED must lie within the last minute, which shows the hash check ran during this
        // tick.
        assertTrue(System.currentTimeMillis() - prefs.getLong("HASH_UPDATED", 0) < 60000);
        // Both cities get a hash and forecast data, including 7285, which had never been loaded
        // before.
        for (int id : new int[]{174, 7285}) {
            assertFalse(prefs.getString(id + "_FORECAST_HASH", "").isEmpty());
            assertTrue(prefs.getString("WEATHER_" + id, "").contains("forecast"));
        }
    }

    @Test
    public void hashesAreCheckedAtMostOncePerInterval() throws Exception {
        saveCities(174);
        Robolectric.buildService(Rp5Assistant.class).create();
        // With the last check one hour ago, a screen-on refresh must skip the hash check: the
        // timestamp is unchanged and no hash is written.
        long hourAgo = System.currentTimeMillis() - 3600000L;
        prefs.edit().putLong("HASH_UPDATED", hourAgo).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        tick();
        assertEquals(hourAgo, prefs.getLong("HASH_UPDATED", 0));
        assertFalse(prefs.contains("174_FORECAST_HASH"));
        // Weather for 174 is stored even though the hash check was skipped.
        assertTrue(prefs.contains("WEATHER_174"));

        // Eight hours ago is past the interval, so the check runs. The interval therefore lies
        // between one and eight hours.
        prefs.edit().putLong("HASH_UPDATED", System.currentTimeMillis() - 8 * 3600000L).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        tick();
        assertTrue(System.currentTimeMillis() - prefs.getLong("HASH_UPDATED", 0) < 60000);
        assertTrue(prefs.contains("174_FORECAST_HASH"));
    }

    @Test
    public void networkReturnChecksAndReloadsEachCity() throws Exception {
        // The service exists before any city is loaded and reacts to the connectivity broadcast
        // sent afterwards.
        Robolectric.buildService(Rp5Assistant.class).create();
        loadThenMoveServerClock(174, 7285);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertReloaded(174, 7285);
    }

    @Test
    public void bootAndPackageUpdatesStartTheServiceAndRefresh() throws Exception {
        saveCities(174);
        new WeatherLoader(app, 174, false, false, "a,f");
        new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertServiceStarted();

        // A stale hash and an ancient check time (1 ms after the epoch) are set so the receiver's
        // clearing can be seen.
        prefs.edit().putString("174_FORECAST_HASH", "h").putLong("HASH_UPDATED", 1)
                .putBoolean("NOTIFICATION_STATUS", true).putInt("NOTIFICATION_TARGET", 174).commit();
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertTrue(prefs.contains("174_FORECAST_HASH"));
        // getNextStartedService pops its queue and the boot start was already consumed above, so
        // null means the other package's update started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // Replacement of this app's own package clears the hash and its timestamp, reposts the
        // notification and starts the service.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:ru.rp5.rp5weather")));
        assertFalse(prefs.contains("174_FORECAST_HASH"));
        assertFalse(prefs.contains("HASH_UPDATED"));
        assertNotNull(shadowOf(notifications()).getNotification(2048));
        assertServiceStarted();

        int widget = widgets.createWidget(Rp5Widget4x1.class, R.layout.rp5_widget_large);
        app.getSharedPreferences("RP5_WIDGET_SETTINGS", 0).edit().putInt("POINT_ID_" + widget, 174).commit();
        // ACTION_MY_PACKAGE_REPLACED goes to AppUpdate, which must redraw the widget with its city
        // and start the service.
        new AppUpdate().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("Moscow (Russia)", city(widget));
        assertServiceStarted();
    }

    @Test
    public void networkStateReceiverRefreshesEveryCityOnceConnected() throws Exception {
        loadThenMoveServerClock(174, 7285);
        String before = prefs.getString("WEATHER_174", "");
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is called directly, with no service running. A Wi-Fi network still
        // connecting must not trigger any reload.
        new NetworkStateReceiver().onReceive(app, change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING)));
        waitForThreads();
        assertEquals(before, prefs.getString("WEATHER_174", ""));
        // putExtra replaces the earlier network info on the same intent; once connected, every
        // city must be reloaded.
        new NetworkStateReceiver().onReceive(app, change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        assertReloaded(174, 7285);
    }

    @Test
    public void manifestDeclaresTheServiceReceiversAndWidgets() {
        assertReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), Boot.class);
        assertReceivers(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:ru.rp5.rp5weather")), UpdateReceiver.class);
        assertReceivers(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), AppUpdate.class);
        assertReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), NetworkStateReceiver.class);
        assertReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
                Rp5Widget1x1.class, Rp5Widget2x1.class, Rp5Widget3x1.class, Rp5Widget4x1.class);
        PackageManager pm = app.getPackageManager();
        assertNotNull(pm.resolveService(new Intent(app, Rp5Assistant.class), 0));
        assertEquals(WidgetSettings.class.getName(), pm.queryIntentActivities(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
    }

    /**
     * The receiver class names found for the intent must equal the expected set exactly, so an
     * extra or missing receiver fails. Widget providers must also carry the app widget provider
     * meta-data, which is why GET_META_DATA is requested.
     */
    private void assertReceivers(Intent intent, Class<?>... expected) {
        Set<String> names = new HashSet<>();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(
                intent.setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            names.add(info.activityInfo.name);
            if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
                assertTrue(info.activityInfo.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        }
        Set<String> want = new HashSet<>();
        for (Class<?> type : expected) want.add(type.getName());
        assertEquals(want, names);
    }

    /** Saved cities, loaded in full; then the server's clock moves on 6 hours, so both hashes change. */
    private void loadThenMoveServerClock(int... ids) throws Exception {
        saveCities(ids);
        for (int id : ids) new WeatherLoader(app, id, false, false, "a,f");
        // The shift is in seconds: 6 × 3600 = 21600, the six hours the Javadoc describes.
        WeatherServer.clockShift = 6 * 3600;
    }

    private void assertReloaded(int... ids) throws Exception {
        waitForThreads();
        // now is in seconds. created must exceed now + 18000 (five hours), which only data fetched
        // after the six-hour clock shift can do.
        long now = System.currentTimeMillis() / 1000;
        for (int id : ids) {
            assertTrue(prefs.contains(id + "_FORECAST_HASH"));
            long created = new JSONObject(prefs.getString("WEATHER_" + id, "")).getJSONObject("response").getLong("created");
            assertTrue(id + " not reloaded", created > now + 5 * 3600);
        }
    }

    private void assertServiceStarted() {
        // This pops the next started service, so each call checks one start only.
        assertEquals(Rp5Assistant.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String city(int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.city)).getText().toString();
    }

    /**
     * Idles the main looper first, then loops while any live thread keeps a name starting with
     * "Thread-", the JVM's default for unnamed threads. Each of at most 300 rounds idles 100 ms of
     * looper time and sleeps 100 ms of real time, about 30 seconds in all.
     */
    private static void waitForThreads() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("Thread-")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // refreshThread must have been set by the broadcast, or join throws NullPointerException;
        // the join waits at most 30 seconds.
        Rp5Assistant.refreshThread.join(30000);
    }
}
