/*
 * Runs the app from StartUp as one JUnit test. It starts WeatherServer and grants location
 * permissions. It fakes the last known location from -Dlocation (default 55.75,37.62) and saves
 * cities from -Dcities when given. It then builds whatever activity StartUp asked to open, waits
 * until its texts settle, prints them and writes a PNG to target/. The static helpers settle,
 * visibleTexts, warmUpGraphics and screenshot are also used by the other tests, which call
 * StartApp.visibleTexts directly.
 */
package ru.rp5.rp5weather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.screen.StartUp;
import weatherserver.WeatherServer;

/**
 * The README's start: launches StartUp under Robolectric against the weather server stand-in,
 * follows the activity it opens, lets the background work finish, prints the screen's visible
 * texts and writes a screenshot to target/. Options: -Dcities=174,... (saved cities),
 * -Dlocation=lat,lon (the device's last known location).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherServer.start();
        // This runs before any activity starts, so no background thread is the first to touch
        // native graphics.
        warmUpGraphics();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The value is split at commas into latitude and longitude; one without a comma throws
        // ArrayIndexOutOfBoundsException at position[1].
        String[] position = System.getProperty("location", "55.75,37.62").split(",");
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(Double.parseDouble(position[0]));
        location.setLongitude(Double.parseDouble(position[1]));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        String cities = System.getProperty("cities", "");
        if (!cities.isEmpty()) {
            String[] parts = cities.split(",");
            int[] ids = new int[parts.length];
            // Spaces around ids are allowed; a non-numeric id throws NumberFormatException.
            for (int i = 0; i < parts.length; i++) ids[i] = Integer.parseInt(parts[i].trim());
            // Without -Dcities nothing is saved, so StartUp sees no saved city and opens search,
            // as StartUpTest shows.
            AppUtils.saveIntArray(ids, "IDS", app);
        }

        Activity startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        // Robolectric only records the start request, so the next activity is built by hand from
        // that intent to keep its extras.
        Intent next = shadowOf(startUp).getNextStartedActivity();
        System.out.println("StartUp opened: " + next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        List<String> texts = settle(screen);
        System.out.println("Visible texts of " + screen.getClass().getSimpleName() + ":");
        for (String text : texts) System.out.println("  " + text);
        File png = new File("target/" + screen.getClass().getSimpleName() + ".png");
        screenshot(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Idles the main looper until the app's background threads are done and the texts settle. */
    static List<String> settle(Activity activity) throws InterruptedException {
        // Each round idles 100 ms of looper time and sleeps 100 ms of real time for background
        // threads. The loop ends after 10 quiet rounds in a row (about 1 second) or at the
        // 300-round cap. last is never null on return, since the loop runs at least once.
        List<String> last = null;
        int stable = 0;
        for (int i = 0; i < 300 && stable < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> now = visibleTexts(activity.getWindow().getDecorView());
            boolean working = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.isAlive() && t.getName().startsWith("Thread-"));
            // Any change in the texts or any live "Thread-" thread resets the count, so a screen
            // still loading never counts as settled.
            stable = now.equals(last) && !working ? stable + 1 : 0;
            last = now;
        }
        return last;
    }

    /**
     * Loads the native graphics runtime on the test thread: its first use from one of the app's
     * background threads (a background image decoded there) aborts the JVM.
     */
    static void warmUpGraphics() throws Exception {
        // A tiny 2×2 PNG is written and decoded again, exercising encode and decode once before
        // the file is deleted.
        File file = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.graphics.BitmapFactory.decodeFile(file.getPath());
        file.delete();
    }

    /**
     * Walks the tree depth-first, parent before children. A view that is not VISIBLE hides its
     * whole subtree, and empty texts are skipped. Newlines become spaces, so a two-line label
     * compares as one string.
     */
    static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(visibleTexts(group.getChildAt(i)));
        }
        return out;
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1, so an unmeasured root of width or height 0 still gives a valid
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when missing; the PNG is written at full quality.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
