/*
 * Builds an AlertDialog whose buttons, cancel and dismiss all report to the GlobalNavActivity
 * given at construction. Its single static instance is what GlobalNavHandler shows and dismisses,
 * and native text reaches it through setContent.
 */
package com.nordanix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordanix.android.lotr.R;

/**
 * The GNS dialog that GlobalNavActivity shows (gnsEvent requests 1 and 2) and native code fills
 * (requests 3 to 6). Its OK and Close buttons and its cancel go to the activity, which passes them
 * to GameLet.dialogCallback. Once it is dismissed, the activity has nothing left to show and ends
 * (message 16).
 */
public class GluDialog extends AlertDialog
{
    /**
     * The instance GlobalNavHandler acts on. It stays null until something assigns it, because the
     * constructor does not.
     */
    public static GluDialog gameUtilDialog = null;

    public GluDialog(final GlobalNavActivity activity)
    {
        super(activity);

        // A title and a message set before the first show keep their views, so later texts appear.
        setTitle(GameUtil.getString(R.string.app_name));
        setMessage("");
        setButton(BUTTON_POSITIVE, GameUtil.getString(R.string.IDS_OK), activity);
        setButton(BUTTON_NEGATIVE, GameUtil.getString(R.string.IDS_CLOSE), activity);
        setOnCancelListener(activity);
        // Every dismiss reaches postFinishApp, whether it comes from a button, a cancel or message
        // 14, so hiding the dialog leads to ending the activity.
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                activity.postFinishApp();
            }
        });
    }

    public void setContent(String text)
    {
        setMessage(text);
    }

    /** Shows the number as the content. */
    public void setContent(int value)
    {
        setMessage(String.valueOf(value));
    }
}
