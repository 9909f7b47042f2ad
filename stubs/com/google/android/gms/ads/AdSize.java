/*
 * Stand-in for the ad service's AdSize (com.google.android.gms.ads): the ad library is not served. Only the
 * smart banner, whose height follows the screen height: 32 dp up to 400 dp, 50 dp up to 720 dp, else 90 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}

	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float screenDp = metrics.heightPixels / metrics.density;
		int dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
		return (int) (dp * metrics.density + 0.5f);
	}
}
