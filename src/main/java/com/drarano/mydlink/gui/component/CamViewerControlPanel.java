/*
 * Vertical panel, inflated from a layout, that holds four direction buttons, a home button and a
 * ZoomBar. Zoom changes go to the single registered ControlListener as user-made progress changes;
 * the buttons are looked up here but get no listeners. toggleVisibility fades the panel in or out
 * through AnimUtils, and the panel consumes every touch that reaches it.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.drarano.mydlink.R;

public class CamViewerControlPanel extends LinearLayout {
	private ImageButton buttonUp;
	private ImageButton buttonDown;
	private ImageButton buttonLeft;
	private ImageButton buttonRight;
	private ImageButton buttonHome;
	private ZoomBar mSeekbar;
	private ControlListener mListener;

	public interface ControlListener {
		void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
	}

	public CamViewerControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CamViewerControlPanel(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this panel as root adds the layout's views as its children, which is why
		// the findViewById calls below find them.
		inflater.inflate(R.layout.component_control_panel, this);

		buttonUp = (ImageButton) findViewById(R.id.button_up);
		buttonDown = (ImageButton) findViewById(R.id.button_down);
		buttonLeft = (ImageButton) findViewById(R.id.button_left);
		buttonRight = (ImageButton) findViewById(R.id.button_right);
		buttonHome = (ImageButton) findViewById(R.id.button_home);
		mSeekbar = (ZoomBar) findViewById(R.id.seekbar);

		mSeekbar.setOnZoomBarChangedListener(new ZoomBar.OnZoomBarChangedListener() {
			@Override
			public void onZoomChanged(int newZoom) {
				// With no listener set, zoom changes are dropped.
				if (mListener != null) {
					mListener.onProgressChanged(mSeekbar, newZoom, true);
				}
			}
		});
	}

	public void toggleVisibility() {
		int curViewVisibility = getVisibility();
		// Any non-visible state, gone or invisible, counts as hidden and fades in.
		if (curViewVisibility != View.VISIBLE) {
			AnimUtils.fadeIn(this);
		} else {
			AnimUtils.fadeOut(this);
		}
	}

	public void setControlListener(ControlListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true stops touches on empty panel areas from passing to the views behind it.
		return true;
	}

	public void resetSeekBar() {
		mSeekbar.setProgress(0);
	}
}
