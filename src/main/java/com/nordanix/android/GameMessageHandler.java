/*
 * Dispatches integer message codes to game subsystems on the handler's looper thread. A message
 * carries only its code, so data travels in GameLet fields (pendingFacebookText and the dialog
 * title, message and button texts) that the sender must set before sending. Codes cover game view
 * creation, movie playback, Facebook requests, purchases, dialogs, push setup and Tapjoy calls.
 * Codes outside 1 to 19 are logged and otherwise ignored.
 */
package com.nordanix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class GameMessageHandler extends Handler {
	final GameLet game;

	GameMessageHandler(GameLet g) {
		game = g;
	}

	@Override
	public void handleMessage(Message msg) {
		int action = msg.what;
		GameLog.log("~~ handleMessage(" + action + ")");
	    switch (action) {
	      case 1:
				game.createGameView();
				break;

	      case 2:
				// In movie-activity mode playback runs in a separate activity started with request
				// code 104, and code 3 then does nothing since it only stops the in-view player.
				if (GameUtil.useMovieActivity())
				{
					Intent intent = new Intent(GameLet.instance, DeviceMovieActivity.class);
					GameLet.instance.startActivityForResult(intent, 104);
				}
				else
				{
					GluVideoView.instance.playMovie();
				}		    
				break;
				
	      case 3:
				if (!GameUtil.useMovieActivity())
				{
					GluVideoView.instance.stopMovie();
				}
				break;
				
	      case 4:
	    	  FacebookBridge.instance.showGameRequest();
	    	  break;
	      case 5:
	    	  FacebookBridge.instance.closeGameRequest();
	    	  break;
	    	  
	      case 6:
	    	  FacebookBridge.instance.selectFriends();
	    	  break;
	      case 7:
	    	  // Messages 7 and 8 take their string from game.pendingFacebookText, where the sender
	    	  // stores it.
	    	  FacebookBridge.instance.showGameRequestTo( game.pendingFacebookText );
	    	  break;
	      case 8:
	    	  FacebookBridge.instance.closeGameRequestTo( game.pendingFacebookText );
	    	  break;
	    	  
	      case 9:
	    	  PurchaseState.instance.processPendingPurchase();
	    	  break;
	      case 10:
	    	  PurchaseState.instance.syncPurchases();
	    	  break;
	    	  
	      case 11:
	    	  DialogHolder.instance.showInstallDialog();
	    	  break;
	      case 12:
	    	  DialogHolder.instance.closeDialog();
	    	  break;
	    	  
	      case 13:
	    	  GameLet.instance.loadResourceMenu();
	    	  break;
	    	  
	      case 14:
	    	  // Only one modal dialog exists at a time; while one is showing, another show request
	    	  // is dropped.
	    	  if(game.modalDialog == null || !game.modalDialog.isShowing()) {
	    		// Keeps at least one second after game.lastTimestamp, e.g. a diff of 300 ms sleeps
	    		// 700 ms, which blocks this handler's thread meanwhile.
	    		int diff = (int)(System.currentTimeMillis() - game.lastTimestamp);
	    		if(diff < 1000) {
	    			GameUtil.sleep(1000 - diff);
				}
	    		AlertDialog.Builder builder = new AlertDialog.Builder(GameLet.instance);
	    		builder.setCancelable(true);
	    		// GameLet.instance receives both the cancel callback and every button click, so it
	    		// must tell the buttons apart by their type.
	    		builder.setOnCancelListener(GameLet.instance);
	    		game.modalDialog = builder.create();
	    		game.modalDialog.setTitle(game.dialogTitle);
	    		game.modalDialog.setMessage(game.dialogMessage);
	    		
	    		// With no dialogNegativeText there is a single neutral button; otherwise there is a
	    		// positive and a negative one.
	    		if(game.dialogNegativeText == null)
	    			game.modalDialog.setButton(AlertDialog.BUTTON_NEUTRAL, game.dialogButtonText, GameLet.instance);
	    		else {
	    			game.modalDialog.setButton(AlertDialog.BUTTON_POSITIVE, game.dialogButtonText, GameLet.instance);
	    			game.modalDialog.setButton(AlertDialog.BUTTON_NEGATIVE, game.dialogNegativeText, GameLet.instance);
	    		}
	    		
	    		game.modalDialog.show();
	    	}
	    	break;
	    	  
	      case 15:
	    	  // Dismissing only happens when a dialog is actually showing, so a repeated 15 is
	    	  // harmless.
	    	  if(game.modalDialog != null && game.modalDialog.isShowing()) { 
				game.resetTimestamp();
				game.modalDialog.dismiss();
	    	  }
	    	  break;
	    	  
	      case 16:
	    	  PushBridge.instance.initialize();
	    	  break;
	    	  
	      case 17:
				TapjoyManager.instance.initialize();
				break;
				
	      case 18:
				TapjoyManager.instance.showOffers();
				break;
				
	      case 19:
				TapjoyManager.instance.onStart();
				break;
	    }
	}
}
