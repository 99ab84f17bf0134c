/*
 * Shows and hides two ad sizes, a 320x50 banner and a 300x250 block, through either of two display
 * paths. The path depends on whether GameLet.instance.gameView exists. Before it exists,
 * setAdState toggles the adviewSmall/adviewLarge views and loads the requests built by createAds.
 * After it exists, setAdState shows or hides overlays in GluCanvasOverlayGroup, but only once
 * initGameAds has filled the game views. update, called with elapsed milliseconds, counts down the
 * lock, refresh and fallback timers and applies a deferred state when the lock expires. State
 * codes are 0 init, 1 hide, 3 banner and 7 fullscreen; 4 and 5 only log.
 */
package com.nordanix.android;

import android.os.Handler;
import android.view.View;

import com.nordanix.android.lotr.R;
import com.google.ads.GoogleAdView;

public class AdManager {
	private static final String[] baseStrings = StringTable.adStrings;
	/**
	 * Stays null until copyStrings runs in createAds, and buildAdRequest indexes it, so a request
	 * can only be built after that copy.
	 */
	private static String[] strings = null;
	
	/**
	 * Static and shared by every instance: each constructor call overwrites it from BuildConfig,
	 * and setEnabled changes it later.
	 */
	public static boolean enabled = false;
	public static AdManager instance = null;
	
	/**
	 * The three timers below count down in milliseconds inside update: the banner refreshes every
	 * 30000, the fullscreen ad every 45000, and the pre-game fullscreen ad reloads after 25000.
	 */
	public int bannerTimer = 0;
	public int fullscreenTimer = 0;
	public int fallbackTimer = 0;
	
	/**
	 * Starts at -1, which differs from every code setAdState handles, so the first call always
	 * counts as a transition.
	 */
	public int adState = -1;
	/**
	 * Holds the scaled height taken by the visible pre-game ad: 0 when hidden or initialising,
	 * scaled(50) for the banner and scaled(250) for fullscreen.
	 */
	public int adOffset = 0;
	
	public com.google.ads.c smallBannerRequest = null;
	public com.google.ads.c largeBannerRequest = null;
	
	public GoogleAdView adviewSmall = null;
	public GoogleAdView adviewLarge = null;
	public GoogleAdView gameAdviewSmall = null;
	public GoogleAdView gameAdviewLarge = null;
	public Handler handler = new AdMessageHandler(this);
	
	/**
	 * Only decremented by update while the game view exists, so it can go below zero;
	 * isCooldownOver treats any value at or below zero as over.
	 */
	private int cooldown = 0;
	
	private int updateCount = 0;
	private int totalElapsed = 0;
	/**
	 * While positive, game-view state changes in setAdState are dropped; when update counts it
	 * down to zero or below, pendingState is applied.
	 */
	private int stateLockTimer = 0;
	private int pendingState = 0;
	private int adScale = 1;
	
	public AdManager() {
		enabled = BuildConfig.adsEnabled;
		instance = this;
	}
	
	public void onPause() {
	}
	
	public void release()
	{
		smallBannerRequest = null;
		largeBannerRequest = null;
		adviewSmall = null;
		adviewLarge = null;
		this.gameAdviewSmall = null;
		this.gameAdviewLarge = null;
		// Only the instance reference is cleared; the static enabled flag keeps its value.
		instance = null;
	}
	
	private void copyStrings() {
		strings = new String[baseStrings.length];
		for(int i = 0; i < baseStrings.length; i++) {
			strings[i] = baseStrings[i];
		}
	}
	
	public void createAds() {
		if(enabled) {
			GameLog.log("~~ createAds()");
			copyStrings();
			
			adviewSmall = (GoogleAdView)GameLet.instance.findViewById(R.id.adviewSmall);
			// In landscape, left padding of half the width/height difference shifts the ad right,
			// e.g. 800x480 gives 160 px.
			if( GameUtil.getScreenWidth() > GameUtil.getScreenHeight() ) {
				adviewSmall.setPadding((GameUtil.getScreenWidth() - GameUtil.getScreenHeight()) / 2, 0, 0, 0);
			}
			adviewLarge = (GoogleAdView)GameLet.instance.findViewById(R.id.adviewLarge);
			if( GameUtil.getScreenWidth() > GameUtil.getScreenHeight() ) {
				adviewLarge.setPadding((GameUtil.getScreenWidth() - GameUtil.getScreenHeight()) / 2, 0, 0, 0);
			}
			
			// Colours are hex RGB strings in the order background, border, fill, text, hint,
			// matching buildAdRequest's parameters.
			smallBannerRequest = buildAdRequest(com.google.ads.q.FORMAT_320x50, "ddbb55", "ddbb55", "333333", "000000", "666666");
			largeBannerRequest = buildAdRequest(com.google.ads.q.FORMAT_300x250, "cccccc", "000000", "ece284", "ffffff", "999999");
		}
	}
	
	private com.google.ads.c buildAdRequest(com.google.ads.q format, String bg, String border, String fill, String text, String hint) {
		// One keyword is picked from strings by GameUtil.randomInt when the request is built, so
		// it stays fixed until createAds builds new requests.
		com.google.ads.c req = (new com.google.ads.c("ca-mb-app-pub-0000000000000000")).h("Example Studio").a("Your Game Here").a(format).b("1234567890fixme").i(strings[GameUtil.randomInt(strings.length)]).a(false);
		// A null colour argument skips its setter, leaving that attribute at the request's
		// default.
		if(bg != null)
			req.d(bg);
		if(border != null)
			req.c(border);
		if(text != null)
			req.e(text);
		if(fill != null)
			req.f(fill);
		if(hint != null)
			req.g(hint);
		
		return req;
	}
	
	
	/**
	 * Two 16-bit values are packed into one int, e.g. 0x00640032 yields 100 and 50; overlay 0 is
	 * the one the banner state shows.
	 */
	public void setBannerPosition(int position)
	{
		// upper 16 bits and lower 16 bits carry the two position values
		GluCanvasOverlayGroup.instance.moveOverlay(0, position >> 16, position & 0xFFFF);
	}
	
	/**
	 * The game views are looked up in both branches because setAdState returns early while either
	 * is null; with ads disabled they are also set to GONE.
	 */
	public void initGameAds() {
		if(!enabled)
		{
			gameAdviewSmall = (GoogleAdView)GameLet.instance.findViewById(R.id.gameAdviewSmall);
			gameAdviewLarge = (GoogleAdView)GameLet.instance.findViewById(R.id.gameAdviewLarge);
			
			gameAdviewSmall.setVisibility(View.GONE);
			gameAdviewLarge.setVisibility(View.GONE);
		}
		else
		{
			gameAdviewSmall = (GoogleAdView)GameLet.instance.findViewById(R.id.gameAdviewSmall);
			gameAdviewLarge = (GoogleAdView)GameLet.instance.findViewById(R.id.gameAdviewLarge);
		}
		
	}
	
	public void setGamePosition(int position)
	{
		// Overlay 2 is the one placed at fullscreen size in state 7.
		GluCanvasOverlayGroup.instance.moveOverlay(2, position >> 16, position & 0xFFFF);
	}
	
	/**
	 * keyBackState is not used; the current state is returned as is.
	 */
	public int getAdState(int keyBackState)
	{
		return adState;
	}
	
	public void showSmallAd() {
		GameLog.log("Showing small ad...");
		gameAdviewSmall.a(smallBannerRequest);
	}
	public void showLargeAd() {
		GameLog.log("Showing large ad...");
		gameAdviewLarge.a(largeBannerRequest);
	}
	
	
	/**
	 * With ads disabled, every request is turned into hide before the comparison, so no ad is
	 * shown and visible ads are hidden.
	 */
	public void setAdState(int newState) {
		if(!enabled)
		{
			newState = 1;
			adOffset = 0;
		}
		// Logging happens before the lock check, so a change that is then dropped still appears in
		// the log.
		if(adState != newState)
			GameLog.log("Changing ad state from " + stateName(adState) + " to " + stateName(newState));
		
		if(GameLet.instance.gameView != null)
		{
			// A blocked request is dropped, not queued, and adState stays unchanged; callers defer
			// a change with setPendingState plus setStateLockTimer.
			if(stateLockTimer > 0 || gameAdviewSmall == null || gameAdviewLarge == null)
			{
				return;
			}
			if(adState != newState)
			{
				switch(newState) {
				// Hiding clears all four overlays and zeroes both refresh timers, so update stops
				// refreshing until a show state rearms them.
				case 1: { // hide
					GluCanvasOverlayGroup.instance.setOverlayVisible(0, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(1, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(3, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(2, false);
					bannerTimer = 0;
					fullscreenTimer = 0;
				}
					break;
				case 4: // fetch expandable
					GameLog.log("Expandable not implemented yet.");
					break;
				case 3: { // show banner
					GluCanvasOverlayGroup.instance.setOverlayVisible(1, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(3, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(2, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(0, true);
					
					// The banner overlay is sized scaled(320) by scaled(50), and bannerTimer then
					// drives a postRefresh every 30000 ms.
					GluCanvasOverlayGroup.instance.placeOverlay(0, getAdWidth(), getBannerHeight());
					GluCanvasOverlayGroup.instance.postRefresh();
					bannerTimer = 30000;
				}
					break;
				case 5: // show expandable
					GameLog.log("Expandable not implemented yet.");
					break;
				case 7: { // show fullscreen
					GluCanvasOverlayGroup.instance.setOverlayVisible(0, false);
					GluCanvasOverlayGroup.instance.setOverlayVisible(1, true);
					GluCanvasOverlayGroup.instance.setOverlayVisible(3, true);
					GluCanvasOverlayGroup.instance.setOverlayVisible(2, true);
					GluCanvasOverlayGroup.instance.placeOverlay(2, getAdWidth(), GameUtil.scaled(250));
					GluCanvasOverlayGroup.instance.postUpdate();
					fullscreenTimer = 45000;
				}
					break;
				default:
					break;
				}
				// adState records even 4, 5 or unknown codes that showed nothing, so
				// isNotFullscreen and later comparisons follow the requested code.
				adState = newState;
			}
		} 
		else if(adviewSmall != null && adviewLarge != null) {
			// After any transition downloadView.forceLayout runs so its layout is recomputed for
			// the new visibility and adOffset.
			View downloadView = GameLet.instance.resFileDownloadView;

			// Update the layout parameters only if we need to transition state.
			if(adState != newState) {
				
				switch(newState) {
				case 0: // init
					adviewLarge.setVisibility(View.VISIBLE);
					adviewSmall.setVisibility(View.VISIBLE);
					
					adviewLarge.a(largeBannerRequest);
					adviewSmall.a(smallBannerRequest);
					adOffset = 0;
					break;
					
				case 1: // hide
					adviewSmall.setVisibility(View.GONE);
					adviewLarge.setVisibility(View.GONE);
					adOffset = 0;
					break;
					
				case 3: // show banner
					adviewLarge.setVisibility(View.GONE);
					adviewSmall.setVisibility(View.VISIBLE);
					
					adviewSmall.a(smallBannerRequest);
					adOffset = GameUtil.scaled(50);
					break;
				
				case 4:
				case 5:
					GameLog.log("Expandable not implemented yet.");
					break;
				
				// fallbackTimer is only counted in update while no game view exists; on expiry
				// update re-sends hide then fullscreen, so this case reloads the large ad about
				// every 25 s.
				case 7: // show fullscreen
					adviewSmall.setVisibility(View.GONE);
					adviewLarge.setVisibility(View.VISIBLE);
					
					adviewLarge.a(largeBannerRequest);
					adOffset = GameUtil.scaled(250);
					fallbackTimer = 25000;
					break;
					
				default:
					break;
				}
				adState = newState;
				downloadView.forceLayout();
			}
		}
	}
	
	public void setEnabled(int enable)
	{
		// Any value other than 1 disables ads. The lock is cleared so the following hide cannot be
		// dropped, and setAdState(1) runs even when enabling.
		enabled = (enable == 1);
		stateLockTimer = 0;
		setAdState(1);
	}
	
	public boolean isNotFullscreen()
	{
		return adState != 7;
	}
	public void setStateLockTimer(int t)
	{
		stateLockTimer = t;
	}
	
	/**
	 * Also names 2 and 6, which setAdState treats like any unhandled code.
	 */
	private String stateName(int state)
	{
		switch(state) {
		case 0: 		return "AD_STATE_INIT"; 				
		case 1: 		return "AD_STATE_HIDE"; 		
		case 4: 		return "AD_STATE_FETCH_EXPANDABLE";		
		case 5: 		return "AD_STATE_SHOW_EXPANDABLE"; 			
		case 6: 		return "AD_STATE_FETCH_FULLSCREEN";			
		case 7: 		return "AD_STATE_SHOW_FULLSCREEN";			
		case 2: 		return "AD_STATE_FETCH_BANNER";			
		case 3: 		return "AD_STATE_SHOW_BANNER";			
		default: return "UNKNOWN";
		}
	}
	public boolean isSupported() {
		return true;
	}
	
	/**
	 * Queues the state that update() applies when the lock timer expires.
	 */
	public void setPendingState(int state)
	{
		pendingState = state;
	}
	
	public boolean isExpandableSupported()
	{
		return false;
	}

	/**
	 * Posts the state code as the message's what value, so the change is handled on the handler's
	 * looper, not on the calling thread.
	 */
	public void sendStateMessage(int stateInt)
	{
		handler.sendEmptyMessage(stateInt);
	}
	
	public void setAdScale(int scale)
	{
		adScale = scale;
	}
	
	public int getAdWidth() {
		return GameUtil.scaled(320);
	}
	public int getBannerHeight() {
		return GameUtil.scaled(50);
	}
	
	
	public int update(int elapsed)
	{
		// Without a game view only the fallback timer runs; cooldown, lock and refresh timers are
		// frozen.
		if(GameLet.instance.gameView == null)
		{
			if(fallbackTimer > 0 && adState == 7) {
				fallbackTimer -= elapsed;
				if(fallbackTimer <= 0) {
					// Hide is sent first because setAdState acts only on a change; the fullscreen
					// message that follows is then a real transition, reloading the large ad and
					// rearming fallbackTimer.
					sendStateMessage(1); // hide
					sendStateMessage(7);
				}
			}
			return 1;
		}
		
		updateCount++;
		totalElapsed += elapsed;

		if(cooldown > 0)
		{
			cooldown -= elapsed;
		}
		
		if(stateLockTimer > 0)
		{
			stateLockTimer -= elapsed;
			if(stateLockTimer <= 0)
			{
				// Zero is both the init code and the cleared value, so a zero here means no state
				// was queued before the lock was set; it is still applied.
				if(pendingState == 0)
				{
					GameLog.log(
							"===========================================================================\n" + 
							"AD STATE FLOW PROBLEM, MUST SET TIMERS AND ATTRIBUTES BEFORE CHANGING STATE\n" +
							"===========================================================================");
				}
				// stateLockTimer is now at or below zero, so this call gets past the lock check in
				// setAdState.
				setAdState(pendingState);
				pendingState = 0;
			}
		}
		
		// A refresh timer only counts while positive and is rearmed after each refresh, e.g.
		// bannerTimer 30 reaching -3 with elapsed 33 triggers postRefresh and resets it to 30000.
		switch(adState) {
		case 7:
			if(fullscreenTimer > 0) {
				fullscreenTimer -= elapsed;
				if(fullscreenTimer <= 0) {
					GluCanvasOverlayGroup.instance.postUpdate();
					fullscreenTimer = 45000;
				}
			}
			break;
		case 3:
			if(bannerTimer > 0) {
				bannerTimer -= elapsed;
				if(bannerTimer <= 0) {
					GluCanvasOverlayGroup.instance.postRefresh();
					bannerTimer = 30000;
				}
			}
			break;
		}
		
		return 1;
	}
	
	public void setCooldown(int value) {
		// Zero or a negative value selects the default of 7000 ms.
		if(value <= 0)
			value = 7000;
		cooldown = value;
	}
	
	public boolean isCooldownOver() { return cooldown <= 0; }
}
