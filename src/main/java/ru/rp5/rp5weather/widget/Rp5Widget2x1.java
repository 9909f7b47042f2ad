/*
 * Medium-layout widget provider; constructing it sets the shared static layoutId and isMedium.
 */
package ru.rp5.rp5weather.widget;

import ru.rp5.rp5weather.R;

public class Rp5Widget2x1 extends BaseRp5Widget {
	
	public Rp5Widget2x1() {
		super();
		layoutId = R.layout.rp5_widget_medium;
		isLarge = false;
		isXMedium = false;
		isMedium = true;
		isSmall = false;
	}
	
}
