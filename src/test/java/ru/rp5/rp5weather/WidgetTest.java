package ru.rp5.rp5weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.screen.StartUp;
import ru.rp5.rp5weather.screen.WidgetSettings;
import ru.rp5.rp5weather.widget.Rp5Widget1x1;
import ru.rp5.rp5weather.widget.Rp5Widget2x1;
import ru.rp5.rp5weather.widget.Rp5Widget3x1;
import ru.rp5.rp5weather.widget.Rp5Widget4x1;
import ru.rp5.rp5weather.widget.WidgetUpdater;
import weatherserver.WeatherServer;

/** Home-screen widgets of the four sizes and their configure screen, with Moscow and Saint Petersburg saved. */
public class WidgetTest extends AppTestBase {
    private ShadowAppWidgetManager widgets;
    private SharedPreferences widgetPrefs;

    @Before
    public void loadCities() throws Exception {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetPrefs = app.getSharedPreferences("RP5_WIDGET_SETTINGS", 0);
        // 9:50 of a January morning in Moscow on the server's clock: cold, so feels-like is shown
        WeatherServer.clockShift = 1736923800L - System.currentTimeMillis() / 1000;
        saveCities(174, 7285);
        for (int id : new int[]{174, 7285}) new WeatherLoader(app, id, false, false, "a,f");
    }

    @After
    public void endSettingsPolling() throws Exception {
        // WidgetSettings polls POINT_ID until it is destroyed; a value that is no number ends its thread
        widgetPrefs.edit().putString("POINT_ID", "end").commit();
        Thread.sleep(600);
    }

    @Test
    public void eachSizeShowsItsCityInItsStyleAndOpensIt() throws Exception {
        widgetPrefs.edit().putInt("POINT_ID_1", 174).putInt("POINT_ID_2", 7285).putInt("POINT_ID_3", 174)
                .putInt("POINT_ID_4", 2560).putString("WIDGET_STYLE_1", "white").putString("WIDGET_STYLE_2", "rock").commit();
        int small = widgets.createWidget(Rp5Widget1x1.class, R.layout.rp5_widget_small);
        int medium = widgets.createWidget(Rp5Widget2x1.class, R.layout.rp5_widget_medium);
        int xmedium = widgets.createWidget(Rp5Widget3x1.class, R.layout.rp5_widget_xmedium);
        int gone = widgets.createWidget(Rp5Widget4x1.class, R.layout.rp5_widget_large);
        for (int id : new int[]{small, medium, xmedium}) {
            assertEquals(id == medium ? "Saint Petersburg (Russia)" : "Moscow (Russia)", text(id, R.id.city));
            assertTrue(text(id, R.id.main_temp).matches("-?\\d+°"));
            assertTrue(text(id, R.id.feel_temp).matches("feels like -?\\d+°"));
            assertTrue((text(id, R.id.v) + text(id, R.id.time)).matches("at 9:5\\d AM"));
        }
        assertEquals("N/A", text(gone, R.id.city));
        assertEquals("N/A", text(gone, R.id.main_temp));
        assertTrue(shows(widgets.getViewFor(small).findViewById(R.id.widget_background).getBackground(), R.drawable.appwidget_white));
        assertTrue(shows(image(medium), R.drawable.rock_medium));

        widgets.getViewFor(medium).findViewById(R.id.widget_background).performClick();
        Intent tap = nextStarted();
        assertEquals(StartUp.class.getName(), tap.getComponent().getClassName());
        assertEquals(7285, tap.getIntExtra("POINT_ID", 0));

        widgets.getAppWidgetProviderFor(small).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, small));
        for (String key : widgetPrefs.getAll().keySet()) assertFalse(key, key.endsWith("_" + small));
        assertEquals(7285, widgetPrefs.getInt("POINT_ID_" + medium, 0));
    }

    @Test
    public void eachWidgetKeepsItsOwnLayoutAndItsStyleImageForThatSize() {
        int[] layouts = {R.layout.rp5_widget_small, R.layout.rp5_widget_medium, R.layout.rp5_widget_xmedium, R.layout.rp5_widget_large};
        int[] rock = {R.drawable.rock_small, R.drawable.rock_medium, R.drawable.rock_xmedium, R.drawable.rock_large};
        Class<?>[] sizes = {Rp5Widget1x1.class, Rp5Widget2x1.class, Rp5Widget3x1.class, Rp5Widget4x1.class};
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            widgetPrefs.edit().putInt("POINT_ID_" + (i + 1), 174).putString("WIDGET_STYLE_" + (i + 1), "rock").commit();
            ids[i] = widgets.createWidget(sizes[i].asSubclass(AppWidgetProvider.class), layouts[i]);
        }
        // the last size made sets the shared layout (large); a refresh keeps each widget's own
        WidgetUpdater.from(app).update();
        for (int i = 0; i < 4; i++) {
            assertEquals(layouts[i], widgets.getViewFor(ids[i]).getSourceLayoutResId());
            assertTrue(shows(image(ids[i]), rock[i]));
        }
        // a plain style clears the image of the previous one
        widgetPrefs.edit().putString("WIDGET_STYLE_" + ids[0], "black").commit();
        WidgetUpdater.from(app).update();
        assertNull(image(ids[0]));
        assertTrue(shows(widgets.getViewFor(ids[0]).findViewById(R.id.widget_background).getBackground(), R.drawable.appwidget_black));
    }

    @Test
    public void settingsPreviewEachChoiceAndSaveItForTheWidget() throws Exception {
        int id = widgets.createWidget(Rp5Widget2x1.class, R.layout.rp5_widget_medium);
        assertEquals("N/A", text(id, R.id.city));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetSettings screen = Robolectric.buildActivity(WidgetSettings.class, configure).setup().get();
        ListPreference city = (ListPreference) screen.findPreference("POINT_ID");
        ListPreference style = (ListPreference) screen.findPreference("STYLE");
        until(() -> "Moscow (Russia)".equals(previewCity(screen)));
        assertArrayEquals(new CharSequence[]{"Moscow (Russia)", "Saint Petersburg (Russia)"}, city.getEntries());
        assertEquals("Moscow (Russia)", city.getSummary());
        assertEquals("Rock", style.getEntries()[4]);

        city.setValue("7285");
        until(() -> "Saint Petersburg (Russia)".equals(previewCity(screen)));
        assertEquals("Saint Petersburg (Russia)", city.getSummary());
        style.setValue("rock");
        until(() -> shows(screen.findViewById(R.id.preview).findViewById(R.id.widget_background).getBackground(), R.drawable.rock_medium));
        assertEquals("Rock", style.getSummary());

        ArrayList<View> save = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        until(() -> "Saint Petersburg (Russia)".equals(text(id, R.id.city)));
        assertTrue(shows(image(id), R.drawable.rock_medium));
        assertEquals(7285, widgetPrefs.getInt("POINT_ID_" + id, 0));
        assertEquals("rock", widgetPrefs.getString("WIDGET_STYLE_" + id, ""));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        WidgetSettings left = Robolectric.buildActivity(WidgetSettings.class, configure).setup().get();
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertEquals(id, shadowOf(left).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void settingsListAPointWhoseDataFailsByItsIdAndStopPollingOnceDestroyed() throws Exception {
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putString("WEATHER_7285", "x").commit();
        ActivityController<WidgetSettings> settings = Robolectric.buildActivity(WidgetSettings.class).setup();
        ListPreference city = (ListPreference) settings.get().findPreference("POINT_ID");
        assertArrayEquals(new CharSequence[]{"Moscow (Russia)", "7285"}, city.getEntries());
        assertEquals(1, city.findIndexOfValue("7285"));
        settings.pause().stop().destroy();
        Thread.sleep(600);
        for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getClass().getEnclosingClass() == WidgetSettings.class);
    }

    private String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private Drawable image(int widget) {
        return ((ImageView) widgets.getViewFor(widget).findViewById(R.id.widget_background_image)).getDrawable();
    }

    private static String previewCity(Activity screen) {
        TextView city = screen.findViewById(R.id.preview).findViewById(R.id.city);
        return city == null ? null : city.getText().toString();
    }

    private boolean shows(Drawable drawable, int resource) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap()
                .sameAs(((BitmapDrawable) app.getDrawable(resource)).getBitmap());
    }

    /** Runs the main looper while the app's threads work, until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
