/*
 * Wraps a Map.Entry so that its key text serves as the display string, with equality decided by
 * the wrapped entry.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.i18n.DefaultI18nAware;

import java.util.Map;

public final class EntryWrapper extends DefaultI18nAware
{
    private Map.Entry entry;
    
    //	Class Constructors  --------------------------------------------------------------------
    
    public EntryWrapper(Map.Entry entry)
    {
        this.entry = entry;
    }
    
    public final Map.Entry getEntry()
    {
        return entry;
    }
    
    //  Object Overrides -----------------------------------------------------------------------
    
    public final String toString()
    {
        Object nameObj;

        // A null entry and a null key both give an empty string rather than "null".
        if (entry != null)
        {
            // Use the key's text if there is a key.
            nameObj = entry.getKey();
            if (nameObj == null)
            {
                return "";
            }
            else
            {	
                return nameObj.toString();
            }
        }		
        else
        {
            return "";
        }
    }
    
    public final boolean equals(Object obj)
    {
        // Two wrappers are equal when their entries are equal by Map.Entry.equals, which compares
        // both key and value.
        if (obj instanceof EntryWrapper &&
            entry.equals(((EntryWrapper)obj).entry))
        {
            return true;
        }
        return false;
    }
}
