/*
 * Extends the common field model in two ways. Templates also get a "pendingActivities" list, read
 * from the record's brokerage available funds. Empty fields render as "--" instead of the parent's
 * placeholder.
 */
package com.lanvofen.livecharts.cobrand.baml.template.record;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;

import java.util.Map;

public final class BamlAccountRecordTemplateModel extends BamlCommonTemplateModel
{ 
    private BamlAccountActiveRecord record;
    private PendingActivityListModel pendingActivityList = null;
    private static final SimpleScalar placeholder = new SimpleScalar("--");
    
    public BamlAccountRecordTemplateModel(BamlAccountActiveRecord record, Map fieldMap)
    {
        super(record, fieldMap);
        
        this.record = record;
    }
    
    @Override
    protected final TemplateModel getEmptyTemplateModelValue()
    {
        return placeholder;
    }
    
    @Override
    public final synchronized TemplateModel get(String value)
    {
        // Every key other than "pendingActivities" goes through the parent's field map lookup.
        if (value.equals("pendingActivities") == false)
        {
            return super.get(value);
        }
        else
        {
            // The list is built on first request and cached. Each step of the balances chain is
            // checked for null; if any step is missing, the method returns null and tries again on
            // the next call.
            if (this.pendingActivityList == null && this.record != null)
            {
                if (record.getBalancesData() != null)
                {
                    if (record.getBalancesData().getBrokerageAvailableFunds() != null)
                    {
                        if (record.getBalancesData().getBrokerageAvailableFunds().getPendingActivities() != null)
                        {
                            this.pendingActivityList = new PendingActivityListModel(record.getBalancesData().getBrokerageAvailableFunds().getPendingActivities());
                        }
                    }
                }
            }
            
            return this.pendingActivityList;
        }
    }
}
