/*
 * A preference category header drawn on a dark grey background at a height of 40 dp. It uses the
 * CodeFont text appearance with Roboto Light from assets and does not force capitals.
 */
package ru.rp5.rp5weather.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;

public class Rp5PreferenceCategory extends PreferenceCategory {

	public Rp5PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public Rp5PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public Rp5PreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
		TextView title = view.findViewById(android.R.id.title);
		title.setBackgroundColor(Color.rgb(34, 34, 34));
		// 40 dp is converted to pixels for this device before it is set as the height.
		title.setHeight((int)(AppUtils.dpToPx(40, getContext())));
		title.setAllCaps(false);
		// Applied before setTypeface, so a typeface set by the style cannot replace the asset
		// font.
		title.setTextAppearance(getContext(), R.style.CodeFont);
		title.setTypeface(tf);


	}

}
