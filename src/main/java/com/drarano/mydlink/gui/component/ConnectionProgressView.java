/*
 * A vertical LinearLayout that inflates a progress bar and a progress label into itself and fades
 * in or out on request. show and hide pass the animation to AnimUtils only when the visibility
 * would actually change, and toggleVisibility picks one of them from the current state.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.mydlink.R;

public class ConnectionProgressView extends LinearLayout {

    ProgressBar mProgressBar;
    TextView mTextView;

    public ConnectionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConnectionProgressView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both constructors run this, so the child views exist whether the view is inflated from XML
     * or built in code.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_connecting_progress, this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mTextView = (TextView) findViewById(R.id.text_progress);
    }


    public void show() {
        if (getVisibility() != View.VISIBLE) {
        	AnimUtils.fadeIn(this);
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
        	AnimUtils.fadeOut(this);
        }
    }

    public void toggleVisibility() {
        if (getVisibility() != View.VISIBLE) {
            show();
        } else {
            hide();
        }
    }
}
