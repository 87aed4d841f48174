package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A hint line over the live video: show(text) puts it up for a few seconds. */
public class MsgBox extends TextView {
	private static final long SHOW_MILLIS = 3000;
	private final Runnable hide = new Runnable() {
		public void run() {
			setVisibility(GONE);
		}
	};

	public MsgBox(Context context) {
		super(context);
	}

	public MsgBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show(String text) {
		setText(text);
		setVisibility(VISIBLE);
		removeCallbacks(hide);
		postDelayed(hide, SHOW_MILLIS);
	}
}
