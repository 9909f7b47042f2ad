/*
 * Drives the weather screen's navigation drawer under Robolectric. It opens the drawer with the
 * page's menu button, checks its seven rows, and follows picks to the about, language, units and
 * feedback screens. The drawer only slides while it is drawn, so frames draws the decor view into
 * a bitmap while advancing the main looper. The language and units tests stop the weather screen,
 * change a setting in the opened screen, then restart the weather screen and check its text in the
 * new language or unit. A last test checks Russian unit names and plural forms.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.screen.AppAbout;
import ru.rp5.rp5weather.screen.AppLanguageSettings;
import ru.rp5.rp5weather.screen.AppUnitSettings;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.widget.Rp5Notifier;
import ru.rp5.rp5weather.widget.Rp5Widget2x1;

/** The weather screen's drawer and the language, units and e-mail it opens. */
public class DrawerMenuTest extends AppTestBase {

    /**
     * Set by openWeatherScreen and used by backToWeather to restart and resume the same screen.
     */
    private ActivityController<AppWeatherScreen> weather;

    /** The notifier's mirrors of its settings are static: start from notifications off. */
    @Before
    public void notificationsOff() {
        Rp5Notifier.notificationStatus = false;
        Rp5Notifier.targetPointId = 0;
        Rp5Notifier.targetName = "";
    }

    private AppWeatherScreen openWeatherScreen() throws Exception {
        // Two saved cities give the Places row two names, Moscow and Saint Petersburg.
        saveCities(174, 7285);
        weather = Robolectric.buildActivity(AppWeatherScreen.class, new Intent(app, AppWeatherScreen.class)).setup();
        settle(weather.get());
        return weather.get();
    }

    /** Draws frames while time passes: the drawer slides only as it is drawn. */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view of width or height zero would
        // make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Fifty frames 20 ms apart move the clock by one second, enough for an open or close slide
        // to end.
        for (int i = 0; i < 50; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the drawer with the page's menu button; returns the drawer's rows as shown. */
    static ListView openDrawer(AppWeatherScreen screen) {
        screen.findViewById(R.id.menu).performClick();
        frames(screen);
        // drawerLayout and drawerList are static on AppWeatherScreen, so they refer to whichever
        // screen set them last.
        assertTrue(AppWeatherScreen.drawerLayout.isDrawerOpen(AppWeatherScreen.drawerList));
        return AppWeatherScreen.drawerList;
    }

    static List<String> row(ListView list, int position) {
        return StartApp.visibleTexts(list.getChildAt(position));
    }

    /** Taps a drawer row and lets the drawer close; returns what it started. */
    static Intent pick(AppWeatherScreen screen, int position) {
        ListView list = openDrawer(screen);
        // The child index is used as the position because the whole drawer is laid out from its
        // first row.
        list.performItemClick(list.getChildAt(position), position, position);
        frames(screen);
        // The intent is read only after the closing frames, because the drawer starts the picked
        // screen once it has closed.
        return shadowOf(screen.getApplication()).getNextStartedActivity();
    }

    /** The user leaves a screen: it pauses and stops, and the weather screen comes back. */
    private void backToWeather(ActivityController<? extends Activity> screen) throws Exception {
        // The left screen pauses and stops before the weather screen restarts, the same order as a
        // real return, so the weather screen's resume sees the saved change.
        screen.pause().stop();
        weather.restart().resume();
        settle(weather.get());
    }

    private List<String> weatherTexts() {
        return StartApp.visibleTexts(weather.get().getWindow().getDecorView());
    }

    @Test
    public void drawerShowsSevenRowsAndOpensThePickedScreenOnceClosed() throws Exception {
        AppWeatherScreen screen = openWeatherScreen();
        ListView list = openDrawer(screen);
        // All seven rows are laid out, so child indices match positions.
        assertEquals(7, list.getChildCount());
        assertEquals(Arrays.asList("Places", "Moscow (Russia), Saint Petersburg (Russia)"), row(list, 0));
        assertEquals(Arrays.asList("Language", "English"), row(list, 1));
        assertEquals(Arrays.asList("Units", "°C, mm, m/s, mmHg, %"), row(list, 2));
        assertEquals(Arrays.asList("Notification", "Off"), row(list, 3));
        assertEquals(Arrays.asList("Feedback", "android@weather.example"), row(list, 4));
        assertEquals(Arrays.asList("About", "Version 0.3.2 (12.02.2018)"), row(list, 5));
        assertEquals(Arrays.asList("Get the horizontal version"), row(list, 6));

        list.performItemClick(list.getChildAt(5), 5, 5);
        // Just after the tap nothing has started; the pick waits for the close.
        assertNull(nextStarted());
        frames(screen);
        assertFalse(AppWeatherScreen.drawerLayout.isDrawerOpen(list));
        assertEquals(AppAbout.class.getName(), nextStarted().getComponent().getClassName());
        frames(screen);
        // The pick is used up once the close starts it, so a later close alone opens nothing.
        assertNull("a close without a new pick opens nothing", nextStarted());
    }

    @Test
    public void aWeatherScreenMadeAnewGetsItsOwnDrawer() throws Exception {
        openWeatherScreen();
        // A second screen built after the first must have its own working drawer; pick goes
        // through the static drawer fields, which must now point to the new one.
        AppWeatherScreen again = launch(AppWeatherScreen.class, new Intent(app, AppWeatherScreen.class));
        assertEquals(AppAbout.class.getName(), pick(again, 5).getComponent().getClassName());
    }

    @Test
    public void languageTapIsStoredRefreshesWidgetsAndTheWeatherScreenReloadsInIt() throws Exception {
        AppWeatherScreen screen = openWeatherScreen();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A medium widget bound to city 174 is placed so the language change can be seen in its
        // views.
        int widget = shadowOf(widgets).createWidget(Rp5Widget2x1.class, R.layout.rp5_widget_medium);
        app.getSharedPreferences("RP5_WIDGET_SETTINGS", 0).edit().putInt("POINT_ID_" + widget, 174).commit();
        Intent started = pick(screen, 1);
        // The weather screen is stopped as if the language screen covered it.
        weather.pause().stop();

        ActivityController<AppLanguageSettings> language = Robolectric.buildActivity(AppLanguageSettings.class, started).setup();
        RadioGroup group = language.get().findViewById(R.id.languages_group);
        assertEquals(Arrays.asList("Русский", "English", "Українська"), StartApp.visibleTexts(group));
        // The second button, English, is checked because that is the current language.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        group.getChildAt(0).performClick();
        settle(language.get());
        assertEquals("ru", app.getSharedPreferences("RP5_APP_SETTINGS", 0).getString("locale", ""));
        // The widget's views now hold the Russian text "в ", so the language tap refreshed widgets
        // at once, before the weather screen came back.
        assertTrue(StartApp.visibleTexts(shadowOf(widgets).getViewFor(widget)).contains("в "));

        backToWeather(language);
        // The language screen finished once the change was made.
        assertTrue(language.get().isFinishing());
        List<String> texts = weatherTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Сейчас", "Москва", "(Россия)", "Температура, °C")));
        assertEquals(Arrays.asList("Язык", "Русский"), row(openDrawer(screen), 1));
    }

    @Test
    public void unitChangeIsKeptAndThePagesReloadInTheNewUnit() throws Exception {
        AppWeatherScreen screen = openWeatherScreen();
        List<String> before = weatherTexts();
        // The value right after the temperature heading is the first Celsius figure on the page.
        int celsius = Integer.parseInt(before.get(before.indexOf("Temperature, °C") + 1));
        Intent started = pick(screen, 2);
        weather.pause().stop();

        ActivityController<AppUnitSettings> units = Robolectric.buildActivity(AppUnitSettings.class, started).setup();
        settle(units.get());
        assertEquals(Arrays.asList("Units", "Units", "Temperature", "°C", "Pressure", "mmHg", "Precipitation", "mm",
                "Wind speed", "m/s", "Cloud cover", "%"), StartApp.visibleTexts(units.get().getWindow().getDecorView()));
        ListView list = units.get().findViewById(android.R.id.list);
        // Child 1 of the list is the temperature row, whose summary later reads °F.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idling the main looper lets the choice dialog show before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals("°F", StartApp.visibleTexts(choices.getChildAt(1)).get(0));
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        settle(units.get());
        assertTrue(StartApp.visibleTexts(list.getChildAt(1)).contains("°F"));
        // The choice is stored as "f" under TEMPERATURE in the app settings.
        assertEquals("f", app.getSharedPreferences("RP5_APP_SETTINGS", 0).getString("TEMPERATURE", ""));

        backToWeather(units);
        List<String> texts = weatherTexts();
        // For example, 20 °C gives 68 °F. A server value of 19.5 shows as 20 °C but 67.1 °F, shown
        // as 67, which is 1 away and inside the 1.4 tolerance.
        int row = texts.indexOf("Temperature, °F");
        // both units are rounded from the server's value: °C by up to 0.5 (0.9 °F), °F by up to 0.5
        assertEquals(celsius * 1.8 + 32, Integer.parseInt(texts.get(row + 1)), 1.4);
        assertEquals(Arrays.asList("Units", "°F, mm, m/s, mmHg, %"), row(openDrawer(screen), 2));
    }

    @Test
    public void supportMailFromDrawerAndAboutCarriesVersionNetworkDeviceAndSystem() throws Exception {
        // The manufacturer is set in lower case; the body shows it capitalised, as "Acme".
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("W1");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported so the body's connection line can be checked.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent fromDrawer = pick(openWeatherScreen(), 4);
        assertEquals(Intent.ACTION_CHOOSER, fromDrawer.getAction());
        assertEquals("Send email", fromDrawer.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the mail itself in EXTRA_INTENT.
        Intent mail = fromDrawer.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:android@weather.example", mail.getDataString());
        assertEquals("Weather 0.3.2 (12.02.2018): feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with a prompt and blank lines for the user, then the device section with
        // the connection type.
        assertTrue(body, body.startsWith("Describe the problem:\n\n\nDevice:\nwi -fi\n"));
        assertTrue(body, body.contains("\nAcme W1\n"));
        // The body ends with the system codename and SDK level joined by a hyphen.
        assertTrue(body, body.endsWith("\n" + Build.VERSION.CODENAME + "-" + Build.VERSION.SDK_INT));

        AppAbout about = Robolectric.buildActivity(AppAbout.class).setup().get();
        ViewGroup content = (ViewGroup) about.findViewById(R.id.rate).getParent();
        // The mail button is the last child of the rate link's parent.
        content.getChildAt(content.getChildCount() - 1).performClick();
        Intent fromAbout = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, fromAbout.getAction());
        Intent aboutMail = fromAbout.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both entry points must give the same address, subject and body.
        assertEquals(mail.getDataString(), aboutMail.getDataString());
        assertEquals(mail.getStringExtra(Intent.EXTRA_SUBJECT), aboutMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, aboutMail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "ru")
    public void unitNamesAndPluralFormsFollowTheAmount() {
        // Russian nouns take three forms: one for 1, 21 and 101; a second for 2–4 and 22; a third
        // for 0, 5–20 and 25. The same grouping picks the hour_names entry.
        String[] forms = {"узел", "узла", "узлов"};
        int[][] amounts = {{1, 21, 101}, {2, 3, 4, 22}, {0, 5, 11, 12, 14, 20, 25}};
        for (int form = 0; form < 3; form++) {
            for (int amount : amounts[form]) {
                assertEquals(forms[form], AppUtils.translateUnit("knots", R.array.wind_values, R.array.wind_names, app, amount));
                assertEquals(app.getResources().getStringArray(R.array.hour_names)[form],
                        AppUtils.pluralForm(app, amount, R.array.hour_names));
            }
        }
        // Other units are checked at amounts that would pick the second plural form for knots.
        assertEquals("мили/ч", AppUtils.translateUnit("mph", R.array.wind_values, R.array.wind_names, app, 3));
        assertEquals("дюймов рт. ст.", AppUtils.translateUnit("inhg", R.array.pressure_values, R.array.pressure_names, app, 30));
        // a negative amount or any other unit takes the unit's plain name; an unknown one stays as it is
        assertEquals("узлы", AppUtils.translateUnit("knots", R.array.wind_values, R.array.wind_names, app, -1));
        assertEquals("гПа", AppUtils.translateUnit("hpa", R.array.pressure_values, R.array.pressure_names, app, 5));
        assertEquals("xyz", AppUtils.translateUnit("xyz", R.array.pressure_values, R.array.pressure_names, app, 5));
        // translateValue maps a value to its display name without any plural form.
        assertEquals("Окты", AppUtils.translateValue("oktas", R.array.cloud_cover_values, R.array.cloud_cover_names, app));
        assertEquals("xyz", AppUtils.translateValue("xyz", R.array.cloud_cover_values, R.array.cloud_cover_names, app));
    }
}
