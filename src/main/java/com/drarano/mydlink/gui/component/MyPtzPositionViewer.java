/*
 * Draws a pan/tilt position indicator as stacked images in a FrameLayout: a transparent frame, a
 * white area centred in it, and two marker views placed using the small bitmap's size. All
 * placement is done through top-left margins computed from the decoded bitmap sizes. Callers
 * supply the pan and tilt range with setSize; moveToDegree then clamps a reading, maps it to pixel
 * margins inside the white area and moves a marker there. moveRedSmallView instead shifts a marker
 * by pixel deltas, and getXMoveScale and getYMoveScale report the second marker's offset as a
 * fraction of its travel.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PtzUtil;

public class MyPtzPositionViewer extends FrameLayout {
	/**
	 * 0x80000000 is Integer.MIN_VALUE; pan and tilt start at it, and getPanPosition and
	 * getTiltPosition return it until setPosition or moveToDegree stores a value.
	 */
	public static final int PTZ_ERROR_PAN = 0x80000000;
	public static final int PTZ_ERROR_TILT = 0x80000000;

	/* bitmap sizes */
	private int smallWidth;
	private int smallHeigh;
	private int transparentWidth;
	private int transparentHeigh;
	private int whiteWidth;
	private int whiteHeigh;

	/* pan and tilt */
	private int panMax;
	private int panMin;
	private int tiltMax;
	private int tiltMin;
	private int panSpan;
	private int tiltSpan;

	/* image */
	private ImageView smallView;
	private ImageView redSmallView;
	private ImageView transparentView;
	private ImageView whiteView;

	private Bitmap smallBitmap;
	private Bitmap transparentBitmap;
	private Bitmap whiteBitmap;

	/* ptz info */
	private int pan = PTZ_ERROR_PAN;
	private int tilt = PTZ_ERROR_TILT;

	private int redSmallMoveX;
	private int redSmallMoveY;

	public MyPtzPositionViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * The bitmap sizes must be read before the two init*Position calls, since every margin they
	 * set is derived from them.
	 */
	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mydlink_ptz_position_viewer, this);

		smallView = (ImageView) findViewById(R.id.ptz_position_small);
		redSmallView = (ImageView) findViewById(R.id.ptz_position_small_two);
		transparentView = (ImageView) findViewById(R.id.ptz_position_transparent);
		whiteView = (ImageView) findViewById(R.id.ptz_position_white);

		smallBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.liveview_pt_edge_hint_small_16_9);
		transparentBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(),
				R.drawable.liveview_pt_edge_hint_transparent_16_9);
		whiteBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.liveview_pt_edge_hint_white_16_9);

		smallWidth = smallBitmap.getWidth();
		smallHeigh = smallBitmap.getHeight();
		transparentWidth = transparentBitmap.getWidth();
		transparentHeigh = transparentBitmap.getHeight();
		whiteWidth = whiteBitmap.getWidth();
		whiteHeigh = whiteBitmap.getHeight();

		initWhiteBitMapPosition();
		initSmallBitMapPosition();
	}

	private void initWhiteBitMapPosition() {
		FrameLayout.LayoutParams surfaceParams = (LayoutParams) whiteView
				.getLayoutParams();
		surfaceParams.gravity = (Gravity.LEFT | Gravity.TOP);
		// Centres the white area in the frame, e.g. a 240-wide frame and a 200-wide white image
		// give a left margin of 20.
		surfaceParams.leftMargin = (transparentWidth - whiteWidth) / 2;
		surfaceParams.topMargin = (transparentHeigh - whiteHeigh) / 2;
		whiteView.setLayoutParams(surfaceParams);
	}

	private void initSmallBitMapPosition() {
		FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) smallView
				.getLayoutParams();
		surfaceParams.gravity = (Gravity.LEFT | Gravity.TOP);
		surfaceParams.leftMargin = (transparentWidth - smallWidth) / 2;
		surfaceParams.topMargin = (transparentHeigh - smallHeigh) / 2;
		smallView.setLayoutParams(surfaceParams);

		FrameLayout.LayoutParams surfaceParams2 = (FrameLayout.LayoutParams) redSmallView
				.getLayoutParams();
		surfaceParams2.gravity = (Gravity.LEFT | Gravity.TOP);
		surfaceParams2.leftMargin = (transparentWidth - smallWidth) / 2;
		surfaceParams2.topMargin = (transparentHeigh - smallHeigh) / 2;
		redSmallView.setLayoutParams(surfaceParams2);
	}

	public void setSize(int panMax, int panMin, int tiltMax, int tiltMin) {
		this.panMax = panMax;
		this.panMin = panMin;
		this.tiltMax = tiltMax;
		this.tiltMin = tiltMin;
		// Spans are max minus min, e.g. 170 and -170 give 340; a span of zero is what moveToDegree
		// treats as no range set.
		this.panSpan = panMax - panMin;
		this.tiltSpan = tiltMax - tiltMin;
	}

	public int getPanPosition() {
		return pan;
	}

	public int getTiltPosition() {
		return tilt;
	}

	public void setPosition(int pan, int tilt) {
		this.pan = pan;
		this.tilt = tilt;
	}

	public int getPanSpan() {
		return panSpan;
	}

	public int getTiltSpan() {
		return tiltSpan;
	}

	public void moveToDegree(int pan, int tilt, ImageView small) {
		// Both spans are 0 until setSize gives a real range, and panToX and tiltToY divide by
		// them.
		if (this.panSpan == 0 || this.tiltSpan == 0) {
			Loger.d("Have not got the ptz info, so the ptz position viewer do not change");
			return;
		}

		// Out-of-range readings are pinned to the nearest limit, and the clamped values are what
		// get stored.
		if (pan > this.panMax) {
			pan = this.panMax;
		}
		if (tilt > this.tiltMax) {
			tilt = this.tiltMax;
		}
		if (pan < this.panMin) {
			pan = this.panMin;
		}
		if (tilt < this.tiltMin) {
			tilt = this.tiltMin;
		}

		this.pan = pan;
		this.tilt = tilt;

		int x = panToX(pan);
		int y = tiltToY(tilt);

		moveToPoint(x, y, small);
	}

	public void moveToPoint(int x, int y, ImageView small) {
		FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) small
				.getLayoutParams();
		surfaceParams.gravity = (Gravity.LEFT | Gravity.TOP);
		surfaceParams.leftMargin = x;
		// Screen y grows downward, so the top margin is measured up from the lowest marker
		// position; e.g. a 140-high frame, 20-high marker and y of 30 give 90.
		surfaceParams.topMargin = (transparentHeigh - smallHeigh) - y;
		small.setLayoutParams(surfaceParams);
	}

	public void moveRedSmallView(int newX, int newY, ImageView small) {
		FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) small
				.getLayoutParams();
		int newLeftX;
		int newTopY;
		// When PtzUtil.isCameraMoveMode reports true the deltas are subtracted, so the marker
		// moves against them.
		if (PtzUtil.isCameraMoveMode(getContext())) {
			newLeftX = surfaceParams.leftMargin - newX;
			newTopY = surfaceParams.topMargin - newY;
		} else {
			newLeftX = surfaceParams.leftMargin + newX;
			newTopY = surfaceParams.topMargin + newY;
		}
		// Keeps the marker 2 pixels inside the frame: a negative result snaps to 2, and with a
		// 240-wide frame and 40-wide marker the right limit is 198.
		if (newLeftX < 0) {
			newLeftX = 2;
		}
		if (newLeftX > (transparentWidth - smallWidth - 2)) {
			newLeftX = (transparentWidth - smallWidth - 2);
		}
		if (newTopY < 0) {
			newTopY = 2;
		}
		if (newTopY > (transparentHeigh - smallHeigh - 2)) {
			newTopY = (transparentHeigh - smallHeigh - 2);
		}

		surfaceParams.gravity = (Gravity.LEFT | Gravity.TOP);
		surfaceParams.leftMargin = newLeftX;
		surfaceParams.topMargin = newTopY;
		small.setLayoutParams(surfaceParams);
	}

	/**
	 * Copies the second view's margins onto the first, so the first lands on the second's
	 * position.
	 */
	public void moveAToB(ImageView small, ImageView smallRed) {
		FrameLayout.LayoutParams s2Params = (FrameLayout.LayoutParams) smallRed
				.getLayoutParams();

		FrameLayout.LayoutParams s1Params = (FrameLayout.LayoutParams) small
				.getLayoutParams();
		s1Params.gravity = (Gravity.LEFT | Gravity.TOP);
		s1Params.leftMargin = s2Params.leftMargin;
		s1Params.topMargin = s2Params.topMargin;
		small.setLayoutParams(s1Params);
	}

	private int panToX(int pan) {
		// Maps pan linearly across the white area's free width, then offsets by the white area's
		// margin; e.g. range -100..100, pan 50, white 200, marker 40, frame 240 gives 0.75 × 160 +
		// 20 = 140.
		float panRatio = (float) (pan - panMin) / panSpan;

		return (int) ((whiteWidth - smallWidth) * panRatio) + (transparentWidth - whiteWidth) / 2;
	}

	private int tiltToY(int tilt) {
		float tiltRatio = (float) (tilt - tiltMin) / tiltSpan;

		// Same mapping vertically; moveToPoint then flips it so it is measured from the bottom.
		return (int) ((whiteHeigh - smallHeigh) * tiltRatio) + (transparentHeigh - whiteHeigh) / 2;
	}

	public void showRedSmallView() {
		redSmallView.setVisibility(RelativeLayout.VISIBLE);
	}

	public void hideRedSmallView() {
		redSmallView.setVisibility(RelativeLayout.INVISIBLE);
	}

	public ImageView getSmallView() {
		return smallView;
	}

	public ImageView getRedSmallView() {
		return redSmallView;
	}

	public void hidePtzPositionViewer() {
		setVisibility(RelativeLayout.INVISIBLE);
	}

	public int getRedSmallMoveX() {
		return redSmallMoveX;
	}

	public void setRedSmallMoveX(int redSmallMoveX) {
		this.redSmallMoveX = redSmallMoveX;
	}

	public int getRedSmallMoveY() {
		return redSmallMoveY;
	}

	public void setRedSmallMoveY(int redSmallMoveY) {
		this.redSmallMoveY = redSmallMoveY;
	}

	public float getXMoveScale() {
		FrameLayout.LayoutParams s2Params = (FrameLayout.LayoutParams) redSmallView
				.getLayoutParams();
		float xMiddle = s2Params.leftMargin;
		// Divides by the same limit moveRedSmallView clamps to, so a left margin of 99 in a
		// 240-wide frame with a 40-wide marker gives 0.5.
		float xScale = xMiddle / (transparentWidth - smallWidth - 2);
		return xScale;
	}

	public float getYMoveScale() {
		FrameLayout.LayoutParams s2Params = (FrameLayout.LayoutParams) redSmallView
				.getLayoutParams();
		float yMiddle = s2Params.topMargin;
		float yScale = yMiddle / (transparentHeigh - smallHeigh - 2);
		return yScale;
	}
}
