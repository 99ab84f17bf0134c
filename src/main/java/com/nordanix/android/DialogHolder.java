/*
 * Keeps one install prompt and one content-area record for the whole app, reachable statically as
 * both instance and current. showInstallDialog builds the prompt on GameLet.instance and stores it
 * in dialog. The dismiss listener and closeDialog both null that field, so a non-null dialog means
 * the prompt is still up. Screen.top moves the area's upper edge down, and getHeight gives what
 * remains down to the screen's bottom.
 */
package com.nordanix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordanix.android.lotr.R;

/**
 * Holds the dialog the game shows over its screens (messages 11 and 12) and the screen area that
 * dialog content takes, which SelectionList keeps its open list inside. GameLet.onCreate creates
 * it, as both instance and current. The install dialog is a platform AlertDialog in its own
 * window, so the content area stays the whole screen.
 */
public class DialogHolder
{
    /** Screen area of dialog content: from top to the bottom of the screen. */
    public static class Screen
    {
        public int top = 0;

        public int getHeight()
        {
            // E.g. on an 800-pixel-high screen, top 0 gives 800 and top 120 gives 680.
            return GameUtil.getScreenHeight() - top;
        }
    }

    public static DialogHolder instance = null;

    public static DialogHolder current = null;

    public Screen screen = new Screen();

    /** The install dialog while it shows, else null. */
    public AlertDialog dialog = null;

    public DialogHolder()
    {
        instance = this;
        current = this;
    }

    /**
     * Offers the full game: OK opens the upsell URL (GameLet.showUpsellUrl), Not now closes.
     */
    public void showInstallDialog()
    {
        // Dismisses any earlier install dialog first, so at most one is tracked.
        closeDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(GameLet.instance);
        builder.setTitle(GameUtil.getString(R.string.app_name));
        builder.setMessage((String) GameLet.instance.appProperties.get("Glu-Upsell-URL"));
        builder.setPositiveButton(GameUtil.getString(R.string.IDS_OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface d, int which)
            {
                GameLet.instance.showUpsellUrl();
            }
        });
        // A null listener still closes the dialog, since AlertDialog buttons dismiss it.
        builder.setNegativeButton(GameUtil.getString(R.string.IDS_NOTNOW), null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface d)
            {
                // Clears the field however the dialog closes: either button, back, or closeDialog.
                dialog = null;
            }
        });
        dialog = builder.show();
    }

    public void closeDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            // Also nulled here, so the field is clear as soon as closeDialog returns.
            dialog = null;
        }
    }
}
