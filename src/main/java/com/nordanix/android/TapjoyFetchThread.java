/*
 * Runs one Tapjoy client call on its own thread with TapjoyManager.instance as argument, then
 * clears manager.fetchThread so another fetch can start.
 */
package com.nordanix.android;

class TapjoyFetchThread extends Thread {
	final TapjoyManager manager;
	
	TapjoyFetchThread(TapjoyManager man) {
		manager = man;
	}
	
	@Override
	public void run() {
		com.tapjoy.bk.a(GameLet.instance).a(TapjoyManager.instance);
		manager.fetchThread = null;
	}
}
