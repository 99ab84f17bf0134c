/*
 * Tracks Tapjoy points in TapjoySaveData: availablePoints is what can still be spent and
 * serverPoints is the last total reported by the server. Both persist in tapjoy.dat. initialize
 * creates the data, migrates and loads the file, and starts a server fetch on TapjoyFetchThread. A
 * success callback folds the server's change into the local balance and saves, while a failure
 * callback arms a 60 s retry that update counts down. Most accessors dereference saveData, so
 * initialize must run first.
 */
package com.nordanix.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TapjoyManager implements com.tapjoy.at, com.tapjoy.bm {
	public static TapjoyManager instance = null;
			
	public int pointsSpent = 0;
	public int updateCounter = 0;
	public boolean busy = false;
	
	public TapjoySaveData saveData = null;
	
	// 0x00FACADE means no retry is scheduled
	private int retryTimer = 0x00FACADE;
	
	/**
	 * Set when migration fails, after which getSaveFile keeps reading and writing the legacy path.
	 */
	private boolean legacyFileFallback = false;
	
	/**
	 * Non-null while a fetch thread is running; the thread clears it itself when its call returns.
	 */
	Thread fetchThread = null;

	public TapjoyManager() {
		instance = this;
		
		if(BuildConfig.tapjoyEnabled) {
			com.tapjoy.bk.a(GameLet.instance);
			com.tapjoy.bk.a(GameLet.instance).a(0);
		}
	}

	public static void destroy()
	{
		if(instance != null && GameLet.instance != null) {
			if(BuildConfig.tapjoyEnabled) {
				com.tapjoy.bk.a(GameLet.instance).finalize();
			}
			
			instance.saveData = null;
			instance = null;
		}
	}
	
	private void migrateLegacyFile()
	{
		File legacy = getLegacyFile();
		if (legacy.exists())
		{
			File dest = getSaveFile();
			// The legacy file is copied to a temp file and committed to the new path, and it is
			// deleted only after that commit.
			if (GameUtil.copyFile(legacy, GameUtil.getTempFile(), 4)) {
				GameUtil.commitTempFile(dest);
				GameLog.log("Copied old Tapjoy file to new location.");
				legacy.delete();
			} else {
				GameLog.log("Error: Could not copy old Tapjoy file for some reason.");
				legacyFileFallback = true;
			}
		}
	}
	private File getLegacyFile()
	{
		return new File(GameUtil.getLegacyDataPath() + "tapjoy.dat");
	}
	private File getSaveFile()
	{
		return legacyFileFallback ? getLegacyFile() :
			new File(GameUtil.getDataPath() + "tapjoy.dat");
	}
	private void loadData() {
		migrateLegacyFile();
		// loaded stays false when the file is missing, reading reports failure or an exception is
		// thrown, and writeData then saves the current data so a file exists.
		boolean loaded = false;
		try {
			File file = getSaveFile();
			if(file.exists()) {
				GameLog.log("Reading Tapjoy save file.");
				FileInputStream is = GameUtil.openInputStream(file);
				try {
					loaded = saveData.read(is);
				} finally {
					is.close();
				}
				
				// A non-null result is treated as an integrity failure, so the file is deleted and
				// the data reset.
				if(GameUtil.verifyFile(file) != null)
				{
					GameLog.log("File " + file.getAbsolutePath() + " integrity failed.");
					file.delete();
					saveData.reset();
				}
			} else {
				GameLog.log("Tapjoy data file not present.");
			}
		} catch (Exception e) {
			GameLog.logError("GluTapjoy.loadData() failed.", e);
		}
		if(!loaded) {
			writeData();
		}
	}
	
	
	/**
	 * Writing to a temp file and then committing it means a failed write leaves the existing save
	 * file in place.
	 */
	private void writeData() {
		try {
			GameLog.log("Writing Tapjoy save file.");
			File tempFile = GameUtil.getTempFile();
			File file = getSaveFile();
			FileOutputStream os = new FileOutputStream(tempFile);
			try {
				saveData.write(os);
			} finally {
				os.close();
			}
			GameUtil.commitTempFile(file);
		} catch (Exception e) {
			GameLog.logError("GluTapjoy.saveData() failed.", e);
		}
	}

	private void fetchServerData() {
		GameLog.log("Getting TJ data from server...");
		// Only one fetch runs at a time; a request made during a fetch is logged and dropped, not
		// queued.
		if(fetchThread == null) {
			fetchThread = new TapjoyFetchThread(this);
			fetchThread.start();
		} else {
			GameLog.log("Attempted to update TJ data from server while it's already being done...");
		}
	}

	public boolean spendPoints(int num) {
		if(BuildConfig.tapjoyEnabled) {
			// Spending is all-or-nothing: with 30 available, 50 returns false and changes nothing,
			// while 20 leaves 10, records 20 in pointsSpent and saves.
			if(num > saveData.availablePoints)
				return false;
			saveData.availablePoints -= num;
			pointsSpent = num;
			writeData();
			return true;
		}
		return false;
	}
	public int getPointBalance() {
		return saveData.availablePoints;
	}
	public int getPointTotal() {
		return saveData.serverPoints;
	}
	public int getPointsSpent() {
		return pointsSpent;
	}
	
	public boolean isOfferAvailable()										{ return false; }

	/**
	 * The result argument is not used; when Tapjoy is enabled a fetch always starts.
	 */
	public void refreshPoints(boolean result) {
		if(BuildConfig.tapjoyEnabled) {
			fetchServerData();
		}
	}

	public void onStart() {
		if(!BuildConfig.tapjoyEnabled) {
		}
	}

	@Override
	public void a(com.tapjoy.ar ex)
	{
		
	}

	public boolean isInitialized() {
		if(BuildConfig.tapjoyEnabled) {
			return saveData != null;
		}
		return false;
	}

	public boolean canShowOffers()
	{
		if (BuildConfig.tapjoyEnabled)
			return GluView.instance != null;
		else
			return false;
	}
	   
	   
	public void initialize()
	{
		// Safe to call repeatedly, because after the first call saveData is non-null and nothing
		// runs again.
		if(saveData == null )
		{
			saveData = new TapjoySaveData();
			loadData();
			fetchServerData();
		}
	}

	@Override
	public void a(String reason) {
		if(GameLet.instance != null) {
			GameLog.log("getUpdatePointsFailed " +  reason);
			// Arms the retry that update counts down from 60000 ms before fetching again.
			retryTimer = 60000;
		}
	}

	// response will contain currency name and amount
	@Override
	public void a(String currencyName, int pointTotal)
	{
		if(GameLet.instance != null) {
			GameLog.log("getUpdatePoints got currency=" + currencyName + " points=" + pointTotal);
			// Only the change in server total reaches the balance: with serverPoints 100 and
			// availablePoints 40, a report of 130 gives 70 available and 130 stored.
			saveData.availablePoints += pointTotal - saveData.serverPoints;
			saveData.serverPoints = pointTotal;
			writeData();
		}
	}

	public void setRank(int rank)
	{
	}
	
	
	public void onStop()
	{
	}
	
	public void showOffers()
	{
		if (BuildConfig.tapjoyEnabled)
		{
			com.tapjoy.bk.a(GameLet.instance).b(GameLet.instance);
		}
	}
	
	
	public void update(int dt)
	{
		if(BuildConfig.tapjoyEnabled) {
			updateCounter++;
			// Fires only on the fifth update, because the counter keeps rising past 5.
			if(updateCounter == 5) {
				GameLet.instance.postInitTapjoy();
			}
			
			// The sentinel value means no retry is pending; when the countdown reaches zero or
			// below the sentinel is restored before fetching, so the retry runs once.
			if(retryTimer != 0x00FACADE)
			{
				retryTimer -= dt;
				if(retryTimer <= 0) {
					retryTimer = 0x00FACADE;
					this.fetchServerData();
				}
			}
		}
	}
}
