package com.lanvofen.util.common;

import java.io.Serializable;

public class NameValuePair implements Serializable {

    private String name;
    private Object value;

    public NameValuePair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Changing name or value changes the hash, so a pair must not be changed while it is a key in
     * a hash table.
     */
    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * This method returns the computed hash code based on the name
     * and value attributes. This method is needed for hashtables.
     *
     * @return int hash code
     */
    @Override
    public final int hashCode() {
        // Null fields hash to 0, so a pair with both null hashes to 0; the same two fields drive
        // equals.
        return safeHashCode(getName()) * 31 + safeHashCode(value);
    }

    /**
     * This method is used to check for equality in hashtables
     * amongst other things.
     *
     * @param object java.lang.Object
     * @return boolean
     */
    @Override
    public final boolean equals(Object object) {
        // A StringNameValuePair and a NameValuePair with equal fields are equal.
        if (!(object instanceof NameValuePair)) return false;

        NameValuePair that = (NameValuePair) object;

        if (!objectsEqual(this.getName(), that.getName())) return false;

        return objectsEqual(this.getValue(), that.getValue());
    }

    /**
     * Override toString() method.
     *
     * @return String
     */
    @Override
    public final String toString() {
        // A null name shows as an empty string; the value never appears.
        if (getName() == null) {
            return "";
        } else {
            return getName();
        }
    }

    private static boolean objectsEqual(Object o1, Object o2) {
        if ((o1 == null && o2 == null) ||
                (o1 != null && o2 != null && o1.equals(o2))) {
            return true;
        }

        return false;
    }

    private static int safeHashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

}
