/*
 * Stores one overlay's view, layout rectangle and visibility for the overlay group, plus an id
 * used only in its log line. setBounds and setVisible return true only on a real change, and
 * handleTouch decides whether a touch stops at this overlay, forwarding it to views outside the
 * group.
 */
package com.nordanix.android;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * One overlay of GluCanvasOverlayGroup: its view, where the group lays it out, and whether it is
 * shown. The setters report a change, so the group lays out again only when needed.
 */
public class OverlayEntry
{
    public View view;
    public Rect bounds = new Rect();
    public boolean visible = false;
    private final int id;

    public OverlayEntry(View view, int id)
    {
        this.view = view;
        this.id = id;
    }

    public boolean setBounds(int l, int t, int r, int b)
    {
        // Equal bounds report no change, so the caller can skip a new layout.
        if (bounds.left == l && bounds.top == t && bounds.right == r && bounds.bottom == b)
        {
            return false;
        }
        bounds.set(l, t, r, b);
        return true;
    }

    public boolean setVisible(boolean visible)
    {
        if (this.visible == visible)
        {
            return false;
        }
        this.visible = visible;
        return true;
    }

    /**
     * A shown overlay takes every touch inside its bounds, so the game below does not get it;
     * otherwise this returns false. The group's children have already been offered the event; the
     * layout's ad views (overlays 0 and 2) are not its children, so they get it here, moved into
     * their own coordinates.
     */
    public boolean handleTouch(MotionEvent e)
    {
        // The touch point is truncated to whole pixels before the containment test.
        if (!visible || !bounds.contains((int) e.getX(), (int) e.getY()))
        {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN)
        {
            GameLog.log("Overlay " + id + " takes the touch");
        }
        if (view.getParent() != GluCanvasOverlayGroup.instance)
        {
            // A copy is shifted so the overlay's top-left becomes 0,0, leaving the caller's event
            // unchanged; the copy is recycled once dispatched.
            MotionEvent local = MotionEvent.obtain(e);
            local.offsetLocation(-bounds.left, -bounds.top);
            view.dispatchTouchEvent(local);
            local.recycle();
        }
        return true;
    }
}
