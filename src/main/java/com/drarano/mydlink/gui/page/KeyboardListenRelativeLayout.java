/*
 * Detects the soft keyboard from the layout's own height. The tallest height seen counts as full
 * height, and a height below three quarters of it means the keyboard is up. The listener hears
 * only changes between hidden and shown; KEYBOARD_STATE_INIT is never sent here.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A layout that tells when the soft keyboard comes up (-3) or goes away (-2), from its height changes. */
public class KeyboardListenRelativeLayout extends RelativeLayout {
	public static final byte KEYBOARD_STATE_INIT = -1;
	public static final byte KEYBOARD_STATE_HIDE = -2;
	public static final byte KEYBOARD_STATE_SHOW = -3;

	public interface IOnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state);
	}

	private IOnKeyboardStateChangedListener listener;
	private boolean hasKeyboard;
	private int fullHeight;

	public KeyboardListenRelativeLayout(Context context) {
		super(context);
	}

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Full height only grows, so the first layout must not already be squeezed by the
		// keyboard.
		fullHeight = Math.max(fullHeight, h);
		// Example: a full height of 1600 counts the keyboard as shown below 1200.
		boolean keyboard = h < fullHeight * 3 / 4;
		if (keyboard != hasKeyboard && listener != null) {
			listener.onKeyboardStateChanged(keyboard ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
		}
		hasKeyboard = keyboard;
	}
}
