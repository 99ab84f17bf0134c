/*
 * A View that paints a vertical gradient panel with a centered title, subtitle and wrapped body
 * lines, plus the owner's corner image. Sizes and colors come from ChartControl's static settings
 * and the owner's panel width and height. setTitle fits the title to the inner width and setLines
 * wraps the body into half the panel height. Until all three texts are set, onDraw logs a warning
 * and paints only the gradient; after a full draw the view redraws itself every five seconds.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Vector;

class InfoPanelView extends View
{
	private String					title				= null;
	private String					subtitle			= null;
	private Vector					lines				= null;
	private Paint					titlePaint			= null;
	private Paint					subtitlePaint		= null;
	private Paint					linePaint			= null;
	/**
	 * Starts as a copy of the panel colors; onDraw replaces the second entry on each draw.
	 */
	public int[]					gradientColors		= new int[2];
	final ChartControl owner;

	public InfoPanelView( ChartControl owner, Context context )
	{
		super(context);

		this.owner = owner;
		gradientColors[0] = ChartControl.panelGradientColors[0];
		gradientColors[1] = ChartControl.panelGradientColors[1];

		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setFilterBitmap(true);
		titlePaint.setTextSize(ChartControl.titleTextSize);
		titlePaint.setColor(0xFF000000);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setFakeBoldText(true);

		subtitlePaint = new Paint();
		subtitlePaint.setAntiAlias(true);
		subtitlePaint.setFilterBitmap(true);
		subtitlePaint.setTextSize(ChartControl.titleTextSize);
		subtitlePaint.setColor(0xFF000000);
		subtitlePaint.setTextAlign(Paint.Align.CENTER);
		subtitlePaint.setFakeBoldText(true);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setFilterBitmap(true);
		linePaint.setTextSize(ChartControl.bodyTextSize);
		linePaint.setColor(0xFF000000);
		linePaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setFakeBoldText(true);
	}

	private int getInnerWidth()
	{
		return owner.getPanelWidth();
	}

	private int getHalfHeight()
	{
		// Integer percentage, so an odd height rounds down, e.g. 301 gives 150.
		return (owner.getPanelHeight() * 50) / 100;
	}

	public void setSubtitle( String subtitle )
	{
		// A null subtitle throws NullPointerException in the String constructor.
		this.subtitle = new String(subtitle);
	}

	public void setTitle( String title )
	{
		this.title = title;

		titlePaint.setTextSize(ChartControl.titleTextSize);
		// The size is reset before fitting, so each title starts from the default rather than a
		// size left by an earlier one.
		GameUtil.fitTextSize(title, titlePaint, getInnerWidth() - (ChartControl.padding << 1));
	}

	public void setLines( String lines )
	{
		linePaint.setTextSize(ChartControl.bodyTextSize);
		// The height for wrapped lines is half the panel minus double padding, the title and two
		// subtitle heights, the same space onDraw reserves; the title size used is whatever
		// setTitle left, so call setTitle first.
		this.lines = GameUtil.wrapText(lines, getInnerWidth() - (ChartControl.padding << 1), linePaint, getHalfHeight() - (int) ((ChartControl.padding << 1) + titlePaint.getTextSize() + subtitlePaint.getTextSize() + subtitlePaint.getTextSize()));
	}

	@Override protected void onDraw( Canvas canvas )
	{
		// The bottom color is derived from this view's last row against the panel height, so a
		// view shorter than the panel ends between the two panel colors.
		gradientColors[1] = GameUtil.interpolateColor(getHeight() - 1, 0, owner.getPanelHeight() - 1, ChartControl.panelGradientColors[0], ChartControl.panelGradientColors[1]);
		GameUtil.fillGradient(canvas, gradientColors, true, 0, 0, getWidth(), getHeight());

		if (subtitle == null || title == null || lines == null)
		{
			GameLog.log("Warning: Necessary text is null.");
			GameLog.log("Price: " + GameUtil.safeString(subtitle));
			GameLog.log("Name: " + GameUtil.safeString(title));
			GameLog.log("Desc: " + (lines == null ? "null" : "not null"));
			return;
		}

		int titleHeight = (int) titlePaint.getTextSize();
		int subtitleHeight = (int) subtitlePaint.getTextSize();
		int lineHeight = (int) linePaint.getTextSize();
		// Gap between blocks is half a subtitle height.
		int spacing = subtitleHeight >> 1;

		// Leftover height, halved below to center the block; e.g. height 300, padding 10, title
		// and subtitle 24, three lines of 18: 300-(20+24+48+54)=154, so the first baseline is
		// 10+77+24=111.
		int availableHeight = getHeight() - ((ChartControl.padding << 1) + titleHeight + subtitleHeight + subtitleHeight + (lines.size() * lineHeight));
		int middleOfScreen = getInnerWidth() >> 1;
		int curY = ChartControl.padding + (availableHeight >> 1) + titleHeight;

		canvas.drawText(title, middleOfScreen, curY, titlePaint);
		// drawText places text by baseline, so advancing by the next row's height puts that row
		// below.
		curY += spacing + subtitleHeight;

		canvas.drawText(subtitle, middleOfScreen, curY, subtitlePaint);
		curY += spacing + lineHeight;

		for (int i = 0; i < lines.size(); ++i)
		{
			canvas.drawText((String) lines.elementAt(i), middleOfScreen, curY, linePaint);
			curY += lineHeight;
		}

		GameUtil.drawAnchored(canvas, owner.cornerImage, 0, 0, 3);
		GameUtil.drawAnchored(canvas, owner.cornerImage, getWidth() - 1, 0, 9);

		// Each draw schedules the next, so the panel repaints every five seconds while it is
		// drawn.
		postInvalidateDelayed(5000);
	}
}
