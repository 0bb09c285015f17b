/*
 * A KoalaDataSource stub that only reports a fixed list of koala types given at construction.
 * Every other operation throws UnsupportedOperationException, so it suits tests that need nothing
 * beyond availableKoalaTypes.
 */
package com.peltalor.tf.core;

/**
 * Utility class for testing
 *
 */
public class MockupTCDataSource extends KoalaDataSource{
    private final String[] koalaTypes;

    public MockupTCDataSource(String[] koalaTypes) {
        // The array is stored by reference, so later changes by the caller show up in
        // availableKoalaTypes.
        this.koalaTypes = koalaTypes;
    }

    public String[] availableKoalaTypes() {
        return this.koalaTypes;
    }

    /**
     * From here on every method throws, so code under test must not create, look up, load, save or
     * delete koalas through this source.
     */
    public KoalaComponent create(String koalaType) {
        throw new UnsupportedOperationException();
    }

    public String toKoalaType(KoalaComponent kc) {
        throw new UnsupportedOperationException();
    }

    public String[] availableKoalaFullNames() {
        throw new UnsupportedOperationException();
    }

    public KoalaComponent load(String koalaFullName) {
        throw new UnsupportedOperationException();
    }

    public void save(KoalaComponent component, String koalaFullName) {
        throw new UnsupportedOperationException();
    }

    public boolean delete(String koalaFullName) {
        throw new UnsupportedOperationException();
    }
}
