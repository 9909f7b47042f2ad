/*
 * Base for the app's Robolectric tests. Before each test, it starts the weather server with no
 * clock shift and warms up graphics. It then resets the static fields of AppConfig, the weather
 * screen, its fragment, the assistant, the notifier and the drawer, so one test's state does not
 * carry into the next. Subclasses seed saved cities with saveCities, build activities with launch,
 * wait on background work with settle, and read the activities an action started with nextStarted.
 */
package ru.rp5.rp5weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.screen.WeatherPageFragment;
import ru.rp5.rp5weather.service.Rp5Assistant;
import ru.rp5.rp5weather.view.DrawerNavigator;
import ru.rp5.rp5weather.widget.Rp5Notifier;
import weatherserver.WeatherServer;

/** Runs the app under Robolectric against the weather server stand-in, with its static state reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * The application Robolectric creates for the current test, taken again before each test.
     */
    protected Application app;

    @Before
    public void startApp() throws Exception {
        WeatherServer.start();
        WeatherServer.clockShift = 0;
        StartApp.warmUpGraphics();
        app = RuntimeEnvironment.getApplication();
        // Nulling the settings and editor drops references to the previous test's preferences.
        AppConfig.settings = null;
        AppConfig.settingsEditor = null;
        AppConfig.currentPosition = AppConfig.pointCount = AppConfig.loadedPageCount = 0;
        AppConfig.builtTableCount = AppConfig.savedScrollY = AppConfig.reloadReason = 0;
        AppConfig.reloadOnResume = false;
        AppConfig.toast = null;
        AppConfig.serviceIntent = null;
        // These collections are cleared in place, not replaced, so they must already exist.
        AppConfig.workerThreads.clear();
        AppConfig.textViewsByDay.clear();
        AppConfig.dayOffsets.clear();
        AppWeatherScreen.instance = null;
        WeatherPageFragment.cacheEnabled = true;
        Rp5Assistant.running = false;
        Rp5Notifier.notificationStatus = false;
        Rp5Notifier.targetPointId = 0;
        Rp5Notifier.targetName = "";
        // Both instance fields are private, so they are nulled through reflection.
        clearStatic(DrawerNavigator.class, "instance");
        clearStatic(Rp5Notifier.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void saveCities(int... ids) {
        // Ids are stored in the given order under IDS, the key the search tests read saved cities
        // back from.
        AppUtils.saveIntArray(ids, "IDS", app);
    }

    /** Starts an activity as Android would and lets its background work finish. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        // setup runs create, start, post-create, resume and visible, as a real launch would,
        // before settle waits on the work the activity began.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    protected List<String> settle(Activity activity) throws Exception {
        return StartApp.settle(activity);
    }

    protected Intent nextStarted() {
        // The intent is removed from the queue as it is returned, so each one is seen once; null
        // means nothing more was started.
        return shadowOf(app).getNextStartedActivity();
    }
}
