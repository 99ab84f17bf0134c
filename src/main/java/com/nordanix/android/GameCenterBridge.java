/*
 * Holds one static flag, which GameCenter reads only for its log line; init and clear set and
 * reset it and can be called any number of times.
 */
package com.nordanix.android;

/**
 * Link between the game and a game-center service. No such service is part of the program, so
 * the bridge only records whether it is open: GameLet.onCreate opens it and clearStaticHandles
 * closes it.
 */
public class GameCenterBridge
{
    /** True between init() and clear(). */
    public static boolean open = false;

    public static void init()
    {
        open = true;
        GameLog.log("GameCenterBridge: open (no game-center service)");
    }

    public static void clear()
    {
        open = false;
    }
}
