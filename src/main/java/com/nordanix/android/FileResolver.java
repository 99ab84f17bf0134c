/*
 * Moves the game's data from the network to disk on one worker thread and tells the download view
 * how far it got. prepareDownload turns the settings into URLs. startDownload and
 * startSpecialDownload each wrap their work in begin, which runs it on a new thread, and both send
 * every transfer through fetch, which streams one URL into one file and updates partialSize.
 * stopDownload sets stopRequested, which fetch checks between reads, and then joins the thread.
 * resumePending links GameUtil.startResourceDownload, which spots partial files, with
 * startDownload, which then asks for only the missing tail.
 */
package com.nordanix.android;

import com.nordanix.android.lotr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the resource file and the special (music) files from the URLs in the app settings, and
 * finds downloaded files again by name. One background thread at a time, held in activeDownload,
 * does a transfer and reports to ResFileDownloadView.instance through the view's fields:
 * partialSize as bytes arrive, errorMessage and then failed on an error or a cancel, finished at
 * the end. A partial file is kept and resumed with a Range request. This game's data has no
 * optional pack, so the optional members work over an empty list.
 */
public class FileResolver {

    /**
     * Set by the constructor; GameUtil reaches the resolver through it.
     */
    public static FileResolver instance = null;

    /** True while an unfinished transfer of the resource file can be resumed. */
    public volatile boolean resumePending = false;

    /** Special file now transferring; null until the first one starts. */
    public volatile String currentFileName = null;

    /** The transfer thread; null when idle. */
    public volatile Thread activeDownload = null;

    /** Names of the optional files. This game has none. */
    private final String[] optionalFileNames = new String[0];

    /**
     * Next optional file to fetch; once it reaches optionalFileNames.length (0 here), the optional
     * step counts as done.
     */
    private int optionalIndex = 0;

    /**
     * Once disableOptionalDownload sets it, optionalDownloadHandled answers true whatever the
     * index.
     */
    private boolean optionalDisabled = false;

    /**
     * Full URL of the resource file: the configured base URL, given a trailing slash, then
     * GameLet.dataFileName. It stays null until prepareDownload runs.
     */
    private String resFileUrl = null;

    /**
     * Base URL of the special files, ending in a slash; each file name is appended to it.
     */
    private String specialUrl = null;

    /**
     * stopDownload sets it and begin clears it; fetch polls it after every read and gives up when
     * it is set.
     */
    private volatile boolean stopRequested = false;

    public FileResolver() {
        instance = this;
    }

    /**
     * Finds a downloaded file in phone memory, then on the SD card. Returns null when neither has
     * it.
     */
    public File resolve(String name) {
        // Phone memory wins when both places hold the name, even if that copy is short.
        File file = new File(GameUtil.getInternalFolderPath(), name);
        if (!file.exists()) {
            file = new File(GameUtil.getSdFolderPath(), name);
            if (!file.exists()) {
                return null;
            }
        }
        return file;
    }

    /**
     * True while a special file is missing or fails GameUtil.verifyFile (e.g. short).
     */
    public boolean isSpecialFileMissing() {
        for (int i = 0; i < GameLet.specialFileNames.length; i++) {
            File file = resolve(GameLet.specialFileNames[i]);
            // One missing or wrong-sized file is enough; an empty name list counts as nothing
            // missing.
            if (file == null || GameUtil.verifyFile(file) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpecialFileReady() {
        return !isSpecialFileMissing();
    }

    /**
     * Sum of all special file sizes.
     */
    public int getSpecialFileSize() {
        int size = 0;
        for (int i = 0; i < GameLet.specialFileSizes.length; i++) {
            size += GameLet.specialFileSizes[i];
        }
        return size;
    }

    /**
     * Reads the download URLs from the settings: the resource file's URL and the base URL of the
     * special files. The start methods read them too when the view skipped this (resume at
     * start-up).
     */
    public void prepareDownload() {
        // Needs both URL keys in GameLet.instance.appProperties as text. A base without a final
        // slash gets one before the data file name is appended.
        resFileUrl = GameUtil.withTrailingSlash((String) GameLet.instance.appProperties.get(GameLet.resFileUrlKey))
                + GameLet.dataFileName;
        specialUrl = GameUtil.withTrailingSlash((String) GameLet.instance.appProperties.get(GameLet.specialFileUrlKey));
        GameLog.log("Resource file URL: " + resFileUrl + ", special files URL: " + specialUrl);
    }

    /**
     * Fetches the resource file into the view's filePath, from the end of the partial file when a
     * resume is pending. With special files still missing, the view then moves on to state 3 (on
     * the UI thread, through AppState), which fetches them.
     */
    public void startDownload() {
        if (resFileUrl == null) {
            prepareDownload();
        }
        // The values are fixed here on the calling thread; the worker uses these copies.
        final ResFileDownloadView view = ResFileDownloadView.instance;
        final String url = resFileUrl;
        final File file = new File(view.filePath);
        // The transfer resumes only from a shorter file. For example, with dataFileSize 1000 and
        // 400 bytes on disk, it asks for byte 400 onwards. A file of 1000 bytes or more, or no
        // pending resume, starts at 0 and is overwritten.
        final long offset = resumePending && file.length() < GameLet.dataFileSize ? file.length() : 0;
        // Looked up once, here; the same text serves for every failure, a cancel included.
        final String message = GameUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
        begin(new Runnable() {
            public void run() {
                if (!fetch(view, url, file, offset, 0, GameLet.dataFileSize)) {
                    // What arrived stays on disk for a resume.
                    resumePending = file.length() > 0;
                    fail(view, message);
                } else {
                    resumePending = false;
                    // Checked only after the resource file is complete, so a run whose music is
                    // still absent carries on in the view instead of finishing.
                    if (isSpecialFileMissing()) {
                        // The state change runs on the UI thread. The test for state 2 leaves the
                        // view alone if its state has changed meanwhile.
                        AppState.instance.post(new Runnable() {
                            public void run() {
                                if (view.state == 2) {
                                    view.setState(3);
                                }
                            }
                        });
                    } else {
                        // finished is set only when no special file remains to fetch.
                        view.finished = true;
                    }
                }
            }
        });
    }

    /**
     * Fetches each special file that is missing or short into the view's folderPath (a short one
     * where it lies, resumed). partialSize counts the special bytes, those already present
     * included.
     */
    public void startSpecialDownload() {
        if (specialUrl == null) {
            prepareDownload();
        }
        final ResFileDownloadView view = ResFileDownloadView.instance;
        final String url = specialUrl;
        final File folder = new File(view.folderPath);
        final String message = GameUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
        // The view counts the resource file on top of partialSize in state 3.
        view.partialSize = 0;
        begin(new Runnable() {
            public void run() {
                // done adds up the sizes of the files already complete, so each fetch reports from
                // done plus its own bytes. For example, with sizes 300 and 500 and the first file
                // present, the second file reports from 300 up to 800.
                int done = 0;
                for (int i = 0; i < GameLet.specialFileNames.length; i++) {
                    String name = GameLet.specialFileNames[i];
                    // Indexes specialFileSizes with the same i as specialFileNames, so the two
                    // arrays must line up.
                    int size = GameLet.specialFileSizes[i];
                    // A file found in either place is reused where it lies; only a missing one is
                    // created in folderPath.
                    File file = resolve(name);
                    if (file == null) {
                        file = new File(folder, name);
                    } else if (GameUtil.verifyFile(file) == null) {
                        done += size;
                        continue;
                    }
                    // Set before each fetch; after the run it still names the last file tried.
                    currentFileName = name;
                    // A file at or over its size starts again from 0. For example, size 500 with
                    // 200 bytes on disk asks for byte 200 onwards.
                    long offset = file.length() < size ? file.length() : 0;
                    // The first failure ends the whole run; files finished before it stay on disk
                    // and are skipped next time.
                    if (!fetch(view, url + name, file, offset, done, size)) {
                        fail(view, message);
                        return;
                    }
                    done += size;
                }
                view.finished = true;
            }
        });
    }

    /**
     * Stops the transfer, if any, and waits for its thread to end. Safe with no transfer.
     */
    public void stopDownload() {
        // Read once, so a thread that ends and clears the field meanwhile is still joined.
        Thread thread = activeDownload;
        if (thread != null) {
            // fetch sees the flag only when a read returns, so a read that waits on the network
            // delays the join until data arrives or the 30-second timeout ends it.
            stopRequested = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
                GameLog.log("Interrupted while stopping the download");
            }
        }
    }

    public void clearResumeState() {
        // The partial file stays on disk, but the next startDownload begins at byte 0 and
        // overwrites it.
        resumePending = false;
    }

    /**
     * Called when the activity is destroyed: stops any transfer; a partial file stays.
     */
    public void shutdown() {
        stopDownload();
    }

    /**
     * True once the optional files are fetched, refused for good, or when there are none.
     */
    public boolean optionalDownloadHandled() {
        // With the empty list, the index test is 0 >= 0, so this is always true.
        return optionalDisabled || optionalIndex >= optionalFileNames.length;
    }

    public void disableOptionalDownload() {
        optionalDisabled = true;
    }

    public void prepareOptionalDownload() {
        optionalIndex = 0;
    }

    /**
     * Fetches the optional files into the view's folderPath. The list is empty, so this ends at
     * once.
     */
    public void startOptionalDownload() {
        // Moves the index to the end and signals the view at once, on the calling thread, with no
        // transfer thread.
        optionalIndex = optionalFileNames.length;
        ResFileDownloadView.instance.finished = true;
    }

    public int getOptionalDownloadedSize() {
        // Bytes on disk stand for bytes downloaded; with the empty list this is 0.
        return getOptionalDataSize();
    }

    /** Index of the optional file now transferring, 0-based. */
    public int getCurrentFileIndex() {
        return optionalIndex;
    }

    public int getFileCount() {
        return optionalFileNames.length;
    }

    /**
     * Bytes of the optional files present in GameUtil.getOptionalDataDir().
     */
    public int getOptionalDataSize() {
        int size = 0;
        for (int i = 0; i < optionalFileNames.length; i++) {
            // A missing file adds 0, since File.length() is 0 for it.
            size += (int) new File(GameUtil.getOptionalDataDir(), optionalFileNames[i]).length();
        }
        return size;
    }

    public void deleteOptionalData() {
        for (int i = 0; i < optionalFileNames.length; i++) {
            new File(GameUtil.getOptionalDataDir(), optionalFileNames[i]).delete();
        }
    }

    /**
     * Runs work on a new transfer thread held in activeDownload until it ends.
     */
    private void begin(final Runnable work) {
        // Cleared before the new thread exists, so a stop meant for an earlier transfer does not
        // end this one at its first read.
        stopRequested = false;
        activeDownload = new Thread(new Runnable() {
            public void run() {
                try {
                    work.run();
                } finally {
                    // Clears the field only when no newer transfer has replaced it, so a thread
                    // that ends late cannot hide a running one.
                    if (activeDownload == Thread.currentThread()) {
                        activeDownload = null;
                    }
                }
            }
        }, "FileResolver");
        // activeDownload now names this thread; a transfer started earlier keeps running unless
        // stopDownload has ended it.
        activeDownload.start();
    }

    /**
     * Reports a failed or cancelled transfer: the message first, then the flag the view acts on.
     */
    private void fail(ResFileDownloadView view, String message) {
        view.errorMessage = message;
        view.failed = true;
    }

    /**
     * Fetches url into file, from byte offset on with a Range request (a plain 200 answer starts
     * the file again). partialSize = base + bytes of this file on disk. Returns true when the file
     * is complete at size bytes; false on an error, a short answer, stopDownload() or Back
     * (view.waiting).
     */
    private boolean fetch(ResFileDownloadView view, String url, File file, long offset, int base, long size) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A stalled server ends the transfer as failed instead of hanging it.
            connection.setReadTimeout(30000);
            if (offset > 0) {
                // An open-ended Range asks for every byte from offset to the end.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // A server that ignores Range answers 200 with the whole file, so writing restarts at
            // 0 and replaces the file. Any code other than 200 or 206 fails, 416 for a range past
            // the end included.
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                GameLog.log("Download of " + url + " answered " + code);
                return false;
            }
            // The folder may not exist yet on a first download.
            file.getParentFile().mkdirs();
            long done = offset;
            // Reported before the first read, so progress shows the kept bytes of a resume at
            // once.
            view.partialSize = (int) (base + done);
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file, offset > 0)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read returns; the bytes of that read are dropped, not
                    // written.
                    if (stopRequested || view.waiting) {
                        GameLog.log("Download of " + url + " stopped at " + done);
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    view.partialSize = (int) (base + done);
                }
            }
            // A stream that ends early or runs long returns false. For example, size 1000 with 400
            // bytes kept and 500 received ends at 900, so the result is false and the 900 bytes
            // stay on disk for a resume.
            return done == size;
        } catch (IOException e) {
            GameLog.log("Download of " + url + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }
}
