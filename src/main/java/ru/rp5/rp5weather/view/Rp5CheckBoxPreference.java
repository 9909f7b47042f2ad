/*
 * A checkbox preference whose bound row shows the title and summary in Roboto Light loaded from
 * assets, with the summary in white.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class Rp5CheckBoxPreference extends CheckBoxPreference {


	public Rp5CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public Rp5CheckBoxPreference(Context context) {
		super(context);
	}


	@Override
    protected void onBindView(View view) {
            super.onBindView(view);
	
            // The font is loaded from assets again each time a row is bound.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
            TextView title = view.findViewById(android.R.id.title);
            TextView summary = view.findViewById(android.R.id.summary);
            title.setTypeface(tf);
			
            summary.setTypeface(tf);
            summary.setTextColor(Color.parseColor("#ffffff"));

	}

}
