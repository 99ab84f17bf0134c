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
    private static class Entry
    {
        final String itemId;
        final long expires;

        Entry(String itemId, long expires)
        {
            this.itemId = itemId;
            this.expires = expires;
        }
    }

    private final File file;
    private final LinkedList<Entry> entries = new LinkedList<Entry>();

    PurchaseStore(String fileName)
    {
        file = new File(GameUtil.getDataPath() + fileName);
        load();
    }

    synchronized void store(String itemId, long expires)
    {
        entries.add(new Entry(itemId, expires));
        save();
    }

    /**
     * Removes the oldest entry for the product, if any.
     */
    synchronized void remove(String productId)
    {
        for (Entry e : entries)
        {
            if (e.itemId.equals(productId))
            {
                entries.remove(e);
                save();
                return;
            }
        }
    }

    synchronized boolean hasEntries()
    {
        return !entries.isEmpty();
    }

    /**
     * Hands the oldest purchase to native code (event 2); true when native took it.
     */
    boolean flushOne()
    {
        return flush(2);
    }

    /**
     * Hands the oldest restored product to native code (event 3); true when native took it.
     */
    boolean flushNext()
    {
        return flush(3);
    }

    // The entry leaves the queue only once native code has taken it.
    private synchronized boolean flush(int eventId)
    {
        Entry e = entries.getFirst();
        if (GluJNI.sendIapEvent(eventId, 0, (String) IapBridge.productIds.get(e.itemId)) == 0)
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
            int count = in.readInt();
            for (int i = 0; i < count; i++)
                entries.add(new Entry(in.readUTF(), in.readLong()));
        }
        catch (IOException e)
        {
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
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(entries.size());
            for (Entry e : entries)
            {
                out.writeUTF(e.itemId);
                out.writeLong(e.expires);
            }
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
            if (c != null)
                c.close();
        }
        catch (IOException e)
        {
        }
    }
}
