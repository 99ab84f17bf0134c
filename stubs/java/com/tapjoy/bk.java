// Stands in for the outside offer SDK's connection (com.tapjoy, obfuscated names): no network; the
// points total lives in memory and the offer wall is a short placeholder message.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The offer SDK connection, one per process.
 */
public class bk
{
    private static bk instance = null;

    /** Points earned on the "server", kept in memory for the process. */
    private static int total = 0;

    /**
     * Connects (once) and returns the connection.
     */
    public static synchronized bk a(Context context)
    {
        if (instance == null)
        {
            instance = new bk();
        }
        return instance;
    }

    /**
     * Awards points: adds them to the total.
     */
    public void a(int points)
    {
        synchronized (bk.class)
        {
            total += points;
        }
    }

    /**
     * Shows the offer wall: here a short message on the main thread, as there are no offers.
     */
    public void b(final Context context)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(context, "No offers available.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the points total: answers the listener with it on the calling thread.
     */
    public void a(at listener)
    {
        int points;
        synchronized (bk.class)
        {
            points = total;
        }
        listener.a("points", points);
    }

    /**
     * Shuts the connection down; the next a(Context) connects anew.
     */
    public void finalize()
    {
        synchronized (bk.class)
        {
            if (instance == this)
            {
                instance = null;
            }
        }
    }
}
