/*
 * Supplies a FreeMarker template model for an account record, under the model type key "bamlacc".
 * The constructor binds the record at once. When the template data is a BamlTemplateData with an
 * account item, the account manager returns that item's active record, this provider registers on
 * it, and a BamlAccountRecordTemplateModel is built over the record and the shared field map. When
 * the active account changes, binding runs again from the same template data. release unregisters
 * from the record and the manager and disposes the record.
 */
package com.lanvofen.livecharts.cobrand.baml.template.record;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManagerListener;
import com.lanvofen.livecharts.cobrand.baml.template.BamlTemplateData;
import com.lanvofen.livecharts.research.template.TemplateData;
import com.lanvofen.livecharts.research.template.record.RecordDataProvider;

import freemarker.template.TemplateModel;

import java.util.HashMap;
import java.util.Map;

public final class BamlAccountRecordDataProvider extends RecordDataProvider 
    implements OpinionInfoListener, BamlAccountManagerListener
{
    /**
     * Filled once per class with every standard active field and passed to every model this class
     * builds, so templates can address record fields by name.
     */
    private static Map fieldMap = null;
    
    static
    {
        fieldMap = new HashMap();
        
        registerFields(fieldMap, BamlStandardActiveFields.getAvailableFieldsAsList());
    }
    
    private BamlCommonTemplateModel model;
    private BamlAccountActiveRecord accountRecord;
    private BamlAccountManager accountManager = BamlAccountManager.getInstance();
    
    private TemplateData templateData;
    
    
    public BamlAccountRecordDataProvider(TemplateData templateData)
    {
        super(null);
        this.templateData = templateData;
        
        bindRecord();
    }
 
    public final TemplateModel getModel()
    {
        // Null when the template data is not a BamlTemplateData or has no account item, because
        // bindRecord then assigns nothing.
        return model;
    }
    
    public final void release()
    {
        if (this.accountRecord != null)
        {
            this.accountRecord.removeListener(this);
            this.accountRecord.dispose();
        }
        
        this.accountManager.removeListener(this);
    }
    
    @Override
    public final String getModelType()
    {
        return "bamlacc";
    }
    
    public final void onActiveAccountChanged(final BamlAccountBaseItem accountItem)
    {
        bindRecord();
        
        this.accountManager.removeListener(this);
    }
    
    private void bindRecord()
    {
        BamlAccountBaseItem accountItem;
        
        if (templateData instanceof BamlTemplateData)
        {
            if ((accountItem = ((BamlTemplateData)templateData).getAccountItem()) != null)
            {
                this.accountRecord = accountManager.getAccountRecord(accountItem);
                this.accountRecord.addListener(this);
        
                model = new BamlAccountRecordTemplateModel(this.accountRecord, fieldMap);
            }
        }
    }
}
