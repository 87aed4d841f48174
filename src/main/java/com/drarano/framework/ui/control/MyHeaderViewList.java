/*
 * ListView subclass that catches any Exception thrown while drawing its children, logs its message
 * and prints its stack trace instead of letting it propagate.
 */
package com.drarano.framework.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;
import app.log.AppLog;

public class MyHeaderViewList extends ListView {
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);

		} catch (Exception e) {
			AppLog.logStageB("MyHeaderViewList",
					"dispatchDraw", e.getMessage());
			e.printStackTrace();
		}

	}

	public MyHeaderViewList(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
}
