/*
 * Parses one boolean setting into a static field that the rest of the game reads.
 */
package com.nordanix.android;

/**
 * Build settings taken from the app properties.
 */
public class GameConfig
{
    /** Property that marks a Market build. */
    public static final String MARKET_BUILD_KEY = "Glu-Market-Build";

    /** True for a Market build: IapConfig then uses Market billing, and native code is told so. */
    public static boolean marketBuild = false;

    /**
     * Reads the settings from GameLet.instance.appProperties, which onCreate has just loaded.
     */
    public static void load()
    {
        Object value = GameLet.instance.appProperties.get(MARKET_BUILD_KEY);
        // Only the text true, in any case and with surrounding spaces ignored, turns it on; a
        // missing key or any other text gives false. For example, " TRUE " gives true and "yes"
        // gives false.
        marketBuild = (value != null) && "true".equalsIgnoreCase(((String) value).trim());
        GameLog.log("Market build: " + marketBuild);
    }
}
