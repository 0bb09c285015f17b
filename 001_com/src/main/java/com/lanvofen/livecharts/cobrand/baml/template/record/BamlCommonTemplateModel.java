/*
 * Exposes an active record to FreeMarker as a hash. A template key is looked up in the field map,
 * and the record's value for that field is formatted into a string scalar. Subclasses can override
 * the two fallback values returned for unknown keys and for empty values.
 */
package com.lanvofen.livecharts.cobrand.baml.template.record;

import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordFieldInterface;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.util.common.CommonUtils;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.Map;

public class BamlCommonTemplateModel implements TemplateHashModel
{    
    private static final SimpleScalar emptyValue = new SimpleScalar("[ ]");
    private static final SimpleScalar unavailableValue = new SimpleScalar("N/A");
    private BamlActiveRecordFieldInterface record;
    private Map fieldMap;
    
    public BamlCommonTemplateModel(BamlActiveRecordFieldInterface record, Map fieldMap)
    {
        this.record = record;
        this.fieldMap = fieldMap;
    }
    
    protected TemplateModel getUnaviableTemplateModelValue()
    {
        return unavailableValue;
    }
    
    protected TemplateModel getEmptyTemplateModelValue()
    {
        return emptyValue;
    }
    
    public synchronized TemplateModel get(String value) 
    {   
        ActiveField field; 
        String formatted = null;
        
        // A key absent from the map yields the unavailable value, "N/A" by default, rather than
        // null.
        field = (ActiveField)this.fieldMap.get(value);
        
        if (field == null)
        {
            return getUnaviableTemplateModelValue();
        }
        else
        {
            // The formatter runs only when the record holds a value. A null value, or a formatted
            // result that CommonUtils.isEmpty reports as empty, gives the empty value, "[ ]" by
            // default.
            formatted = (this.record.getFieldValue(field) != null ? BamlStandardActiveFieldFormater.formatRecordField(record, field) : null);

            if (CommonUtils.isEmpty((Object)formatted))
            {
                return getEmptyTemplateModelValue();
            }
            else
            {
                return new SimpleScalar(formatted);
            }
        }
    }

    public boolean isEmpty()
    {
        return false;
    }
}
