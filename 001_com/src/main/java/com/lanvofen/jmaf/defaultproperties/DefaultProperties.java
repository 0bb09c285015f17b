/*
 * Abstract base class that declares no fields, methods or constructors.
 */
package com.lanvofen.jmaf.defaultproperties;

public abstract class DefaultProperties {
}
