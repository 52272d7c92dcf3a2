package com.dordavia.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages stand one above the other: up and down swipes are handed to the
 * horizontal pager underneath with x and y swapped, and each page is drawn below the one before.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Swaps x and y, scaled to the other side; a second call undoes the first. */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The pages themselves get the touch as it was.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// A page laid out one width to the right of the scroll position is drawn one height below.
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			int fromScroll = page.getLeft() - getScrollX();
			page.setTranslationX(-fromScroll);
			page.setTranslationY((float) fromScroll * getHeight() / getWidth());
		}
	}
}
