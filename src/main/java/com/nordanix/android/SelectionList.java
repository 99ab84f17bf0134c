/*
 * Drop-down list item that shows the selected label while closed. Tapping it opens an expanded
 * list over the dialog, which can be scrolled by dragging and picked from by tapping. items and
 * itemIds are parallel vectors kept sorted by label, and selectedIndex indexes both. showList
 * sizes and places the expanded list and sets the scroll state shared by scrollBy, draw and
 * onTouch. finishSelection closes the list and reports the chosen id through notifySelected only
 * when a row was picked.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Vector;

public class SelectionList extends ListItem
{
    private Vector items = new Vector();
    private Vector itemIds = new Vector();
    private int selectedIndex = 0;
    private boolean expanded = false;
    private boolean scrollable = false;
    private int contentHeight = 1;
    /**
     * Pixels scrolled from the first row, kept between 0 and contentHeight minus the visible
     * height minus 1.
     */
    private int scrollOffset = 0;
    private Rect listRect = new Rect();
    /**
     * Row under the current press, drawn highlighted; -1 once a drag begins.
     */
    private int pressedIndex = -1;
    private boolean touchStarted = false;
    private boolean scrolling = false;
    private int downX = -1;
    /**
     * Y of the previous touch; scrollBy moves by the difference and updates it.
     */
    private int lastY = -1;

    public SelectionList(final String name, final int type, final int priority)
    {
        super(name, type, priority);
    }

    private void finishSelection(final boolean committed)
    {
        expanded = false;

        if (committed)
        {
            // Reports the id stored at selectedIndex, not the index itself.
            notifySelected(((Integer)itemIds.elementAt(selectedIndex))
                    .intValue());
        }

        open = false;
    }

    private void showList()
    {
        int top, bottom, height;

        expanded = true;
        // Rows are as tall as the closed item, and at most 5.5 rows are shown. Example: rows 40
        // high and 8 items give min(320, 220) = 220.
        height = Math.min((bounds.bottom - bounds.top) * items.size(),
                (bounds.bottom - bounds.top) * 55 / 10);
        top = DialogHolder.current.screen.top;
        bottom = DialogHolder.current.screen.getHeight() + top;

        // Centres the list on the closed item, then moves it back inside the dialog screen,
        // checking the top edge first.
        listRect.top = (bounds.top + ((bounds.bottom - bounds.top) >> 1)) - (height
                >> 1);
        listRect.bottom = listRect.top + height;
        listRect.left = bounds.left;
        listRect.right = bounds.right;

        if (listRect.top < top)
        {
            listRect.top = top;
            listRect.bottom = listRect.top + height;
        }
        else if (listRect.bottom > bottom)
        {
            listRect.bottom = bottom;
            listRect.top = listRect.bottom - height;
        }

        // Six or more items overflow the 5.5 visible rows, so only then is scrolling enabled.
        scrollable = (items.size() > 5);

        if (scrollable)
        {
            contentHeight = (bounds.bottom - bounds.top) * items.size();

            // Scrolls the selection into the fifth visible row. Example: rows 40 high, 10 items
            // and selection 7 give an offset of 120, below the limit of 400 - 220 - 1 = 179.
            if (selectedIndex > 4)
            {
                scrollOffset = (bounds.bottom - bounds.top)
                        * (selectedIndex - 4);

                if (scrollOffset >= (contentHeight - (listRect.bottom - listRect.top)))
                {
                    scrollOffset = contentHeight
                            - (listRect.bottom - listRect.top) - 1;
                }
            }
            else
            {
                scrollOffset = 0;
            }
        }

        pressedIndex = -1;
        touchStarted = false;
        scrolling = false;
        // open is inherited state; it is set together with expanded here and cleared in
        // finishSelection.
        open = true;
    }

    private void scrollBy(final int yPos)
    {
        if (!scrollable)
        {
            return;
        }

        // Dragging upward raises the offset; lastY 200 to y 180 adds 20 pixels.
        scrollOffset += (lastY - yPos);
        lastY = yPos;

        if (scrollOffset < 0)
        {
            scrollOffset = 0;
        }
        else if (scrollOffset >= contentHeight - (listRect.bottom - listRect.top))
        {
            scrollOffset = contentHeight - (listRect.bottom - listRect.top) - 1;
        }
    }

    public void setSelectedIndex(final int idx)
    {
        selectedIndex = idx;
    }

    public void addItem(final int id, final String label)
    {
        // Inserts before the first larger label to keep the order. An equal label is skipped
        // together with its id.
        for (int i = 0; i < items.size(); i++)
        {
            if (((String)items.elementAt(i)).equals(label))
            {
                return;
            }

            if (((String)items.elementAt(i)).compareTo(label) > 0)
            {
                items.insertElementAt(label, i);
                itemIds.insertElementAt(new Integer(id), i);
                return;
            }
        }

        items.addElement(label);
        itemIds.addElement(new Integer(id));
    }

    @Override
    public void draw(final Canvas canvas)
    {
        drawBackground(canvas);

        if (expanded)
        {
            canvas.save();
            canvas.clipRect(listRect);

            final int itemHeight = bounds.bottom - bounds.top;
            // Draws from the first row at the top edge through up to six more rows, enough to
            // cover 5.5 visible rows at any offset; the clip hides the overflow.
            final int startIndex = scrollOffset / itemHeight;
            final int endIndex = Math.min(items.size() - 1, startIndex + 6);
            final int left = listRect.left;
            final int width = listRect.right - listRect.left;
            final int firstTop = listRect.top - scrollOffset;
            final Paint paint = StoreBridge.theme.textPaint;

            for (int i = startIndex; i <= endIndex; i++)
            {
                final int top = firstTop + i * itemHeight;
                GameUtil.drawItemBackground(canvas,
                        (i == pressedIndex) ? StoreBridge.selectedHighlight
                                : StoreBridge.normalHighlight, true, left, top,
                        left + width, top + itemHeight);
                // x is the row's centre, and half the text size is added to the row's middle to
                // place the baseline.
                canvas.drawText((String)items.elementAt(i), left + (width >> 1),
                        top + (itemHeight >> 1) + paint.getTextSize() / 2,
                        paint);
            }

            canvas.restore();

            // The outline is drawn after restore, outside the clip, and reaches half the corner
            // radius beyond each side.
            StoreBridge.roundRect.top = listRect.top
                    - StoreBridge.cornerRadius / 2.0f;
            StoreBridge.roundRect.left = listRect.left
                    - StoreBridge.cornerRadius / 2.0f;
            StoreBridge.roundRect.bottom = listRect.bottom
                    + StoreBridge.cornerRadius / 2.0f;
            StoreBridge.roundRect.right = listRect.right
                    + StoreBridge.cornerRadius / 2.0f;
            canvas.drawRoundRect(StoreBridge.roundRect,
                    StoreBridge.cornerRadius, StoreBridge.cornerRadius,
                    StoreBridge.theme.outlinePaint);
        }
        else
        {
            drawLabel(canvas, (String)items.elementAt(selectedIndex));
        }
    }

    @Override
    public boolean onTouch(final int action, final int x, final int y)
    {
        boolean inBounds;

        if (expanded)
        {
            // While expanded, the list takes every touch, inside or outside, and always returns
            // true.
            inBounds = GameUtil.pointInRect(listRect, x, y);
            int index = -1;
            if (inBounds)
            {
                // Row under the touch including the scroll, clamped to a valid index.
                index = (y - listRect.top + scrollOffset)
                        / (bounds.bottom - bounds.top);
                if (index < 0)
                {
                    index = 0;
                }
                else if (index >= items.size())
                {
                    index = items.size() - 1;
                }
            }

            if (action == MotionEvent.ACTION_DOWN)
            {
                if (!inBounds)
                {
                    // A press outside the expanded list closes it without a pick.
                    finishSelection(false);
                }
                else
                {
                    touchStarted = true;
                    downX = x;
                    lastY = y;
                    pressedIndex = index;
                }
            }
            else if (touchStarted && action == MotionEvent.ACTION_MOVE)
            {
                if (scrolling)
                {
                    scrollBy(y);
                }
                else if (Math.abs(y - lastY) >= StoreBridge.touchSlop)
                {
                    scrolling = true;
                    pressedIndex = -1;
                    scrollBy(y);
                }
            }
            else if (touchStarted && action == MotionEvent.ACTION_UP)
            {
                if (scrolling)
                {
                    scrollBy(y);
                    scrolling = false;
                }
                else if (Math.abs(y - lastY) < StoreBridge.touchSlop
                        && Math.abs(x - downX) < StoreBridge.touchSlop)
                {
                    setSelectedIndex(pressedIndex);
                    finishSelection(true);
                }

                touchStarted = false;
            }

            return true;
        }

        inBounds = GameUtil.pointInRect(bounds, x, y);

        // Closed: a press inside arms the item, and a release that is still inside opens the list
        // and makes it the active list.
        if (action == MotionEvent.ACTION_DOWN && inBounds)
        {
            pressed = true;
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            return pressed;
        }

        if (action == MotionEvent.ACTION_UP)
        {
            if (inBounds && pressed)
            {
                activeList = this;
                showList();
            }

            pressed = false;
            return true;
        }

        return pressed;
    }

    public void selectById(final int id)
    {
        // An unknown id leaves the selection unchanged.
        for (int i = 0; i < itemIds.size(); i++)
        {
            if (((Integer)itemIds.elementAt(i)).intValue() == id)
            {
                setSelectedIndex(i);
                break;
            }
        }
    }
}
