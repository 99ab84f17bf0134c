/*
 * Static device-model flags set by detect and read through the getters; before detect runs all are
 * false, and each call resets every flag to match the new model.
 */
package com.nordanix.android;

public class DeviceQuirks
{
	public static boolean isNexusOne = false;
	public static boolean isHtcDesire = false;
	public static boolean isDroid = false;
	public static boolean isMb810 = false;
	public static boolean isAries = false;
	
    /**
     * A null model throws NullPointerException at the first indexOf.
     */
    public static void detect(String model)
    {
        if (model.indexOf("Nexus One") != -1)
            isNexusOne = true;
        else
            isNexusOne = false;
        
        if (model.indexOf("HTC Desire") != -1)
            isHtcDesire = true;
        else
            isHtcDesire = false;
     
        // Unlike the substring checks, this needs an exact match, so "Droid X" leaves isDroid
        // false.
        if (model.equals("Droid"))
        	isDroid = true;
        else
        	isDroid = false;	
        
        if (model.indexOf("MB810") != -1)
            isMb810 = true;
        else
            isMb810 = false;
        
        if (model.indexOf("aries") != -1)
        	isAries = true;
        else
        	isAries = false;
    }
    
    public static boolean isNexusOneOrDesire()
    {
        return isNexusOne || isHtcDesire;
    }
    
    public static boolean isDroidDevice()
    {
    	return isDroid;
    }
    
    public static boolean isAriesDevice()
    {
    	return isAries;
    }
}
