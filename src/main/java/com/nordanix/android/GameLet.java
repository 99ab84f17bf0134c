/*
 * Runs the game as its main activity. onCreate gathers device, locale and version data, loads
 * properties and configuration, creates the manager singletons and shows a splash view.
 * loadResourceMenu then picks the resource file and native library, links the engine, hands it
 * device flags and shows the resource download view, and createGameView later builds the game
 * layout. The activity publishes itself as the static instance, and many of its public fields are
 * state shared with other classes. The post methods queue MSG_ codes on messageHandler, and the
 * lifecycle callbacks pause, resume and finally destroy native code through the nativePaused,
 * destroying and nativeDestroyed flags.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements the dialog listeners that handle modalDialog clicks and cancels, and
 * SensorEventListener for the accelerometer that registerSensors registers.
 */
public class GameLet extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        SensorEventListener {

    // Loads the native library

    static {
        // The glujni library loads when the class initializes, before any instance method runs;
        // the game library named by libraryName is linked later, by GluJNI.initJNILink in
        // loadResourceMenu.
        System.loadLibrary("glujni");
    }

    // ******** CONSTANTS ************

    /** String for the library name. */
    public static String libraryName = "liblotr.so";

    /** String for the resource file name. */
    public static String dataFileName = "lotr.big";

    /**
     * Indexed by the mapped selectedResolution in selectResourceFile; only the first three entries
     * name a file and the rest are null.
     */
    public static final String[] dataFileNames = {
            "lotr.big", "lotr.big", "lotr.big", null, null, null, null, null, null, null, null, null
    };

    /** String for the top level URL key for the resource file. */
    public static String resFileUrlKey = "Glu-Res-File-URL";

    /** Checksum of the resource file. */
    public static long dataFileChecksum = 386837586357L;

    /** Expected size of the resource file. */
    public static long dataFileSize = 93825302L;

    // ******** STATIC ************

    // Static pointer to singleton.
    public static GameLet instance = null;

    /** Names of the special files that the game may download. */
    public static String[] specialFileNames = null;

    /** Sizes of the special files. */
    public static int[] specialFileSizes = null;

    /** Settings key of the top level URL for special files. */
    public static String specialFileUrlKey = null;

    // *********************************************************************
    // VIEWS
    // *********************************************************************

    /** Main game view. */
    public GluView gameView = null;

    /** View used to download, read, and uncompress the resource file. */
    public ResFileDownloadView resFileDownloadView = null;

    // *********************************************************************
    // HANDLES
    // *********************************************************************

    public boolean nativeReady = false;

    /** Has destroy been queued? */
    public boolean destroyQueued = false;

    /** Are we destroying the native code? */
    public boolean destroying = false;

    /** Has the native code been destroyed? */
    public boolean nativeDestroyed = false;

    /** Is the engine paused? */
    public boolean nativePaused = false;

    /** Is the activity paused (has onPause been called but not onResume?) */
    public boolean activityPaused = false;

    /** Splash view handle. */
    public SplashView splashView = null;

    /** Boolean determining if RDM contains ATITC resources. */
    public boolean supportsAtiTc = false;

    /** Boolean determining if RDM contains PVRTC resources. */
    public boolean supportsPvrtc = false;

    /** Boolean determining if RDM contains ETC resources. */
    public boolean supportsEtc = false;

    /** Boolean determining if we should always choose the HVGA texture set. */
    public boolean isHvga = false;


    /** Properties file contents */
    public Hashtable appProperties = null;

    /** Wake lock for keeping the screen on. */
    public PowerManager.WakeLock wakeLock = null;

    /** Screen width */
    public int screenWidth = 1;

    /** Screen height */
    public int screenHeight = 1;

    // *********************************************************************
    // ALERT BOX
    // *********************************************************************
    public Hashtable pendingValues = new Hashtable();

    /** Alert box handle. */
    public AlertDialog modalDialog = null;

    /**
     * Dialog text fields; together with dialogCallback they describe the modal dialog whose button
     * presses onClick handles.
     */
    public String dialogTitle = null;

    public String dialogMessage = null;

    public String dialogButtonText = null;

    public String dialogNegativeText = null;

    /** Callback method for the modal dialog. */
    public Method dialogCallback = null;

    /** Current timestamp. */
    public long lastTimestamp = -Long.MAX_VALUE;

    // *********************************************************************
    // MISC
    // *********************************************************************

    /** Do we have an accelerometer available? (Always initialized to true.) */
    public boolean accelerometerAvailable = true;

    /** User preference for sensors */
    public boolean sensorsEnabled = true;

    /** User preference for touch */
    public boolean useTouchInput = false;

    /** Does the device have a hardware keyboard? */
    public boolean hasHardwareKeyboard = false;

    /** Wake lock suspended? */
    public boolean wakeLockSuspended = true;

    public boolean destroyRequested = false;

    public boolean deviceMovieActive = false;

    public boolean resumeNeeded = false;

    /** The resolution selected, using DM values. */
    public int selectedResolution = -1;

    /** Game language */
    public String language = null;

    /** Game language in natural form */
    public String displayLanguage = null;

    /** Country */
    public String country = null;

    /** Device ID */
    public String deviceId = null;

    /** Version string, major */
    public String versionMajor = null;

    /** Version string, minor*/
    public String versionMinor = null;

    /** Version string, patch */
    public String versionPatch = null;

    /** Platform version */
    public String sdkIntText = null;

    /** Platform release */
    public String platformRelease = null;

    /** Time zone id */
    public String timeZoneId = null;

    /** Device model */
    public String deviceModel = null;

    /** Package name */
    public String packageName = null;

    /** SDK version */
    public int sdkVersion = 0;

    /**
     * Set by createGameView from the gameview layout, and given focus once the game views are
     * initialized.
     */
    public FrameLayout gameViewParent = null;

    /** Canvas overlay group */
    public GluCanvasOverlayGroup canvasOverlayGroup = null;

    public String pendingFacebookText = null;

    /**
     * Chooses the native library and, for a reserved variant, the resource file's URL key,
     * checksum and size. Reserved index 0 is used when ATITC is supported and index 1 when isHvga
     * is set; otherwise the defaults stay. For example, with isHvga set, no ATITC and two reserved
     * names, index 1 is used and a key of "Glu-Res-File-URL" becomes "Glu-Res-File-URL-1". It
     * reads GameLet.instance and runs after selectResourceFile in initSecondRound, so these values
     * override the ones chosen there.
     */
    public final static void loadLibraryConfig() {
        if (DownloadConfig.reservedNames != null) {
            int name = -1;
            // ATITC is tested first, so it wins when both ATITC and HVGA apply.
            if ((GameLet.instance.supportsAtiTc) && (DownloadConfig.reservedNames.length > 0)) {
                GameLog.log("Loading library: ATITC supported.");
                name = 0;
            } else if ((GameLet.instance.isHvga) && (DownloadConfig.reservedNames.length > 1)) {
                GameLog.log("Loading library: HVGA");
                name = 1;
            } else {
                GameLog.log("Loading default library.");
            }
            if (name != -1) {
                // Holds the reserved name for now; the full path is built below from its bare file
                // name.
                libraryName = new String(DownloadConfig.reservedNames[name]);
                resFileUrlKey = resFileUrlKey + "-" + name;
                dataFileChecksum = DownloadConfig.reservedChecksums[name];
                dataFileSize = DownloadConfig.reservedSizes[name];
            }
        }

        // Complete file path, from the bare name so that a later activity in the same process
        // does not prefix it twice.
        libraryName = GameUtil.replace(GameUtil.withTrailingSlash(GameLet.instance.getCacheDir().getAbsolutePath()),
                "/cache", "/lib") + GameUtil.getFileName(libraryName);
    }

    // *********************************************************************
    // SENSORS
    // *********************************************************************

    /**
     * Releases sensors and any other resources that can be interpreted as "using", like the CPU wake lock.
     */
    public void releaseSensors() {
        // The wake lock is released on every device; only the accelerometer listener depends on
        // the DeviceQuirks check.
        releaseWakeLock();

        // Only these devices register the listener in registerSensors, so only they unregister it.
        if (DeviceQuirks.isNexusOneOrDesire()) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        }
    }

    /**
     * Registers sensors and acquires other system resources necessary to run the game.
     */
    public void registerSensors() {
        // acquireWakeLock does nothing while wakeLockSuspended is set, which holds from
        // construction until resumeWakeLock runs.
        acquireWakeLock();

        // On other devices the accelerometer is never registered, so accelerometerAvailable keeps
        // its initial true there.
        if (DeviceQuirks.isNexusOneOrDesire()) {
            GameLog.log("Registering accelerometer listener...");
            SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A false result clears accelerometerAvailable, which loadResourceMenu passes to
            // native code as a 0/1 flag.
            if (!manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
                accelerometerAvailable = false;
                GameLog.log("Failed to register listener for ACCELEROMETER.");
            }
        }
    }

    /**
     * Resume native code.
     */
    public void resumeNative() {
        // Does nothing while shutting down or when native code is not paused. Otherwise it resumes
        // audio and GluView, clears nativePaused and sends system event 2. It undoes the pause
        // block in onPause, which sets nativePaused; onResume does not call it.
        GameLog.log("~~ resumeNative");

        if (!isShuttingDown()) {
            if (nativePaused) {
                AudioUtils.instance.resume();

                if (GluView.instance != null) {
                    GluView.instance.onResume();
                }

                // The flag is cleared before the event is sent, so a second call does nothing.
                nativePaused = false;
                GluJNI.sendSystemEvent(2);
            }
        }
    }

    /**
     * Set all static handles (game code) to null as appropriate.
     */
    public void clearStaticHandles() {
        // Called at the start of onCreate and again near the end of onDestroy, so a new activity
        // in the same process begins without leftover singletons. instance is cleared last, and
        // onCreate sets it again right after.
        TapjoyManager.destroy();
        GameCenterBridge.clear();
        ResFileDownloadView.instance = null;
        GameRenderer.instance = null;
        GluVideoView.instance = null;
        GluView.instance = null;
        GluWebView.instance = null;
        GluCanvasOverlayGroup.instance = null;
        AdManager.instance = null;
        DMAVideoView.instance = null;
        DeviceMovieActivity.instance = null;
        AudioUtils.instance = null;
        SessionState.instance = null;
        ChartControl.instance = null;
        AudioControl.instance = null;
        StoreBridge.instance = null;
        VibrationControl.instance = null;
        FileResolver.instance = null;
        IapConfig.clear();
        instance = null;
    }

    /**
     * Marks native code as destroyed, which makes isShuttingDown true and stops postShowDialog,
     * then releases audio and finishes the activity. AudioUtils.instance must still be set, so
     * this has to run before clearStaticHandles.
     */
    public void onNativeDestroyed() {
        GameLog.log("~~ onNativeDestroyed");
        nativeDestroyed = true;

        AudioUtils.instance.release();

        finishApp();
    }

    /**
     * Only sets the flag. isShuttingDown then returns true, which stops resumeNative, the native
     * pause work in onPause and sensor handling.
     */
    public void queueDestroy() {
        GameLog.log("~~ queueDestroy");
        destroyQueued = true;
    }

    public void finishApp() {
        GameLog.log("finishApp() called");
        finish();
    }

    /**
     * True once destroy is queued, has started or has finished, and also while nativeReady is
     * false. Right after onCreate, for example, nativeReady is false, so onPause skips the native
     * pause.
     */
    public boolean isShuttingDown() {
        return ((destroyQueued) || (nativeDestroyed) || (destroying || !nativeReady));
    }

    /**
     * forceBrowser is set, so this URL opens in an external browser unless it is a purchase URL; a
     * missing property gives null, which openUrlOrBrowser ignores.
     */
    public void showUpsellUrl() {
        openUrlOrBrowser((String) GameLet.instance.appProperties.get("Glu-Upsell-URL"), false, true);
    }

    /**
     * Opened as a paid link, so the activity finishes once the browser has started.
     */
    public void showDemoUrl() {
        openUrl((String) GameLet.instance.appProperties.get("Glu-Demo-URL"), true);
    }

    /**
     * Also a paid link: the browser starts, then this activity finishes.
     */
    public void showForcedUpgradeUrl() {
        openUrl((String) GameLet.instance.appProperties.get("Glu-Forced-Upgrade-URL"), true);
    }

    /**
     * Without forceBrowser, a link that is not paid opens in GluWebView whenever gameView exists.
     */
    public void openUrl(String url, boolean isPaidLink) {
        openUrlOrBrowser(url, isPaidLink, false);
    }

    /**
     * A null url is ignored. URLs containing "payments.example" are never opened: they are stored
     * on ChartControl and the MSG_PROCESS_PURCHASE message is posted.
     */
    public void openUrlOrBrowser(String url, boolean isPaidLink, boolean forceBrowser) {
        if (url != null) {
            // Purchase URLs never reach a browser; they go to the purchase flow through
            // ChartControl.instance, which onCreate creates.
            if (url.contains("payments.example")) {
                GameLog.log("IAP url found: " + url);
                ChartControl.instance.pendingIapUrl = url;
                GameLet.instance.postProcessPurchase();
            } else {
                GameLog.log("calling platorm request");

                // The external browser is used for paid links, for forced requests, or before
                // createGameView has set gameView; otherwise the in-game web view is used.
                if (isPaidLink || gameView == null || forceBrowser) {
                    try {
                        // Create the uri
                        Uri uri = Uri.parse(url);
                        // Build the intent
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK starts the browser in its own task, apart from this activity.
                        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchBrowser);
                        if (isPaidLink) {
                            // A paid link also finishes this activity once the browser has
                            // started; if startActivity throws, control jumps to the catch and the
                            // activity stays.
                            finishApp();
                        }
                    } catch (Exception e) {
                        // Failures such as no activity being able to handle the URI are only
                        // logged.
                        GameLog.log("" + e);
                    }
                } else {
                    if (GluWebView.instance == null) {
                        GameLog.log("Internal web view is null...");
                    } else {
                        GluWebView.instance.loadUrl(url);
                        // The HUD overlay is shown together with the loaded page.
                        showOverlayHud();
                    }
                }
            }
        }
    }

    /**
     * Sets isHvga when DownloadConfig has reserved variants and the shorter screen side is at most
     * 320 pixels. A 320x480 screen gives 320 and selects HVGA; a 480x800 screen gives 480 and does
     * not. It runs in onCreate, before loadLibraryConfig reads isHvga.
     */
    public void selectLowResolution() {
        if (DownloadConfig.reservedNames == null) {
            isHvga = false;
        } else if (DownloadConfig.reservedNames.length >= 1) {
            // Decide now.
            int lowerDimension = Math.min(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
            isHvga = (lowerDimension <= 320);
        } else {
            isHvga = false;
        }
    }

    /**
     * Picks a base slot from the shorter screen side (0 up to 320 pixels, else 1), then tries
     * texture formats in the order ATITC, PVRTC, ETC by adding 3, 6 or 9. An offset is kept only
     * if resolutionIndex maps the offset slot to a value at least that offset; otherwise it is
     * undone. It then fills the data-file and special-file settings for the resulting index.
     */
    public void selectResourceFile() {
        int tempDimension = Math.min(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
        if (tempDimension > 540)
            selectedResolution = 1;
        else if (tempDimension > 320)
            selectedResolution = 1;
        else
            selectedResolution = 0;

        // Once a format is accepted, the later ones are skipped; ETC, tried last, needs no flag.
        boolean resolutionSet = false;
        if (supportsAtiTc) {
            // Try ATITC
            selectedResolution += 3;
            // For example, a 480-pixel side gives 1 and ATITC makes it 4; if resolutionIndex[4] is
            // 1, the slot drops back to 1 before PVRTC is tried.
            if (DownloadConfig.resolutionIndex[selectedResolution] < 3) {
                selectedResolution -= 3;
            } else {
                resolutionSet = true;
            }
        }

        if ((!resolutionSet) && supportsPvrtc) {
            // Try PVRTC
            selectedResolution += 6;
            if (DownloadConfig.resolutionIndex[selectedResolution] < 6) {
                selectedResolution -= 6;
            } else {
                resolutionSet = true;
            }
        }

        if ((!resolutionSet) && supportsEtc) {
            // Try ETC
            selectedResolution += 9;
            if (DownloadConfig.resolutionIndex[selectedResolution] < 9) {
                selectedResolution -= 9;
            }
        }

        // From here selectedResolution is the mapped value. It indexes dataFileNames and the
        // DownloadConfig per-file arrays, and loadResourceMenu passes it to native code.
        selectedResolution = DownloadConfig.resolutionIndex[selectedResolution];

        // The per-file arrays are used only when DownloadConfig provides them; otherwise the
        // static defaults stay.
        if (DownloadConfig.primaryFileChecksums != null) {
            dataFileName = dataFileNames[selectedResolution];
            dataFileChecksum = DownloadConfig.primaryFileChecksums[selectedResolution];
            dataFileSize = DownloadConfig.primaryFileSizes[selectedResolution];
            resFileUrlKey = DownloadConfig.primaryFileUrls[selectedResolution];
        }

        // Special files come from the music arrays at the same index; without musicFileNames,
        // specialFileNames stays null.
        if (DownloadConfig.musicFileNames != null) {
            specialFileUrlKey = DownloadConfig.specialFileUrls[selectedResolution];
            GameLog.log("Special file URL for this device: " + specialFileUrlKey);
            specialFileNames = DownloadConfig.musicFileNames[selectedResolution];
            specialFileSizes = DownloadConfig.musicFileSizes[selectedResolution];
        }
    }

    /**
     * Moves each plain file from the old save directory to the current one. Files ending in ".big"
     * are deleted instead of copied, subdirectories are left alone, and nothing is moved when the
     * save directory does not exist.
     */
    public void moveSaveFiles() {
        File oldDir = (new File(GameUtil.getOldSaveDir()));
        File saveDir = (new File(GameUtil.getSaveDir()));
        GameLog.log("Save dir: " + GameUtil.getSaveDir());

        if (!saveDir.exists()) {
            GameLog.log("Serious error: Cannot create a local save directory!");
        } else {
            File[] files = oldDir.listFiles();

            if (files.length > 0) {
                GameLog.log("Old location for save files found. Moving...");
            }

            for (int i = 0; i < files.length; ++i) {
                if (!files[i].isDirectory()) {
                    if (files[i].getAbsolutePath().endsWith(".big")) {
                        files[i].delete();
                    } else {
                        String text = GameUtil.getFileName(files[i].getAbsolutePath());
                        File fdest = new File(GameUtil.withTrailingSlash(GameUtil.getSaveDir()) + text);
                        // The source is deleted only after a successful copy, so a failed copy
                        // leaves the file in the old place.
                        if (GameUtil.copyFile(files[i], fdest)) {
                            files[i].delete();
                        } else {
                            GameLog.log(text + " copy failed somehow...");
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the language, country, device and version fields, then passes the model and SDK level
     * on to DeviceQuirks and GameUtil. It runs in onCreate, before onResume calls registerSensors
     * and before loadResourceMenu, both of which query DeviceQuirks.
     */
    public void collectDeviceInfo() {
        // Language
        String lang = java.util.Locale.getDefault().getLanguage().toLowerCase();
        // Brazilian Portuguese gets its own code: language "pt" with country "BR" gives "ptbr";
        // other languages keep the bare lower-case code.
        if (lang.equals("pt") && java.util.Locale.getDefault().getCountry().toLowerCase().equals("br")) {
            lang = "ptbr";
        }
        GameLog.log("Locale found: " + lang + "   country=" + java.util.Locale.getDefault().getCountry());
        language = lang;

        // Alternate language form
        displayLanguage = java.util.Locale.getDefault().getDisplayLanguage();

        // Country
        country = java.util.Locale.getDefault().getCountry();

        // UDID
        deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null; "unknown" keeps later uses of deviceId non-null.
        if (deviceId == null) {
            deviceId = "unknown";
        }
        GameLog.log("UDID: " + deviceId);

        // Version string
        versionMajor = "1";
        versionMinor = "0";
        versionPatch = "0";
        String version;
        // The fields are set one at a time, so a short string keeps its earlier parts: "2.5" sets
        // major 2 and minor 5, then elementAt(2) throws and the catch reports 2.5.0 with the
        // default patch.
        try {
            version = GameUtil.getVersionString();
            GameLog.log("Filtered version string: " + version);
            Vector vStrings = GameUtil.split(version, ".");
            versionMajor = (String) vStrings.elementAt(0);
            versionMinor = (String) vStrings.elementAt(1);
            versionPatch = (String) vStrings.elementAt(2);
            version = versionMajor + "." + versionMinor + "." + versionPatch;
            GameLog.log("Version is: " + version);
        } catch (Exception e) {
            String warn = "Warning: Version string unexpected format. Version is: ";
            version = versionMajor + "." + versionMinor + "." + versionPatch;
            GameLog.log(warn + version);
        }

        // SDK version.
        GameLog.log("Platform version codename: " + android.os.Build.VERSION.CODENAME);
        GameLog.log("Platform version incremental: " + android.os.Build.VERSION.INCREMENTAL);
        GameLog.log("Platform version release: " + android.os.Build.VERSION.RELEASE);
        GameLog.log("Platform model: " + android.os.Build.MODEL);
        GameLog.log("Platform version SDK: " + android.os.Build.VERSION.SDK);
        GameLog.log("Platform version SDK (int): " + android.os.Build.VERSION.SDK_INT);

        sdkIntText = "" + android.os.Build.VERSION.SDK_INT;
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        platformRelease = android.os.Build.VERSION.RELEASE;

        timeZoneId = TimeZone.getDefault().getID();
        timeZoneId = GameUtil.truncate(timeZoneId, 99);
        GameLog.log("Time zone is: " + timeZoneId);

        deviceModel = android.os.Build.MODEL;
        deviceModel = GameUtil.truncate(deviceModel, 49);
        GameLog.log("Passing as device model: " + deviceModel);
        // Runs with the truncated model, before any DeviceQuirks query later in startup.
        DeviceQuirks.detect(deviceModel);

        packageName = getPackageName();

        GameUtil.initDeviceSettings(sdkVersion, deviceModel);
    }

    /**
     * Builds the game layout and wires the overlay group, ads and the GluView holder. It reads
     * AdManager.instance, and onCreate constructs AdManager before this runs.
     */
    public void createGameView() {
        new AudioUtils(); // Just in time creation.

        GameLog.init();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(com.nordanix.android.lotr.R.layout.gameview);
        gameViewParent = (FrameLayout) findViewById(com.nordanix.android.lotr.R.id.gameviewparent);
        canvasOverlayGroup = (GluCanvasOverlayGroup) findViewById(com.nordanix.android.lotr.R.id.canvasoverlaygroup);
        canvasOverlayGroup.initOverlays();

        gameView = (GluView) findViewById(com.nordanix.android.lotr.R.id.gameview);
        AdManager.instance.initGameAds();
        gameView.initHolder();

        // Focus goes to the parent frame, so key input starts at the game layout.
        gameViewParent.requestFocus();
    }

    /**
     * Last step of onCreate. splashView stays set until loadResourceMenu clears it, and
     * postLoadResourceMenu pauses it on older platforms.
     */
    public void showSplash() {
        splashView = new SplashView(this);
        setContentView(splashView);
    }

    /**
     * Second startup stage. initSecondRound picks the resources and finalizes libraryName; the
     * library at that path is then linked, device flags go to native code and the resource
     * download view replaces the splash. The link must follow initSecondRound, and a nonzero
     * return code throws, which stops startup.
     */
    public void loadResourceMenu() {
        // A large screen has a shorter side of at least 480 pixels: 480x800 counts as large,
        // 320x480 does not.
        GameUtil.isLargeScreen = ((Math.min(GameUtil.getScreenWidth(), GameUtil.getScreenHeight())) >= 480) ? true : false;

        GameLog.log("~~ loadResourceMenu()");

        initSecondRound();

        int retcode = GluJNI.initJNILink(GameUtil.toBytes(libraryName), 0);
        if (retcode != 0) {
            throw new RuntimeException("JNI link failed: " + retcode);
        }

        Configuration config = getResources().getConfiguration();
        // Any keyboard type other than KEYBOARD_NOKEYS counts as a hardware keyboard.
        hasHardwareKeyboard = (config.keyboard != Configuration.KEYBOARD_NOKEYS);
        GameLog.log("Keyboard: " + hasHardwareKeyboard);

        // Flags are passed as 0/1 ints in fixed positional order, so reordering them changes what
        // native code receives. The second argument is always 0, selectedResolution is the mapped
        // file index, and the IAP argument is 1 when no provider is configured.
        GluJNI.setJavaGeneratedConstants(AdManager.enabled ? 1 : 0, 0, isHvga ? 1 : 0, selectedResolution,
                hasHardwareKeyboard ? 1 : 0, accelerometerAvailable ? 1 : 0, sensorsEnabled ? 1 : 0,
                useTouchInput ? 1 : 0, DeviceQuirks.isNexusOneOrDesire() ? 1 : 0, IapConfig.provider == null ? 1 : 0,
                DeviceQuirks.isDroidDevice() ? 1 : 0, GameConfig.marketBuild ? 1 : 0);

        setContentView(com.nordanix.android.lotr.R.layout.resourceview);
        resFileDownloadView = (ResFileDownloadView) findViewById(com.nordanix.android.lotr.R.id.resview);
        AdManager.instance.createAds();
        resFileDownloadView.init(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
        resFileDownloadView.requestFocus();

        // The splash is dropped once the resource view has replaced it.
        splashView = null;
    }

    /**
     * Order matters: selectResourceFile sets the file index and resource defaults,
     * loadLibraryConfig may then override them for a reserved variant, and FileResolver is created
     * before the resource file is loaded or downloaded.
     */
    public void initSecondRound() {
        GameLog.log("~~ secondRoundCreate()");

        selectResourceFile();

        loadLibraryConfig(); // sets libraryName and, if needed, the resource file URL key, size and checksum

        new FileResolver();

        if (GameUtil.isResourceFileReady()) {
            GameUtil.loadResources();
        } else {
            GameUtil.startResourceDownload();
        }
    }

    /**
     * Uses overlay index 4 and needs GluCanvasOverlayGroup.instance to be set.
     */
    public void showOverlayHud() {
        GluCanvasOverlayGroup.instance.setOverlayVisible(GLUCOG_HUD_OVERLAY, true);
    }

    public void hideOverlayHud() {
        GluCanvasOverlayGroup.instance.setOverlayVisible(GLUCOG_HUD_OVERLAY, false);
    }

    /**
     * Handler message codes.
     */
    private static final int MSG_CREATE_GAME_VIEW = 1;

    private static final int MSG_START_MOVIE = 2;

    private static final int MSG_STOP_MOVIE = 3;

    private static final int MSG_PROCESS_PURCHASE = 9;

    private static final int MSG_CLOSE_DIALOG = 12;

    private static final int MSG_LOAD_RESOURCE_MENU = 13;

    private static final int MSG_SHOW_DIALOG = 14;

    private static final int MSG_INIT_PUSH = 16;

    private static final int MSG_INIT_TAPJOY = 17;

    private static final int MSG_SHOW_OFFERS = 18;

    /** Overlay index of the HUD. */
    private static final int GLUCOG_HUD_OVERLAY = 4;

    /**
     * The post methods below only queue empty messages carrying a MSG_ code; the work runs when
     * GameMessageHandler handles them.
     */
    public Handler messageHandler = new GameMessageHandler(this);

    public void postCreateGameView() {
        messageHandler.sendEmptyMessage(MSG_CREATE_GAME_VIEW);
    }

    public void postStartMovie() {
        messageHandler.sendEmptyMessage(MSG_START_MOVIE);
    }

    public void postStopMovie() {
        messageHandler.sendEmptyMessage(MSG_STOP_MOVIE);
    }

    public void postProcessPurchase() {
        messageHandler.sendEmptyMessage(MSG_PROCESS_PURCHASE);
    }

    public void postCloseDialog() {
        messageHandler.sendEmptyMessage(MSG_CLOSE_DIALOG);
    }

    /**
     * Before FROYO the splash view is paused here, before the message is queued, so splashView
     * must still be set.
     */
    public void postLoadResourceMenu() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            splashView.onPause();
        }
        messageHandler.sendEmptyMessage(MSG_LOAD_RESOURCE_MENU);
    }

    public void postShowDialog() {
        // Once native destroy has started or finished, the dialog message is dropped instead
        // of posted.
        if ((!nativeDestroyed) && ((!destroying))) {
            messageHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
        }
    }

    public void postInitPush() {
        messageHandler.sendEmptyMessage(MSG_INIT_PUSH);
    }

    public void postInitTapjoy() {
        messageHandler.sendEmptyMessage(MSG_INIT_TAPJOY);
    }

    public void postShowOffers() {
        messageHandler.sendEmptyMessage(MSG_SHOW_OFFERS);
    }

    /**
     * Passes the pressed button to the dialog callback; without a usable callback the dialog is closed.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The callback is invoked as a static method with a null receiver, with the button index
        // boxed as an Integer. If it throws, the dialog is closed here instead.
        boolean implicitDismissal = false;

        if (dialogCallback != null) {
            try {
                dialogCallback.invoke(null, Integer.valueOf(whichButton));
                implicitDismissal = false;
            } catch (Exception e) {
                GameLog.logError("Error: Exception with the modal dialog callback.", e);
                implicitDismissal = true;
            }
        } else {
            implicitDismissal = true;
        }

        if (implicitDismissal) {
            GameLog.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
            resetTimestamp();
            modalDialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, for example from the back key, only refreshes lastTimestamp; dialogCallback is
        // not called.
        resetTimestamp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears singletons left by an earlier activity in this process before publishing this one
        // as instance.
        clearStaticHandles();
        instance = this;

        GameLog.log("~~ onCreate");

        // lastTimestamp starts at creation time; resetTimestamp refreshes it when a dialog closes
        // or is cancelled.
        lastTimestamp = System.currentTimeMillis();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // AppState may already exist from GluApplication.onCreate; it is created only if missing,
        // but init runs on every activity creation.
        if (AppState.instance == null) {
            new AppState();
        }
        AppState.instance.init();

        moveSaveFiles();
        collectDeviceInfo();
        GameUtil.initialize();

        // requestWindowFeature has to come before any setContentView, and the first one happens in
        // showSplash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        GameUtil.prepare();
        appProperties = GameUtil.loadProperties();

        GameConfig.load();
        IapConfig.init();

        new AudioControl();
        new ChartControl();
        new TapjoyManager();
        new FacebookBridge();
        new FacebookHelper();
        new PushManager();
        new PushBridge();
        new InputController();
        new DialogHolder();

        // Runs after device info is collected and before the splash, so isHvga is known by the
        // time loadLibraryConfig reads it.
        selectLowResolution();

        new AdManager();
        GameCenterBridge.init();
        GlobalNavActivity.clearPendingCalls();

        useTouchInput = GameUtil.isTouchInputEnabled();

        // Checked only after the managers are built; a missing properties file ends onCreate with
        // an exception, so showSplash never runs.
        if (appProperties == null) {
            throw new RuntimeException("No properties file!");
        }

        showSplash();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (GameLet.instance.isShuttingDown()) {
            return;
        }
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        // Each accelerometer event adds three values, x, y and z, in that order. x and z are
        // negated and divided by the sensor's maximum range; y is divided by standard gravity.
        // With a range of 19.6, an x reading of 9.8 adds -0.5.
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // "Right" on Android is actually "Left"
            float maxScale = event.sensor.getMaximumRange();
            if (maxScale <= 0) {
                // Sensor not available (or broken). Assume one full "G".
                maxScale = SensorManager.GRAVITY_EARTH;
            }
            GameUtil.addSensorValue(-1.0f * values[0] / (maxScale));

            // Up on Android is also up in views
            GameUtil.addSensorValue(values[1] / (SensorManager.GRAVITY_EARTH));

            GameUtil.addSensorValue(-1.0f * values[2] / (maxScale));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (GameLet.instance.isShuttingDown()) {
            return;
        }
    }

    @Override
    public void onStart() {
        GameLog.log("~~ onStart");
        super.onStart();
        // IapConfig is started and stopped in step with the activity's visibility.
        IapConfig.onStart();
    }

    @Override
    public void onRestart() {
        GameLog.log("~~ onRestart");
        super.onRestart();
    }

    @Override
    public void onPause() {
        GameLog.log("~~ onPause");
        super.onPause();

        // Sensors and the wake lock are released on every pause, even during shutdown.
        releaseSensors();

        activityPaused = true;

        // Runs once per pause: nativePaused stays set until resumeNative clears it, so repeated
        // onPause calls skip this block.
        if ((!isShuttingDown()) && (!nativePaused)) {
            // Checked under pauseLock. If the renderer has not started, event 9 is recorded in
            // pauseEventPending instead of being sent; onDestroy waits for that flag to clear.
            synchronized (GameRenderer.instance.pauseLock) {
                if (GameRenderer.instance.rendererStarted) {
                    GluJNI.sendSystemEvent(9);
                } else {
                    GameRenderer.instance.pauseEventPending = true;
                }
            }

            AudioUtils.instance.pause();

            // State is saved during the pause, before native code receives event 1.
            GameUtil.saveState();

            if (GluView.instance != null) {
                GluView.instance.onPause();
            }

            nativePaused = true;
            GluJNI.sendSystemEvent(1);
        }
    }

    @Override
    public void onStop() {
        GameLog.log("~~ onStop");
        super.onStop();
        IapConfig.onStop();
    }

    /**
     * Shutdown order: the cache is deleted, sensors are released, FileResolver is stopped, native
     * destroy events are sent once, state is saved, statics are cleared, and then the process
     * exits.
     */
    @Override
    public void onDestroy() {
        GameLog.log("~~ onDestroy");
        GameLog.log("Deleting cache files. (i.e. web history)");
        GameUtil.deleteRecursively(getCacheDir());

        releaseSensors();

        if (FileResolver.instance != null) {
            FileResolver.instance.shutdown();
        }

        // Native destroy happens only once: destroying is set before the events, so isShuttingDown
        // and postShowDialog see it at once.
        if (instance.nativeReady && (!nativeDestroyed) && (!destroying)) {
            destroying = true;

            // Polls every 10 ms while an early pause event from onPause is still pending, and only
            // then sends events 9 and 3.
            while (GameRenderer.instance.pauseEventPending) {
                GameUtil.sleep(10L);
            }

            GluJNI.sendSystemEvent(9);
            GluJNI.sendSystemEvent(3);
        }

        GameUtil.shutdown();
        GameUtil.saveState();

        // Statics are cleared before super.onDestroy and the exit.
        clearStaticHandles();

        super.onDestroy();

        // Ends the whole process with status 0 once the activity's own teardown is done.
        System.exit(0);
    }

    @Override
    public void onResume() {
        GameLog.log("~~ onResume");
        super.onResume();
        // Sensors and the wake lock come back here; native code is resumed only through
        // resumeNative.
        registerSensors();
        activityPaused = false;
    }

    public void resetTimestamp() {
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * While suspended, acquireWakeLock, and so registerSensors, takes no lock; resumeWakeLock
     * clears the flag and acquires the lock at once.
     */
    public void suspendWakeLock() {
        wakeLockSuspended = true;
        releaseWakeLock();
    }

    public void resumeWakeLock() {
        wakeLockSuspended = false;
        acquireWakeLock();
    }

    public void releaseWakeLock() {
        // The field is nulled after release, so each lock is released once and a second call does
        // nothing.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void acquireWakeLock() {
        // At most one lock is held, because a second acquire is ignored while wakeLock is set.
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness.
        if (wakeLock == null && (!wakeLockSuspended)) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MainGame");
            wakeLock.acquire();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 102 goes to the IAP provider when it is of the stub type checked below, 101
        // sends system event 5, 103 is ignored, and any other code goes to AudioControl's result
        // handler.
        GameLog.log("onActivityResult(" + requestCode + ", " + resultCode + ", data)");

        if (requestCode == 102) {
            if (IapConfig.provider != null && IapConfig.provider instanceof BokuIapStub) {
                ((BokuIapStub) IapConfig.provider).onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 101) {
            GluJNI.sendSystemEvent(5);
        } else if (requestCode != 103) {
            AudioControl.instance.activityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
