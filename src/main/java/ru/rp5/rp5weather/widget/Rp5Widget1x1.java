/*
 * Small-layout widget provider; constructing it sets the shared static layoutId and isSmall.
 */
package ru.rp5.rp5weather.widget;

import ru.rp5.rp5weather.R;

public class Rp5Widget1x1 extends BaseRp5Widget {
	
	public Rp5Widget1x1() {
		super();
		layoutId = R.layout.rp5_widget_small;
		isLarge = false;
		isXMedium = false;
		isMedium = false;
		isSmall = true;
	}
	
}
