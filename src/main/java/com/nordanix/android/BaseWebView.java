package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.nordanix.android.lotr.R;

public abstract class BaseWebView extends WebView
{
	public Drawable		progressDrawable	= null;
	public int			animOffset			= 0;
	public long			lastFrameTime		= 0;

	public boolean		showProgress		= false;

	public BaseWebView(Context context)
	{
		super(context);

		GameLog.log("~~ BaseWebView()");

		enablePlatformNotifications();

		getSettings().setJavaScriptEnabled(true);

		progressDrawable = GameUtil.getDrawable(R.drawable.progress);
	}

	protected abstract void onExit();

	protected void drawProgress(Canvas canvas)
	{
		drawProgress(canvas, true);
	}

	protected void drawProgress(Canvas canvas, boolean followScrolling)
	{
		int progress = getProgress();
		int h = getHeight();
		int w = getWidth();

		// Drawing stops once loading reaches 100 with showProgress off, or when there is no
		// drawable; zeroing lastFrameTime keeps the next animation from jumping by the idle time.
		if ((!showProgress && progress >= 100) || progressDrawable == null)
		{
			lastFrameTime = 0;
			return;
		}

		long time = System.currentTimeMillis();
		if (lastFrameTime != 0)
			animOffset += (time - lastFrameTime);

		lastFrameTime = time;

		int pdw = progressDrawable.getIntrinsicWidth();
		int pdh = progressDrawable.getIntrinsicHeight();

		// The strip slides pdw pixels per second, wrapped to the tile step of pdw-1; e.g. pdw 20
		// and animOffset 1500 give 1500*20/1000=30, 30%19=11, startX=-(20-11)=-9.
		int startX = -(pdw - ((animOffset * pdw / 1000) % (pdw - 1)));
		int startY = h - pdh + 1;

		// Adding the scroll offset keeps the strip at the visible bottom edge rather than the
		// bottom of the content.
		int offsetX = (followScrolling ? getScrollX() : 0);
		int offsetY = (followScrolling ? getScrollY() : 0);

		// Each tile is pdw-1 wide and the loop steps by the same amount, so tiles abut from startX
		// to the right edge.
		for (int f = startX; f < w; f += pdw - 1)
		{
			progressDrawable.setBounds(f + offsetX, startY + offsetY, f + pdw - 1 + offsetX, startY + pdh - 1 + offsetY);
			progressDrawable.draw(canvas);
		}

		// Requesting another frame keeps the animation running until the early return above stops
		// it.
		invalidate();
	}

	// Loads a blank placeholder page and drops the history.
	public void closePage()
	{
		// Same URL that onKeyDown checks, so Back never returns to this blank page.
		final String DUMMY_URL = "app://close";

		loadDataWithBaseURL(DUMMY_URL, "<html><body></body></html>", "text/html", "utf-8", DUMMY_URL);
		clearHistory();
	}

	/**
	 * Back is always consumed: it goes back only when the previous entry is a real page, otherwise
	 * onExit runs; other keys go to WebView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		final String DUMMY_URL = "app://close";

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			boolean canActuallyGoBack = canGoBack();

			// you _might_ be able to go back, but we can't go back to the page which we just loaded
			// to fill in the blanks in the WebView, so actually there's no real point in going back
			// if all we're going to find when we get there is a blank page
			if (canActuallyGoBack)
			{
				String curUrl = getUrl();

				if (curUrl.equals(DUMMY_URL))
					canActuallyGoBack = false;
				else
				{
					WebBackForwardList backStack = copyBackForwardList();
					int index = backStack.getCurrentIndex();

					// At index 0 there is no earlier entry to return to.
					if (index > 0)
					{
						WebHistoryItem destItem = backStack.getItemAtIndex(index - 1);

						if (destItem.getUrl().equals(DUMMY_URL))
							canActuallyGoBack = false;
						else
							canActuallyGoBack = true;
					}
					else
						canActuallyGoBack = false;
				}
			}

			if (canActuallyGoBack)
			{
				goBack();
				invalidate();
			}
			else
			{
				onExit();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Consumes the Back release too, matching onKeyDown, which handles Back itself.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
}
