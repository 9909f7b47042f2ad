/*
 * Lets the user pick an app language from radio buttons built from two parallel string arrays. A
 * click commits the chosen code under "locale" in RP5_APP_SETTINGS at once and refreshes every
 * placed widget of the four Rp5Widget sizes on a background thread. Leaving by pause, stop or the
 * savePreferences button runs saveAndExit, which sets AppConfig.reloadOnResume and reloadReason
 * 300 and finishes; the finished flag lets that run only once. onCreate must set context, editor,
 * languageGroup and localeCode before the buttons are built, since the builder and the click
 * handlers read them.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.widget.BaseRp5Widget;
import ru.rp5.rp5weather.widget.Rp5Widget1x1;
import ru.rp5.rp5weather.widget.Rp5Widget2x1;
import ru.rp5.rp5weather.widget.Rp5Widget3x1;
import ru.rp5.rp5weather.widget.Rp5Widget4x1;

public class AppLanguageSettings extends Activity {
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    RadioGroup languageGroup;
    String localeCode;
    boolean finished = false;

    private void populateLanguageButtons() {

        // Index i in lang_values and lang_names describes the same language, so lang_names needs
        // at least as many entries as lang_values.
        final String[] localeValues = context.getResources().getStringArray(R.array.lang_values);
        String[]  localeNames = context.getResources().getStringArray(R.array.lang_names);

        Integer i = 0;
        while (i < localeValues.length) {

            RadioButton rButton = getLayoutInflater().inflate(R.layout.rp5_radio_item, languageGroup, false).findViewById(R.id.radio_button);
            rButton.setText(localeNames[i]);
            rButton.setTag(localeValues[i]);
            // The index doubles as the view id, which the RadioGroup uses to track which single
            // button is checked.
            rButton.setId(i);

            // Copied to an effectively final local so the anonymous listener can capture it.
            final Integer index = i;
            rButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putString("locale", localeValues[index]);
                    // commit writes synchronously, so the new code is stored before the widget
                    // refresh thread starts.
                    editor.commit();
                    refreshWidgets();
                }

            });

            // If the current locale matches none of the values, no button starts checked.
            if (localeCode.equals(localeValues[i])) {
                rButton.setChecked(true);
            }

            languageGroup.addView(rButton);
            i++;
        }
    }

    /**
     * Writes no preference itself; the chosen locale was already committed when its button was
     * clicked.
     */
    private void saveAndExit() {
        AppConfig.reloadOnResume = true;
        AppConfig.reloadReason = 300;
        finished = true;
        finish();
    }

    private void refreshWidgets() {
        new Thread(new Runnable() {
            public void run() {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                Class [] widgetList = {Rp5Widget1x1.class, Rp5Widget2x1.class, Rp5Widget3x1.class, Rp5Widget4x1.class};


                for (Class widget : widgetList) {
                    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), widget));
                    for (int widgetId : ids) {
                        BaseRp5Widget.updateWidget(getApplicationContext(), appWidgetManager, widgetId);
                    }
                }

            }

        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp5_app_language_preferences);
        context = getApplicationContext();

        preferences = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
        editor = preferences.edit();

        languageGroup = findViewById(R.id.languages_group);
        localeCode = AppUtils.getLocale(context);
        populateLanguageButtons();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!finished) {
            saveAndExit();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (!finished) {
            saveAndExit();
        }
    }

    public void savePreferences(View selectedButton) {
        saveAndExit();
    }
}
