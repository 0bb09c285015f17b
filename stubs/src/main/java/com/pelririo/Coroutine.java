// Stand-in for com.pelririo.Coroutine of the shipped Windows DDE library: its native calls into Win32 DLLs are not available here, so every call reports failure; the byte-buffer helpers work on Java arrays (little-endian, as on Windows).
package com.pelririo;

public class Coroutine {
    /** Returned by invoke and the thread helpers: the function could not be called. */
    public static final int NOT_AVAILABLE = 127;

    private final java.util.List<Object> args = new java.util.ArrayList<Object>();

    public Coroutine() {
    }

    public Coroutine(String library, String function) {
    }

    public void addArg(int value) { args.add(Integer.valueOf(value)); }
    public void addArg(boolean value) { args.add(Boolean.valueOf(value)); }
    public void addArg(String value) { args.add(value); }
    public void addArg(byte[] value) { args.add(value); }
    public void addArgNull() { args.add(null); }
    public void addArgUnicodeString(String value) { args.add(value); }

    /**
     * Never calls the DLL function here and always returns NOT_AVAILABLE, whereas the library
     * makes the call; the answer getters then read only 0 and false.
     */
    public int invoke() { return NOT_AVAILABLE; }
    public int answerAsInteger() { return 0; }
    public boolean answerAsBoolean() { return false; }
    public int lastOsError() { return NOT_AVAILABLE; }

    public int intFromParameterAt(int index) {
        Object arg = args.get(index);
        return arg instanceof byte[] ? getDWORDAtOffset((byte[]) arg, 0) : arg instanceof Integer ? ((Integer) arg).intValue() : 0;
    }

    public String StringFromParameterAt(int index) {
        Object arg = args.get(index);
        if (arg instanceof byte[]) {
            byte[] b = (byte[]) arg;
            int n = 0;
            while (n < b.length && b[n] != 0) n++;
            return new String(b, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        return arg == null ? null : arg.toString();
    }

    public String UnicodeStringFromParameterAt(int index) {
        Object arg = args.get(index);
        if (arg instanceof byte[]) {
            byte[] b = (byte[]) arg;
            int n = 0;
            while (n + 1 < b.length && (b[n] != 0 || b[n + 1] != 0)) n += 2;
            return new String(b, 0, n, java.nio.charset.StandardCharsets.UTF_16LE);
        }
        return arg == null ? null : arg.toString();
    }

    public void copyMemory(int destination, int source, int length) {
    }

    public int getm5(int messagePointer, Class callbackClass) { return -1; }

    public void VFV(String function) {
    }

    public static int getDWORDAtOffset(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    public static void setDWORDAtOffset(byte[] b, int value, int offset) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    public static void setWORDAtOffset(byte[] b, int value, int offset) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    public static void setBYTEAtOffset(byte[] b, int value, int offset) {
        b[offset] = (byte) value;
    }

    /**
     * Always null here; the library copies length bytes from that native address.
     */
    public static byte[] byteArrayFromPtr(int pointer, int length) { return null; }

    public static int getiid() { return 0; }

    public static int sddthr(Object server, String[] services, int cursorId, int debug, Class util) { return NOT_AVAILABLE; }

    public static int pddthr(Object server, int timeout) { return NOT_AVAILABLE; }

    public static int oddthr(Object server, String topic, String item) { return NOT_AVAILABLE; }
}
