/*
 * Shows a notice about another app, with the layout and message chosen by whether that app is
 * installed, and offers two links to get it; tapping the header closes the screen.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;

public class ScreenOldApp extends Activity {
	Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();

		String msg;
		if (AppUtils.isHorizontalAppInstalled(appContext)) {
			msg = appContext.getResources().getString(R.string.open_new_app);
			setContentView(R.layout.screen_app_old_installed);
		} else {
			msg = appContext.getResources().getString(R.string.load_new_app);
			setContentView(R.layout.screen_app_old_not_installed);
		}

		// Newlines are removed so the title wraps only where the view needs to.
		msg = msg.replace("\n", "");

		final LinearLayout headerForm = findViewById(R.id.header_form);

		final TextView titleView = findViewById(R.id.new_app_title);
		titleView.setText(msg);

		// Posted so the line count is read after layout; if the title wraps, the header grows to
		// 48 dp.
		titleView.post(new Runnable() {
			@Override
			public void run() {
				if (titleView.getLineCount() > 1) {
					headerForm.getLayoutParams().height = (int) AppUtils.dpToPx(
							48, appContext);
					headerForm.requestLayout();
				}
			}
		});

		findViewById(R.id.header_form).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	/**
	 * The View parameter fits a layout onClick handler; each method opens its link in whatever app
	 * handles ACTION_VIEW.
	 */
	public void downloadApk(View v) {
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse("https://downloads.example/source/new/weatherapp.apk")));
	}

	public void downloadGooglePlay(View v) {
		startActivity(new Intent(
				android.content.Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE_ID")));
	}
}
