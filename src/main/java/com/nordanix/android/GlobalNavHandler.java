/*
 * Carries out GNS dialog actions on the thread that owns this handler, chosen by message code; any
 * other code is only logged.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;

/**
 * Messages of GlobalNavActivity: 13 shows the GNS dialog, 14 dismisses it, 16 ends the activity.
 */
public class GlobalNavHandler extends Handler
{
    /**
     * Used only for message 16. Messages 13 and 14 act on the static GluDialog.gameUtilDialog,
     * which must be set before they arrive.
     */
    final GlobalNavActivity activity;

    public GlobalNavHandler(GlobalNavActivity a)
    {
        activity = a;
    }

    @Override
    public void handleMessage(Message msg)
    {
        GameLog.log("~~ GlobalNavHandler(" + msg.what + ")");
        switch (msg.what)
        {
            case 13:
                GluDialog.gameUtilDialog.show();
                break;
            case 14:
                GluDialog.gameUtilDialog.dismiss();
                break;
            case 16:
                activity.finishApp();
                break;
        }
    }
}
