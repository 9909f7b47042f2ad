package ru.rp5.rp5weather.display;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;

/**
 * Utility class containing methods that are used for small computational tasks across the code and that don't suit any 
 * particular class specific subject.
 * */
public class AppUtils {
	/**
	 * Rounds number to a specified number of digits after decimal point. Rounds up if number is followed by 0.5 or greater.
	 * @param value - number to round.
	 * @param decimalPlaces - specified number of digits.
	 * @return rounded number.
	 */
	public static double roundTo(double value, int decimalPlaces){
		// scale is 10^decimalPlaces, but never less than 10: decimalPlaces 0 or negative still
		// rounds to one decimal.
		int scale = 10;
		for(int i = 1; i<decimalPlaces; i++){
			scale *=10;
		}
		double scaled = value * scale;
		// The int cast truncates toward zero, so a negative remainder rounds away from zero as a
		// positive one does: -1.25 at one place gives -1.3. Values beyond int range overflow here.
		int truncated = (int) scaled;
		double remainder = scaled - truncated;
		if(remainder >=0.5) scaled++;
		if(remainder <=-0.5) scaled--;
		
		// For example, 2.345 at two places: 234.5 has remainder 0.5, rounds to 235 and returns
		// 2.35, subject to binary representation of the input.
		return (double)((int)scaled)/scale;
	}
	/**
	 * Converts density-independent pixels to actual pixels for current screen.
	 * @param dp - value in dp.
	 * @param context - calling context.
	 * @return equivalent number of screen pixels as float type number.
	 */
	public static float dpToPx(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = metrics.density * dp;
	    // Adding 0.5 biases the result so that a later int cast rounds to nearest; the float
	    // itself is not an exact conversion.
	    return px + 0.5f;
	}
	/**
	 * Converts screen pixels to density-independent pixels for current screen.
	 * @param px - number of screen pixels.
	 * @param context - calling context.
	 * @return equivalent number of density-independent pixels.
	 */
	public static float pxToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / metrics.density;
	    // Same +0.5 bias as dpToPx, so pxToDp(dpToPx(x)) does not return x.
	    return dp + 0.5f;
	}
	/**
	 * Tests for valid index in TypedArray. If index is higher than array indexes of if index is negative, 0 is returned instead.
	 * @param array - TypedArray to test for index.
	 * @param index - index to test.
	 * @return valid index for the array. Same as supplied in case of valid index.
	 */
	public static int clampIndex(TypedArray array, int index){
		// Out-of-range indexes fall back to 0, not to the nearest bound; an empty array still
		// returns 0, which is itself invalid.
		return ((index >= array.length() || index < 0)?0:index);
	}
	/**
	 * Tests for valid index in ArrayList. If index is higher than array indexes of if index is negative, 0 is returned instead.
	 * @param array - ArrayList to test for index.
	 * @param index - index to test.
	 * @return valid index for the array. Same as supplied in case of valid index.
	 */
	public static int clampIndex(ArrayList<WeatherData> array, int index){
		return ((index >= array.toArray().length || index < 0)?0:index);
	}
	/**
	 * Tests for valid index in integer array. If index is higher than array indexes of if index is negative, 0 is returned instead.
	 * @param array - integer array to test for index.
	 * @param index - index to test.
	 * @return valid index for the array. Same as supplied in case of valid index.
	 */
	public static int clampIndex(int[] array, int index){
		return ((index >= array.length || index < 0)?0:index);
	}
	/**
	 * Tests for valid index in string array. If index is higher than array indexes of if index is negative, 0 is returned instead.
	 * @param array - string array to test for index.
	 * @param index - index to test.
	 * @return valid index for the array. Same as supplied in case of valid index.
	 */
	public static int clampIndex(String[] array, int index){
		return ((index >= array.length || index < 0)?0:index);
	}
	/**
	 * @param weather - weather data holding the publication time.
	 * @param context - calling context.
	 * @param index - index passed on to the last check time lookup.
	 * @return publication time (in ms) plus the time that has passed since the last local check.
	 */
	public static long millisSince(WeatherData weather, Context context, int index){
		long publicationTime = weather.updateInfo.getFetchTime() * 1000L;
		long lastLocalCheckTime = weather.updateInfo.getDeltaTime(context, index);
		// Adds the time elapsed since the last local check to the server publication time.
		// Publication time is in seconds, hence the *1000; the last check time is expected in ms.
		return publicationTime + System.currentTimeMillis() - lastLocalCheckTime;
	}
	/**
	 * Convenience method for showing Toast with custom layout
	 * @param context - calling context
	 * @param toast - current Toast that needs to be cancelled
	 * @param inf - inflater with view root
	 * @param layout - view root
	 * @param message - message to be displayed
	 * @return new custom toast
	 */
	public static Toast showToast(Context context, Toast toast, LayoutInflater inf, View layout, String message){
		// Cancels the previous toast so repeated calls replace it instead of queueing up.
		if(toast != null) toast.cancel();
		View customToastroot = inf.inflate(R.layout.rp5_app_toast, (ViewGroup) layout.findViewById(R.id.toast_layout_root));

		//getting handles to the toast layout items
		TextView customText = customToastroot.findViewById(R.id.text);

		//Filling the views in the layout                                    
		customText.setText(message);

		//Creating the toast and setting the layout
		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(customToastroot);
		toast.show();

		return toast;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the brand when the model string already starts with it; the comparison
		// is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer) + " " + model;
		}
	}

	/**
	 * Method to detect app locale
	 * @param context - calling context
	 * @return current locale, overridden by the value stored in shared preferences (manual locale override) if one is stored
	 */
	public static String getLocale(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		String currentLocale = context.getResources().getConfiguration().locale.getLanguage();
		String storedLocale = sharedPref.getString("locale", "");
		// An empty stored value means no override was saved.
		return !storedLocale.equals("") ? storedLocale : currentLocale;
	}

	/**
	 * Convenience method for getting appropriate plural form
	 * @param context - calling context
	 * @param amount - the amount for which plural form must be selected
	 * @param stringID - string array that will be searched for plural form
	 * @return appropriate for supplied amount string form
	 */
	public static String pluralForm(Context context, int amount, int stringID){
		String[] plurals = context.getResources().getStringArray(stringID);
		// case for einer, such as 21, 31, etc... But not 11, 111
		if (amount % 10 == 1 && amount % 100 != 11) {
			return plurals[0];
			// case for endings 10-20 and endings 0, 5-9
		} else if ((amount % 100 >= 10 && amount % 100 <= 20) || (amount % 10 <= 1 || amount % 10 >= 5)) {
			return plurals[2];
			// endings 2-4 not included above
		} else {
			return plurals[1];
		}
	}
	/**
	 * Method for converting Base-64 encode method output back to text.
	 * @param inStr - string encoded with Base-64 algorithm.
	 * @return decoded string.
	 */
	public static String base64Decode(String inStr){
		return new String(Base64.decode(inStr, Base64.DEFAULT));
	}
	/**
	 * Method that returns values from string array of translations that correspond to values in array of raw data.
	 * @param value - value for search.
	 * @param rawValues - id of array of raw values.
	 * @param translatedValues - id of array of values for drop-down lists.
	 * @param context - calling context.
	 * @return translated value, or the supplied value if it is not found.
	 */
	public static String translateValue(String value, int rawValues, int translatedValues, Context context){
		String[] rawValuesArray = context.getResources().getStringArray(rawValues);
		String[] translatedValuesArray = context.getResources().getStringArray(translatedValues);
		int len = rawValuesArray.length;
		String result = value;

		for(int i=0; i<len; i++){
			// When a raw value repeats, indexOf always picks its first position; the translated
			// array must be at least as long as the raw one.
			if(rawValuesArray[i].equals(value)) 
				result = translatedValuesArray[Arrays.asList(rawValuesArray).indexOf(value)];
		}

		return result;
	}
	/**
	 * Method that returns values from string array of units that correspond to values in array of raw data.
	 * Method is different from translateValue by the presence of units as the last parameter.
	 * @param unit - value for search.
	 * @param rawUnits - id of array of raw values.
	 * @param translatedUnits - id of array of values for drop-down lists.
	 * @param context - calling context.
	 * @param amount - amount of units.
	 * @return translated unit name, or the supplied unit if it is not found.
	 */
	public static String translateUnit(String unit, int rawUnits, int translatedUnits, Context context, int amount){
		String[] rawValuesArray = context.getResources().getStringArray(rawUnits);
		String[] translatedValuesArray = context.getResources().getStringArray(translatedUnits);
		int len = rawValuesArray.length;
		String result = unit;
		// special case of inches of mercury
		if(unit.equals("inhg") && amount >= 0){ 
			String[] pluralForms = context.getResources().getStringArray(R.array.inhg_names);
			// case for einer, such as 21, 31, etc... But not 11, 111
			if (amount%10 == 1 && amount%100 != 11) {

				return pluralForms[0];
				// case for endings 10-20 and endings 0, 5-9
			} else if((amount%100 >= 10 && amount%100 <=20) || (amount % 10 <= 1 || amount %10 >= 5)){

				return pluralForms[2];
				// endings 2-4 not included above
			} else{

				return pluralForms[1];
			}
			// special case of miles per hour
		} else if (unit.equals("mph") && amount >= 0){ 
			String[] pluralForms = context.getResources().getStringArray(R.array.mph_names);
			// case for einer, such as 21, 31, etc... But not 11, 111
			if (amount%10 == 1 && amount%100 != 11) {

				return pluralForms[0];
				// case for endings 10-20 and endings 0, 5-9
			} else if((amount%100 >= 10 && amount%100 <=20) || (amount % 10 <= 1 || amount %10 >= 5)){

				return pluralForms[2];
				// endings 2-4 not included above
			} else{

				return pluralForms[1];
			}
			// special case of knots (i.e. nautical miles per hour)
		} else if(unit.equals("knots") && amount >= 0){ 
			String[] pluralForms = context.getResources().getStringArray(R.array.knots_names);
			// case for einer, such as 21, 31, etc... But not 11, 111
			if (amount%10 == 1 && amount%100 != 11) {

				return pluralForms[0];
				// case for endings 10-20 and endings 0, 5-9
			} else if((amount%100 >= 10 && amount%100 <=20) || (amount % 10 <= 1 || amount %10 >= 5)){

				return pluralForms[2];
				// endings 2-4 not included above
			} else{

				return pluralForms[1];
			}
		}

		// other cases
		for(int i=0; i<len; i++){
			if(rawValuesArray[i].equals(unit)) 
				result = translatedValuesArray[Arrays.asList(rawValuesArray).indexOf(unit)];
		}

		return result;
	}
	/**
	 * Method to merge two JSON objects with the same structure (usually from two JSON files). Keys of the first "response"
	 * object take precedence. If the first has no "response" object, the second is returned; if only the second lacks it,
	 * the first is returned.
	 * @param jJsonData - first JSON string
	 * @param jNewJsonData - second JSON string
	 * @return merged JSON string
	 * @throws JSONException
	 */
	public static String mergeJson(String jJsonData, String jNewJsonData) throws JSONException {

		if(jNewJsonData != null){
			if(jJsonData == null){
				jJsonData = jNewJsonData;
			}
			else{
				// Both strings must parse as JSON objects, otherwise JSONException propagates.
				JSONObject first = new JSONObject(jJsonData);
				JSONObject second = new JSONObject(jNewJsonData);

				JSONObject wrapper = new JSONObject();
				JSONObject merged = new JSONObject();
				if(AppUtils.hasTypedValue(first, "response", "JSONObject")){
					if(AppUtils.hasTypedValue(second, "response", "JSONObject")){
						JSONObject secondResponse = second.getJSONObject("response");
						JSONObject firstResponse = first.getJSONObject("response");


						// Keys from the first response are inserted first, and the second pass
						// adds only keys that are not yet present, so on duplicates the first
						// wins. Only the top-level "response" key survives in the result; other
						// top-level keys of either input are dropped.
						Iterator<String> iterator = firstResponse.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							merged.put(key, firstResponse.get(key));
						}
						Iterator<String> iterator2 = secondResponse.keys();
						while (iterator2.hasNext()) {
							String key = iterator2.next();
							if(!merged.has(key)) merged.put(key, secondResponse.get(key));
						}
						wrapper.put("response", merged);
						jJsonData = wrapper.toString();
					}
				}
				else{
					// The first has no usable response object, so the second replaces it entirely.
					jJsonData = jNewJsonData;
				}
			}
		}

		// A null second string returns the first unchanged, even if it is null.
		return jJsonData;
	}
	/**
	 * Method that checks checks whether a pattern matches the input string, then replaces first match source with replacement.
	 * @param input - strin in question.
	 * @param pattern - pattern to match.
	 * @param source - string to replace.
	 * @param replacement - replacing string.
	 * @return edited string.
	 */
	public static String replaceIfMatches(String input, String pattern, String source, String replacement){
		Pattern patt = Pattern.compile(pattern);
		Matcher matcher = patt.matcher(input);
		// matches() requires the whole input to match the pattern; source is treated as a regex by
		// replaceFirst.
		if(matcher.matches()){
			return input.replaceFirst(source, replacement);
		}
		else{
			return input; // if pattern is not matched, returns initial string
		}
	}
	
	public static String base64Encode(byte[] inArray){
		// Padding is stripped and trim removes the line breaks that DEFAULT adds, so the output is
		// not standard padded Base64.
		return new String(Base64.encode(inArray, Base64.DEFAULT)).replaceAll("=", "").trim();
	}

	/**
	 * Convenience function for displaying small short notifications
	 * LinearLayout, 20f, LightText and tbe are painfully static. If a need to apply this in some other way appears
	 * just code the parameters in the signature.
	 * @param context - calling context.
	 * @param message - message to display.
	 */
	public static void showMessage(Context context, String message){
		final LinearLayout layout =new LinearLayout(context);
		layout.setBackgroundResource(R.drawable.tbe);
		layout.setPadding(10, 10, 10, 10);
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, R.style.LightText);
		tv.setTextSize(20f);
		tv.setText(message);
		layout.addView(tv);
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(layout);
		dialog.show();
	}
	/**
	 * Checks whether key in JSONObject exists and corresponds to type.
	 * @param jObj Object to check key for
	 * @param key String key to check for
	 * @param type String version of type to check type with. One of Integer, Long, Double, Double&Integer, String, JSONArray, JSONObject.
	 * @return boolean whether key exists in first level of document
	 * @throws JSONException
	 */
	public static boolean hasTypedValue(JSONObject jObj, String key, String type) throws JSONException{
		if(jObj.has(key)){
			Object value = jObj.get(key);
			// Integer and Long are separate checks, so a small number parsed as Integer fails a
			// "Long" test. An unknown type string always gives false.
			if((type.equals("Integer") && value instanceof Integer) || 
					(type.equals("Long") && value instanceof Long) || 
					(type.equals("Double") && value instanceof Double) || 
					(type.equals("Double&Integer") && (value instanceof Double || value instanceof Integer)) || 
					(type.equals("String") && value instanceof String) || 
					(type.equals("JSONArray") && value instanceof JSONArray) || 
					(type.equals("JSONObject") && value instanceof JSONObject)) 
				return true;
		}
		return false;
	}
	/**
	 * Checks whether weather data has an entry later than the supplied time.
	 * @param weatherData
	 * @param timeInMillis time in milliseconds
	 * @return true if such an entry exists
	 */
	public static boolean hasForecastAfter(WeatherData weatherData, long timeInMillis){
		for (int i = 0; i < weatherData.dayGroups.toArray().length; i++) {
			// Only the first subgroup, index 0, of each day is scanned; forecast times are in
			// seconds, so the ms argument is divided by 1000.
			for (int j = 0; j < weatherData.dayGroups.get(i).get(0).toArray().length; j++) {
				if(weatherData.dayGroups.get(i).get(0).get(j).updateInfo.getUpdateTime() > timeInMillis / 1000){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Method to save an array of ints to shared preferences
	 * @param array  int[]
	 * @param arrayName - unique String array name
	 * @param context - calling context
	 * @return boolean true if save was successful, false otherwise
	 */
	public static boolean saveIntArray(int[] array, String arrayName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The size is stored under "<name>_size" and each element under "<name>_<i>"; loadIntArray
		// reads the same key scheme.
		editor.putInt(arrayName +"_size", array.length);
		for(int i=0;i<array.length;i++)
			editor.putInt(arrayName + "_" + i, array[i]);
		return editor.commit();
	}
	/**
	 * Method to save an array of ints to shared preferences dropping 0 ids before that.
	 */
	public static int[] saveNonZeroIds(Context context, int[] appWidgetIds){
		// count non zero ids for array resize
		int nonZeroCount = 0;
		// Two passes: the first sizes the array exactly, the second copies in the original order.
		for (int i : appWidgetIds) {
			if(i != 0) nonZeroCount++;
		}
		// write non zero values to the smaller array
		int[] idsToSave = new int[nonZeroCount];
		int next =0;
		for (int i : appWidgetIds) {
			if(i != 0){
				idsToSave[next] = i;
				next++;
			}
		}
		// Always stored under "IDS"; the commit result is ignored.
		AppUtils.saveIntArray(idsToSave, "IDS", context);
		return idsToSave;
	}
	/**
	 * Method to load an array of ints from shared preferences
	 * @param arrayName - unique String array name
	 * @param context - calling context
	 * @return int[] 
	 */
	public static int[] loadIntArray(String arrayName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		// A missing array loads as empty, and missing elements load as 0.
		int size = prefs.getInt(arrayName + "_size", 0);
		int array[] = new int[size];
		for(int i=0;i<size;i++)
			array[i] = prefs.getInt(arrayName + "_" + i, 0);
		return array;
	}
	/**
	 * Capitalise the first character of a string
	 * @param str string to capitalise
	 * @return capitalised string, empty string for null or empty input
	 */
	public static String capitalize (String str){
		// Uses the default locale for upper-casing.
		if (str == null || str.isEmpty()) {
			return "";
		} else {
			return str.substring(0, 1).toUpperCase() + str.substring(1);
		}
	}
	/**
	 * Utility method to set the locale of the context's resources
	 * @param context - calling context
	 * @param lang - two-letter language code
	 */
	public static void setLocale(Context context, String lang) {
		Locale myLocale = new Locale(lang);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Configuration conf = context.getResources().getConfiguration();
		// Changes the shared configuration object in place, then pushes it back to the resources.
		conf.locale = myLocale;
		context.getResources().updateConfiguration(conf, dm);
	}
	/**
	 * Checks whether horizontal version of application is installed
	 * @param context
	 * @return true if application is installed, false otherwise
	 */
	public static boolean isHorizontalAppInstalled(Context context){
		PackageManager manager = context.getPackageManager();
		try{
			manager.getPackageInfo("ru.rp5.rp5weatherhorizontal", PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
	/**
	 * checks whether time supplied is in between cloud forecasts for specified day
	 * @param weatherData including high cloud forecast for the beginning and the end of the day 
	 * @param timeInMillis time in milliseconds
	 * @return boolean true if supplied time in between cloud forecasts
	 */
	public static boolean isDaytime(WeatherData weatherData, long timeInMillis){
		ArrayList<ArrayList<ArrayList<WeatherData>>> dates = weatherData.dayGroups;
		for (int dayNumber = 0; dayNumber < dates.toArray().length; dayNumber++) {
			// Each day needs at least 13 subgroups; subgroup 12 holds the sun times. The first entry
			// with nonzero start and end decides the result. Start and end are in seconds.
			for(int entry = 0; entry < dates.get(dayNumber).get(12).toArray().length; entry++){
				long end = dates.get(dayNumber).get(12).get(entry).timeRange.getEnd();
				long start = dates.get(dayNumber).get(12).get(entry).timeRange.getStart();
				if(start != 0 && end !=0){
					// Start values 462 and 463 are always counted as daytime.
					return (timeInMillis >= start * 1000 && timeInMillis < end * 1000) || start == 462 || start == 463;
				}
			}
		}
		return false;
	}
	/**
	 * Checks whether String in question is pointing to valid image
	 * @param imageFullPath
	 * @return true if the file can be decoded as an image
	 */
	public static Boolean isValidImage(String imageFullPath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image bounds without allocating pixels; outWidth and outHeight stay -1
		// when decoding fails.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFullPath, options);

		return options.outWidth != -1 && options.outHeight != -1;
	}
	/**
	 *  Simple i level logging
	 * @param string string to log
	 */
	public static void logInfo(String string){
		Log.i(AppConfig.logInfoPrefix, string);
	}
	/**
	 * Utility method to cut down address length if possible
	 */
	public static String abbreviateAddress(String address){
		// Words are Cyrillic; each replacement runs only when the whole address matches its
		// pattern. The district pattern matches only at the end or before a period.
		String temp = replaceIfMatches(address, ".+\\s[оО]бласть.+", "[оО]бласть", "обл.");
		return replaceIfMatches(temp, ".+\\s[рР]айон(//s|$|\\.)", "[рР]айон", "р-н");
	}
	
	/**
	 * Private method that converts the first character of supplied string to uppercase
	 * @param s string to capitalize
	 * @return capitalized string
	 */
	private static String capitalizeFirst(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Returns the same instance when already upper case.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		} 
	}

}
