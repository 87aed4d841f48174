/*
 * Turns raw device angles into portrait or landscape states, passing only changes to the subclass
 * through onMydlinkOrientationChanged.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.view.OrientationEventListener;

public abstract class MydlinkOrientationListener extends OrientationEventListener {

	private MydlinkOrientation originState = MydlinkOrientation.portrait;

	public enum MydlinkOrientation {
		landscape, portrait
	}

	public MydlinkOrientationListener(Context context) {
		super(context);
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// -1 is the unknown angle, so it changes nothing.
		if (-1 == orientation)
			return;

		// Landscape is entered only strictly inside 60–120 or 240–300 degrees, while the wider
		// 30–150 and 210–330 bands keep the current state; e.g. 90 switches to landscape, a later
		// 45 stays landscape, and 20 returns to portrait.
		if (orientation >= 30 && orientation <= 150 || orientation >= 210	&& orientation <= 330) {
			if (orientation > 60 && orientation < 120 || orientation > 240	&& orientation < 300) {
				if (originState != MydlinkOrientation.landscape) {
					originState = MydlinkOrientation.landscape;
					onMydlinkOrientationChanged(MydlinkOrientation.landscape);
				}
			}
		} else {
			if (originState != MydlinkOrientation.portrait) {
				originState = MydlinkOrientation.portrait;
				onMydlinkOrientationChanged(MydlinkOrientation.portrait);
			}
		}

	}

	public abstract void onMydlinkOrientationChanged(
			MydlinkOrientation orientation);
}
