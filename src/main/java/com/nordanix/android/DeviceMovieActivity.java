/*
 * Plays one video full screen and finishes when playback ends or fails. Callers first run
 * prepareVideoFile, which resolves the file, copies it out of private app storage when needed and
 * stores the path in static fields. onCreate then feeds that path to the static player on
 * DMAVideoView. Finishing and onDestroy clear the deviceMovieActive flag on GameLet, and onDestroy
 * also drops the static player and instance and deletes any temporary copy.
 */
package com.nordanix.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.File;

/**
 * This class plays a movie in the {@link DMAVideoView} object.
 */
public class DeviceMovieActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static String videoPath = null;
	public static File tempVideoFile = null;
	public static DeviceMovieActivity instance = null;

	public void finishApp() {
		GameLog.log("~~ DeviceMovieActivity.finishApp() called");
		if (GameLet.instance != null) {
			GameLet.instance.deviceMovieActive = false;
		}
		finish();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finishApp();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GameLog.log("~~ DeviceMovieActivity.onCreate");
		super.onCreate(savedInstanceState);
		// Published statically until onDestroy clears it.
		instance = this;
		GluFrameLayout frame = new GluFrameLayout(this);
		frame.addView(new DMAVideoView(this));
		setContentView(frame);
		// Relies on videoPath having been set by an earlier successful prepareVideoFile.
		DMAVideoView.player.setVideoPath(videoPath);
		DMAVideoView.player.start();
	}

	@Override
	public void onDestroy() {
		GameLog.log("~~ DeviceMovieActivity.onDestroy");
		DMAVideoView.player = null;
		instance = null;
		if (GameLet.instance != null) {
			GameLet.instance.deviceMovieActive = false;
		}
		if (tempVideoFile != null && tempVideoFile.exists()) {
			GameLog.log("DMA: Deleting tmp video file");
			tempVideoFile.delete();
			tempVideoFile = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finishApp();
		// Returning true marks the error as handled, so MediaPlayer does not also invoke
		// onCompletion.
		return true;
	}

	@Override
	public void onPause() {
		GameLog.log("~~ DeviceMovieActivity.onPause");
		super.onPause();
	}

	@Override
	public void onRestart() {
		GameLog.log("~~ DeviceMovieActivity.onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {
		GameLog.log("~~ DeviceMovieActivity.onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		GameLog.log("~~ DeviceMovieActivity.onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		GameLog.log("~~ DeviceMovieActivity.onStop");
		super.onStop();
	}

	/**
	 * Returns false when no resolver exists, when resolving yields null, or when the copy fails,
	 * and in those cases videoPath is left unchanged.
	 */
	public static boolean prepareVideoFile(String mediaFile) {
		File file = resolveVideoFile(mediaFile);
		if (file == null) {
			return false;
		}
		// Files in private app storage (under the app's data folder) are copied to a temporary file first
		if (file.getAbsolutePath().startsWith(GameLet.instance.getApplicationInfo().dataDir + "/")) {
			if (!GameUtil.copyToTempVideo(file)) {
				return false;
			}
			// Playback then uses the copy instead of the private file; only the copy is deleted later.
			file = GameUtil.getTempVideoFile();
			tempVideoFile = file;
		}
		videoPath = file.getAbsolutePath();
		return true;
	}

	public static File resolveVideoFile(String mediaFile) {
		if (FileResolver.instance != null) {
			return FileResolver.instance.resolve(mediaFile);
		}
		return null;
	}

}
