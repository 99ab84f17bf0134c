/*
 * Keeps an append-only table in two parallel vectors, where an entry's index is its id. Every
 * getter adds a row rather than reading one, and the setters only overwrite a value in place, so
 * ids stay stable for the life of the store.
 */
package com.nordanix.android;

import java.util.Vector;

/**
 * Named values of the GNS screens, created by GlobalNavActivity.onCreate. gnsEvent requests 9 to
 * 12 each add an entry for a name and answer its id: 0, 1, 2... in call order, the same numbers
 * GlobalNavActivity.queueCall answers while the activity does not exist yet, so a queued call
 * replayed here gets the id native code already holds. Requests 13 to 15 write or clear an entry
 * by that id. A value is a String, null when unset.
 */
public class GnsStore
{
    /**
     * Holds the store built most recently, since each constructor call replaces any earlier one.
     */
    public static GnsStore instance = null;

    /** Entry names, indexed by id. */
    public Vector names = new Vector();

    /** Entry values, indexed by id. */
    public Vector values = new Vector();

    public GnsStore()
    {
        instance = this;
    }

    /**
     * Appends to both vectors together so that one index means the same entry in each. A repeated
     * name gets a new id: after entries 0 and 1, this returns 2.
     */
    private int add(String name, String value)
    {
        names.addElement(name);
        values.addElement(value);
        return names.size() - 1;
    }

    /** Adds an entry with no value. */
    public int getValue(String name)
    {
        return add(name, null);
    }

    /** Adds an entry holding defaultValue. */
    public int getInt(String name, int defaultValue)
    {
        return add(name, String.valueOf(defaultValue));
    }

    /** Adds an entry holding the current value of the latest entry of that name, if any. */
    public int lookup(String name)
    {
        // lastIndexOf finds the newest entry of that name, so names [a, b, a] gives 2 and its
        // value is copied. Later writes to entry 2 do not reach the new entry.
        int i = names.lastIndexOf(name);
        return add(name, (i < 0) ? null : (String) values.elementAt(i));
    }

    /** Adds an entry holding defaultValue as "1" or "0". */
    public int getBoolean(String name, boolean defaultValue)
    {
        return add(name, defaultValue ? "1" : "0");
    }

    public void setValue(int id, String value)
    {
        // An id outside 0 to size-1 makes Vector.setElementAt throw
        // ArrayIndexOutOfBoundsException. The entry's name never changes.
        values.setElementAt(value, id);
    }

    public void clear(int id)
    {
        values.setElementAt(null, id);
    }

    /** Requests 13 and 15 both write the entry's value; the tree tells no difference. */
    public void setString(int id, String value)
    {
        setValue(id, value);
    }
}
