/*
 * Base class for menu rows that stores two fonts, a checked flag and a label, and fixes the row's
 * vertical bounds from its position and font size at construction. drawBackground paints the
 * shared row look, subclasses supply layout, drawing and touch handling, and onValueChanged maps a
 * percentage onto the music volume.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;

/**
 * Base of a GNS menu row: a label over a row background. Rows are twice the font size tall, span
 * the screen width and are stacked by position.
 */
public abstract class MenuControl
{
	public Paint			normalFont		= null;
	public Paint			highlightFont	= null;
	public int				checkedState	= 0;
	public String			text			= null;

	// row bounds
	public int				top				= 0;
	public int				bottom			= 0;
	public int				right			= 0;

	// space left of the label
	private static final int	LABEL_MARGIN	= 10;

	public MenuControl( Paint normalFont, Paint highlightFont, int checkedState, int position )
	{
		this.normalFont = normalFont;
		this.highlightFont = highlightFont;
		this.checkedState = checkedState;

		// Row 2 with a 20px font gives top 80 and bottom 120.
		int rowHeight = ((int) normalFont.getTextSize()) << 1;
		top = position * rowHeight;
		bottom = top + rowHeight;
		// The width is read once here, so a later change of screen width does not move the right
		// edge.
		right = GameUtil.getScreenWidth();
	}

	public void setText( String text )
	{
		this.text = text;
	}

	/**
	 * Fills the row and draws the label at its left, in the highlight font while checked.
	 */
	public void drawBackground( Canvas g )
	{
		// The fill always uses the normal gradient; only the font shows the checked state.
		GameUtil.drawItemBackground(g, StoreBridge.normalHighlight, true, 0, top, right, bottom);

		if (text != null)
		{
			Paint font = (checkedState != 0) ? highlightFont : normalFont;
			// Half the text size is added to the row's midpoint: rows 80 to 120 with a 20px font
			// give baseline 110.
			g.drawText(text, LABEL_MARGIN, ((top + bottom) >> 1) + font.getTextSize() / 2, font);
		}
	}

	/**
	 * Sets the music stream volume to the given percentage of its range. 50 of a 15-step range
	 * gives step 7.
	 */
	public void onValueChanged( int percent )
	{
		AudioManager audio = (AudioManager) GameLet.instance.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer division rounds down, so 1% of 15 steps gives step 0; percent is not clamped to
		// 0..100 here.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, (percent * max) / 100, 0);
	}

	public abstract void updateLayout();

	public abstract void draw( Canvas g );

	/**
	 * Returns true when the touch was consumed.
	 */
	public abstract boolean onTouch( int action, int x, int y );
}
