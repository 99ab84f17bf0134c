/*
 * Keeps the device Vibrator for the GNS screens, reached through the static instance that each new
 * object takes over in its constructor. init() must come after construction and after
 * GlobalNavActivity.instance exists, because the service is fetched through that activity; until
 * then vibrator stays null.
 */
package com.nordanix.android;

import android.content.Context;
import android.os.Vibrator;

/**
 * Haptics of the GNS screens, created by GlobalNavActivity.onCreate. Vibration asked for by native
 * code goes through DeviceSound instead.
 */
public class VibrationControl
{
    public static VibrationControl instance = null;

    /** The device vibrator, once init() has run. */
    public Vibrator vibrator = null;

    public VibrationControl()
    {
        instance = this;
    }

    /**
     * Takes the vibrator service from GlobalNavActivity.instance.
     */
    public void init()
    {
        vibrator = (Vibrator) GlobalNavActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
