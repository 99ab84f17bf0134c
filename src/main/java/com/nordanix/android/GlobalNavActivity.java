/*
 * A second activity that owns the modal dialog used by GameLet and replays calls queued while it
 * was not running. queueCall adds calls to the static pendingCalls vector. onCreate sets up
 * vibration, the shared GluDialog and the store, then executes the queued calls. Dialog clicks and
 * cancels go to GameLet.instance.dialogCallback, so GameLet.instance must exist whenever this
 * activity runs. onDestroy notifies native code if the game is still running and clears its
 * statics and the queue.
 */
package com.nordanix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Vector;

public class GlobalNavActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	private static final int MSG_SHOW_DIALOG = 13;
	private static final int MSG_DISMISS_DIALOG = 14;
	private static final int MSG_FINISH_APP = 16;

	public static Vector pendingCalls = null;
	public static int pendingCallCount = 0;
	public static GlobalNavActivity instance = null;
	View contentView = null;

    public static void clearPendingCalls() {
        pendingCalls = new Vector();
        pendingCallCount = 0;
    }

    /**
     * Every call is queued, but only event types 9 to 12 raise pendingCallCount. Queueing types 9
     * and 5 adds two calls and raises the count by one.
     */
    public static void queueCall(int eventType, int data1, byte[] data2, char[] data3) {
        pendingCalls.addElement(new PendingCall(eventType, data1, data2, data3));
        if (eventType == 9) {
            ++pendingCallCount;
        } else if (eventType == 10) {
            ++pendingCallCount;
        } else if (eventType == 11) {
            ++pendingCallCount;
        } else if (eventType == 12) {
            ++pendingCallCount;
        }
    }
	
	public void postFinishApp() { messageHandler.sendEmptyMessage(MSG_FINISH_APP); }
	public void postShowDialog() { messageHandler.sendEmptyMessage(MSG_SHOW_DIALOG); }
	public void postDismissDialog() { messageHandler.sendEmptyMessage(MSG_DISMISS_DIALOG); }
	
	public Handler messageHandler = new GlobalNavHandler(this);
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel counts as a press of BUTTON2, so the callback sees it as that button; the
		// timestamp is refreshed afterwards.
		onClick(dialog, DialogInterface.BUTTON2);
		GameLet.instance.resetTimestamp();
	}
	
	public void finishApp() {
		GameLog.log( "~~ GlobalNavActivity.finishApp() called" );

        finish();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		boolean implicitDismissal = false;
		
		if ( GameLet.instance.dialogCallback != null ) {
			try {
				GameLet.instance.dialogCallback.invoke(null, Integer.valueOf( whichButton ));
				implicitDismissal = false;
			} catch(Exception e) {
				GameLog.logError( "Error: Exception with the modal dialog callback.", e );
				implicitDismissal = true;
			}
		} else {
			implicitDismissal = true;
		}
		
		if ( implicitDismissal ) {
			GameLog.log( "No callback provided (or usable) for this dialog. This onClick action will close the dialog." );
			GameLet.instance.resetTimestamp();
			GameLet.instance.modalDialog.dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GameLog.log( "~~ GlobalNavActivity.onCreate" );
		
		super.onCreate( savedInstanceState );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		instance = this;
		
		new VibrationControl();
		VibrationControl.instance.init();

		// The dialog's buttons and cancel come here; a click without callback closes it as
		// GameLet.instance.modalDialog.
		GluDialog.gameUtilDialog = new GluDialog(this);
		// GameLet's onClick and this class both dismiss through GameLet.instance.modalDialog, so
		// it is pointed at the new dialog.
		GameLet.instance.modalDialog = GluDialog.gameUtilDialog;
		new GnsStore();

		// Each queued call is expected to remove itself from the queue when executed.
		while ( pendingCalls.size() > 0 ) {
			PendingCall callEvent = (PendingCall) pendingCalls.elementAt(0);
			callEvent.execute();
		}
	}
	
	@Override
	public void onStart() {
		GameLog.log( "~~ GlobalNavActivity.onStart" );
		
		super.onStart();
	}

	@Override
	public void onRestart() {
		GameLog.log( "~~ GlobalNavActivity.onRestart" );
		
		super.onRestart();
	}

	@Override
	public void onPause() {
		GameLog.log( "~~ GlobalNavActivity.onPause" );
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		GameLog.log( "~~ GlobalNavActivity.onStop" );
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		GameLog.log( "~~ GlobalNavActivity.onDestroy" );
		
		// Native code gets gnsCallbackEvent(256, 0, null) only while GameLet exists and is not
		// shutting down.
		if ( (GameLet.instance != null) && (!GameLet.instance.isShuttingDown()) ) {
			GluJNI.gnsCallbackEvent( 256, 0, null );
		}
		
		instance = null;
		VibrationControl.instance = null;
		StoreBridge.instance = null;

        // The queue is reset so leftover calls are not replayed by the next onCreate.
        clearPendingCalls();
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		GameLog.log( "~~ GlobalNavActivity.onResume" );
		
		super.onResume();
	}
}
