/*
 * Persists a first-in-first-out list of product keys: the constructor loads the file, store and
 * remove change the list and rewrite it, and the flush methods hand the head to native code
 * through GluJNI, dropping it only when accepted. Every change and flush holds the store's lock.
 */
package com.nordanix.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Queue of products bought but not yet applied by native code, kept in a file of the save folder
 * so that it outlives a restart. Every change rewrites the file.
 */
class PurchaseStore
{
    private final File file;
    private final LinkedList<String> entries = new LinkedList<String>();

    PurchaseStore(String fileName)
    {
        // The name is appended to the data path with no separator added here.
        file = new File(GameUtil.getDataPath() + fileName);
        load();
    }

    /**
     * Queues the product. Nothing reads an expiry back, so it is not kept.
     */
    synchronized void store(String itemId, long expires)
    {
        // Duplicates are allowed: buying the same product twice queues two entries.
        entries.add(itemId);
        save();
    }

    /**
     * Removes the oldest entry for the product, if any.
     */
    synchronized void remove(String productId)
    {
        // The file is rewritten only when an entry was actually removed.
        if (entries.remove(productId))
            save();
    }

    synchronized boolean hasEntries()
    {
        return !entries.isEmpty();
    }

    /**
     * Hands the oldest purchase to native code (event 2); true when native took it.
     */
    boolean flushPurchase()
    {
        return flush(2);
    }

    /**
     * Hands the oldest restored product to native code (event 3); true when native took it.
     */
    boolean flushRestore()
    {
        return flush(3);
    }

    // The entry leaves the queue only once native code has taken it.
    private synchronized boolean flush(int eventId)
    {
        // The head is mapped through IapBridge.productIds before sending, and getFirst throws on
        // an empty list, so check hasEntries first; a 0 result leaves the entry at the head and
        // the file untouched.
        if (GluJNI.sendIapEvent(eventId, 0, (String) IapBridge.productIds.get(entries.getFirst())) == 0)
            return false;
        entries.removeFirst();
        save();
        return true;
    }

    private void load()
    {
        if (!file.exists())
            return;
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(new FileInputStream(file));
            // Format: an int count, then that many modified-UTF strings, the same order save
            // writes.
            int count = in.readInt();
            for (int i = 0; i < count; i++)
                entries.add(in.readUTF());
        }
        catch (IOException e)
        {
            // A truncated or unreadable file keeps the entries read before the error.
            GameLog.log("could not read " + file, e);
        }
        finally
        {
            close(in);
        }
    }

    private void save()
    {
        DataOutputStream out = null;
        try
        {
            // Opening the stream truncates the file, so each save writes the whole list anew.
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(entries.size());
            for (String itemId : entries)
                out.writeUTF(itemId);
        }
        catch (IOException e)
        {
            GameLog.log("could not write " + file, e);
        }
        finally
        {
            close(out);
        }
    }

    private static void close(java.io.Closeable c)
    {
        try
        {
            // Null means the stream was never opened; close failures are ignored.
            if (c != null)
                c.close();
        }
        catch (IOException e)
        {
        }
    }
}
