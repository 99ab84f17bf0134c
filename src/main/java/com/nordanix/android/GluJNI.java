/*
 * Declares the entry points into the game's native library and adds a few Java helpers that turn
 * strings into byte arrays and fill in default arguments before calling them. Other classes, such
 * as the billing bridge, reach native code through sendIapEvent and iapCallbackEvent.
 */
package com.nordanix.android;

public class GluJNI {

    /* Native functions */
    public native static int initNativeLibrary(int w, int h, int sdkVersion, byte[] dataPath,
                                  byte[] saveDataPath, byte[] staticResLocations, byte[] urlResLocations,
                                  byte[] resSizes, byte[] resChecksums, byte[] model, byte[] manufacturer,
                                  byte[] nickname, byte[] audioMergeOptions, byte[] resLocationUrl);
    
    public native static int initJNILink(byte[] classList, int methodCount);
    
    public native static void initGLAttributes(int r, int g, int b, int a, int d);
    
    public native static void initResPaths(byte[] resPath, byte[] savePath);
    
    public native static void setJavaGeneratedConstants(int modal, int dialog, int facebook, int localization, 
                                      int store, int deviceUtils, int twitter, int cropStart, 
                                      int rotateStart, int fileUtils, int musicPlayer, int file);
    
    public native static void tickAndDraw(int milliseconds, int depth);

    public native static void updateTime(int milliseconds);
    
    public native static int systemEvent(int eventId, int arg0, byte[] arg1);
    
    public native static void javaToNativeFacebook(int arg0, int arg1, byte[] arg2, char[][] arg3);

    public native static void pointerPressed(int x, int y, int p);
    
    public native static void pointerDragged(int x, int y, int p);
    
    public native static void pointerReleased(int x, int y, int p);

    public native static void keyPressed(int key);
    
    public native static void keyReleased(int key);

    public native static void gnsCallbackEvent(int arg0, int arg1, byte[] arg2);
    
    public native static int iapCallbackEvent(int eventId, int arg, byte[] msg);
    
    public native static void requestAudioData();
    
    public native static long nativeChecksum(byte[] data, int len, int seed, int mask1, int mask2);

    /* Non-native functions */
    
    public static long computeChecksum(String s, int seed, int mask, int mask2)
    {
    	// Converts through GameUtil.toBytes and passes the whole array's length.
    	char[] chars = s.toCharArray();
    	byte[] bytes = GameUtil.toBytes(chars);
    	return nativeChecksum(bytes, bytes.length, seed, mask, mask2);
    }
    
    public static int sendSystemEvent(int eventId)
    {
    	// Sends the event with a zero argument and no payload.
    	return systemEvent(eventId, 0, null);
    }
    
    public static int sendIapEvent(int eventId, int arg, String productId)
    {
    	// productId must not be null, because toCharArray is called on it; the two-argument
    	// toBytes is used here with true.
    	char[] chars    = productId.toCharArray();
    	byte[] bytes    = GameUtil.toBytes(chars, true);
    	return iapCallbackEvent(eventId, arg, bytes);
    }
    
    public static void sendFacebookEvent(int eventId, int arg0, byte[] arg1)
    {
    	// The char[][] argument is always null on this path.
    	javaToNativeFacebook(eventId, arg0, arg1, null);
    }

    /**
     * Initialises the path to resources.
     * @return always 0
     */
    public static int initResources()
    {
        // The resource path is fixed, and the save path comes from the resolved data path; both
        // reach native code as byte arrays through initResPaths.
        byte[] resPath = GameUtil.toBytes("/sdcard/glu/lotr");
        byte[] savePath = GameUtil.toBytes(GameUtil.resolvePath(GameUtil.getDataPath()));
        GluJNI.initResPaths(resPath, savePath);

        return 0;
    }
    
}
