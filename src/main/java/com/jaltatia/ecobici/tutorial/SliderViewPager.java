/*
 * A ViewPager whose swiping can be switched on or off at runtime through setEnableSlider.
 */
package com.jaltatia.ecobici.tutorial;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SliderViewPager extends ViewPager {

	private boolean sliderEnabled = true;

	public SliderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The superclass still sees each event, but its answer is discarded. While enabled, the
		// pager claims every touch from its children; while disabled, it claims none.
		super.onInterceptTouchEvent(event);

		return this.sliderEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Switched off, the pager does not drag on touches its children leave unconsumed either.
		return this.sliderEnabled && super.onTouchEvent(event);
	}

	public void setEnableSlider(boolean enable) {
		this.sliderEnabled = enable;
	}
}
