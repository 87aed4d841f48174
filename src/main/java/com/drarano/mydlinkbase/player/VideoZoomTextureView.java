/*
 * Adds nothing to VideoTextureView: both constructors pass straight to it, so the picture area and
 * its ratio fitting are inherited unchanged.
 */
package com.drarano.mydlinkbase.player;

import android.content.Context;
import android.util.AttributeSet;

/** The live-view texture of the camera screens. */
public class VideoZoomTextureView extends VideoTextureView {

	public VideoZoomTextureView(Context context) {
		super(context);
	}

	public VideoZoomTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
