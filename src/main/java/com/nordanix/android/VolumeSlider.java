/*
 * A menu control with a horizontal track and a draggable thumb whose value is its pixel offset
 * from the track's left edge, from 0 to StoreBridge.sliderTrackWidth. The constructor maps an
 * initial percentage to pixels; a press near the thumb starts a drag, moves clamp the value to the
 * track, and release converts it back to a percentage for onValueChanged. updateLayout places the
 * track against the control's right edge.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.nordanix.android.lotr.R;

public class VolumeSlider extends MenuControl
{
	// track
	public int				trackX			= 0;
	public int				trackY			= 0;

	// knob
	public Drawable			thumb			= null;

	public int				value			= 0;

	public boolean			dragging		= false;

	public VolumeSlider( String text, int checkedState, int initialValue, int position )
	{
		super(StoreBridge.menuSkin.normalFont, StoreBridge.menuSkin.highlightFont, checkedState, position);
		setText(text);

		// Percentage to pixels with truncation, e.g. 75 on a 200 px track gives 150.
		value = (initialValue * StoreBridge.sliderTrackWidth) / 100;

		thumb = GameUtil.getDrawable(R.drawable.gns_slider);

		// Centers the track vertically on the current top and bottom; updateLayout recomputes only
		// trackX.
		trackY = ((top + bottom) >> 1) - (StoreBridge.sliderTrackHeight >> 1);

		updateLayout();
	}

	@Override
	public void updateLayout()
	{
		trackX = right - StoreBridge.sliderRightMargin - StoreBridge.sliderTrackWidth;
	}

	@Override
	public void draw( Canvas g )
	{
		drawBackground(g);

		int thumb_x = trackX + value;
		int thumb_y = (top + bottom) >> 1;

		// draw track, make it more 'depressed' with a 1px frame
		GameUtil.fillRectWithBorder(g, StoreBridge.sliderTrackColor, true, trackX, trackY, trackX + StoreBridge.sliderTrackWidth - 1, trackY + StoreBridge.sliderTrackHeight - 1, StoreBridge.sliderBorderColor, 1);

		// draw thumb
		GameUtil.drawDrawable(g, thumb, thumb_x - (thumb.getIntrinsicWidth() >> 1), thumb_y - (thumb.getIntrinsicHeight() >> 1));
	}

	@Override
	public boolean onTouch( int action, int x, int y )
	{
		if (action == android.view.MotionEvent.ACTION_DOWN)
		{
			// see if they're touching the thumb
			int thumb_x = trackX + value;
			int thumb_y = (top + bottom) >> 1;

			// The hit box is the thumb's bounds widened by touchMargin on all sides; a press
			// elsewhere returns false so the touch is left unclaimed.
			if (x >= thumb_x - StoreBridge.touchMargin - (thumb.getIntrinsicWidth() >> 1) && x < thumb_x + (thumb.getIntrinsicWidth() >> 1) + StoreBridge.touchMargin &&
					y >= thumb_y - StoreBridge.touchMargin - (thumb.getIntrinsicHeight() >> 1) && y < thumb_y + (thumb.getIntrinsicHeight() >> 1) + StoreBridge.touchMargin)
			{
				dragging = true;
			}
			else
				return false;
		}
		else if (action == android.view.MotionEvent.ACTION_MOVE && dragging)
		{
			// The thumb centers on the finger rather than keeping the offset where it was grabbed.
			value = x - trackX;

			if (value < 0)
				value = 0;
			else if (value > StoreBridge.sliderTrackWidth)
				value = StoreBridge.sliderTrackWidth;
		}
		else if (action == android.view.MotionEvent.ACTION_UP && dragging)
		{
			// onValueChanged fires only on release, not on each move.
			endDrag();
		}
		else
		{
			return false;
		}

		return true;
	}

	private void endDrag()
	{
		dragging = false;

		// Truncation can lose a point on a round trip, e.g. 33% of 150 gives 49 px, and 4900/150
		// gives 32.
		int newMusicVolPercentage = (value * 100) / StoreBridge.sliderTrackWidth;
		onValueChanged(newMusicVolPercentage);
	}
}
