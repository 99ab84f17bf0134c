/*
 * Passes each message's what code straight to AdManager.setAdState, so ad state changes run one at
 * a time on the handler's looper thread.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;

/**
 * Applies ad states on this handler's thread (the main thread): msg.what is the state that
 * AdManager.sendStateMessage sent.
 */
class AdMessageHandler extends Handler {
	final AdManager manager;

	AdMessageHandler(AdManager m) {
		manager = m;
	}

	@Override
	public void handleMessage(Message msg) {
		manager.setAdState(msg.what);
	}
}
