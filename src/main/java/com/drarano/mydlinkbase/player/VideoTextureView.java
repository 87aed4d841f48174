/*
 * Keeps rect centred in the view at the video's width-to-height ratio, refitting it both when a
 * ratio is given and whenever the view is resized.
 */
package com.drarano.mydlinkbase.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

/** The texture live video is drawn on; rect is the area the picture fills, kept to the video's ratio. */
public class VideoTextureView extends TextureView {
	public Rect rect = new Rect();
	/**
	 * Stays 0 until setVideoWidthHeightRatio is called, and fitRect treats 0 as "fill the whole
	 * view".
	 */
	private float ratio;

	public VideoTextureView(Context context) {
		super(context);
	}

	public VideoTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoWidthHeightRatio(float ratio, int videoWidth, int videoHeight) {
		this.ratio = ratio;
		fitRect(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitRect(w, h);
	}

	/**
	 * Example: a 1000x1000 view with ratio 16/9 (about 1.778) has w/h = 1, which is not above the
	 * ratio. So ph = 562 and rect becomes (0, 219, 1000, 781).
	 */
	private void fitRect(int w, int h) {
		// Zero height, before layout, also fills the view, so no division by zero happens below.
		if (ratio <= 0 || h == 0) {
			rect.set(0, 0, w, h);
		} else if ((float) w / h > ratio) {
			int pw = (int) (h * ratio);
			rect.set((w - pw) / 2, 0, (w + pw) / 2, h);
		} else {
			int ph = (int) (w / ratio);
			rect.set(0, (h - ph) / 2, w, (h + ph) / 2);
		}
	}
}
