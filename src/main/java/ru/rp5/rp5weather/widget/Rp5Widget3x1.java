/*
 * Xmedium-layout widget provider; constructing it sets the shared static layoutId and isXMedium.
 */
package ru.rp5.rp5weather.widget;

import ru.rp5.rp5weather.R;

public class Rp5Widget3x1 extends BaseRp5Widget {
	
	public Rp5Widget3x1() {
		super();
		layoutId = R.layout.rp5_widget_xmedium;
		isLarge = false;
		isXMedium = true;
		isMedium = false;
		isSmall = false;
	}
	
}
