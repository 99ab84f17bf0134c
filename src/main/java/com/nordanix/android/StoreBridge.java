/*
 * Static style table shared by list and menu rows. Theme and MenuSkin build their paints when the
 * class loads, and the row gradients are two-colour arrays passed to GameUtil.drawItemBackground.
 * All fields are mutable and shared, so a change affects every screen.
 */
package com.nordanix.android;

import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Style values of the GNS menu screens: fonts, row and slider colours (two-colour gradients),
 * sizes and a scratch rect for outlines.
 */
public class StoreBridge
{
    public static StoreBridge instance = null;

    /** Paints of list text and of the outline around an open list. */
    public static class Theme
    {
        public Paint textPaint = new Paint();
        public Paint outlinePaint = new Paint();

        Theme()
        {
            textPaint.setAntiAlias(true);
            textPaint.setColor(0xFF000000);
            textPaint.setTextSize(20.0f);
            // Centre alignment means callers pass the horizontal middle as x, as
            // ListItem.drawLabel does.
            textPaint.setTextAlign(Paint.Align.CENTER);

            outlinePaint.setAntiAlias(true);
            outlinePaint.setColor(0xFF404040);
            // Stroke style draws only the outline; a width of 2 spreads 1px to each side of the
            // path.
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(2.0f);
        }
    }

    /** Fonts of menu rows: normal, and highlighted for a checked row. */
    public static class MenuSkin
    {
        public Paint normalFont = new Paint();
        public Paint highlightFont = new Paint();

        MenuSkin()
        {
            normalFont.setAntiAlias(true);
            normalFont.setColor(0xFF000000);
            normalFont.setTextSize(20.0f);

            highlightFont.setAntiAlias(true);
            highlightFont.setColor(0xFF1040A0);
            highlightFont.setTextSize(20.0f);
            // Only colour and fake bold differ from the normal font; the 20px size is the same, so
            // a checked label keeps its height.
            highlightFont.setFakeBoldText(true);
        }
    }

    public static Theme theme = new Theme();
    public static MenuSkin menuSkin = new MenuSkin();

    // Row gradients, top colour then bottom colour.
    public static int[] selectedHighlight = { 0xFFB0D8FF, 0xFF6098E0 };
    public static int[] normalHighlight = { 0xFFFFFFFF, 0xFFDDDDDD };

    // Slider track: gradient, 1px border, size and the gap to the row's right edge.
    public static int[] sliderTrackColor = { 0xFF808080, 0xFFC0C0C0 };
    public static int sliderBorderColor = 0xFF404040;
    public static int sliderTrackWidth = 200;
    public static int sliderTrackHeight = 8;
    public static int sliderRightMargin = 20;

    // A drag shorter than touchSlop is a tap; touchMargin widens the slider thumb's hit box.
    public static int touchSlop = 10;
    public static int touchMargin = 10;

    /**
     * Shared scratch object: callers set it before each use and nothing here resets it.
     */
    public static RectF roundRect = new RectF();
    public static float cornerRadius = 8.0f;
}
