/*
 * Wraps a map of pending activities as a FreeMarker list whose items are hashes with code, value
 * and label. The constructor copies the map's values into a list once, in the map's iteration
 * order, and caches the size, so later changes to the map are not seen. Besides indexed access,
 * the list keeps one cursor per instance, moved by next and reset by rewind.
 */
package com.lanvofen.livecharts.cobrand.baml.template.record;

import com.lanvofen.jmaf.baml.portfolioaccount.PendingActivity;
import com.lanvofen.jmaf.baml.portfolioaccount.PendingActivityMap;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateListModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PendingActivityListModel implements TemplateListModel
{
    private List activities;
    /**
     * Fixed at construction to the number of wrapped activities; isEmpty and the cursor checks
     * compare against it.
     */
    private int count = 0;
    private int position = 0;
    
    public PendingActivityListModel(PendingActivityMap activityMap)
    {
        this.activities = new ArrayList();
        
        for (Iterator i = activityMap.values().iterator(); i.hasNext();)
        {
            this.activities.add(new PendingActivityModel((PendingActivity)i.next()));
        }
        
        this.count = this.activities.size();
    }

    final class PendingActivityModel implements TemplateHashModel
    {
        private PendingActivity activity;
        
        PendingActivityModel(PendingActivity activity)
        {
            this.activity = activity;
        }
        
        final public boolean isEmpty()
        {
            return false;
        }

        final public TemplateModel get(String value)
        {
            if (value.equals("code"))
            {
                return new SimpleScalar(this.activity.getCode());
            }
            else if (value.equals("value"))
            {
                // The amount is boxed into a Double before it goes to the shared formatter.
                return new SimpleScalar(BamlStandardActiveFieldFormater.format(Double.valueOf(this.activity.getValue())));
            }
            else if (value.equals("label"))
            {
                return new SimpleScalar(this.activity.getLabel());
            }
            else
            {
                // Unknown keys return null, which FreeMarker treats as undefined.
                return null;
            }
        }
    }
    
    public final boolean isEmpty()
    {
        if (this.count == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final TemplateModel get(int index)
    {
        // The index is not checked here; an index outside 0 to count - 1 throws the list's
        // IndexOutOfBoundsException.
        return (TemplateModel)this.activities.get(index);
    }
    
    public final boolean hasNext()
    {
        if (this.position < this.count)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean isRewound()
    {
        if (this.position == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final TemplateModel next() throws TemplateModelException
    {
        TemplateModel model = null;
        
        if (this.position > this.count)
        {
            throw new TemplateModelException("List end already reached.");
        }
        else
        {
            // When position equals count, the call returns null and still advances. With two
            // items, the third call gives null and the fourth throws.
            model = (this.position < this.count ? (TemplateModel)this.activities.get(this.position) : null);
            this.position++;
            
            return model;
        }
    }

    public final void rewind()
    {
        this.position = 0;
    }
}
