/*
 * Two callbacks, each given the WheelView, for scrolling start and finish.
 */
package com.drarano.mydlink.gui.component;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);
	
	void onScrollingFinished(WheelView wheel);
}
