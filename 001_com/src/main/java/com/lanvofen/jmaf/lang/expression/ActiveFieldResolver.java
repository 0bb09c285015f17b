/*
 * Serves two roles. Its static methods turn a field name from an expression into an ActiveField of
 * a record, and the class is also the abstract base of actions that hold a source provider and a
 * parent component. findField searches from the most specific match to the least, and resolve
 * wraps it to turn a miss into an exception.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;

import java.awt.Component;

/**
 * Finds the field of a record that an expression names (the record counterpart of
 * FieldResolver), and is also the base of the symbol actions: an action reads its symbol from
 * the source provider and is shown by a label set as its parent component.
 */
public abstract class ActiveFieldResolver
{
    protected final SymbolActionSourceProvider sourceProvider;
    /**
     * Set after construction through setParentComponent, and null until then.
     */
    protected Component parentComponent;

    protected ActiveFieldResolver(SymbolActionSourceProvider sourceProvider)
    {
        this.sourceProvider = sourceProvider;
    }

    public abstract void execute();

    public abstract String getLabel();

    public void setParentComponent(Component parentComponent)
    {
        this.parentComponent = parentComponent;
    }

    /**
     * A null name stands for the record's default field: Last when the record has it, else its
     * first field. Otherwise the record's own fields are searched by name, then by abbreviated
     * name (case ignored), and last the standard catalogue. Returns null when nothing matches.
     */
    public static ActiveField findField(ActiveRecord record, String name)
    {
        ActiveField[] fields = record.getFields();
        if (name == null)
        {
            // The comparison is by identity, so only the catalogue's LAST instance itself matches,
            // not a field that merely shares its name.
            for (int i = 0; i < fields.length; i++)
                if (fields[i] == StandardActiveFields.LAST)
                    return fields[i];
            // A record with no fields still gets LAST, so a null name never yields null.
            return fields.length > 0 ? fields[0] : StandardActiveFields.LAST;
        }
        // Full names are tried before abbreviations in a separate pass, so a full-name match wins
        // even when an earlier field's abbreviation also matches.
        for (int i = 0; i < fields.length; i++)
            if (name.equalsIgnoreCase(fields[i].getName()))
                return fields[i];
        for (int i = 0; i < fields.length; i++)
            if (name.equalsIgnoreCase(fields[i].getAbbreviatedName()))
                return fields[i];
        // Whatever the catalogue returns is passed on, null included.
        return StandardActiveFields.findField(name);
    }

    /**
     * Like findField, but an unknown name is an error of the expression.
     */
    public static ActiveField resolve(ActiveRecord record, String name)
    {
        ActiveField field = findField(record, name);
        if (field == null)
            throw new IllegalArgumentException("Field " + name + " not found");
        return field;
    }
}
