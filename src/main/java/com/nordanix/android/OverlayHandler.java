/*
 * Handler holding the overlay group; it maps three message codes to one layout call and two ad
 * calls. Other codes are ignored.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;

/**
 * Runs GluCanvasOverlayGroup's posted work on the UI thread: 1 lays the overlays out again, 2
 * reloads the small ad (banner), 3 the large one (fullscreen).
 */
class OverlayHandler extends Handler {
	final GluCanvasOverlayGroup group;

	OverlayHandler(GluCanvasOverlayGroup g) {
		group = g;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			group.requestLayout();
			break;
		case 2:
			// The ad codes go to the AdManager singleton, not to the group.
			AdManager.instance.showSmallAd();
			break;
		case 3:
			AdManager.instance.showLargeAd();
			break;
		}
	}
}
