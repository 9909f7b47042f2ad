/*
 * A list preference that styles its row and replaces the stock dialog with one built here.
 * onBindView sets Roboto Light and colours the summary grey when disabled or blue when enabled;
 * when the summary equals the first cloud-cover name, it shows "%" instead. showDialog builds an
 * AlertDialog with a custom title block, adding an italic caption and tighter padding only for the
 * style preference. ListPreference then adds its entries through onPrepareDialogBuilder. onClick
 * closes the dialog after the base class has handled the choice.
 */
package ru.rp5.rp5weather.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;

public class Rp5ListPreference extends ListPreference {

	/**
	 * Rebuilt on every showDialog call.
	 */
	private AlertDialog.Builder dialogBuilder;

	public Rp5ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Rp5ListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
		TextView title = view.findViewById(android.R.id.title);
		TextView summary = view.findViewById(android.R.id.summary);
		Log.d(AppConfig.logInfoPrefix, ""+title.getText());
		title.setTypeface(tf);
		summary.setTypeface(tf);
		// The bound row's enabled state picks the colour: grey when disabled, blue when enabled.
		if(!view.isEnabled()){
			summary.setTextColor(Color.parseColor("#4d4d4d"));
		}
		else{
			summary.setTextColor(Color.rgb(0, 153, 204));
		}

		String [] cloudCover = getContext().getResources().getStringArray(R.array.cloud_cover_names);
		// When the summary equals the first cloud-cover name, the row shows "%" instead.
		if((cloudCover.length>0) && (cloudCover[0].equals(summary.getText()))){
			summary.setText("%");
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// A tapped entry closes the dialog here: this dialog is not the one the base class would dismiss.
		dialog.dismiss();
	}

	@Override
	protected void showDialog(Bundle state) {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
		Context context = getContext();
		int paddingLeft = (int)AppUtils.dpToPx(15, context);
		int paddingTop = (int)AppUtils.dpToPx(15, context);
		int paddingRight = (int)AppUtils.dpToPx(5, context);
		int paddingBottom = (int)AppUtils.dpToPx(15, context);
		// Only the style preference gets 5 dp top and bottom padding instead of 15 dp.
		if (getTitle().equals(context.getResources().getString(R.string.preferences_style_title))) {
			paddingLeft = (int) AppUtils.dpToPx(15, context);
			paddingTop = (int) AppUtils.dpToPx(5, context);
			paddingRight = (int) AppUtils.dpToPx(5, context);
			paddingBottom = (int) AppUtils.dpToPx(5, context);
		}
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout dialogTitle = new LinearLayout(context);

		dialogTitle.setLayoutParams(layout);
		dialogTitle.setOrientation(LinearLayout.VERTICAL);
		dialogTitle.setPadding(paddingLeft,paddingTop, paddingRight,paddingBottom);

		TextView title = new TextView(context);
		title.setText(getTitle());
		title.setTextSize(20);
		title.setTextColor(Color.parseColor("#32b9e9"));

		TextView caption = new TextView(context);
		caption.setText(R.string.preferences_style_dialog_title);
		caption.setTypeface(tf, Typeface.ITALIC);
		caption.setTextSize(14);
		caption.setTextColor(Color.parseColor("#32b9e9"));

		dialogTitle.addView(title);

		if (getTitle().equals(context.getResources().getString(R.string.preferences_style_title)))
			dialogTitle.addView(caption);

		dialogBuilder = new AlertDialog.Builder(context)
				.setCustomTitle(dialogTitle)
				.setIcon(getDialogIcon())
				.setPositiveButton(getPositiveButtonText(), this)
				.setNegativeButton(getNegativeButtonText(), this);

		dialogBuilder.setMessage(getDialogMessage());
        // ListPreference fills in the single-choice entries and adjusts the buttons here, after
        // the title and buttons above are set.
        onPrepareDialogBuilder(dialogBuilder);
		Dialog dialog = dialogBuilder.create();

		// Restores dialog state, for example after a configuration change.
		if (state != null)
			dialog.onRestoreInstanceState(state);

		// With the preference as dismiss listener, DialogPreference's dismiss handling runs and
		// reports the result to onDialogClosed.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

}
