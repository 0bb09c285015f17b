/*
 * A read-only view over another LCSessionProperties. The overridden readers forward to the
 * delegate, while setProperty, removeKeysWithPrefix, clear and remove throw
 * UnsupportedOperationException.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.struct.LCSessionProperties;

public final class ImmutableLCSessionProperties extends LCSessionProperties {

    /**
     * The delegate is held by reference, so later changes made through it show through this view.
     */
    private LCSessionProperties delegate;

    public ImmutableLCSessionProperties(final LCSessionProperties delegate) {
        this.delegate = delegate;
    }

    //getter methods
    public final String getTrimmedProperty(String propertyName) {
        // A missing key yields null unchanged. Otherwise surrounding whitespace is removed, so " 5
        // " becomes "5".
        String result = delegate.getProperty(propertyName);
        if (result != null) result = result.trim();
        return result;
    }

    public final String getProperty(String key) {
        return delegate.getProperty(key);
    }

    //Map interface methods

    public final boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    public final java.util.Set entrySet() {
        return delegate.entrySet();
    }

    public final synchronized java.util.Enumeration keys() {
        return delegate.keys();
    }

    public final java.util.Set keySet() {
        return delegate.keySet();
    }

    /**
     * Throws for any key, so changes must go through the delegate.
     */
    public final synchronized Object setProperty(String key, String value) {
        throw new UnsupportedOperationException("Can not modify ImmutableLCSessionProperties");
    }

    public final void removeKeysWithPrefix(String prefix) {
        throw new UnsupportedOperationException("Can not modify ImmutableLCSessionProperties");
    }


    //Map interface methods

    public final synchronized void clear() {
        throw new UnsupportedOperationException("Can not modify ImmutableLCSessionProperties");
    }

    public final synchronized Object remove(Object key) {
        throw new UnsupportedOperationException("Can not modify ImmutableLCSessionProperties");
    }
}
