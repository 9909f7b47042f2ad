/*
 * Robolectric tests for two simple screens: the about screen and the screen offering the
 * horizontal app. The about test checks the version line, the rate link and that its back image
 * finishes the activity. The other-app test taps the download buttons and reads the intents they
 * start. It then installs a package with the horizontal app's name and checks that a newly built
 * screen changes its title and drops the buttons. AppTestBase restarts the weather server and
 * resets static state before each test.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.rp5.rp5weather.screen.AppAbout;
import ru.rp5.rp5weather.screen.ScreenOldApp;

/** The about screen and the screen pointing to the horizontal app. */
public class AboutAndOtherAppTest extends AppTestBase {

    @Test
    public void aboutShowsVersionAndLinkAndItsBackImageClosesIt() {
        AppAbout about = Robolectric.buildActivity(AppAbout.class).setup().get();
        assertEquals("Version 0.3.2 (12.02.2018)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        TextView rate = about.findViewById(R.id.rate);
        assertEquals("Rate the app", rate.getText().toString());
        assertEquals("https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE_ID", rate.getUrls()[0].getURL());
        // LinkMovementMethod is what makes the URL span respond to taps; without it the link would
        // be drawn but do nothing when touched.
        assertTrue(rate.getMovementMethod() instanceof LinkMovementMethod);
        about.findViewById(R.id.backward).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void otherAppScreenOffersItsDownloadsUntilTheAppIsInstalled() {
        ScreenOldApp load = Robolectric.buildActivity(ScreenOldApp.class).setup().get();
        View page = load.getWindow().getDecorView();
        assertEquals(Arrays.asList("Get the horizontal version", "There is a version of this app for the horizontal screen.",
                "Download APK", "Google Play"), StartApp.visibleTexts(page));
        // The buttons are reached by position in the header's parent: child 2 starts the APK
        // download and child 3 the store page, so reordering that layout breaks these taps.
        ViewGroup buttons = (ViewGroup) load.findViewById(R.id.header_form).getParent();
        buttons.getChildAt(2).performClick();
        // nextStarted removes the intent it returns, so each click is checked against its own
        // intent and not an earlier one.
        Intent apk = nextStarted();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("https://downloads.example/source/new/weatherapp.apk", apk.getDataString());
        buttons.getChildAt(3).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE_ID", nextStarted().getDataString());
        // The header itself closes the screen, as the back image does on the about screen.
        load.findViewById(R.id.header_form).performClick();
        assertTrue(load.isFinishing());

        // Once a package with this name is in the shadow package manager, a screen built
        // afterwards says "Open" and lists only the title and text, so both download buttons are
        // hidden.
        PackageInfo horizontal = new PackageInfo();
        horizontal.packageName = "ru.rp5.rp5weatherhorizontal";
        shadowOf(app.getPackageManager()).installPackage(horizontal);
        ScreenOldApp open = Robolectric.buildActivity(ScreenOldApp.class).setup().get();
        assertEquals(Arrays.asList("Open the horizontal version", "There is a version of this app for the horizontal screen."),
                StartApp.visibleTexts(open.getWindow().getDecorView()));
    }
}
