/*
 * Lets the user set up a home-screen weather widget: pick one saved point and the style values
 * listed in the style map, see a live preview, then save. Choices are mirrored into the
 * RP5_WIDGET_SETTINGS preferences. The preference-change listener and a polling thread both send
 * changes to onSharedPreferenceChanged, which updates summaries, copies values and calls
 * updatePreview. updatePreview loads weather on a worker thread, builds the preview on the UI
 * thread and finishes with applyWidgetBackground. The result stays cancelled until
 * saveSharedPreferences stores per-widget keys, redraws placed widgets and returns RESULT_OK.
 */
package ru.rp5.rp5weather.screen;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.TemperatureProvider;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.FieldLookup;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.resources.ResourceMaps;
import ru.rp5.rp5weather.widget.BaseRp5Widget;
import ru.rp5.rp5weather.widget.Rp5Widget1x1;
import ru.rp5.rp5weather.widget.Rp5Widget2x1;
import ru.rp5.rp5weather.widget.Rp5Widget3x1;
import ru.rp5.rp5weather.widget.Rp5Widget4x1;

public class WidgetSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Id of the widget being configured. It stays INVALID_APPWIDGET_ID when the launching intent
	 * has no extras, and it is the suffix of the per-widget keys written on save.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Carries the widget id back to the host; the same intent is used for the initial cancelled
     * result and the final OK result.
     */
    Intent resultIntent;
    /**
     * Set in onDestroy and read by the polling thread. It is volatile so that the write on the UI
     * thread becomes visible to that thread and its loop stops.
     */
    volatile boolean destroyed;

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// FORCE LANGUAGE!!!
		AppUtils.setLocale(getApplicationContext(), AppUtils.getLocale(getApplicationContext()));
        addPreferencesFromResource(R.xml.rp5_widget_preferences);
        setContentView(R.layout.rp5_widget_preferences);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Context context = getApplicationContext();
        
        SharedPreferences widgetSettingsPreferences = context.getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetSettingsPreferences.edit();
        
        // инициализируем предпочтения	stylemap
        for (Map.Entry<String,int[]> entry : ResourceMaps.getStyleMap().entrySet()) {
        	try {
	            int[] resources = entry.getValue(); 		// значения ресурсов для entries и entryValues:
	            											// [0] - ресурс для entries,	[1] - ресурс для entryValues
	            String preferenceKey = entry.getKey();
	            
	            // When nothing is stored yet, the default comes from FieldLookup. A key it cannot
	            // resolve throws, and that entry is skipped with its summary left as declared.
	            String defaultValue = widgetSettingsPreferences.getString(preferenceKey, FieldLookup.getFieldValue(preferenceKey));
	            Preference p = findPreference(preferenceKey);		// получаем преференцию, методы совпадают с Preference, поэтому приводить к конкретному типу не нужно
	            // A zero entries resource marks a key with no list to translate through
	            // resolveLabel, so its summary is not touched.
	            if (resources[0] != 0)
	            	p.setSummary(resolveLabel(defaultValue, resources[0], resources[1]));
        	} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				continue;
			}
        }
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An intent that has extras but no valid widget id closes the activity.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                finish();
        }
        
        // списки точек для preference
        int []pointId = AppUtils.loadIntArray("IDS", getApplicationContext());
        String []pointEntries = new String[pointId.length];
        String []pointEntryValues = new String[pointId.length];
        ListPreference listPref = (ListPreference) findPreference("POINT_ID");
        String defaultPoint = null;
        
        // Each saved point gets a label built from its primary name plus its secondary name in
        // brackets, for example "Name (Other)"; the value is the id as text. A point whose weather
        // fails to parse is listed by its id.
        for (int i = 0; i < pointId.length; i++) {
            try {
            	WeatherData wd = new WeatherLoader(getApplicationContext(), pointId[i], true, false, "").getWeather();
            	String nameRU = wd.updateInfo.getStatus();
            	String nameEN = wd.updateInfo.getMessage();
            	if (nameEN.equals("")) {
	            	pointEntries[i] = nameRU;
	            } else {
	            	pointEntries[i] = nameRU + " (" + nameEN + ")";
	            }
	            pointEntryValues[i] = String.valueOf(pointId[i]);
	            // Only the first point, and only if it parses, is written as POINT_ID and
	            // selected. If it fails to parse, defaultPoint stays null and POINT_ID keeps its
	            // earlier value.
	            if (i == 0) {
	            	editor.putString("POINT_ID", String.valueOf(pointId[0]));
	            	editor.commit();
	            	defaultPoint = pointEntryValues[0];
	            }
            } catch (JSONException e) {
            	pointEntries[i] = pointEntryValues[i] = String.valueOf(pointId[i]);
            }
        }
        
        listPref.setEntries(pointEntries);
        listPref.setEntryValues(pointEntryValues);
        listPref.setValue(defaultPoint);
        
        // отслеживаем смену POINT_ID в потоке
        final Handler updateHandler = new Handler() {
			// The handler is created in onCreate, so it is bound to the UI thread's looper. It
			// ignores the message contents and treats any message as a signal to refresh the point
			// summary, the style summary and the preview.
			@Override
			public void handleMessage(Message msg) {
				SharedPreferences widgetSharedPreferences = getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE);
				onSharedPreferenceChanged(widgetSharedPreferences, "POINT_ID");
				onSharedPreferenceChanged(widgetSharedPreferences, "STYLE");
			}
		};
		// Polls POINT_ID every 500 ms and, on a change, posts to updateHandler so the summary and
		// preview are refreshed on the UI thread. The first pass always fires, because oldPointId
		// starts at 0 and the parsed id differs from it unless the stored id is 0. The loop ends
		// once the activity is destroyed.
		final Thread pointIdWatcher = new Thread() {
			public void run() {
				int oldPointId = 0;
				int newPointId = -1;
				SharedPreferences widgetSharedPreferences = getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE);
				SharedPreferences.Editor sharedPrefsEditor = widgetSharedPreferences.edit();
				while (!destroyed) {
					// The stored value must be a decimal integer string, because parseInt throws
					// on anything else, and that would end this thread.
					newPointId = Integer.parseInt(widgetSharedPreferences.getString("POINT_ID", AppConfig.defaultCityId));
					if (oldPointId != newPointId) {
						oldPointId = newPointId;
						// Writes back the value it just read, normalised through int parsing,
						// before signalling the UI thread.
						sharedPrefsEditor.putString("POINT_ID", String.valueOf(newPointId));
						sharedPrefsEditor.commit();
						Message msg = new Message();
						msg.obj = "do motherfucker do!";
						updateHandler.sendMessage(msg);
					}
					try {
						sleep(500);
					} catch (InterruptedException e) {}
				}
			}
		};
		pointIdWatcher.start();
        
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Cancelled is reported until save runs, so leaving with Back makes the host discard the
        // new widget, following the app-widget configuration contract.
        setResult(RESULT_CANCELED, resultIntent);
    }
	
	/**
	 * загружает погоду для выбранной точки в фоне и перерисовывает превью виджета
	 */
	private void updatePreview() {
		Context context = getApplicationContext();
		// Saved weather lives in the app settings under weatherKeyPrefix plus the point id; here
		// only its presence is checked.
		SharedPreferences preferences = context.getSharedPreferences("RP5_APP_SETTINGS", MODE_PRIVATE);
		SharedPreferences widgetSettingsPreferences = getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE);
		final int pointId = Integer.parseInt(widgetSettingsPreferences.getString("POINT_ID", AppConfig.defaultCityId));
		
		final LinearLayout preview = findViewById(R.id.preview);

    	final Thread previewThread = new Thread() {
			
			@Override
			public void run() {
				// If loading throws JSONException, nothing is posted and the previous preview
				// stays on screen.
				try {
					WeatherData loaded = new WeatherData();
					// пока для точки нет сохранённых данных, превью строится по пустым данным
					if (preferences.getString(AppConfig.weatherKeyPrefix + pointId, null) != null) {
	        			WeatherLoader wl = new WeatherLoader(getApplicationContext(), pointId, true, false, "");
	        			loaded = wl.getWeather();
					}
					// Copied into a final local so the UI-thread task can capture it.
					final WeatherData wd = loaded;
        			
        			Runnable task = new Runnable() {
						
						@Override
						public void run() {
							// The layout comes from the static BaseRp5Widget.layoutId; 0 means
							// none is set and falls back to the large layout.
							int layoutU = BaseRp5Widget.layoutId;
							
				        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				        	
				            if (layoutU == 0) {
				            	layoutU = R.layout.rp5_widget_large;
				            }
				            
				            final FrameLayout view = (FrameLayout) getLayoutInflater().inflate(layoutU, null);
				            
				            // The small, medium and xmedium layouts get fixed widths of 74, 180
				            // and 240 dp; the large layout keeps MATCH_PARENT.
				            if (layoutU == R.layout.rp5_widget_small) {
				            	params.width = Math.round(AppUtils.dpToPx(74, getApplicationContext()));
				            } else {
				            	if (layoutU == R.layout.rp5_widget_medium) {
				            		params.width = Math.round(AppUtils.dpToPx(180, getApplicationContext()));
				            	} else {
				            		if (layoutU == R.layout.rp5_widget_xmedium) {
				            			params.width = Math.round(AppUtils.dpToPx(240, getApplicationContext()));
				            		}
				            	}
				            }
				            
				            view.setLayoutParams(params);
				            
				    		// The old preview is removed first so repeated refreshes do not stack
				    		// views.
				    		preview.removeAllViews();
				    		preview.addView(view);
				        	
				            // подготавливаем и устанавливаем информацию о погоде
				        	TextView tempMainTV = findViewById(R.id.main_temp);
				        	// These lookups search the whole activity content, which now contains
				        	// the inflated preview, so the ids resolve to the preview's text
				        	// views.
				        	TextView tempFeelsTV = findViewById(R.id.feel_temp);
				        	TextView cityNameTV = findViewById(R.id.city);
				        	TextView txtvInTime = findViewById(R.id.v);
				        	TextView txtvTime = findViewById(R.id.time);
				        	String mainTemp = "";
				        	String feelTemp = "";
				        	String city = "";
				        	
				        	// The pattern follows the device 12/24-hour setting, but the time is
				        	// formatted in the app's forced locale, not the system one.
				        	String timeFormat = getApplicationContext().getString(R.string.widget_time_24);
				        	if (!DateFormat.is24HourFormat(getApplicationContext())) {
				        		timeFormat = getApplicationContext().getString(R.string.widget_time_12);
				        	}
				        	
				        	// The same instant drives both the displayed time and the temperature
				        	// lookup, so the two stay consistent.
				        	long millis = AppUtils.millisSince(wd, context, pointId);
				            String time = new SimpleDateFormat(timeFormat, new Locale(AppUtils.getLocale(context))).format(new Date(millis));
				            TemperatureProvider.TemperatureResult tr = new TemperatureProvider(context, pointId).getTemperatureInfo(wd, millis);
				            
				            // When tr is null or a field is missing, that text stays empty instead
				            // of failing.
				            if (tr != null && tr.temperature != null) {
				            	mainTemp = tr.temperatureText;
				            }
				            
				            if (tr != null && tr.feelsLike != null) {
				            	feelTemp = context.getString(R.string.app_feel_like) + " " + tr.feelsLikeText;
				            }
				            
				            city = wd.updateInfo.getStatus();
				            String cityEN = wd.updateInfo.getMessage();
				            if (!cityEN.equals("")) {
				            	city = city + " (" + cityEN + ")";
				            }
				            
				            // Picks the background slot for the layout shape: small gives 0,
				            // medium 1, xmedium 2, and anything else, such as the large fallback,
				            // gives 3.
				            int wdIndex = 0;
				            if (layoutU == R.layout.rp5_widget_small) {
				            	wdIndex = 0;
				            } else {
				            	if (layoutU == R.layout.rp5_widget_medium) {
				            		wdIndex = 1;
				            	} else {
				            		if (layoutU == R.layout.rp5_widget_xmedium) {
				            			wdIndex = 2;
				            		} else {
				            			wdIndex = 3;
				            		}
				            	}
				            }
				            
				            tempMainTV.setText(mainTemp);
				            tempFeelsTV.setText(feelTemp);
				            cityNameTV.setText(city);
				            txtvInTime.setText(context.getString(R.string.in_time));
				            txtvTime.setText(time);
				            
				            applyWidgetBackground(getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE), wdIndex);
						}
					};
					
					// Views may only be changed on the UI thread, so the whole build is posted
					// there.
					runOnUiThread(task);
					
            	} catch (JSONException e) {
				}
			}
		};
		
		previewThread.start();
	}
	
	/**
	 * Applies the STYLE background to the preview's widget_background layout, and does nothing if
	 * the inflated layout lacks one. An empty style counts as clear. The four named styles each
	 * map to one drawable whatever the shape. Any other style is looked up in the drawable map and
	 * indexed by wdIndex: a style whose array is {s, m, x, l} shown on the medium layout (wdIndex
	 * 1) gets m. Every branch pads 8 dp on all sides.
	 */
	private void applyWidgetBackground(SharedPreferences widgetSP, int wdIndex) {
		final LinearLayout preview = findViewById(R.id.preview);
		String defaultStyle = widgetSP.getString("STYLE", "");
		if (defaultStyle.equals("")) {
			defaultStyle = "clear";
		}
		LinearLayout ll = preview.findViewById(R.id.widget_background);
		int notch = (int) AppUtils.dpToPx(8, getApplicationContext());
		if (ll != null) {
			// The old background is cleared first so that a style switch starts from nothing.
			ll.setBackgroundResource(0);
			if (defaultStyle.equals("transparent")) {
				ll.setBackgroundResource(R.drawable.appwidget_transparent);
				ll.setPadding(notch, notch, notch, notch);
			} else if (defaultStyle.equals("clear")) {
				ll.setBackgroundResource(R.drawable.appwidget_clear);
				ll.setPadding(notch, notch, notch, notch);
			} else if (defaultStyle.equals("white")) {
				ll.setBackgroundResource(R.drawable.appwidget_white);
				ll.setPadding(notch, notch, notch, notch);
			} else if (defaultStyle.equals("black")) {
				ll.setBackgroundResource(R.drawable.appwidget_black);
				ll.setPadding(notch, notch, notch, notch);
			} else {
				// получаем массив ресурсов фона для стиля
				int[] drawableId = (int[]) ResourceMaps.getDrawableMap().get(defaultStyle);
				// назначаем его лейауту в зависимости от формы виджета
				ll.setBackgroundResource(drawableId[wdIndex]);
				ll.setPadding(notch, notch, notch, notch);
			}
		}
	}
    
	@Override
    protected void onPause() {	
    	super.onPause();
    	// The listener is active only while the activity is in the foreground. The polling thread
    	// keeps watching POINT_ID in RP5_WIDGET_SETTINGS meanwhile.
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);	
    }
    @Override
    protected void onResume() {	
    	super.onResume();
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The polling loop exits after at most one more 500 ms sleep.
    	destroyed = true;
    }
	
	/**
	 * Called by the listener with the preference screen's preferences and by updateHandler with
	 * RP5_WIDGET_SETTINGS. For POINT_ID it loads the point's weather to build the summary, copies
	 * the id into RP5_WIDGET_SETTINGS and refreshes the preview; a JSONException skips all three.
	 * Any other key is handled only if the style map lists it with a non-zero entries resource,
	 * and other keys are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = findPreference("POINT_ID");
		SharedPreferences lSettings = getApplication().getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE);
		SharedPreferences.Editor editor = lSettings.edit();

		if (key.equals("POINT_ID")) {
			// The stored id must parse as an int, or this throws on the UI thread.
			int pointId = Integer.parseInt(sharedPreferences.getString("POINT_ID", String.valueOf(AppConfig.defaultCityId)));
			try {
				WeatherData wd = new WeatherLoader(getApplicationContext(), pointId, true, false, "").getWeather();
				String nameRU = wd.updateInfo.getStatus();
				String nameEN = wd.updateInfo.getMessage();
			    
				if (nameEN.equals("")) {
		        	preference.setSummary(nameRU);
		        } else {
		        	preference.setSummary(nameRU + " (" + nameEN + ")");
		        }
				// Once a new id is written here, the polling thread sees it and posts a second
				// refresh through updateHandler.
				editor.putString(key, String.valueOf(pointId));
				editor.commit();
				 
				updatePreview();
				
			} catch (JSONException e) {}
		} else {
			for (Map.Entry<String,int[]> entry : ResourceMaps.getStyleMap().entrySet()) {
	            int[] resources = entry.getValue(); // значения ресурсов для entries и entryValues:
	            										// [0] - ресурс для entries, 	[1] - ресурс для entryValues
	            if (key.equals(entry.getKey())) {
	            	if (resources[0] != 0) {
	            		syncPreference(key, sharedPreferences, resources[0], resources[1]);
	            		updatePreview();
	            	}
	            }
	        }
		}
		
	}

	// копируем значение preference в настройки виджета и обновляем его отображение
	private void syncPreference(String prefkey, SharedPreferences sharedPreferences, int entriesId, int entryValuesId) {
		Preference preference = findPreference(prefkey);
        SharedPreferences.Editor editor = getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE).edit();
        
		// On a missing key the defaults are true for checkboxes and null for text and list values.
		// The value is stored under the same key in RP5_WIDGET_SETTINGS before the summary or
		// check state is updated.
		if (preference instanceof CheckBoxPreference) {
			CheckBoxPreference pr = (CheckBoxPreference) preference;
            boolean value = sharedPreferences.getBoolean(prefkey, true);
            editor.putBoolean(prefkey, value);
            editor.commit();
            pr.setChecked(value);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference pref = (EditTextPreference) preference;
            String value = sharedPreferences.getString(prefkey, null);
            editor.putString(prefkey, value);
            editor.commit();
            pref.setSummary(value);
        } else if (preference instanceof ListPreference) {
            ListPreference pref = (ListPreference) preference;
            String prefValue = sharedPreferences.getString(prefkey, null);		// строка текущего значения предпочтения
            // The summary shows the translated value, while the raw preference value is what gets
            // stored.
            String listValue = resolveLabel(prefValue, entriesId, entryValuesId);		// метка этого значения предпочтения
            editor.putString(prefkey, prefValue);
            editor.commit();
            pref.setSummary(listValue);
        }
    }
	
    /**
     * Returns the entryValues element at the position where prefValue occurs in the entries array,
     * or prefValue itself when it is absent or null. For entries {"a","b"} and entryValues
     * {"A","B"}, "b" gives "B" and "c" gives "c". With duplicates, indexOf always picks the first
     * match. Both arrays must be the same length for the index to be valid.
     */
    private String resolveLabel(String prefValue, int entriesId, int entryValuesId) {
        final String[] entries = getResources().getStringArray(entriesId);
        final String[] entryValues = getResources().getStringArray(entryValuesId);
        String listForView = prefValue;
        for (String s : entries) {
            if (s.equals(prefValue)) {
                int position = Arrays.asList(entries).indexOf(prefValue);
                listForView = entryValues[position];
            }
        }
        return listForView;
	}

	/**
	 * Saves the current POINT_ID as an int under POINT_ID_ plus the widget id, and STYLE under
	 * WIDGET_STYLE_ plus the widget id, with AppConfig.defaultCondition as the style default.
	 * Widget 42 gets POINT_ID_42 and WIDGET_STYLE_42. The commit completes before the update
	 * thread starts, so the redraw reads the new keys.
	 */
	public void saveSharedPreferences(View view) {
        SharedPreferences preferences = getSharedPreferences("RP5_WIDGET_SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("POINT_ID_" + widgetId, Integer.parseInt(preferences.getString("POINT_ID", AppConfig.defaultCityId)));
        editor.putString("WIDGET_STYLE_" + widgetId, preferences.getString("STYLE", AppConfig.defaultCondition));
        editor.commit();
        
        Thread t = new Thread() {

			@Override
			public void run() {
                Context context = getApplicationContext();

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                Class<?>[] widgetList = {
                		Rp5Widget1x1.class, 
                		Rp5Widget2x1.class, 
                		Rp5Widget3x1.class, 
                		Rp5Widget4x1.class
	    	        };
                // Redraws every placed instance of the four widget providers, not only the one
                // configured here. The loop variable shadows the field widgetId.
                for (Class<?> l : widgetList) {
                	int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, l));
                	for (int widgetId : widgetIds) {
                        BaseRp5Widget.updateWidget(context, appWidgetManager, widgetId);
                    }
                }
			}
        	
        };
        t.start();
        
        // OK with the widget id tells the host to keep the widget. The activity then closes while
        // the redraw thread may still be running.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
