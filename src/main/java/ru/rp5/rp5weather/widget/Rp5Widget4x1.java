/*
 * Large-layout widget provider; constructing it sets the shared static layoutId and isLarge.
 */
package ru.rp5.rp5weather.widget;

import ru.rp5.rp5weather.R;

public class Rp5Widget4x1 extends BaseRp5Widget {
	
	public Rp5Widget4x1() {
		super();
		layoutId = R.layout.rp5_widget_large;
		isLarge = true;
		isXMedium = false;
		isMedium = false;
		isSmall = false;
	}
	
}
