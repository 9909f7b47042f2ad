/*
 * Redraws every placed home-screen widget of four widget classes. A caller builds an updater with
 * from(context) and calls update(). For each class, update() asks AppWidgetManager for that
 * class's widget ids and passes each id to BaseRp5Widget.updateWidget with the same context and
 * manager.
 */
package ru.rp5.rp5weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Refreshes every home-screen widget of the four sizes.
 */
public class WidgetUpdater {

    /**
     * Kept only to reach AppWidgetManager and to build the ComponentName for each widget class.
     */
    private Context context;

    private WidgetUpdater(Context context) {
        this.context = context;
    }

    public static WidgetUpdater from(Context context) {
        return new WidgetUpdater(context);
    }

    public void update() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final Class[] widgetClasses = new Class[]{
                Rp5Widget1x1.class, Rp5Widget2x1.class,
                Rp5Widget3x1.class, Rp5Widget4x1.class
        };
        for (Class cls : widgetClasses) {
            // A class with no widget placed on the home screen yields an empty id array, so that
            // size is skipped without any call.
            for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, cls))) {
                BaseRp5Widget.updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
