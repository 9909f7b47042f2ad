/*
 * Loads one page's background on the thread that runs it. BackgroundCache resolves a file path,
 * and the bitmap is decoded from that file or from the bundled bg2 drawable. The result is
 * recorded in AppConfig.loadedIcons and then posted to the UI thread, which fills the background
 * view and a blurred thumbnail.
 */
package ru.rp5.rp5weather.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import jp.wasabeef.blurry.Blurry;
import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.Icon;

public class BackgroundLoader implements Runnable {

	private Context context;
	private int position;
	private ImageView background, thumbnail;
	private long timestamp;
	private Activity activity;
	private int[] ids ;

	public BackgroundLoader(Context ctx, int position, int[] ids,long timestamp, Activity activity,
			ImageView bg, ImageView th) {
		this.context = ctx;
		this.position = position;
		this.ids = ids;
		this.timestamp = timestamp;
		this.activity = activity;
		this.background = bg;
		this.thumbnail = th;
	}

	@Override
	public void run() {
		// The image index counts from the end: with 5 ids, position 0 uses image 4 and position 4
		// uses image 0.
		BackgroundCache bc = new BackgroundCache(context, position, ids.length - position -1, ids, timestamp);
		String path = bc.getPath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		o.outWidth = AppConfig.screenHeight;
		o.outHeight = AppConfig.screenWidth;

		final Icon icon = new Icon();
		icon.resourceId = position;
		icon.animated = false;
		if (path != null) {
			icon.bitmap = BitmapFactory.decodeFile(path, o);
		} else {
			icon.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg2);
		}
		// Recorded even when decoding gave a null bitmap. resourceId carries the page position.
		AppConfig.loadedIcons.add(icon);

		// With no activity the icon is only recorded and no view changes.
		if(activity != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (background != null && thumbnail != null && icon.bitmap != null) {
						background.setImageBitmap(icon.bitmap);
						Blurry.with(context).radius(20).from(icon.bitmap).into(thumbnail);
						// Only the page equal to currentPosition fades in, over 500 ms after a 500 ms
						// delay.
						if (AppConfig.currentPosition == position) {
							background.setAlpha(0f);
							background.animate().setDuration(500).setStartDelay(500).alpha(1.0f);
						}
					}
				}

			});
		}
	}
	
}
