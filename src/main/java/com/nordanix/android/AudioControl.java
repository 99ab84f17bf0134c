/*
 * Acts as a static singleton whose activityResultHandler receives the activity results GameLet
 * passes on; the handler it starts with only logs the request and result codes. The field is
 * public and can be replaced, and its initial value keeps it non-null until then.
 */
package com.nordanix.android;

import android.content.Intent;

/**
 * Audio side of the game activity. It also takes the activity results that GameLet does not
 * handle itself: every request code but 101 to 103, among them 104, the result of
 * DeviceMovieActivity. That activity clears GameLet.deviceMovieActive itself when it ends, so no
 * result needs further work here and each one is logged.
 */
public class AudioControl
{
    /** Receiver of activity results. */
    public interface ResultHandler
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static AudioControl instance = null;

    /** Never null. */
    public ResultHandler activityResultHandler = new ResultHandler()
    {
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            GameLog.log("AudioControl: activity result " + requestCode + ", result " + resultCode);
        }
    };

    public AudioControl()
    {
        instance = this;
    }
}
