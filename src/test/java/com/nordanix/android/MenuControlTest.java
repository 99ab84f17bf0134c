/*
 * Exercises SelectionList, VolumeSlider and InfoPanelView by calling their touch and draw methods
 * directly, without laying them out in a view hierarchy. Recorder is a bitmap-backed Canvas that
 * records each drawText string with its paint and counts drawRect calls, so a case can assert what
 * a control drew. A resumed GameLet is created before each case; the slider's effect is read back
 * through its audio service, and the panel is built from it together with ChartControl.instance.
 */
package com.nordanix.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The GNS menu controls, each created as its screen would create it. */
@RunWith(RobolectricTestRunner.class)
public class MenuControlTest {

    /** Keeps the texts drawn, counts the rects filled. */
    static class Recorder extends Canvas {
        /**
         * texts and paints stay index-aligned, with one entry per drawText call.
         */
        final List<String> texts = new ArrayList<>();
        final List<Paint> paints = new ArrayList<>();
        int rects;

        Recorder() {
            // A real bitmap backs the canvas so that other draw calls still work; only drawText
            // and drawRect are overridden, and neither actually draws.
            super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            paints.add(paint);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint paint) {
            rects++;
        }
    }

    private GameLet game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameLet.class).create().start().resume().get();
    }

    private static void tap(ListItem item, int x, int y) {
        item.onTouch(ACTION_DOWN, x, y);
        item.onTouch(ACTION_UP, x, y);
    }

    private static List<String> drawn(ListItem item) {
        // A fresh Recorder for each call means the list holds only this draw's texts.
        Recorder c = new Recorder();
        item.draw(c);
        return c.texts;
    }

    @Test
    public void selectionListOpensScrollsAndSelects() {
        // Items are added from 9 down to 0, and id 42 reuses the text item3, so text and id differ
        // for that row.
        SelectionList list = new SelectionList("level", 0, 0);
        list.bounds.set(0, 100, 200, 140);
        for (int i = 9; i >= 0; i--) {
            list.addItem(i, "item" + i);
        }
        list.addItem(42, "item3");
        list.selectById(7);
        assertEquals("[item7]", drawn(list).toString());

        // 10 rows of 40px open 220px tall at y 10, scrolled to the selection: rows 3 to 9.
        tap(list, 100, 120);
        assertTrue(list.open);
        assertEquals("[item3, item4, item5, item6, item7, item8, item9]", drawn(list).toString());

        // A 50px drag up scrolls and selects nothing.
        list.onTouch(ACTION_DOWN, 100, 200);
        list.onTouch(ACTION_MOVE, 100, 150);
        list.onTouch(ACTION_UP, 100, 150);
        assertTrue(list.open);
        // The drag scrolls by one row, putting item4 at the top.
        assertEquals("item4", drawn(list).get(0));

        // The open list starts at y 10 with 40 px rows, so y 30 lands in the first visible row,
        // which now holds item4.
        tap(list, 100, 30);
        assertFalse(list.open);
        assertEquals(4, list.selectedId);
        assertEquals("[item4]", drawn(list).toString());

        // A tap outside closes without selecting.
        tap(list, 100, 120);
        // Both x 300 and y 400 fall outside the open list (200 wide, y 10 to 230).
        tap(list, 300, 400);
        assertFalse(list.open);
        assertEquals(4, list.selectedId);
    }

    @Test
    public void volumeSliderDragSetsMusicVolume() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting from full volume makes the change on release visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

        VolumeSlider slider = new VolumeSlider("Music", 0, 50, 1);
        int y = (slider.top + slider.bottom) >> 1;
        Recorder c = new Recorder();
        slider.draw(c);
        assertEquals("[Music]", c.texts.toString());
        // At full stream volume the thumb starts centred half a track width past trackX.
        assertEquals(slider.trackX + StoreBridge.sliderTrackWidth / 2, slider.thumb.getBounds().centerX());

        // A touch at the track start misses the thumb and returns false; only a touch at trackX +
        // value grabs it.
        assertFalse(slider.onTouch(ACTION_DOWN, slider.trackX, y));
        assertTrue(slider.onTouch(ACTION_DOWN, slider.trackX + slider.value, y));
        slider.onTouch(ACTION_MOVE, slider.trackX + 1000, y);
        // Dragging past the end clamps value to the track width.
        assertEquals(StoreBridge.sliderTrackWidth, slider.value);
        slider.onTouch(ACTION_MOVE, slider.trackX + StoreBridge.sliderTrackWidth / 4, y);
        // Moves leave the stream untouched; the volume is applied only on ACTION_UP.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        slider.onTouch(ACTION_UP, 0, y);
        // Released at a quarter of the track, the volume becomes 25 percent of max in integer
        // math, for example 15 * 25 / 100 = 3.
        assertEquals(max * 25 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void infoPanelFitsTextOverGradient() {
        ChartControl chart = ChartControl.instance;
        int room = chart.getPanelWidth() - 2 * ChartControl.padding;
        String body = "";
        while (body.length() <= room) {
            body += "Six quests with maps and heroes. ";
        }
        InfoPanelView panel = new InfoPanelView(chart, game);
        panel.layout(0, 0, chart.getPanelWidth(), chart.getPanelHeight() / 2);
        panel.setTitle("Horde Mode");
        panel.setSubtitle("$0.99");
        Recorder c = new Recorder();
        panel.onDraw(c);
        // With no body set, the panel fills one rect, draws no text and leaves the corner image
        // without bounds.
        assertEquals(1, c.rects);
        assertTrue(c.texts.isEmpty());
        assertTrue(chart.cornerImage.getBounds().isEmpty());

        panel.setLines(body);
        c = new Recorder();
        panel.onDraw(c);
        assertEquals("[Horde Mode, $0.99]", c.texts.subList(0, 2).toString());
        assertEquals(ChartControl.titleTextSize, c.paints.get(0).getTextSize(), 0);
        for (int i = 2; i < c.texts.size(); i++) {
            // Each wrapped line, measured with the paint it was drawn with, fits within room.
            assertTrue(c.texts.get(i), c.paints.get(i).measureText(c.texts.get(i)) <= room);
        }
        String shown = String.join(" ", c.texts.subList(2, c.texts.size()));
        // The lines joined by single spaces form a prefix of body longer than room, so the text
        // wrapped over several lines and was not reordered.
        assertTrue(shown.length() > room && body.startsWith(shown));
        // Once text is drawn, the corner image is aligned to the panel's right edge.
        assertEquals(chart.getPanelWidth(), chart.cornerImage.getBounds().right);

        // A title too wide for the panel shrinks.
        panel.setTitle(body);
        c = new Recorder();
        panel.onDraw(c);
        assertTrue(c.paints.get(0).getTextSize() < ChartControl.titleTextSize);
    }
}
