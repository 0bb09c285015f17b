/*
 * Defines a symbol's price format that can be replaced while in use. Callers read the current
 * FormatDefinition, register listeners for replacements, and can dispose of it, as it is
 * Disposable.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.Disposable;

/**
 * Price format of a symbol that may change while it is shown, the counterpart of ErgonomicName
 * and TimeZoneOffset. Listeners hear of each replacement definition.
 */
public interface LiveFormatDef extends StatusSource, Disposable
{
    public abstract FormatDefinition getFormatDefinition();

    public abstract void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener);

    public abstract void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener);

    /**
     * Redeclared so callers can clone through the interface; what a clone shares with its source
     * is left to the implementation.
     */
    public abstract Object clone();
}
