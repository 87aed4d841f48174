/*
 * Eagerly created singleton that fetches a thumbnail through the ConnectionManager on a new thread
 * and reports success or failure to the callback.
 */
package com.drarano.mydlinkbase.controller;

import android.graphics.Bitmap;

public class BitmapController extends BaseController {
	public interface OnGetBitmap {
		void GetBitmapSuccess(Bitmap bitmap);
		void GetBitmapFail();
	}
    private static BitmapController  bitmapController = new BitmapController();

	public static BitmapController getInstance() {
        if (bitmapController == null) {
            bitmapController = new BitmapController();
        }
		return bitmapController;
	}

	public void getBitmap(final OnGetBitmap getBitmap) {
		Thread getBitmapThread = new Thread() {
			@Override
			public void run() {
				// Requires setConnectionManager first; both callbacks run on this background
				// thread, so UI updates must be posted to the main thread.
				Bitmap bitmap = mConnectionManager.getThumbnail();
				if (bitmap != null) {
					getBitmap.GetBitmapSuccess(bitmap);
				} else {
					getBitmap.GetBitmapFail();
				}
				super.run();
			}
		};
		getBitmapThread.start();

	}

}
