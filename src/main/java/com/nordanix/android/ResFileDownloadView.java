/*
 * Runs a download-and-setup screen as a numbered state machine that is driven from onDraw, which
 * passes the elapsed milliseconds to update() on every frame. update() ticks the widgets, reads
 * the result of the option or button the user released, and chooses a next state; setState() then
 * rebuilds the widget list and starts that state's work through FileResolver, AppState and
 * AdManager. Download progress reaches update() through the volatile finished, failed, waiting and
 * partialSize fields. init() must run before the first draw, because drawing and layout depend on
 * the sizes, paints and drawables it sets. Touch and back-key input only set flags or forward
 * presses to widgets, and update() clears those flags at the end of every frame.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.lotr.R;

import java.io.File;
import java.util.Vector;

public class ResFileDownloadView extends View {

    /**
     * Layout metrics are static, so every instance shares them; initSizes() replaces these base
     * values with scaled ones. fontSize is also the text size of every paint and the height of the
     * safe-tapping note.
     */
    public static int fontSize = 24;

    public static int margin = 6;

    public static int gap = 20;

    /**
     * Set by init(), so it refers to the view initialised most recently.
     */
    public static ResFileDownloadView instance = null;

    /**
     * Holds Widget objects in draw order. Element 0 is normally the TitleWidget that setState()
     * keeps between states. update() and layoutSafeText() look for the screen's TextWidget at
     * index 0 or 1.
     */
    public Vector items = new Vector();

    /**
     * Set through setDialog() when an option or button is released. update() reads it once and
     * then clears it, so each release is acted on in one frame only.
     */
    public Widget pendingDialog = null;

    /**
     * Starts at -1 so that the first update() runs the start-up case. update() uses -1 to mean "no
     * change", which setState() ignores.
     */
    public int state = -1;

    /**
     * State 0 uses this to tell a first check (-1) from a return after a download (2, 3, 4, 6 or
     * 7). State 9 uses it to decide where a retry goes.
     */
    public int previousState = -1;

    public int viewWidth = 0;

    public int viewHeight = 0;

    /**
     * Set by onKeyUp() for the back key and cleared at the end of every update(), so it lasts one
     * frame.
     */
    public boolean backRequested = false;

    /**
     * Set on ACTION_DOWN. In the state logic, only state 14 reads it.
     */
    public boolean touchDown = false;

    // finished, failed, waiting and partialSize are shared with FileResolver's download thread.
    public volatile boolean finished = false;

    public volatile boolean failed = false;

    /**
     * Chooses the internal or SD paths when states 2 and 3 start. It is set by the storage choice
     * in state 1, by init() when resuming, and by the optional-download choice in state 5.
     */
    public boolean useInternalStorage = false;

    public volatile boolean waiting = false;

    /**
     * Bytes already received. setState(2) seeds it from the size of an existing partial file when
     * a resume is pending, and otherwise resets it to 0.
     */
    public volatile int partialSize = 0;

    /**
     * Target file and folder chosen when a download state starts. State 6 sets only folderPath.
     */
    public String filePath = null;

    public String folderPath = null;

    /**
     * True while checkExistingFile() runs, so that state 0 does not start a second check.
     */
    public boolean checking = false;

    /**
     * True when an existing resource file passed GameUtil.verifyFile() during the last check.
     */
    public boolean specialMode = false;

    /**
     * Taken from FileResolver.isSpecialFileReady() at the time of the last check.
     */
    public boolean specialReady = false;

    /**
     * Set at the end of checkExistingFile() and reset by setState(0); state 0 waits for it before
     * choosing a transition.
     */
    public boolean checked = false;

    public boolean legacyFileFound = false;

    public Drawable titleBar = null;

    public Drawable logo = null;

    public Paint leftWhitePaint = null;

    public Paint blackPaint = null;

    public Paint centerWhitePaint = null;

    public Paint leftTextPaint = null;

    /**
     * The rejection text from verifyFile(). State 1 shows it before its prompt, and state 0 reuses
     * it as the error text after a failed download.
     */
    public String verifyMessage = null;

    /**
     * Body text of the error dialogs in states 7 and 9; it is cleared whenever a download starts.
     */
    public String errorMessage = null;

    public String deleteMessage = null;

    public Drawable aboutIcon = null;

    public LightingColorFilter tintFilter = null;

    /**
     * Milliseconds left in state 4. setState(4) sets it to 10000, and update() subtracts the
     * elapsed time except while paused.
     */
    public int countdown = 0;

    /**
     * firstMeasure makes onMeasure() record heightOffset and adopt the measured height only on its
     * first pass.
     */
    public boolean firstMeasure = true;

    public int heightOffset = 0;

    /**
     * Makes sure AppState.instance.start() runs only once.
     */
    private boolean prepared = false;

    /**
     * Makes sure postCreateGameView() runs only once, after state 16 first sees window focus.
     */
    private boolean focusHandled = false;

    /**
     * Time base for onDraw(). Because it is initialised at construction, the first elapsed value
     * is the time since the view was created.
     */
    public long lastTick = System.currentTimeMillis();

    /**
     * attrs is not used; only the context reaches super. setId() lets the view be found as
     * R.id.resview.
     */
    public ResFileDownloadView(Context context, AttributeSet attrs) {
        super(context);
        setId(R.id.resview);
    }

    /**
     * Bytes shown as already transferred. In state 3 with a special file, GameLet.dataFileSize
     * is added on top of partialSize. Example: partialSize 0 and dataFileSize 5000 show 5000.
     */
    private int getProgressOffset(int state) {
        int progress = partialSize;
        if (FileResolver.instance.isSpecialFileMissing()) {
            if (state == 3) {
                progress += (int) GameLet.dataFileSize;
            }
        }
        return progress;
    }

    /**
     * State 2 always shows the main data file name. Any other state shows FileResolver's current
     * file name, or a filler string while that name is null. setState(3) nulls the name, so the
     * filler appears until FileResolver sets a new one.
     */
    private String getFileName(int state) {
        String fileName = GameLet.dataFileName;
        if (state == 2) {
            fileName = GameLet.dataFileName;
        } else if (FileResolver.instance.currentFileName == null) {
            fileName = GameUtil.getString(R.string.IDS_SPECIAL_FILLER_FILENAME);
        } else {
            fileName = FileResolver.instance.currentFileName;
        }
        return fileName;
    }

    /**
     * States 2, 3, 4 and 6 count as download screens. setState() sends ad state 7 and runs
     * layoutSafeText() for them, and the tooltip placement changes for them when ads are enabled.
     */
    private boolean isDownloadState(int state) {
        return state == 2 || state == 4 || state == 6 || state == 3;
    }

    /**
     * Replaces the 24, 6 and 20 base metrics with scaled values. init() calls this before it
     * creates the paints, so they use the scaled fontSize.
     */
    private void initSizes() {
        fontSize = GameUtil.scaleSize(24);
        margin = GameUtil.scaleSize(6);
        gap = GameUtil.scaleSize(20);
    }

    /**
     * Total bytes to report: GameLet.dataFileSize, plus the special file size when there is
     * one.
     */
    private int getTotalSize() {
        // Example: dataFileSize 5000 and a missing special file of 3000 bytes give 8000; with no
        // special file missing, the total is 5000.
        int size = 0;
        size += (int) GameLet.dataFileSize;
        if (FileResolver.instance.isSpecialFileMissing()) {
            size += FileResolver.instance.getSpecialFileSize();
        }
        return size;
    }

    /**
     * Runs one frame of the state machine. It does the AppState work, reads the released dialog
     * result, ticks the widgets and chooses a transition. It then handles a tooltip tap, clears
     * the input flags and updates the ads. setState() comes last, so the new screen starts with no
     * input left over.
     */
    public void update(int timeElapsed) {
        int newState = -1;

        // AppState.instance.start() runs once, on the first frame that finds the view in state 0.
        if (!prepared) {
            if (state == 0) {
                AppState.instance.start();
                prepared = true;
            }
        }

        // Pending AppState work runs every frame, before any state logic.
        if (AppState.instance.hasPendingWork()) {
            AppState.instance.processPendingWork();
        }

        // -2 means that no option or button was released this frame. Each state compares the
        // result with the ids it gave to addTwoOptions() or addThreeOptions() in setState(); for
        // example, state 1 offers 0 and 1.
        int result = -2;
        if (pendingDialog != null) {
            result = pendingDialog.getResult();
        }

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Widget w = (Widget) items.elementAt(i);
                if (w != null) {
                    w.tick(timeElapsed);
                }
            }
        }

        switch (state) {
            // First frame: a pending resume goes straight to the resume prompt (10); otherwise the
            // file check (0) runs.
            case -1:
                AdManager.instance.sendStateMessage(0);
                newState = FileResolver.instance.resumePending ? 10 : 0;
                break;

            // checkExistingFile() runs synchronously on a frame where checked is still false, so
            // the result is acted on in the next frame.
            case 0:
                if (checked) {
                    // A verified file with a ready special file leads to the optional-download
                    // prompt (5) if that prompt is still open. Otherwise, on first entry, it leads
                    // to the play-or-delete prompt (12) when the internal file exists, or to the
                    // game view (15).
                    if (specialMode && specialReady) {
                        if (!FileResolver.instance.optionalDownloadHandled()) {
                            newState = 5;
                        } else {
                            if (previousState == -1) {
                                newState = hasPrimaryFile() ? 12 : 15;
                            } else {
                                newState = 15;
                            }
                        }
                    } else {
                        // A verified file whose special file is still missing leads to the resume
                        // prompt so the download can continue.
                        if (specialMode && FileResolver.instance.isSpecialFileMissing()) {
                            newState = 10;
                        } else {
                            // On first entry with no accepted file, the storage prompt (1)
                            // appears, or the resume prompt when specialMode is set, and
                            // FileResolver prepares the download.
                            if (previousState == -1) {
                                newState = specialMode ? 10 : 1;
                                FileResolver.instance.prepareDownload();
                            } else if (previousState == 2 || previousState == 3 || previousState == 4
                                    || previousState == 6 || previousState == 7) {

                                if (specialMode) {
                                    if (errorMessage == null) {
                                        errorMessage = GameUtil
                                                .getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
                                    }
                                } else {
                                    if (verifyMessage == null) {
                                        verifyMessage = GameUtil
                                                .getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
                                    }
                                    errorMessage = verifyMessage;
                                }
                                newState = 9;
                            }
                        }
                    }
                } else if (!checking) {
                    checkExistingFile();
                }
                break;

            // Option 0 selects phone memory and option 1 selects the SD card. Choosing the SD card
            // with no card present opens the error dialog instead of starting a download.
            case 1:
                if (backRequested) {
                    newState = 17;
                } else if (result == 0) {
                    useInternalStorage = true;
                    newState = specialMode ? 3 : 2;
                } else if (result == 1) {
                    if (!GameUtil.isSdCardAvailable()) {
                        errorMessage = GameUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
                        newState = 9;
                    } else {
                        newState = specialMode ? 3 : 2;
                        useInternalStorage = false;
                    }
                }
                break;

            case 3:
            // Both download states refresh their progress text every frame. Example: with no
            // special file missing, state 2 formats partialSize against getTotalSize(), such as "2
            // of 8".
            case 2: {
                if (items.size() > 0) {
                    // The text widget is at index 1 below the title, or at index 0 after
                    // layoutSafeText() has removed the title.
                    Widget widget = (Widget) items.elementAt(0);
                    if (!(widget instanceof TextWidget)) {
                        widget = (Widget) items.elementAt(1);
                    }
                    if (widget instanceof TextWidget) {
                        String text = "";
                        if (waiting) {
                            text = GameUtil.getString(R.string.IDS_PLEASE_WAIT);
                        } else if (state == 2 && !FileResolver.instance.isSpecialFileMissing()) {
                            text = String.format(GameUtil.getString(R.string.IDS_DOWNLOADING),
                                    GameUtil.formatProgressSize(getProgressOffset(state)), GameUtil
                                            .formatProgressSize(getTotalSize()));
                        } else if (state == 3 || state == 2) {
                            text = String.format(GameUtil
                                    .getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), GameUtil
                                    .formatProgressSize(getProgressOffset(state)), GameUtil
                                    .formatProgressSize(getTotalSize()));
                            text += String.format(
                                    GameUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), getFileName(state));
                        }
                        ((TextWidget) widget).setText(text);
                    }
                }

                // A failure wins over completion. In state 2 with a special file, a finished
                // download gives no transition here; FileResolver moves the view on to state 3.
                if (failed) {
                    newState = 9;
                } else if (finished) {
                    if (state == 2 && FileResolver.instance.isSpecialFileMissing()) {
                        if (backRequested) {
                            waiting = true;
                        }
                    } else {
                        // A completed download goes to the preparing countdown (4) when ads are
                        // enabled, and otherwise straight back to the file check (0).
                        newState = AdManager.enabled ? 4 : 0;
                    }
                } else if (backRequested) {
                    // Back does not cancel a running download; it sets waiting, so the text
                    // switches to "please wait".
                    waiting = true;
                }
            }
                break;

            // Example: a countdown of 10000 with 100 ms frames takes about 100 unpaused frames to
            // reach 0. Back during the countdown exits the app, but only while the game is not
            // paused.
            case 4:
                if (countdown <= 0) {
                    newState = 0;
                } else {
                    if (!GameUtil.isPaused()) {
                        countdown -= timeElapsed;
                        if (backRequested) {
                            GameLet.instance.finishApp();
                        }
                    }
                }
                break;

            // Options: 13 for yes, 14 for not now, 15 for never. Yes stores optional data
            // internally only if the internal resource file exists.
            case 5:
                if (backRequested) {
                    newState = 17;
                } else if (result == 13) {
                    useInternalStorage = hasPrimaryFile();
                    newState = 6;
                } else if (result == 14) {
                    newState = 15;
                } else if (result == 15) {
                    newState = 8;
                }
                break;

            case 6:
                if (items.size() > 0) {
                    Widget widget = (Widget) items.elementAt(0);
                    if (!(widget instanceof TextWidget)) {
                        widget = (Widget) items.elementAt(1);
                    }
                    if (widget instanceof TextWidget) {
                        // Example: file index 0 out of 3 files shows as file 1 of 3, next to the
                        // optional bytes downloaded and the total optional size.
                        String text = !waiting ? String.format(GameUtil
                                .getString(R.string.IDS_OPTIONAL_DOWNLOADING), GameUtil
                                .formatProgressSize(FileResolver.instance.getOptionalDownloadedSize()), GameUtil
                                .formatProgressSize(GameUtil.getOptionalDownloadSize()), FileResolver.instance
                                .getCurrentFileIndex() + 1, FileResolver.instance.getFileCount())
                                : GameUtil.getString(R.string.IDS_PLEASE_WAIT);
                        ((TextWidget) widget).setText(text);
                    }
                }

                // failed is checked only once finished is set, so a failure shows as the retry
                // dialog (7) only after the download has stopped.
                if (finished) {
                    if (failed) {
                        newState = 7;
                    } else {
                        newState = 15;
                    }
                } else if (backRequested) {
                    waiting = true;
                }
                break;

            // Options: 16 retries the optional download and 17 skips it for now.
            case 7:
                if (backRequested) {
                    newState = 17;
                } else if (result == 16) {
                    newState = 6;
                } else if (result == 17) {
                    newState = 15;
                }
                break;

            // Option 18 turns the optional download off for good; option 19 or back returns to the
            // optional prompt.
            case 8:
                if (backRequested) {
                    newState = 5;
                } else if (result == 18) {
                    FileResolver.instance.disableOptionalDownload();
                    newState = 15;
                } else if (result == 19) {
                    newState = 5;
                }
                break;

            // Option 6 retries: to the resume prompt if a resume is pending, otherwise to the file
            // check if the failed state was 3, or else to the storage prompt. Option 7 exits.
            // previousState here is the state that led to the error.
            case 9:
                if (backRequested) {
                    newState = 17;
                } else if (result == 6) {
                    newState = FileResolver.instance.resumePending ? 10 : (previousState == 3 ? 0 : 1);
                } else if (result == 7) {
                    newState = 17;
                }
                break;

            // Option 10 resumes with the storage chosen in init(), after checking that an SD card
            // is present if one is needed. Option 11 asks for confirmation before restarting.
            case 10:
                if (backRequested) {
                    newState = 17;
                } else if (result == 10) {
                    if (!useInternalStorage && !GameUtil.isSdCardAvailable()) {
                        errorMessage = GameUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
                        newState = 9;
                    } else {
                        newState = specialMode ? 3 : 2;
                    }
                } else if (result == 11) {
                    newState = 11;
                }
                break;

            case 11:
                if (backRequested) {
                    newState = 10;
                } else if (result == 8) {
                    // Confirming the restart stops the download before deleting the partial file,
                    // then drops all resume state and returns to the storage prompt.
                    FileResolver.instance.stopDownload();
                    deleteDownloadFile();
                    FileResolver.instance.resumePending = false;
                    FileResolver.instance.clearResumeState();
                    newState = 1;
                } else if (result == 9) {
                    newState = 10;
                }
                break;

            // Option 2 plays (15) and option 3 asks to confirm deletion (13).
            case 12:
                if (backRequested) {
                    newState = 17;
                } else if (result == 2) {
                    newState = 15;
                } else if (result == 3) {
                    newState = 13;
                }
                break;

            // Option 4 confirms the deletion (14); option 5 or back returns to the play-or-delete
            // prompt.
            case 13:
                if (backRequested) {
                    newState = 12;
                } else if (result == 4) {
                    newState = 14;
                } else if (result == 5) {
                    newState = 12;
                }
                break;

            // State 14 only shows the deletion result; any tap or back exits the app.
            case 14:
                if (backRequested || touchDown) {
                    newState = 17;
                }
                break;

            // Nothing to do: setState(15) moves on to 16 at once, so the state almost never rests
            // at 15.
            case 15:
                break;

            case 16:
                // Waits until the window has focus, then creates the game view once.
                if (!focusHandled && hasWindowFocus()) {
                    focusHandled = true;
                    GameLet.instance.postCreateGameView();
                }
                break;

            default:
                GameLog.log("onTick() unhandled state: " + state);
                break;
        }

        // the tooltip button was tapped
        if (result == 12) {
            GameUtil.showDialog(((ButtonWidget) pendingDialog).getTitle(), ((ButtonWidget) pendingDialog).getText(),
                    GameUtil.getString(R.string.IDS_OK));
        }

        // These flags are cleared on every frame, so a back press, tap or dialog result never
        // carries into the next state.
        touchDown = false;
        backRequested = false;
        pendingDialog = null;

        if (AdManager.instance != null) {
            AdManager.instance.update(timeElapsed);
        }

        setState(newState);
    }

    /**
     * Must run before the first draw. It sets the static metrics, the view size, the storage
     * choice for a resume, and the drawables and paints that onDraw() and setState() use.
     */
    public void init(int width, int height) {
        GameLog.log("~~ init(" + width + ", " + height + ")");

        initSizes();
        instance = this;
        viewWidth = width;
        viewHeight = height;

        // A pending resume, or special files missing or short, keep the storage of the first
        // resource file found, internal storage before SD. If neither exists, the resume is
        // dropped.
        if (FileResolver.instance.resumePending || FileResolver.instance.isSpecialFileMissing()) {
            if (hasPrimaryFile()) {
                useInternalStorage = true;
            } else if (hasAlternateFile()) {
                useInternalStorage = false;
            } else {
                FileResolver.instance.resumePending = false;
            }
        }

        titleBar = GameUtil.getDrawable(R.drawable.titlebar);
        logo = GameUtil.getDrawable(R.drawable.glu_logo_muted);
        aboutIcon = GameUtil.getDrawable(R.drawable.gns_about);
        tintFilter = new LightingColorFilter(0xff000000, 0xfffff716);

        // The four paints share fontSize, filtering and anti-aliasing; they differ only in colour,
        // alignment and fake bold.
        leftWhitePaint = new Paint();
        leftWhitePaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        leftWhitePaint.setColor(0xffffffff);
        leftWhitePaint.setTextSize(fontSize);
        leftWhitePaint.setTextAlign(Paint.Align.LEFT);
        leftWhitePaint.setFilterBitmap(true);
        leftWhitePaint.setAntiAlias(true);

        blackPaint = new Paint();
        blackPaint.setColor(0xff000000);
        blackPaint.setTextSize(fontSize);
        blackPaint.setTextAlign(Paint.Align.CENTER);
        blackPaint.setFilterBitmap(true);
        blackPaint.setAntiAlias(true);

        centerWhitePaint = new Paint();
        centerWhitePaint.setColor(0xffffffff);
        centerWhitePaint.setTextSize(fontSize);
        centerWhitePaint.setTextAlign(Paint.Align.CENTER);
        centerWhitePaint.setFilterBitmap(true);
        centerWhitePaint.setAntiAlias(true);

        leftTextPaint = new Paint();
        leftTextPaint.setColor(0xffffffff);
        leftTextPaint.setTextSize(fontSize);
        leftTextPaint.setTextAlign(Paint.Align.LEFT);
        leftTextPaint.setFilterBitmap(true);
        leftTextPaint.setAntiAlias(true);

        // Focus lets key events reach onKeyDown() and onKeyUp(), where back is caught.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Other widget types are ignored, so only option and button releases produce a result. A later
     * call in the same frame replaces an earlier one.
     */
    public void setDialog(Widget dialog) {
        if (dialog instanceof OptionWidget || dialog instanceof ButtonWidget) {
            pendingDialog = dialog;
        }
    }

    /**
     * Places the text below the header, inset by margin on each side and filling the rest of the
     * view. Example: viewWidth 480 and margin 6 give a width of 468 at x 6.
     */
    public void addText(String text) {
        int lower = getHeaderHeight();
        TextWidget tw = new TextWidget(text);
        tw.setBounds(margin, lower, viewWidth - (margin << 1), viewHeight - lower);
        items.addElement(tw);
    }

    /**
     * The text fills the top two thirds of the area below the header, and two options split the
     * width under it. Example: viewHeight 800 and header 60 give height 740 and split 553; with
     * viewWidth 480 and margin 6 the options are 228 wide, at x 6 and x 246.
     */
    public void addTwoOptions(String text, int id1, String text1, int id2, String text2) {
        int lower = getHeaderHeight();
        int height = viewHeight - lower;
        int split = (height << 1) / 3 + lower;
        int width = viewWidth >> 1;
        TextWidget tw = new TextWidget(text);
        tw.setBounds(margin, lower, viewWidth - (margin << 1), split - lower);
        items.addElement(tw);
        OptionWidget option1 = new OptionWidget(text1, id1);
        option1.setBounds(margin, split, width - (margin << 1), 0);
        items.addElement(option1);
        OptionWidget option2 = new OptionWidget(text2, id2);
        option2.setBounds(margin + width, split, width - (margin << 1), 0);
        items.addElement(option2);
    }

    /**
     * Same layout as addTwoOptions(), but with three columns. Example: viewWidth 480 and margin 6
     * give three options 148 wide, at x 6, 166 and 326.
     */
    public void addThreeOptions(String text, int id1, String text1, int id2, String text2, int id3,
            String text3) {
        int lower = getHeaderHeight();
        int height = viewHeight - lower;
        int split = (height << 1) / 3 + lower;
        int width = viewWidth / 3;
        TextWidget tw = new TextWidget(text);
        tw.setBounds(margin, lower, viewWidth - (margin << 1), split - lower);
        items.addElement(tw);
        OptionWidget option1 = new OptionWidget(text1, id1);
        option1.setBounds(margin, split, width - (margin << 1), 0);
        items.addElement(option1);
        OptionWidget option2 = new OptionWidget(text2, id2);
        option2.setBounds(margin + width, split, width - (margin << 1), 0);
        items.addElement(option2);
        OptionWidget option3 = new OptionWidget(text3, id3);
        option3.setBounds((width << 1) + margin, split, width - (margin << 1), 0);
        items.addElement(option3);
    }

    /**
     * True only when the internal file path names an existing regular file.
     */
    public boolean hasPrimaryFile() {
        File file = new File(GameUtil.getInternalFilePath());
        return file.exists() && !file.isDirectory();
    }

    /**
     * Builds the screen for newState and starts its work, then adds a tooltip button, records the
     * state change and informs AdManager. Each case reads state before it changes, so state still
     * holds the old value while the screen is built.
     */
    public void setState(int newState) {
        if (newState == -1) {
            return;
        }
        GameLog.log("newState=" + newState);

        // If layoutSafeText() removed the title, every item is cleared and a new title is created;
        // otherwise only the title is kept.
        if (items.size() > 0 && !(items.elementAt(0) instanceof TitleWidget)) {
            items.removeAllElements();
        }

        if (items.size() == 0) {
            TitleWidget widget = new TitleWidget(GameUtil.getString(R.string.app_name));
            widget.setBounds(0, 0, viewWidth, 0);
            items.addElement(widget);
        } else {
            while (items.size() > 1) {
                items.removeElementAt(1);
            }
        }

        switch (newState) {
            // Resetting the check flags makes the next update() in state 0 run checkExistingFile()
            // again.
            case 0:
                checked = false;
                specialMode = false;
                specialReady = false;
                checking = false;
                verifyMessage = null;

                addText(GameUtil.getString(R.string.IDS_CHECKSUM));
                break;

            case 1: {
                String firstParagraph = "";
                // The rejection message leads the prompt only when arriving straight from the file
                // check.
                if (state == 0 && verifyMessage != null) {
                    firstParagraph = verifyMessage + "\n";
                }
                if (specialMode) {
                    addTwoOptions(firstParagraph
                            + String.format(GameUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL),
                                    GameUtil.formatSize(getTotalSize())), 0,
                            GameUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY), 1,
                            GameUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
                } else {
                    if (FileResolver.instance.isSpecialFileMissing()) {
                        firstParagraph += String.format(GameUtil
                                .getString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL), GameUtil
                                .formatSize(getTotalSize()));
                    } else {
                        firstParagraph += String.format(
                                GameUtil.getString(R.string.IDS_DOWNLOAD_PROMPT), GameUtil
                                        .formatSize(getTotalSize()));
                    }
                    addTwoOptions(firstParagraph, 0, GameUtil
                            .getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY), 1, GameUtil
                            .getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
                }
            }
                break;

            case 2: {
                if (FileResolver.instance.resumePending) {
                    // Resuming starts the progress count from the size of the existing partial
                    // file.
                    partialSize = getExistingFileSize();
                } else {
                    partialSize = 0;
                }
                String str = String.format(GameUtil.getString(R.string.IDS_DOWNLOADING), GameUtil
                        .formatProgressSize(getProgressOffset(newState)), GameUtil
                        .formatProgressSize(getTotalSize()));
                if (FileResolver.instance.isSpecialFileMissing()) {
                    str += String.format(GameUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2),
                            getFileName(newState));
                }
                addText(str);

                if (useInternalStorage) {
                    filePath = GameUtil.getInternalFilePath();
                    folderPath = GameUtil.getInternalFolderPath();
                } else {
                    filePath = GameUtil.getSdFilePath();
                    folderPath = GameUtil.getSdFolderPath();
                }
                // The shared flags are reset before startDownload(), so update() does not act on a
                // finished or failed value left from an earlier download.
                errorMessage = null;
                finished = false;
                failed = false;
                waiting = false;

                FileResolver.instance.startDownload();
            }
                break;

            case 3:
                FileResolver.instance.currentFileName = null;

                addText(String.format(GameUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), GameUtil
                        .formatProgressSize(getProgressOffset(state)), GameUtil.formatProgressSize(getTotalSize()))
                        + String.format(GameUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2),
                                getFileName(state)));

                if (useInternalStorage) {
                    filePath = GameUtil.getInternalFilePath();
                    folderPath = GameUtil.getInternalFolderPath();
                } else {
                    filePath = GameUtil.getSdFilePath();
                    folderPath = GameUtil.getSdFolderPath();
                }
                errorMessage = null;
                finished = false;
                failed = false;
                waiting = false;

                FileResolver.instance.startSpecialDownload();
                break;

            // Ten seconds of preparing time, counted down in update().
            case 4:
                countdown = 10000;
                addText(GameUtil.getString(R.string.IDS_PREPARING));
                break;

            case 5:
                addThreeOptions(String.format(GameUtil
                        .getString(R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT), GameUtil
                        .getString(R.string.app_name), GameUtil.getOptionalDownloadName(),
                        GameUtil.getOptionalDownloadCount(), GameUtil
                        .formatSize(GameUtil.getOptionalDownloadSize())), 13, GameUtil
                        .getString(R.string.IDS_YES), 14, GameUtil.getString(R.string.IDS_NOTNOW), 15,
                        GameUtil.getString(R.string.IDS_NEVER));
                break;

            case 6:
                addText(GameUtil.getString(R.string.IDS_PLEASE_WAIT));

                // Optional data goes into its own folder; FileResolver prepares that download
                // before starting it.
                folderPath = GameUtil.getOptionalDataDir().getAbsolutePath();
                errorMessage = null;
                finished = false;
                failed = false;
                waiting = false;

                FileResolver.instance.prepareOptionalDownload();
                FileResolver.instance.startOptionalDownload();
                break;

            case 7:
                addTwoOptions(errorMessage, 16, GameUtil.getString(R.string.IDS_RETRY), 17, GameUtil
                        .getString(R.string.IDS_NOTNOW));
                break;

            case 8:
                addTwoOptions(GameUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT), 18, GameUtil
                        .getString(R.string.IDS_YES), 19, GameUtil.getString(R.string.IDS_NO));
                break;

            case 9:
                addTwoOptions(errorMessage, 6, GameUtil.getString(R.string.IDS_RETRY), 7, GameUtil
                        .getString(R.string.IDS_EXIT));
                break;

            case 10: {
                String location = useInternalStorage ? GameUtil
                        .getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY) : GameUtil
                        .getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
                addTwoOptions(String.format(GameUtil
                        .getString(R.string.IDS_DOWNLOAD_RESUME_PROMPT), location), 10, GameUtil
                        .getString(R.string.IDS_RESUME), 11, GameUtil.getString(R.string.IDS_RESTART));
            }
                break;

            case 11:
                addTwoOptions(GameUtil.getString(R.string.IDS_RESTART_CONFIRM), 8, GameUtil
                        .getString(R.string.IDS_YES), 9, GameUtil.getString(R.string.IDS_NO));
                break;

            case 12:
                addTwoOptions(GameUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT), 2, GameUtil
                        .getString(R.string.IDS_PLAY), 3, GameUtil.getString(R.string.IDS_DELETE));
                break;

            // A note with the optional data size is added only when that size is not zero.
            case 13: {
                int optionalSize = FileResolver.instance.getOptionalDataSize();
                String text = String.format(GameUtil
                        .getString(R.string.IDS_DELETE_CONFIRM), GameUtil
                        .formatSize(getTotalSize()))
                        + (optionalSize == 0 ? "" : "\n"
                                + String
                                        .format(
                                                GameUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE),
                                                GameUtil.formatSize(optionalSize)));
                addTwoOptions(text, 4, GameUtil.getString(R.string.IDS_YES), 5, GameUtil
                        .getString(R.string.IDS_NO));
                break;
            }

            case 14: {
                FileResolver.instance.stopDownload();

                // Only the internal resource file is deleted here, after the optional data.
                File file = new File(GameUtil.getInternalFilePath());
                GameLog.log("Deleting " + file.getAbsolutePath());

                boolean success = false;

                // If deleting the optional data throws, the resource file is not deleted and the
                // exception is dropped. success stays false, so the failure message is shown.
                try {
                    FileResolver.instance.deleteOptionalData();
                    success = file.delete();
                } catch (Exception err) {
                }

                if (success) {
                    deleteMessage = GameUtil.getString(R.string.IDS_DELETE_SUCCESS);
                } else {
                    deleteMessage = GameUtil.getString(R.string.IDS_DELETE_FAILED);
                }

                addText(deleteMessage);
            }
                break;

            case 15:
                // Hands over to 16 and returns, so the inner call adds the tooltip and records the
                // state. previousState becomes the state before 15, because the outer call never
                // records 15.
                setState(16);
                return;

            case 16:
                break;

            case 17:
                GameLet.instance.finishApp();
                break;

            default:
                GameLog.log("newState() unhandled state: " + newState);
                break;
        }

        // The storage and optional prompts (1, 5) and the download screens (2, 3, 6) get a tooltip
        // button. Platform versions below Eclair get the shorter text, without the download
        // addendum.
        String toolTipString = null;
        if (newState == 1 || newState == 5) {
            if (GameLet.instance.sdkVersion < android.os.Build.VERSION_CODES.ECLAIR) {
                toolTipString = GameUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
            }
            else {
                toolTipString = GameUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
            }
        } else if (newState == 2 || newState == 6 || newState == 3) {
            if (GameLet.instance.sdkVersion < android.os.Build.VERSION_CODES.ECLAIR) {
                toolTipString = GameUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
            }
            else {
                toolTipString = GameUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " "
                        + GameUtil.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
            }
        }
        if (toolTipString != null) {
            // Example: screen width 480, icon 48 wide, gap 20 and title bar 60 put the button at x
            // 412, y 80. On a download screen with ads enabled, the title is removed, so the gap
            // is halved and the button sits at x 422, y 10.
            int y_ofs = isDownloadState(newState) && AdManager.enabled ? 0 : titleBar
                    .getIntrinsicHeight();
            int gp = gap;
            if (y_ofs == 0) {
                gp = gap >> 1;
            }

            ButtonWidget widget = new ButtonWidget(toolTipString);
            widget.setBounds(GameUtil.getScreenWidth() - aboutIcon.getIntrinsicWidth() - gp, y_ofs + gp, aboutIcon
                    .getIntrinsicWidth(), aboutIcon.getIntrinsicHeight());
            items.addElement(widget);
        }

        // These are recorded after the screen is built, so the builders above still see the old
        // state.
        previousState = state;
        state = newState;

        if (isDownloadState(state)) {

            AdManager.instance.sendStateMessage(7);
            layoutSafeText();
        } else {
            AdManager.instance.sendStateMessage(1);
        }
    }

    /**
     * Checks the SD path first and the legacy SD path second; each counts only if it is a regular
     * file.
     */
    public boolean hasAlternateFile() {
        File file = new File(GameUtil.getSdFilePath());
        boolean result = file.exists() && !file.isDirectory();
        if (!result) {

            file = new File(GameUtil.getLegacySdFilePath());
            result = file.exists() && !file.isDirectory();
        }
        return result;
    }

    /**
     * Deletes only the first file that exists, in the order internal, SD, then legacy SD.
     */
    public void deleteDownloadFile() {
        File file = new File(GameUtil.getInternalFilePath());
        if (file.exists()) {
            file.delete();
        } else {
            file = new File(GameUtil.getSdFilePath());
            if (file.exists()) {
                file.delete();
            } else {
                file = new File(GameUtil.getLegacySdFilePath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Uses the same search order as deleteDownloadFile() and returns 0 when no file exists.
     */
    public int getExistingFileSize() {
        int fileSize = 0;
        File file = new File(GameUtil.getInternalFilePath());
        if (file.exists()) {
            fileSize = (int) file.length();
        } else {
            file = new File(GameUtil.getSdFilePath());
            if (file.exists()) {
                fileSize = (int) file.length();
            } else {
                file = new File(GameUtil.getLegacySdFilePath());
                if (file.exists()) {
                    fileSize = (int) file.length();
                }
            }
        }
        return fileSize;
    }

    /**
     * The height of item 0, which is normally the title, or 0 when the list is empty. Layout
     * helpers use it as the top of the content area.
     */
    public int getHeaderHeight() {
        int lower = 0;
        if (items.size() == 0) {
            lower = 0;
        } else {
            Widget w = (Widget) items.elementAt(0);
            lower = w.height;
        }
        return lower;
    }

    /**
     * With ads enabled, this removes the title, shrinks the text widget to the top, and adds the
     * safe-tapping note just above the fullscreen ad. Example: screen height 800, density 1 (so
     * scaled(250) = 250), fontSize 24 put the note at y 526. Because the title is gone, the next
     * setState() rebuilds every item.
     */
    public void layoutSafeText() {
        if (!AdManager.enabled) {
            return;
        }

        // need to reduce the size of the second widget and add the safe text
        // widget

        if (items.size() >= 2 && items.elementAt(1) instanceof TextWidget) {
            TextWidget tw = (TextWidget) items.elementAt(1);
            if (GameUtil.isLargeScreen()) {
                // On a large screen the text fills the view above the ad offset; otherwise it
                // shrinks to one line at the top.
                tw.setBounds(0, 0, viewWidth, viewHeight - AdManager.instance.adOffset);
            } else {
                tw.setBounds(0, 0, viewWidth, fontSize);
            }
            int adjust = GameUtil.scaled(250);
            items.removeElementAt(0);

            SafeTextWidget sw = new SafeTextWidget(GameUtil.getString(R.string.IDS_ADS_TAPPING_IS_SAFE));
            int top = GameUtil.getScreenHeight() - adjust - fontSize;
            sw.setBounds(0, top, GameUtil.getScreenWidth(), fontSize);
            items.addElement(sw);
        }
    }

    /**
     * Verifies only the first existing file, checking internal, then SD, then legacy SD. A null
     * result from verifyFile() means the file is accepted and sets specialMode. Any other result
     * is kept in verifyMessage as the message. With no file found, specialMode stays false.
     */
    public void checkExistingFile() {

        verifyMessage = null;
        checking = true;

        boolean newSpecialMode = false;
        String testPath = null;

        testPath = GameUtil.getInternalFilePath();
        File file = new File(testPath);

        GameLog.log("testing: " + testPath + "   exists=" + file.exists());

        if (file.exists()) {
            verifyMessage = GameUtil.verifyFile(file);
            if (verifyMessage == null) {
                newSpecialMode = true;
            }
        } else {

            testPath = GameUtil.getSdFilePath();
            file = new File(testPath);

            GameLog.log("testing: " + testPath + "   exists=" + file.exists());

            if (file.exists()) {
                verifyMessage = GameUtil.verifyFile(file);
                if (verifyMessage == null) {
                    newSpecialMode = true;
                }
            } else {

                // The /sdcard listing is logged before the legacy path is tested.
                GameLog.logDirectory("/sdcard");
                testPath = GameUtil.getLegacySdFilePath();
                file = new File(testPath);

                GameLog.log("testing: " + testPath + "   exists=" + file.exists());

                if (file.exists()) {
                    verifyMessage = GameUtil.verifyFile(file);
                    if (verifyMessage == null) {
                        newSpecialMode = true;
                    }
                    // legacyFileFound is only set when the accepted file is the legacy SD one.
                    if (newSpecialMode) {
                        legacyFileFound = true;
                    }
                }
            }
        }

        specialMode = newSpecialMode;
        // Special-file readiness is read once per check and not updated afterwards.
        specialReady = FileResolver.instance.isSpecialFileReady();
        checked = true;
        checking = false;
    }

    /**
     * Every draw advances the state machine, so state logic runs only as often as the view
     * redraws. The delays at the end keep the redraw loop going.
     */
    @Override
    public void onDraw(Canvas canvas) {
        long thisTick = System.currentTimeMillis();
        update((int) (thisTick - lastTick));
        lastTick = thisTick;

        int fittedSize = 0;
        int scaledSize = 0;
        int logoOffset = 0;

        // Portrait: the logo fills the width and is centred vertically. Example: a 200x100 logo in
        // a 480x800 view draws 480x240 at y 280.
        if (viewHeight > viewWidth) {
            fittedSize = viewWidth;
            scaledSize = logo.getIntrinsicHeight() * viewWidth / logo.getIntrinsicWidth();

            logoOffset = (viewHeight - scaledSize) >> 1;
            logo.setBounds(0, logoOffset, fittedSize, scaledSize + logoOffset);
        } else {
            // Landscape: the logo is viewHeight minus 60 tall and centred both ways. Example: a
            // 200x100 logo in an 800x480 view draws 840x420 at x -20, y 30.
            fittedSize = viewHeight - 60;
            scaledSize = logo.getIntrinsicWidth() * fittedSize / logo.getIntrinsicHeight();

            logoOffset = (viewWidth - scaledSize) >> 1;
            int logoTop = (viewHeight - fittedSize) >> 1;
            logo.setBounds(logoOffset, logoTop, scaledSize + logoOffset, fittedSize + logoTop);
        }
        logo.draw(canvas);

        // Widgets are drawn after the logo in list order, so the title, text and options cover it.
        for (int i = 0; i < items.size(); i++) {
            ((Widget) items.elementAt(i)).draw(canvas);
        }

        // Redraws every 250 ms during the optional download, every 100 ms while FileResolver has
        // an active download, and otherwise every 10 ms.
        if (state == 6) {
            postInvalidateDelayed(250);
        } else if (FileResolver.instance.activeDownload != null) {
            postInvalidateDelayed(100);
        } else {
            postInvalidateDelayed(10);
        }
    }

    /**
     * Every key press is consumed, so back reaches this view and not the activity; its action
     * happens on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GameLog.log("ResFileDownloadView.onKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        GameLog.log("ResFileDownloadView.onKeyUp(" + keyCode + ")");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backRequested = true;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // On the first pass only, this records how far the measured height differs from the height
        // given to init(), then adopts the measured height. Every pass shrinks the height by the
        // ad offset.
        if (firstMeasure) {
            heightOffset = viewHeight - getMeasuredHeight();
            viewHeight = getMeasuredHeight();
            firstMeasure = false;
        }
        GameLog.log("Calling setMeasuredDimension(" + getMeasuredWidth() + ", "
                + (getMeasuredHeight() - AdManager.instance.adOffset) + ") in res view");
        // The ad offset is taken off the measured height on every pass, not only the first.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - AdManager.instance.adOffset);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                for (int i = 0; i < items.size(); i++) {
                    if (((Widget) items.elementAt(i)).contains(x, y)) {
                        Widget item = (Widget) items.elementAt(i);
                        item.onPress(x, y);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                for (int i = 0; i < items.size(); i++) {
                    if (((Widget) items.elementAt(i)).contains(x, y)) {
                        Widget item = (Widget) items.elementAt(i);
                        item.onRelease(x, y);
                    } else {
                        Widget item = (Widget) items.elementAt(i);
                        item.onCancel();
                    }
                }
                break;
        }
        return true;
    }
}
