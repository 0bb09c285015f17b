/*
 * Collects, per NewsAttribute, a list of distinct filter values in a Hashtable of FastVectors.
 * setValues appends values, and for attributes reporting isValueUnique it refuses more than one.
 * getValues and toString check that rule again before handing values out. toString renders the
 * filter as "[CODE=v1,v2;CODE=v]" using each attribute's short name and format. clone copies each
 * value list so the two filters can change apart.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

import java.util.Enumeration;
import java.util.Hashtable;

public final class StandardNewsFilter implements NewsFilter {
    /**
     * Keys are attribute objects, so aliases such as KEYWORD and searchStringAttribute reach the
     * same entry.
     */
    private Hashtable values = new Hashtable();
    private NewsAttribute[] attributes;

    public StandardNewsFilter() {
        this(StandardNewsAttributes.defaultAttributes);
    }

    /**
     * The array must be non-null and non-empty, checked only when Debug.parametersChecked; it is
     * stored as given, so the default constructor shares the
     * StandardNewsAttributes.defaultAttributes array itself.
     */
    public StandardNewsFilter(NewsAttribute[] attributes) {
        if (Debug.parametersChecked) Debug.requireTrue(attributes != null);
        if (Debug.parametersChecked) Debug.requireTrue(attributes.length > 0);
        this.attributes = attributes;
    }

    public final Object[] getValues(NewsAttribute attribute) {
        if (Debug.parametersChecked) Debug.requireTrue(attribute != null);
        FastVector vector = (FastVector)values.get(attribute);
        if (vector == null)
            return new Object[0];
        else {
            // Attributes with unique value must actually have only one
            // element in their value vector.

            if (attribute.isValueUnique() && (vector.count() > 1))
                throw new NewsException("Attribute " + attribute.getShortName() + " has more than one value. ");
            return vector.toObjectArray();
        }
    }

    /**
     * Under parameter checks each value's class must equal the attribute's type exactly, so a null
     * element or a subclass instance fails.
     */
    public final void setValues(NewsAttribute attribute, Object[] tvalue) {
        if (Debug.parametersChecked) Debug.requireTrue(attribute != null);
        if (Debug.parametersChecked) Debug.requireTrue(tvalue != null);
        if (Debug.parametersChecked)
            for(int i=0; i<tvalue.length; i++)
                Debug.requireTrue(attribute.getType() == tvalue[i].getClass());

        FastVector vector = (FastVector)values.get(attribute);
        // The empty vector is stored before the checks below, so a rejected call still leaves an
        // empty entry, which toString skips.
        if (vector == null) {
            vector = new FastVector();
            values.put(attribute, vector);
        }

        // Check whether attribute can have more than one value.
        if (attribute.isValueUnique()) {
            if (tvalue.length > 1)
                throw new NewsException("Attribute " + attribute.getShortName() + " cannot have more than one value. ");
            // A unique attribute takes one value in one call, and any later call throws, even with
            // the same value; removeValues must clear it first.
            if (vector.isEmpty() == false)
                throw new NewsException("Attribute " + attribute.getShortName() + " already has a value. ");
        }

        for(int i=0; i<tvalue.length; i++) {
            if (vector.containsValue(tvalue[i]) == false)
                vector.addValue(tvalue[i]);
        }
    }

    /**
     * Drops the whole list; afterwards getValues returns an empty array for this attribute.
     */
    public final void removeValues(NewsAttribute attribute) {
        values.remove(attribute);
    }

    public final long getCollectionID() {
        NewsAttribute attr = StandardNewsAttributes.collectionIdAttribute;
        Object[] tvalue = getValues(attr);
        // Collection ids start at 1, so 0 means the filter belongs to no collection.
        return tvalue.length>0 ? (Long)tvalue[0] : 0;
    }

    /**
     * Starts from the current values with the first one replaced by value, or from a one-element
     * array when there are none, and passes that array to setValues.
     */
    public final void setValue(NewsAttribute key, Object value) {
        Object[] result;

        result = getValues(key);
        if (result != null && result.length>0)
            result[0] = value;
        else
            result = new Object[] { value };

        setValues(key, result);
    }

    @Override
    public final Object clone() {
        StandardNewsFilter nf = new StandardNewsFilter();
        // Hashtable.clone copies only the table itself, so each attribute's value vector is
        // copied below.
        nf.values = (Hashtable)values.clone();
        // Each vector gets its own copy, so adding to one filter leaves the other alone; the
        // values themselves are shared.
        for(Enumeration e=values.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            FastVector src = (FastVector)values.get(key);
            FastVector copy = new FastVector();
            for(int i=0; i<src.count(); i++)
                copy.addValue(src.valueAt(i));
            nf.values.put(key, copy);
        }
        nf.attributes = new NewsAttribute[attributes.length];
        for(int i=0; i<attributes.length; i++)
            nf.attributes[i] = attributes[i];
        return nf;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer("[");
        Enumeration enumer;
        boolean isBeyondFirst = false;

        // Hashtable key order is not defined, so the text may list attributes in any order.
        for(enumer=values.keys(); enumer.hasMoreElements();) {
            NewsAttribute attr = (NewsAttribute)enumer.nextElement();
            FastVector vector = (FastVector)values.get(attr);
            if (vector == null || vector.count() <= 0) continue;

            if (isBeyondFirst)
                buffer.append(";");
            else
                isBeyondFirst = true;

            buffer.append(attr.getShortName()).append("=");

            for(int j=0; j<vector.count(); j++) {
                if (j>0) buffer.append(",");
                buffer.append(attr.format(vector.valueAt(j)));

                // Attributes with unique value must actually have only one
                // element in their value vector.
                if (attr.isValueUnique() && (j>0))
                    throw new NewsException("Attribute " + attr.getShortName() + " has more than one value. ");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

}
