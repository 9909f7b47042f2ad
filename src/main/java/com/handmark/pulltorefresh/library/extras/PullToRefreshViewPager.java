/*
 * Puts a ViewPager inside the pull-to-refresh base, which builds it through createRefreshableView
 * and asks the two ready checks whether a vertical pull may begin at the start or at the end.
 */
package com.handmark.pulltorefresh.library.extras;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager>{

	public PullToRefreshViewPager(Context context) {
		super(context);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		return createViewPager(context, attrs);
	}

	/**
	 * Overridable hook that sets the library's viewpager id on the new pager so it can be found by
	 * id.
	 */
	protected ViewPager createViewPager(Context context, AttributeSet attrs) {
		ViewPager vp = new ViewPager(context, attrs);
		vp.setId(com.handmark.pulltorefresh.library.R.id.viewpager);
		return vp;
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}
	
	@Override
	protected boolean isReadyForPullEnd() {
		final ViewPager viewPager = getRefreshableView();
		PagerAdapter adapter = viewPager.getAdapter();
		// If we're viewing the last page
		if (null != adapter) {
			// Ready only on the last page: with 3 pages, item 2 qualifies. An empty adapter gives
			// a target of -1.
			return viewPager.getCurrentItem() == adapter.getCount() - 1;
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullStart() {
		final ViewPager viewPager = getRefreshableView();
		// Any attached adapter allows a start pull on every page, and no adapter blocks it.
		if (null != viewPager.getAdapter()) {
			return true;
		}
		return false;
	}

}
