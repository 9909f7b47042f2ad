/*
 * Hosts the main pager of weather pages, one per saved point, with a drawer and an ad banner.
 * onCreate fills shared settings if needed, starts the background service, works out the point
 * count and the page to show, and records LAST_HOME. Each resume after the first decides whether
 * to rebuild: it rebuilds when more than MAX_TIMEOUT minutes have passed since LAST_HOME, or when
 * another screen has set reloadOnResume. Every rebuild clears the per-point state in AppConfig
 * before notifying the adapter. Pull-to-refresh rebuilds with the page cache off.
 */
package ru.rp5.rp5weather.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.extras.PullToRefreshViewPager;

import java.util.TimeZone;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.NetworkUtil;
import ru.rp5.rp5weather.loader.ScreenPagerAdapter;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.Icon;
import ru.rp5.rp5weather.service.Rp5Assistant;
import ru.rp5.rp5weather.view.DrawerNavigator;

public class AppWeatherScreen extends FragmentActivity implements
		PullToRefreshBase.OnRefreshListener<ViewPager> {
	/**
	 * Compared in milliseconds: 7 * 60 * 1000 = 420000.
	 */
	private static final int MAX_TIMEOUT = 7; // 7 minutes
	/**
	 * Static so other classes can reach the current pager, adapter and drawer; instance is set at
	 * the end of onCreate.
	 */
	public static PullToRefreshViewPager pullRefreshPager;
	public static ScreenPagerAdapter pagerAdapter;

	public static DrawerLayout drawerLayout;
	public static ListView drawerList;
	public static ViewPager viewPager;
	public static AppWeatherScreen instance = null;
	private Context appContext;
	private PublisherAdView adView;
	private RelativeLayout adContainer;

	/**
	 * Ads are shown only while isDataLoaded is false and autoRefresh is true. Otherwise the ad
	 * view loses its listener, is destroyed and its container is hidden.
	 */
	private void updateAds() {
		if (!AppConfig.isDataLoaded && AppConfig.autoRefresh) {
			adContainer.setVisibility(View.VISIBLE);
			adView.loadAd(new PublisherAdRequest.Builder().build());
		} else {
			adView.setAdListener(null);
			adView.destroy();

			adContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Stays true until the first onResume ends, so that resume skips the rebuild logic for pages
	 * onCreate has just built.
	 */
	private volatile boolean firstRun = true;

	private boolean isFirstRun() {
		return firstRun;
	}

	/**
	 * Recycles each icon bitmap that is still live and drops its reference, then empties the
	 * shared list.
	 */
	private void recycleBitmaps() {
		for (Icon icon : AppConfig.loadedIcons) {
			if (icon.bitmap != null && !icon.bitmap.isRecycled()) {
				icon.bitmap.recycle();
				icon.bitmap = null;
			}
		}

		AppConfig.loadedIcons.clear();
	}

	/**
	 * Clears the shared state that pages fill while loading, so the following notifyDataSetChanged
	 * builds the pages from scratch; it also clears reloadOnResume.
	 */
	private void resetPointState() {
		AppConfig.loadedPageCount = 0;

		// Offset is screen width less 123 dp; for example, with screenWidth 1080 and 123 dp at 369
		// px it is 711.
		AppConfig.dayScrollOffset = AppConfig.screenWidth
				- Math.round(AppUtils.dpToPx(123f, appContext));

		AppConfig.workerThreads.clear();
		AppConfig.textViewsByDay.clear();
		AppConfig.dayOffsets.clear();
		AppConfig.reloadOnResume = false;

		recycleBitmaps();
	}

	private void updateScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		AppConfig.screenWidth = size.y;
		AppConfig.screenHeight = size.x;

		AppConfig.dayScrollOffset = AppConfig.screenWidth
				- Math.round(AppUtils.dpToPx(123f, appContext));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes UTC the default time zone for the whole process, so later date handling that names
		// no zone uses UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		appContext = getApplicationContext();

		// Values that are already set, for example by StartUp, are kept.
		if (AppConfig.settings == null) {
			AppConfig.settings = appContext.getSharedPreferences(
					"RP5_APP_SETTINGS", Context.MODE_PRIVATE);
			AppConfig.settingsEditor = AppConfig.settings.edit();
			AppConfig.isDataLoaded = NetworkUtil.isNetworkAvailable(appContext);
			AppConfig.locale = appContext.getResources().getConfiguration().locale;
		}
		int[] ids = AppUtils.loadIntArray("IDS", appContext);

		if (!Rp5Assistant.running) {
			Intent svcIntent = new Intent(appContext, Rp5Assistant.class);
			appContext.startService(svcIntent);
		}

		Intent coreIntent = getIntent();
		boolean firstLaunch = coreIntent.getBooleanExtra("first_launch", false);

		// On a first launch pointCount is fixed at 1 and ids stay as loaded; otherwise pointCount
		// is the length of the array that saveNonZeroIds returns.
		if (firstLaunch) {
			AppConfig.pointCount = 1;
		} else {
			ids = AppUtils.saveNonZeroIds(appContext, ids);
			AppConfig.pointCount = ids.length;
		}

		int pointIdFromIntent = coreIntent.getIntExtra("POINT_ID", 0);

		// currentPosition becomes the index of the requested point. If the point is absent, currentPosition
		// keeps its old value. If it appears twice, the last match wins.
		if (pointIdFromIntent != 0) {
			int i = 0;
			for (int pid : ids) {
				if (pointIdFromIntent == pid) {
					AppConfig.currentPosition = i;
				}

				i++;
			}

		} else {
			AppConfig.currentPosition = AppConfig.settings.getInt("POSITION", 0);
		}

		updateScreenSize();

		// Baseline for the MAX_TIMEOUT check in onResume.
		AppConfig.settingsEditor.putLong("LAST_HOME",
				System.currentTimeMillis());
		AppConfig.settingsEditor.commit();

		setContentView(R.layout.rp5_app_weather_screen);

		adView = findViewById(R.id.adView);
		adContainer = findViewById(R.id.ads);
		updateAds();

		pullRefreshPager = findViewById(R.id.pager);
		pullRefreshPager.setOnRefreshListener(this);
		pullRefreshPager.onRefreshComplete();

		viewPager = pullRefreshPager.getRefreshableView();

		pagerAdapter = new ScreenPagerAdapter(getFragmentManager());
		// Keeps up to five pages on each side of the current one alive instead of rebuilding them
		// on swipe.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(AppConfig.currentPosition);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// Remembers the selected page
			@Override
			public void onPageSelected(int position) {
				AppConfig.currentPosition = position;
				// Persisted on every page change, so a later launch without POINT_ID reopens this
				// page.
				AppConfig.settingsEditor.putInt("POSITION", position);
				AppConfig.settingsEditor.commit();
			}
		});

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerList = findViewById(R.id.drawer);

		DrawerNavigator.getInstance(appContext, drawerLayout, drawerList)
				.refresh();

		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Tears down ads and shared state, resets the position to 0, then ends the whole process
		// with System.exit(0).
		adView.destroy();
		super.onDestroy();
		AppConfig.currentPosition = 0;
		resetPointState();
		System.gc();
		System.exit(0);
	}

	// Pull-to-refresh callback: reloads all pages
	@Override
	public void onRefresh(PullToRefreshBase<ViewPager> refreshView) {
		// Same rebuild as a timed-out resume but with the page cache off; the next onResume turns
		// the cache on again.
		resetPointState();
		WeatherPageFragment.cacheEnabled = false;
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.invalidate();
		viewPager.setCurrentItem(AppConfig.currentPosition);

		DrawerNavigator.getInstance(appContext, drawerLayout, drawerList)
				.refresh();
		refreshView.onRefreshComplete();
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		long lastHome = 0L;
		super.onResume();
		AppUtils.setLocale(appContext, AppUtils.getLocale(appContext));
		AppConfig.isDataLoaded = NetworkUtil.isNetworkAvailable(appContext);

		int[] ids = AppUtils.loadIntArray("IDS", appContext);
		AppConfig.pointCount = ids.length;

		// With no nonzero IDs left, the saved position is reset and the screen finishes; finish()
		// returns, so the code below still runs with lastHome at 0.
		if (AppUtils.saveNonZeroIds(appContext,
				AppUtils.loadIntArray("IDS", appContext)).length == 0) {

			AppConfig.settingsEditor.putInt("POSITION", 0);
			AppConfig.settingsEditor.commit();

			resetPointState();
			finish();
		} else {
			lastHome = AppConfig.settings.getLong("LAST_HOME", 0);
		}

		// Cache is on by default for each resume; only the reload branch below or a
		// pull-to-refresh turns it off.
		WeatherPageFragment.cacheEnabled = true;

		if (pagerAdapter != null && !isFirstRun()) {
			// Example: resumed 8 minutes after LAST_HOME, 480000 > 420000, and with no reload
			// pending the pages are rebuilt and LAST_HOME moves to now. LAST_HOME is only moved
			// here and in onCreate, so the time counts from the last rebuild, not from the last
			// pause.
			if ((System.currentTimeMillis() - lastHome) > MAX_TIMEOUT * 60 * 1000
					&& !AppConfig.reloadOnResume) {
				resetPointState();
				viewPager.getAdapter().notifyDataSetChanged();
				viewPager.invalidate();
				viewPager.setCurrentItem(AppConfig.currentPosition);
				AppConfig.settingsEditor.putLong("LAST_HOME",
						System.currentTimeMillis());
				AppConfig.settingsEditor.commit();
			} else if (AppConfig.reloadOnResume) {
				resetPointState();
				// Only reloadReason 300 or 999999 turns the cache off for this rebuild. The value is
				// then cleared so later resumes don't repeat it.
				if (AppConfig.reloadReason == 300
						|| AppConfig.reloadReason == 999999) {
					WeatherPageFragment.cacheEnabled = false;
					AppConfig.reloadReason = 0;
				}

				viewPager.getAdapter().notifyDataSetChanged();
				viewPager.invalidate();
				viewPager.setCurrentItem(AppConfig.currentPosition);
			}
		}

		updateAds();

		DrawerNavigator.getInstance(appContext, drawerLayout, drawerList)
				.refresh();

		firstRun = false;
		AppConfig.savedScrollY = 0;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
