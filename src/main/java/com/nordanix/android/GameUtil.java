/*
 * Gathers static helpers and a little static state. Paths come from GameLet.instance's app folders
 * and the external storage root. The resource section checks files by exact size against GameLet's
 * tables and is used by FileResolver and the download view. A small saved state, a flag and a set
 * of strings, is loaded by initialize, changed through the synchronized methods and written back
 * to state.dat in the save folder by saveState. initDeviceSettings sets the device flags once, and
 * the getters read them.
 */
package com.nordanix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.nordanix.android.lotr.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers of the game: file locations, strings and bytes for native code, screen scaling,
 * input, drawing, device settings, the resource file check and the small state native code keeps.
 * Paths are taken from GameLet.instance, so they work in GameLet.onCreate before initialize().
 */
public final class GameUtil {

    /**
     * Every byte conversion to and from native code uses UTF-8.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Shorter screen side of at least 480; set by GameLet.loadResourceMenu. */
    public static boolean isLargeScreen = false;

    /**
     * These flags keep false until initDeviceSettings runs.
     */
    private static boolean touchInput = false;
    private static boolean movieActivity = false;
    private static boolean hideForVideo = false;
    private static boolean relayoutForVideo = false;

    private static final Random random = new Random();

    /** The last accelerometer values (x, y, z), kept for native code. */
    private static final float[] sensorValues = new float[3];
    /**
     * Next slot to fill; it wraps after z, so a fourth value overwrites x.
     */
    private static int sensorIndex = 0;

    /** The copy made by copyToTempVideo. */
    private static File tempVideoFile = null;

    /** State native code sets through GluJNICallback.systemEvent 6 to 9. */
    private static boolean flag = false;
    /**
     * Holds strings in insertion order, so each lookup is a linear search.
     */
    private static final Vector knownStrings = new Vector();

    private GameUtil() {
    }

    // ******** PATHS AND FILES ************

    /** Current save folder, created if missing. */
    public static String getSaveDir() {
        // getDir creates the folder if needed, under the app's private data folder with an "app_"
        // prefix.
        return GameLet.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /** Earlier save folder, whose files moveSaveFiles moves to getSaveDir(). */
    public static String getOldSaveDir() {
        return GameLet.instance.getFilesDir().getAbsolutePath();
    }

    public static String getDataPath() {
        return withTrailingSlash(getSaveDir());
    }

    public static String getLegacyDataPath() {
        return withTrailingSlash(getOldSaveDir());
    }

    /** App-private folder of the resource file in phone memory, ending in "/". */
    public static String getInternalFolderPath() {
        return withTrailingSlash(GameLet.instance.getDir("res", Context.MODE_PRIVATE).getAbsolutePath());
    }

    public static String getInternalFilePath() {
        return getInternalFolderPath() + GameLet.dataFileName;
    }

    public static String getSdFolderPath() {
        // Meaningful only while isSdCardAvailable is true; the folder is not created here.
        return withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath()) + "glu/lotr/";
    }

    public static String getSdFilePath() {
        return getSdFolderPath() + GameLet.dataFileName;
    }

    /** Where older versions kept the resource file: the top of the SD card. */
    public static String getLegacySdFilePath() {
        return withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath()) + GameLet.dataFileName;
    }

    /** Folder of the optional download, beside the resource file the download view chose. */
    public static File getOptionalDataDir() {
        // Needs ResFileDownloadView.instance.
        return new File((ResFileDownloadView.instance.useInternalStorage ? getInternalFolderPath() : getSdFolderPath())
                + "optional/");
    }

    /** Scratch file for atomic writes: write it, then commitTempFile(dest). */
    public static File getTempFile() {
        return new File(getDataPath() + "temp.dat");
    }

    /** Replaces dest with the scratch file. */
    public static boolean commitTempFile(File dest) {
        File temp = getTempFile();
        // dest is deleted first because renameTo can fail over an existing file. When the rename
        // still fails, a copy is tried, and dest is then missing if the copy fails too.
        dest.delete();
        if (temp.renameTo(dest)) {
            return true;
        }
        boolean copied = copyFile(temp, dest);
        temp.delete();
        return copied;
    }

    public static boolean copyFile(File src, File dst) {
        return copyFile(src, dst, 8);
    }

    /**
     * Byte copy through a buffer of bufferKb KiB. A failed copy removes the partial destination.
     */
    public static boolean copyFile(File src, File dst, int bufferKb) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // For example, bufferKb 8 gives an 8192-byte buffer.
            byte[] buffer = new byte[bufferKb * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Closed here and not only in finally, so a failure while writing the last bytes
            // counts as a failed copy and removes dst.
            out.close();
            // Cleared so the finally block does not close the stream a second time.
            out = null;
            return true;
        } catch (IOException e) {
            GameLog.log("Copy of " + src + " to " + dst + " failed: " + e);
            dst.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    public static FileInputStream openInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * Copies an app-private movie to a file the media player can read: on the SD card when there
     * is one, else a world-readable file in the cache folder.
     */
    public static boolean copyToTempVideo(File src) {
        File dir = isSdCardAvailable() ? new File(getSdFolderPath()) : GameLet.instance.getCacheDir();
        dir.mkdirs();
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        // The extension is kept: intro.mp4 becomes temp_video.mp4, and a name without a dot gets
        // no extension.
        File copy = new File(dir, "temp_video" + (dot >= 0 ? name.substring(dot) : ""));
        if (!copyFile(src, copy)) {
            return false;
        }
        // Made readable by every user, not just the owner, so another process can open a copy in
        // the cache folder.
        copy.setReadable(true, false);
        // Each copy replaces the one remembered before; shutdown deletes only the latest.
        tempVideoFile = copy;
        return true;
    }

    public static File getTempVideoFile() {
        return tempVideoFile;
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                // Children go first, since File.delete fails on a folder that is not empty; the
                // result tells only whether the top entry was removed.
                deleteRecursively(children[i]);
            }
        }
        return file.delete();
    }

    /** The asset app.properties ("Key: value" lines), or null if it cannot be read. */
    public static Properties loadProperties() {
        InputStream in = null;
        try {
            in = GameLet.instance.getAssets().open("app.properties");
            Properties properties = new Properties();
            // Properties.load reads ISO 8859-1 text and accepts "key: value", "key=value" and "key
            // value" lines.
            properties.load(in);
            return properties;
        } catch (IOException e) {
            GameLog.logError("Cannot read app.properties.", e);
            return null;
        } finally {
            close(in);
        }
    }

    /** Canonical form of the path; a trailing "/" is kept. */
    public static String resolvePath(String path) {
        String resolved;
        try {
            resolved = new File(path).getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute form when the canonical one cannot be made.
            resolved = new File(path).getAbsolutePath();
        }
        // getCanonicalPath drops a trailing slash, so it is put back when the input had one.
        return path.endsWith("/") ? withTrailingSlash(resolved) : resolved;
    }

    /** Music path from native bytes. */
    public static String toPath(byte[] bytes) {
        return fromBytes(bytes);
    }

    /** Movie name from native text, up to its first NUL. */
    public static String toMoviePath(String name) {
        int end = name.indexOf('\0');
        return end >= 0 ? name.substring(0, end) : name;
    }

    public static String getFileName(String path) {
        // A path without a slash is returned whole, since lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String withTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    // ******** STRINGS AND BYTES ************

    /** The resource string, unformatted. */
    public static String getString(int resId) {
        return GameLet.instance.getResources().getString(resId);
    }

    /** NUL-terminated bytes for native code. */
    public static byte[] toBytes(String s) {
        return toBytes(s.toCharArray(), true);
    }

    public static byte[] toBytes(char[] chars) {
        return toBytes(chars, false);
    }

    /** UTF-8 bytes of the chars, with a 0 appended when terminate is set. */
    public static byte[] toBytes(char[] chars, boolean terminate) {
        byte[] bytes = new String(chars).getBytes(UTF8);
        // copyOf pads with one zero byte, which becomes the NUL terminator.
        return terminate ? Arrays.copyOf(bytes, bytes.length + 1) : bytes;
    }

    /** Text of the bytes up to the first 0. */
    public static String fromBytes(byte[] bytes) {
        int end = 0;
        // With no 0 byte, the whole array is used.
        while (end < bytes.length && bytes[end] != 0) {
            ++end;
        }
        return new String(bytes, 0, end, UTF8);
    }

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /** Splits on the literal delimiter. */
    public static Vector split(String s, String delim) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty parts are kept: "a,,b" gives "a", "", "b", and an empty string gives one empty
        // part.
        while ((end = s.indexOf(delim, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + delim.length();
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    public static String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static String safeString(String s) {
        return s == null ? "null" : s;
    }

    public static String productName(String id) {
        return id == null ? "(unknown product)" : id;
    }

    /** The app's version name reduced to digits and dots, e.g. "1.0.0". */
    public static String getVersionString() throws PackageManager.NameNotFoundException {
        String name = GameLet.instance.getPackageManager().getPackageInfo(GameLet.instance.getPackageName(), 0).versionName;
        StringBuilder filtered = new StringBuilder();
        // For example, the version name "1.2.3 beta" becomes "1.2.3".
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                filtered.append(c);
            }
        }
        return filtered.toString();
    }

    /** Size for prompts, e.g. "89.5 MB". */
    public static String formatSize(long bytes) {
        return formatBytes(bytes, 1);
    }

    /** Size for progress lines, e.g. "12.34 MB". */
    public static String formatProgressSize(long bytes) {
        return formatBytes(bytes, 2);
    }

    private static String formatBytes(long bytes, int decimals) {
        // For example, 93,847,552 bytes gives "89.5 MB" at one decimal and 51,200 bytes gives
        // "50.0 KB". String.format uses the default locale, so the decimal mark can be a comma.
        if (bytes >= 1024 * 1024) {
            return String.format("%." + decimals + "f MB", bytes / (1024.0 * 1024.0));
        }
        return String.format("%." + decimals + "f KB", bytes / 1024.0);
    }

    public static int randomInt(int n) {
        // n must be positive; the result lies from 0 to n - 1.
        return random.nextInt(n);
    }

    // ******** SCREEN, SCALING, INPUT ************

    public static int getScreenWidth() {
        return GameLet.instance.screenWidth;
    }

    public static int getScreenHeight() {
        return GameLet.instance.screenHeight;
    }

    public static boolean isLargeScreen() {
        return isLargeScreen;
    }

    /** Screen at least as wide as the 854:480 video. */
    public static boolean isWideScreen() {
        int longSide = Math.max(getScreenWidth(), getScreenHeight());
        int shortSide = Math.min(getScreenWidth(), getScreenHeight());
        // Cross-multiplied to avoid division. An 800x480 screen gives 384000 against 409920, so
        // false; 854x480 gives equal values, so true.
        return longSide * 480 >= shortSide * 854;
    }

    /** The wide video is centred horizontally. */
    public static boolean isCentered() {
        return true;
    }

    /** The video keeps its aspect; where it does not fit whole pixels it plays full screen. */
    public static boolean isStretched() {
        return false;
    }

    /** Rounds to the nearest even number of pixels. */
    public static int roundPixels(int v) {
        // Halves round up: 5 gives 6 and 4 stays 4.
        return ((v + 1) / 2) * 2;
    }

    /** Ad sizes for this screen: the ad formats are sizes in density-independent pixels. */
    public static int scaled(int v) {
        return dp(v);
    }

    /** Relative to a shorter screen side of 480. */
    public static int scaleSize(int v) {
        // The multiplication comes first so small values keep their precision; for example, a
        // 720x1280 screen scales 100 to 150.
        return v * Math.min(getScreenWidth(), getScreenHeight()) / 480;
    }

    /** Device pixels for v density-independent pixels. */
    public static int scaleToDevice(int v) {
        return dp(v);
    }

    public static int dp(int v) {
        // Adds 0.5 before truncating to round; for example, 50 dp at density 1.5 gives 75.
        return (int) (v * GameLet.instance.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public static int getPointerId(MotionEvent event, int index) {
        return event.getPointerId(index);
    }

    /** X of the pointer with this id (not index). */
    public static int getPointerX(MotionEvent event, int pointerId) {
        // The id must be in the event, because findPointerIndex returns -1 for an unknown id.
        return (int) event.getX(event.findPointerIndex(pointerId));
    }

    /** Y of the pointer with this id (not index). */
    public static int getPointerY(MotionEvent event, int pointerId) {
        return (int) event.getY(event.findPointerIndex(pointerId));
    }

    public static boolean pointInRect(Rect rect, int x, int y) {
        return rect.contains(x, y);
    }

    public static void clearBooleans(boolean[] values) {
        Arrays.fill(values, false);
    }

    /** Keeps the accelerometer values in the order they come: x, y, z. */
    public static synchronized void addSensorValue(float value) {
        sensorValues[sensorIndex] = value;
        // Wraps after three values, so the slots match x, y, z only while the values arrive in
        // threes.
        sensorIndex = (sensorIndex + 1) % sensorValues.length;
    }

    /**
     * Called by GluView's key handler just before it sends Enter to native, which handles the key;
     * nothing else in the game reacts to Enter.
     */
    public static void onEnterPressed() {
    }

    // ******** DRAWING AND UI ************

    public static Drawable getDrawable(int resId) {
        return GameLet.instance.getResources().getDrawable(resId);
    }

    /** Draws at (x, y) in its intrinsic size. */
    public static void drawDrawable(Canvas canvas, Drawable d, int x, int y) {
        d.setBounds(x, y, x + d.getIntrinsicWidth(), y + d.getIntrinsicHeight());
        d.draw(canvas);
    }

    /**
     * Anchor bits: 1 top, 2 left, 4 bottom, 8 right (the edge pixel is (x, y)); without a bit
     * for an axis the image is centred on it. 3 is top-left, 9 top-right.
     */
    public static void drawAnchored(Canvas canvas, Drawable d, int x, int y, int anchor) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        // For example, anchor 9 with x 100 and an image 40 wide gives left 61, which puts the
        // rightmost pixel at 100; anchor 0 gives left 80.
        int left = ((anchor & 2) != 0) ? x : ((anchor & 8) != 0) ? x - w + 1 : x - (w >> 1);
        int top = ((anchor & 1) != 0) ? y : ((anchor & 4) != 0) ? y - h + 1 : y - (h >> 1);
        drawDrawable(canvas, d, left, top);
    }

    /** Two-colour gradient over the rectangle (right and bottom exclusive). */
    public static void fillGradient(Canvas canvas, int[] colors, boolean vertical, int l, int t, int r, int b) {
        Paint paint = new Paint();
        // A vertical gradient runs from top to bottom at one x, a horizontal one from left to
        // right; CLAMP keeps the end colours beyond the ends.
        paint.setShader(new LinearGradient(l, t, vertical ? l : r, vertical ? b : t, colors[0], colors[1],
                Shader.TileMode.CLAMP));
        canvas.drawRect(l, t, r, b, paint);
    }

    /** Per-channel ARGB blend from c0 at start to c1 at end. */
    public static int interpolateColor(int pos, int start, int end, int c0, int c1) {
        if (end == start) {
            // A zero-length range returns the end colour instead of dividing by zero.
            return c1;
        }
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (c0 >>> shift) & 0xFF;
            int b = (c1 >>> shift) & 0xFF;
            // Each 8-bit channel is blended on its own. For example, from 0xFF000000 to 0xFFFFFFFF
            // at pos 5 of 0 to 10, each colour channel becomes 255 * 5 / 10 = 127, giving
            // 0xFF7F7F7F.
            color |= ((a + (b - a) * (pos - start) / (end - start)) & 0xFF) << shift;
        }
        return color;
    }

    public static void drawItemBackground(Canvas canvas, int[] colors, boolean vertical, int l, int t, int r, int b) {
        fillGradient(canvas, colors, vertical, l, t, r, b);
    }

    /** Fills the rectangle (right and bottom inclusive) and frames it inside with borderColor. */
    public static void fillRectWithBorder(Canvas canvas, int[] colors, boolean vertical, int l, int t, int r, int b,
            int borderColor, int borderWidth) {
        // Right and bottom are widened by one because fillGradient excludes them.
        fillGradient(canvas, colors, vertical, l, t, r + 1, b + 1);
        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        float half = borderWidth / 2f;
        // Inset by half the stroke width, since a stroke is centred on its line; the border then
        // lies wholly inside the filled area.
        canvas.drawRect(l + half, t + half, r + 1 - half, b + 1 - half, paint);
    }

    /** Shrinks the paint's text size until the text fits maxWidth. */
    public static void fitTextSize(String text, Paint paint, int maxWidth) {
        // Steps down by 1 at a time, never below 1, and changes the paint the caller passed in.
        while (paint.getTextSize() > 1 && paint.measureText(text) > maxWidth) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
    }

    /**
     * Word-wraps the text into lines no wider than maxWidth (a longer word gets a line of its
     * own) and keeps only as many lines as fit maxHeight. Newlines start a new line.
     */
    public static Vector wrapText(String text, int maxWidth, Paint paint, int maxHeight) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // At least 1, so zero-height metrics cannot cause a division by zero.
        int lineHeight = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        int maxLines = maxHeight / lineHeight;
        Vector lines = new Vector();
        String[] paragraphs = text.split("\n");
        for (int p = 0; p < paragraphs.length && lines.size() < maxLines; ++p) {
            // An empty paragraph yields one empty line, so blank lines are kept; leading and
            // trailing spaces are dropped.
            String[] words = paragraphs[p].trim().split("\\s+");
            String line = "";
            for (int i = 0; i < words.length && lines.size() < maxLines; ++i) {
                String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
                // A word too wide on its own still gets in, because the width test needs a
                // non-empty line.
                if (line.length() > 0 && paint.measureText(candidate) > maxWidth) {
                    lines.addElement(line);
                    line = words[i];
                } else {
                    line = candidate;
                }
            }
            // The last line of each paragraph is added only while room remains.
            if (lines.size() < maxLines) {
                lines.addElement(line);
            }
        }
        return lines;
    }

    /**
     * One-button dialog on GameLet: fills its dialog fields and posts message 14, which shows it.
     * With no callback, the button closes the dialog.
     */
    public static void showDialog(String title, String text, String button) {
        GameLet game = GameLet.instance;
        game.dialogTitle = title;
        game.dialogMessage = text;
        game.dialogButtonText = button;
        game.dialogNegativeText = null;
        game.dialogCallback = null;
        game.postShowDialog();
    }

    // ******** DEVICE SETTINGS ************

    /**
     * Sets the device flags. DeviceQuirks.detect has already seen the model, and a MB810 plays
     * movies in DeviceMovieActivity.
     */
    public static void initDeviceSettings(int sdkVersion, String model) {
        // Touch input needs SDK level 5 (ECLAIR) or later.
        touchInput = sdkVersion >= android.os.Build.VERSION_CODES.ECLAIR;
        movieActivity = DeviceQuirks.isMb810;
        // GluView shrinks to 1x1 for a relayout only below SDK 8; later versions hide it.
        relayoutForVideo = sdkVersion < android.os.Build.VERSION_CODES.FROYO;
        // Exactly one of the two video modes is on.
        hideForVideo = !relayoutForVideo;
        GameLog.log("Device settings for " + model + ": touch=" + touchInput + " movieActivity=" + movieActivity
                + " hideForVideo=" + hideForVideo);
    }

    public static boolean isTouchInputEnabled() {
        return touchInput;
    }

    /** Movies play in DeviceMovieActivity rather than GluVideoView. */
    public static boolean useMovieActivity() {
        return movieActivity;
    }

    public static boolean isMovieSupported() {
        return true;
    }

    public static boolean hideGluViewForVideo() {
        return hideForVideo;
    }

    public static boolean relayoutGluViewForVideo() {
        return relayoutForVideo;
    }

    public static boolean isSdCardAvailable() {
        // Only the mounted read-write state counts; a read-only card is not accepted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ******** RESOURCE DOWNLOAD ************

    /** The resource file where the download view looks first: internal, SD, legacy SD; or null. */
    private static File findResourceFile() {
        // The first existing path wins, even when a later one holds a complete file.
        String[] paths = { getInternalFilePath(), getSdFilePath(), getLegacySdFilePath() };
        for (int i = 0; i < paths.length; ++i) {
            File file = new File(paths[i]);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public static boolean isResourceFileReady() {
        File file = findResourceFile();
        // A short file at an earlier path makes this false, since only the first file found is
        // checked.
        return file != null && verifyFile(file) == null;
    }

    public static void loadResources() {
        GluJNI.initResources();
    }

    /** Marks a resume when a partial resource file sits at the internal or SD path. */
    public static void startResourceDownload() {
        String[] paths = { getInternalFilePath(), getSdFilePath() };
        for (int i = 0; i < paths.length; ++i) {
            File file = new File(paths[i]);
            // Both paths set the same flag; FileResolver resumes only the file at the view's
            // filePath.
            if (file.exists() && file.length() < GameLet.dataFileSize) {
                GameLog.log("Partial resource file found: " + paths[i]);
                FileResolver.instance.resumePending = true;
            }
        }
    }

    /**
     * null when the file is accepted, else the message to show. The resource file must have the
     * size GameLet.dataFileSize holds, a special file its size in GameLet.specialFileSizes;
     * any other file must be readable.
     */
    public static String verifyFile(File file) {
        String name = file.getName();
        boolean ok;
        // The name alone picks the rule, whatever folder the file is in.
        if (name.equals(GameLet.dataFileName)) {
            ok = file.length() == GameLet.dataFileSize;
        } else {
            // Readability is the rule for other files; a special file is judged by its size alone.
            ok = file.canRead();
            if (GameLet.specialFileNames != null) {
                for (int i = 0; i < GameLet.specialFileNames.length; ++i) {
                    if (name.equals(GameLet.specialFileNames[i])) {
                        ok = file.length() == GameLet.specialFileSizes[i];
                    }
                }
            }
        }
        if (!ok) {
            GameLog.log("File check failed: " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
        }
        // The message string is looked up only on failure, which needs GameLet.instance.
        return ok ? null : getString(R.string.IDS_CHECKSUM);
    }

    // This game's data has no optional pack: FileResolver's optional list is empty, so the pack
    // has no name and no bytes.

    public static String getOptionalDownloadName() {
        return "";
    }

    public static int getOptionalDownloadCount() {
        return FileResolver.instance.getFileCount();
    }

    public static long getOptionalDownloadSize() {
        return 0L;
    }

    // ******** STATE AND LIFECYCLE ************

    private static File getStateFile() {
        return new File(getDataPath() + "state.dat");
    }

    /** Loads the state native code keeps, as saved by an earlier run. */
    public static synchronized void initialize() {
        reset();
        File file = getStateFile();
        // With no file, as on a first run, the reset state stays.
        if (!file.exists()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // Read in the order saveState writes: the boolean, the count, then each string in
            // modified UTF-8.
            flag = in.readBoolean();
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                knownStrings.addElement(in.readUTF());
            }
        } catch (IOException e) {
            // A truncated file keeps whatever was read before the error.
            GameLog.logError("Cannot read the state file.", e);
        } finally {
            close(in);
        }
    }

    /** Removes a scratch file an interrupted earlier run left behind. */
    public static void prepare() {
        getTempFile().delete();
    }

    /** Removes a movie copy still left. */
    public static void shutdown() {
        if (tempVideoFile != null) {
            tempVideoFile.delete();
            tempVideoFile = null;
        }
    }

    /** Writes the state to the save folder. */
    public static synchronized void saveState() {
        DataOutputStream out = null;
        try {
            // Truncates state.dat and rewrites it in place; a write error is logged.
            out = new DataOutputStream(new FileOutputStream(getStateFile()));
            out.writeBoolean(flag);
            out.writeInt(knownStrings.size());
            for (int i = 0; i < knownStrings.size(); ++i) {
                out.writeUTF((String) knownStrings.elementAt(i));
            }
        } catch (IOException e) {
            GameLog.logError("Cannot write the state file.", e);
        } finally {
            close(out);
        }
    }

    public static synchronized void setFlag(boolean value) {
        flag = value;
    }

    /** Empties the set of known strings. */
    public static synchronized void clearState() {
        knownStrings.removeAllElements();
    }

    /** Whether s was known before; s is known from now on. */
    public static synchronized boolean isKnown(String s) {
        // Uses equals; a repeated call returns true, and nothing is saved until saveState.
        if (knownStrings.contains(s)) {
            return true;
        }
        knownStrings.addElement(s);
        return false;
    }

    /** Clears the flag and the known strings. */
    public static synchronized void reset() {
        flag = false;
        knownStrings.removeAllElements();
    }

    public static boolean isPaused() {
        return GameLet.instance.activityPaused;
    }

    public static void sleep(long ms) {
        // SystemClock.sleep ignores interrupts, so this always waits the full time.
        SystemClock.sleep(ms);
    }
}
