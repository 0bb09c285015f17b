// Stand-in for com.pelririo.ExternalObject of the shipped Windows DDE library (a block of native memory): here the bytes stay in a Java array and the native address is 0.
package com.pelririo;

public class ExternalObject {
    private byte[] bytes;

    public ExternalObject(String value) {
        bytes = (value + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public ExternalObject(byte[] value, int length) {
        bytes = java.util.Arrays.copyOf(value, length);
    }

    public int getValue() { return 0; }

    public byte[] valueAsByteArray(int length) { return java.util.Arrays.copyOf(bytes, length); }

    public void free() { bytes = new byte[0]; }
}
