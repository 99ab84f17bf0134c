/*
 * Tests two GameUtil paths on a created GameLet. The first reads a pointer's coordinates by its id
 * rather than by its index in the event. The second is the byte-string memory that native code
 * drives through systemEvent 6 to 9, which GameUtil.saveState keeps and GameUtil.initialize brings
 * back.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pointer lookup by id, and the state native code keeps through GluJNICallback.systemEvent 6 to 9.
 * GameLet is created but never destroyed (onDestroy exits).
 */
@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {

    @Before
    public void createGame() {
        Robolectric.buildActivity(GameLet.class).create();
    }

    @Test
    public void pointerCoordinatesAreLookedUpById() {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            coords[i] = new MotionEvent.PointerCoords();
        }
        // Index 0 holds pointer id 1, index 1 holds pointer id 0.
        props[0].id = 1;
        coords[0].x = 10;
        coords[0].y = 20;
        props[1].id = 0;
        coords[1].x = 300;
        coords[1].y = 400;
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0,
                0, 0);

        // Id 0 sits at index 1, so the lookup gives 300 and 400; reading by index 0 would give 10
        // and 20.
        assertEquals(300, GameUtil.getPointerX(event, 0));
        assertEquals(400, GameUtil.getPointerY(event, 0));
        assertEquals(10, GameUtil.getPointerX(event, 1));
        assertEquals(20, GameUtil.getPointerY(event, 1));
    }

    @Test
    public void nativeStateSurvivesSaveAndNewStart() {
        byte[] level = "level-3".getBytes();
        byte[] other = "level-4".getBytes();
        // 9 and then 6 with 1 give a known starting point. After that, 8 answers 0 the first time
        // a string is given and 1 the next time.
        GluJNICallback.systemEvent(9, 0, null);
        GluJNICallback.systemEvent(6, 1, null);
        assertEquals(0, GluJNICallback.systemEvent(8, 0, level));
        assertEquals(1, GluJNICallback.systemEvent(8, 0, level));

        GameUtil.saveState();
        GameUtil.initialize();
        // After a save and a new start, the string given earlier still answers 1, while one never
        // given answers 0.
        assertEquals(1, GluJNICallback.systemEvent(8, 0, level));
        assertEquals(0, GluJNICallback.systemEvent(8, 0, other));

        // 7 forgets the strings, and that too is kept over a new start.
        GluJNICallback.systemEvent(7, 0, null);
        GameUtil.saveState();
        GameUtil.initialize();
        assertEquals(0, GluJNICallback.systemEvent(8, 0, level));
    }
}
