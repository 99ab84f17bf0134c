/*
 * Keeps a fixed set of seven overlay views (two ad views, a banner, a close button, a web view, a
 * loading view and a splash view) in one vector indexed by the GO_ ids, and lays each out at its
 * own absolute bounds with its own visibility. Callers change bounds or visibility through
 * setOverlayBounds and setOverlayVisible. These post a single MSG_SCHEDULE_LAYOUT message, and no
 * further one is posted until onLayout applies the change and clears the pending flag.
 * initOverlays must run before any id-based call, because it fills the vector in id order. Key and
 * touch input goes to whichever overlay is showing, topmost first.
 */
package com.nordanix.android;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.android.lotr.R;

import java.util.Vector;

public class GluCanvasOverlayGroup extends ViewGroup {

    /**
     * Message codes sent to the OverlayHandler; scheduleLayout, postRefresh and postUpdate each
     * post one with no payload.
     */
    private static final int MSG_SCHEDULE_LAYOUT = 1;
    private static final int MSG_REFRESH = 2;
    private static final int MSG_UPDATE  = 3;
    
    /**
     * Overlay ids double as indices into overlays: initOverlays adds exactly one entry per id in
     * ascending order, so changing a value or that order breaks every elementAt lookup.
     */
    private static final int GO_ADVIEW_SMALL = 0;
    private static final int GO_BANNER_AD = 1;
    private static final int GO_ADVIEW_LARGE = 2;
    private static final int GO_CLOSE_BUTTON = 3;
    private static final int GO_GLUWEBVIEW = 4;
    private static final int GO_LOADING_VIEW = 5;
    private static final int GO_SPLASH_VIEW = 6;
    
    /**
     * The only params type checkLayoutParams accepts; foreign params are wrapped through the copy
     * constructor.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int wpixels, int hpixels, int left, int top) {
            super(wpixels, hpixels);
        }
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
        
    }

    /**
     * Set by the constructor, so it refers to the most recently constructed group.
     */
    public static GluCanvasOverlayGroup instance = null;
    
    /**
     * Holds OverlayEntry objects indexed by overlay id; initOverlays fills it and nothing in this
     * class removes entries.
     */
    public Vector overlays;
    /**
     * True from the moment a layout message is posted until onLayout finishes, so repeated changes
     * in between post only one message.
     */
    private boolean layoutPending;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so posted
     * messages are handled on that thread.
     */
    private Handler handler;

    public GluCanvasOverlayGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlays = new Vector();
        layoutPending = false;
        handler = new OverlayHandler(this);
        instance = this;
    }

    private void scheduleLayout()
    {
        if (!layoutPending)
        {
            layoutPending = true;
            handler.sendEmptyMessage(MSG_SCHEDULE_LAYOUT);
        }
    }
    
    public void setOverlayBounds(int viewId, int l, int t, int r, int b) {
        OverlayEntry o = (OverlayEntry)overlays.elementAt(viewId);
        // A layout is scheduled only when setBounds returns true; setOverlayVisible follows the
        // same rule with setVisible.
        if (o.setBounds(l, t, r, b))
            scheduleLayout();
    }
    
    public void setOverlayVisible(int viewId, boolean visible) {
        if (((OverlayEntry)overlays.elementAt(viewId)).setVisible(visible))
            scheduleLayout();
    }
    
    /**
     * Returns true when an overlay takes the key. A visible large ad view swallows every key
     * without forwarding it, and a visible web view receives the event; unlike handleKeyEvent,
     * Back does not close the large ad here.
     */
    public boolean dispatchKey(int code, KeyEvent event) {
        if (isOverlayVisible(GO_ADVIEW_LARGE))
            return true;
        
        if (isOverlayVisible(GO_GLUWEBVIEW))
        {
            ((OverlayEntry)overlays.elementAt(GO_GLUWEBVIEW)).view.dispatchKeyEvent(event);
            return true;
        }
        return false;
    }
    
    /**
     * Must run once, after the activity behind GameLet.instance holds the two ad views, because
     * they are found with findViewById. Every case adds exactly one entry, which keeps each vector
     * index equal to its id.
     */
    public void initOverlays() {
        GameLog.log("initting GCOG");
        // one entry per overlay id, GO_ADVIEW_SMALL through GO_SPLASH_VIEW
        for (int i=0; i<7; i++)
        {
            OverlayEntry oe = null;
            GameLog.log("view "+i);
        	
        	switch(i)
        	{
        	    case GO_ADVIEW_SMALL:
        	    	oe = new OverlayEntry(GameLet.instance.findViewById(R.id.gameAdviewSmall), i);
        	    	overlays.add(oe);
        	    	break;
        	    	
        	    case GO_ADVIEW_LARGE:
        	    	oe = new OverlayEntry(GameLet.instance.findViewById(R.id.gameAdviewLarge), i);
        	    	overlays.add(oe);
        	    	break;
        	    
        	    case GO_SPLASH_VIEW:
        	    	oe = new OverlayEntry(new SplashView2(GameLet.instance), i);
        	    	overlays.add(oe);
        	        break;
        	        
        	    case GO_BANNER_AD:
        	    	oe = new OverlayEntry(new BannerView(GameLet.instance), i);
    	            // Only the banner's right and bottom are set, to the screen size; left and top
    	            // keep the values OverlayEntry starts with.
    	            oe.bounds.right = GameUtil.getScreenWidth();
    	            oe.bounds.bottom = GameUtil.getScreenHeight();
    	            overlays.add(oe);
        	        break;
        	        
        	    case GO_CLOSE_BUTTON:
        	    	oe = new OverlayEntry(new CloseButtonView(GameLet.instance, GameUtil.getString(R.string.IDS_CLOSE), i), i);
        	        // Button size comes from GameUtil.dp and is anchored bottom-right: if
        	        // GameUtil.dp(100) is 150 on an 800-pixel-wide screen, left is 650 and right
        	        // 799.
        	        int w = GameUtil.dp(100);
        	    	int h = GameUtil.dp(60);
        	        
        	        // bottom right button
        	        oe.bounds.right = GameUtil.getScreenWidth()-1;
        	        oe.bounds.bottom = GameUtil.getScreenHeight()-1;
        	        oe.bounds.left = GameUtil.getScreenWidth() - w;
        	        oe.bounds.top = GameUtil.getScreenHeight() - h;
        	    	overlays.add(oe);
        	        break;
        	    
        	    case GO_LOADING_VIEW:
        	    	oe = new OverlayEntry(new LoadingView(GameLet.instance), i);
        	        overlays.add(oe);
        	        break;
        	        
        	    case GO_GLUWEBVIEW:
        	    	oe = new OverlayEntry(new GluWebView(GameLet.instance, null), i);
        	        oe.bounds.left = 0;
        	        // The web view fills the lower two thirds: on a 600-pixel-high screen, top is
        	        // 600 * 1 / 3 = 200.
        	        oe.bounds.top = GameUtil.getScreenHeight() * 1 / 3;
        	        oe.bounds.right = GameUtil.getScreenWidth();
        	        oe.bounds.bottom = GameUtil.getScreenHeight();
        	    	overlays.add(oe);
        	    	break;
        	        
        	    default:
        	        GameLog.log("View "+i+" not configured for adding to the " +
        	        		"GluCanvasOverlayGroup view vector. Expect a crash to happen eventually.");
        	        continue;
        	}
        	
        	// The two ad views are already in the activity's layout and are only tracked here;
        	// every other overlay becomes a child of this group. The entry just added is always
        	// the last element.
        	if (i != GO_ADVIEW_SMALL && i != GO_ADVIEW_LARGE) {
        		addView(((OverlayEntry)overlays.elementAt(overlays.size()-1)).view);
            }
        }
        
        
        // Focusable and clickable so the group can hold key focus and receive touch events for
        // onTouchEvent.
        this.setVisibility(View.VISIBLE);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setClickable(true);
    }
    
    /**
     * Only GO_CLOSE_BUTTON is handled; any other id does nothing.
     */
    public void closeOverlays(int whatClosed) {
        switch(whatClosed) {
            
            // Closing hides the banner, the close button itself and the large ad view, then passes
            // AdManager its new state.
            case GO_CLOSE_BUTTON:
                setOverlayVisible(GO_BANNER_AD, false);
                setOverlayVisible(whatClosed, false);
                setOverlayVisible(GO_ADVIEW_LARGE, false);
                AdManager.instance.setAdState(1);
                break;
        }
    }

    /**
     * Moves an overlay's top-left corner to (x, y) and keeps its size: bounds 10,20,110,80 moved
     * to 50,60 become 50,60,150,120. The large ad view is left alone; placeOverlay keeps it
     * centered.
     */
    public void moveOverlay(int id, int x, int y)
    {
        OverlayEntry oe = (OverlayEntry)overlays.elementAt(id);

        if (id != GO_ADVIEW_LARGE) {
            int width  = oe.bounds.right - oe.bounds.left;
            int height = oe.bounds.bottom - oe.bounds.top;
            setOverlayBounds(id, x, y, x+width, y+height);
        }
    }
    
    /**
     * Sets an overlay's size. The large ad view is centered: for an 800x480 screen and a 300x250
     * ad, left is 500 >> 1 = 250, top 230 >> 1 = 115, right 550 and bottom 365. Any other overlay
     * keeps its top-left corner.
     */
    public void placeOverlay(int id, int width, int height)
    {
        OverlayEntry oe = (OverlayEntry)overlays.elementAt(id);
         
    	if (id == GO_ADVIEW_LARGE)
		{
	        // The shift halves and rounds down, so an overlay wider than the screen gets a
	        // negative left, e.g. (800 - 801) >> 1 = -1.
	        setOverlayBounds(id, (GameUtil.getScreenWidth() - width) >> 1,
	                           (GameUtil.getScreenHeight() - height) >> 1,
	                           ((GameUtil.getScreenWidth() - width) >> 1) + width,
	                           ((GameUtil.getScreenHeight() - height) >> 1) + height);
	    }
    	else
	    {		
	        setOverlayBounds(id, oe.bounds.left, oe.bounds.top, 
	                         oe.bounds.left + width,
	                         oe.bounds.top + height);
	    }
    }
    
    /**
     * Reads the entry's visible flag, which can be ahead of the screen until the next onLayout
     * applies it. Vector.elementAt throws ArrayIndexOutOfBoundsException for an id that was never
     * added, so initOverlays must have run.
     */
    public boolean isOverlayVisible(int overlayId) {
        return ((OverlayEntry)overlays.elementAt(overlayId)).visible;
    }

    /**
     * While the large ad view is visible, every key is consumed and Back closes the ad overlays
     * through closeOverlays(GO_CLOSE_BUTTON). Otherwise a visible web view gets the event; false
     * leaves the key to the caller.
     */
    public boolean handleKeyEvent(int code, KeyEvent event) {
        if(isOverlayVisible(GO_ADVIEW_LARGE))
        {
            if (code == KeyEvent.KEYCODE_BACK)
                closeOverlays(GO_CLOSE_BUTTON);
            return true;
        }
        
        if(isOverlayVisible(GO_GLUWEBVIEW))
        {
            ((OverlayEntry)overlays.elementAt(GO_GLUWEBVIEW)).view.dispatchKeyEvent(event);
            return true;
        }
        else
            return false;
    }
    
    /**
     * May be called from any thread; the message is processed on the handler's thread. Unlike
     * scheduleLayout, nothing limits repeated posts.
     */
    public void postRefresh()
    {
        handler.sendEmptyMessage(MSG_REFRESH);
    }
    
    public void postUpdate()
    {
        handler.sendEmptyMessage(MSG_UPDATE);
    }
    
    /**
     * Rejecting foreign params makes ViewGroup.addView convert them through
     * generateLayoutParams(ViewGroup.LayoutParams).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return (lp instanceof LayoutParams);
    }
    
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet atts) {
        // XML attributes are ignored; inflated children get screen-sized params.
        return new LayoutParams(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Ignores the group's own rectangle and places each overlay at its absolute bounds. Visibility
     * set through setOverlayVisible reaches the view only here.
     */
    @Override
    protected void onLayout(boolean chg, int l, int t, int r, int b) 
    {
        OverlayEntry oe = null;
        int len = overlays.size();
        
        for(int i = 0; i < len; i++)
        {
            View v = (oe = (OverlayEntry)overlays.elementAt(i)).view;
            
            v.setVisibility(oe.visible ? View.VISIBLE : View.INVISIBLE);
            v.layout(oe.bounds.left, 
                     oe.bounds.top,
                     oe.bounds.right,
                     oe.bounds.bottom);
        }
        
        // Clearing the flag lets the next bounds or visibility change post a new layout message.
        layoutPending = false;
    }

    /**
     * Measures the children with the group's own specs and asks for the full screen size, resolved
     * against the parent's spec: an exact spec wins and an at-most spec caps it.
     */
    @Override
    protected void onMeasure(int ws, int hs) {
        int h = GameUtil.getScreenHeight();
        int w = GameUtil.getScreenWidth();
        
        measureChildren(ws, hs);
        setMeasuredDimension(resolveSize(w, ws), resolveSize(h, hs));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        int len = overlays.size();
        // Walks from the highest id down, so the splash view sees a touch first and the small ad
        // view last; the first entry whose handleTouch returns true ends the search.
        for(int i = len - 1; i >= 0; i--)
        { 
            if(((OverlayEntry)overlays.elementAt(i)).handleTouch(e))
                return true;
        }
        // No overlay took the touch, so it is reported as not consumed.
        return false;
    }
}
