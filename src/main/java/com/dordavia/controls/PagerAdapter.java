package com.dordavia.controls;

/**
 * The adapter of a VerticalViewPager: the support library's PagerAdapter, whose pager it builds on.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
