/*
 * Picks and caches a background image for one city. The constructor loads the city's weather, then
 * resolveBackground decides day or night from the forecast's sunrise and sunset. It takes a file
 * name from the forecast's name or label array and either reuses a valid file in the backgrounds
 * folder or downloads and saves one. getPath returns the chosen path, or null for the bundled
 * default, and a preference under each file name holds the index the file was saved with.
 */
package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;

public class BackgroundCache {

	private WeatherData forecast = null;
	private long timestamp = 0;
	private String path = null;
	private int cityId = 0;
	private String backgroundDir = "/backgrounds/";

	public BackgroundCache(Context context, int cityIndex, int imageIndex, int[] ids, long timestamp) {
		try {
			
			// The id comes from ids at the index that AppUtils.clampIndex gives for cityIndex.
			this.cityId = ids[AppUtils.clampIndex(ids, cityIndex)];
			this.forecast = new WeatherLoader(context, this.cityId, true, false, "").getWeather();
			this.timestamp = timestamp;

		} catch (JSONException e) {
		}

		// If loading failed, forecast stays null and the path stays null (the bundled image).
		if (this.forecast != null) {
			this.setPath(resolveBackground(imageIndex, context));
		}

	}

	/**
	 * Returns 0 for a name never stored.
	 */
	private int readStoredInt(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}

	private String resolveBackground(int imageIndex, Context context) {
		String path = null;
		// Stored under each image name on download. A later mismatch deletes the file and forces a
		// new download.
		int hash = this.forecast.textArrays.getIndex();
		if (this.forecast.textArrays.getNames() != null && this.forecast.textArrays.getLabels() != null) {
			try {

				long sunrise = 0;
				long sunset = 0;

				ArrayList<ArrayList<ArrayList<WeatherData>>> dayGroups = this.forecast.dayGroups;
				// Reverses the forecast's own list in place, so any other holder of dayGroups sees
				// the new order.
				Collections.reverse(dayGroups);
				String newName;
				
				for (int j = 0; j < dayGroups.toArray().length; j++) {
					for (int i = 0; i < dayGroups.get(j).get(j).toArray().length; i++) {
						long time = dayGroups.get(j).get(j).get(i).updateInfo.getUpdateTime();
						// The first entry whose update time, in seconds scaled to ms, is before
						// timestamp supplies sunrise and sunset from list 12 at the same index. If
						// none matches, the last entry of the walk supplies them.
						if( timestamp > time * 1000 && sunset == 0){
							sunrise = dayGroups.get(j).get(12).get(i).timeRange.getStart();
							sunset = dayGroups.get(j).get(12).get(i).timeRange.getEnd();
						}
						if(j == dayGroups.toArray().length-1 && i ==dayGroups.get(j).get(j).toArray().length-1 && sunset == 0){
							sunrise = dayGroups.get(j).get(12).get(i).timeRange.getStart();
							sunset = dayGroups.get(j).get(12).get(i).timeRange.getEnd();
						}
					}
				}

				// No sunset found is treated as no data, so the background falls back to the
				// default.
				if(sunset == 0){
					return null;
				}
				
				// Night is outside sunrise..sunset (the 462/463 markers count as day, as in AppUtils.isDaytime).
				if (!((timestamp >= sunrise*1000 && timestamp < sunset*1000)|| sunrise == 462 || sunrise == 463)) {
					// With sunrise 1000 s and sunset 2000 s, timestamp 1500000 ms is day and takes
					// labels[imageIndex], while 2500000 ms takes names[imageIndex].
					newName = forecast.textArrays.getNames()[imageIndex];
				} else {
					
					newName = forecast.textArrays.getLabels()[imageIndex];
				}


				if(newName == null){
					return  null;
				}
				
				// Slashes become underscores, so "a/b.jpg" is kept as a_b.jpg in the backgrounds
				// folder.
				File file = new File(getStorageDir(context) + "/backgrounds", sanitizeName(newName));
				
				String sdCardPath = getStorageDir(context) + backgroundDir + sanitizeName(newName);
				// файл устарел, пуст или повреждён — удаляем
				if  ((hash != readStoredInt(context, newName)|| file.length() == 0 || !AppUtils.isValidImage(sdCardPath))
						&& file.exists()) {
						file.delete();
				}
				
				if (!file.exists() && NetworkUtil.isNetworkAvailable(context)) {
					// The index is stored before the download. A failed download leaves no file,
					// so the next call tries again.
					storeInt(context, hash, newName);
					URL url;
					InputStream inSt;
					url = new URL(AppConfig.serverUrlRu +AppConfig.cityCode+"/"+newName);
					inSt = url.openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(inSt);
					path = saveBitmap(bitmap, sanitizeName(newName), context);
					return path;
				} else {
					// With no network and no file, control falls through and returns null.
					if(file.exists()){
						String indir = getStorageDir(context) + backgroundDir +sanitizeName(newName);
						if(AppUtils.isValidImage(indir)){
							path  = indir;
							return path;
						}
						return null;
					}
				}
				
			} catch (MalformedURLException e) {
				path = null;
			} catch (IOException e) {
				path = null;
			}catch (Exception e) {
				// Any failure here, including an index past a list's end, yields null and the
				// default image.
				path = null;	
			}
		}
		return path;
	}

	private String getStorageDir(Context context) {
		String res;
		// Uses the app's external files dir when storage is mounted, else the internal one. This
		// is decided on every call, so a storage state change moves where files are looked for.
		if (isExternalReadable() && isExternalMounted()) {
			res = context.getExternalFilesDir(null).getAbsolutePath();
		} else {
			res = context.getFilesDir().getAbsolutePath();
		}
		return res;

	}

	private String saveBitmap(Bitmap bmp, String name, Context context) {
		File file = new File(getStorageDir(context) + "/backgrounds");
		if (!file.exists()) {
			file.mkdirs();
		}
		File f = new File(file, name);
		try {
			// Writes JPEG at quality 70 whatever the downloaded format, under the sanitized name.
			FileOutputStream fos = new FileOutputStream(f);
			// A bitmap that failed to decode (null) or a stream error gives no path.
			bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			return null;
		}
		return getStorageDir(context) + backgroundDir + name;

	}

	/**
	 * Argument order is value before key.
	 */
	private void storeInt(Context context, int value, String key) {
		SharedPreferences prefs = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private String sanitizeName(String name) {
		return name.replaceAll("/", "_");
	}

	private boolean isExternalMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isExternalReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
