package ru.rp5.rp5weather.loader;

import android.app.Fragment;
import android.app.FragmentManager;

import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.screen.WeatherPageFragment;

/**
 * Adapter used for a PageViewer object.
 */
public class ScreenPagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {

    /**
     * Creates ScreenPagerAdapter object.
     * @param fm current fragment manager
     */
    public ScreenPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // item position: -2 means the page is always recreated
    @Override
    public int getItemPosition(Object object) {
        // -2 is the ViewPager "position none" value, so every page is rebuilt when the data set
        // changes.
        return POSITION_NONE;
    }

    // page for the given index
    @Override
    public Fragment getItem(int index) {
        // Pages are 1-based: index 0 creates page 1.
        return WeatherPageFragment.newInstance(index + 1);
    }

    // page count
    @Override
    public int getCount() {
        // The page count follows pointCount and must be current before the adapter is notified
        // of changes.
        return AppConfig.pointCount;
    }

}
