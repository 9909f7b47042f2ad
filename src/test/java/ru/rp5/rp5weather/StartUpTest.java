/*
 * Tests where StartUp sends the user. With no saved city it opens AppSearch and finishes. With
 * saved cities and a POINT_ID extra it opens AppWeatherScreen on that city, and 7285, saved
 * second, lands on pager page 1. When only the widget settings hold a city list, StartUp still
 * opens the weather screen.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.rp5.rp5weather.screen.AppSearch;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import ru.rp5.rp5weather.screen.StartUp;

public class StartUpTest extends AppTestBase {

    @Test
    public void withoutSavedCityOpensSearch() {
        Activity startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(AppSearch.class.getName(), next.getComponent().getClassName());
        assertTrue(startUp.isFinishing());
    }

    @Test
    public void withSavedCityOpensWeatherScreenForIt() throws Exception {
        saveCities(174, 7285);
        Intent launch = new Intent(app, StartUp.class).putExtra("POINT_ID", 7285);
        Activity startUp = Robolectric.buildActivity(StartUp.class, launch).setup().get();
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(AppWeatherScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(7285, next.getIntExtra("POINT_ID", 0));
        AppWeatherScreen screen = launch(AppWeatherScreen.class, next);
        // 7285 is the second saved id, so the static pager must sit at index 1.
        assertEquals(1, AppWeatherScreen.viewPager.getCurrentItem());
        assertTrue(StartApp.visibleTexts(screen.getWindow().getDecorView()).contains("Saint Petersburg"));
    }

    @Test
    public void copiesTheWidgetsCityListAndOpensTheWeatherScreen() {
        // The widget settings store the list as IDS_size plus one IDS_i entry per index; here it
        // holds the single city 174.
        app.getSharedPreferences("RP5_WIDGET_SETTINGS", 0).edit().putInt("IDS_size", 1).putInt("IDS_0", 174).commit();
        Activity startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        assertEquals(AppWeatherScreen.class.getName(), shadowOf(startUp).getNextStartedActivity().getComponent().getClassName());
    }
}
