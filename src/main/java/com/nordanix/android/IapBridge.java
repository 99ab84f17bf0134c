/*
 * Holds static links between the purchase provider and native code, and formats locale text.
 */
package com.nordanix.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Links the purchase provider to native code: the product ids native registered, keyed by the
 * provider's normalised id.
 */
public class IapBridge
{
    public static BillingCallback instance = null;

    /** normalised id -> the id native code knows. */
    public static Map productIds = new HashMap();

    /**
     * Locale text such as "en_US".
     */
    public static String formatLocale(String language, String country)
    {
        // Nothing is checked, so a null part appears as the text null: ("en", null) gives
        // "en_null".
        return language + "_" + country;
    }
}
