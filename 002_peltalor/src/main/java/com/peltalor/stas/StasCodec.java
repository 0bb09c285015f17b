/*
 * Turns STAS messages into length-prefixed frames and back again using reflection. writeFrame
 * calls encode, which writes a type code and then every instance field through writeValue,
 * recursing into lists, maps, arrays and nested package objects. readFrame reverses this through
 * decode, readFields and readValue. No field names travel, so sender and receiver must have
 * identical class layouts and must both build the field order with fields(). The only shared state
 * is static lookup tables: CODES and PRIMITIVES, filled once at class load, and FIELDS, a
 * per-class cache of reflective field lists.
 */
package com.peltalor.stas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The STAS wire format.
 * <p>
 * A frame is: int length (of what follows), int sequence number, byte flags (1 = body
 * deflated), body. The body is the short type code of the message class (its index in
 * {@link #TYPES}) followed by the message's fields: every non-static, non-transient field of the
 * class and its superclasses, superclass fields first, each group in name order. Each value is
 * written with a one-byte tag, so nested objects, enums, lists and arrays travel too.
 */
final class StasCodec {

    /**
     * Message classes (of this package unless named in full) by type code; the code of a class is its index here. Append
     * only. The classes are loaded by name when first needed.
     */
    static final String[] TYPES = {
        "StasHandshake", "StasHandshakeReply", "StasLogin", "LoginSucceededMessage", "LoginFailedMessage",
        "LogoffMessage", "ForcedLogoutMessage", "DownloadCompleteMessage", "StasLogonData",
        "StasInitialDataComplete", "StasTraderAccount", "StasExchange", "StasContract", "STASContractDate",
        "StasOrderType", "StasCurrency", "StasOrderInfo", "StasOrdersComplete", "StasFill", "StasOrder",
        "StasOrderAmendment", "StasCancelOrder", "StasOcoOrder", "StasRemoteInactiveOrder",
        "StasRemoteActivation", "StasRemoteDeactivation", "StasPreAllocatedOrderIDs", "StasPriceSubscription",
        "StasPrice", "ReportDownloadRequest", "ReportDownloadCompleteMessage", "PasswordConfigRequest",
        "UnlockUserRequest", "AccountEventMessage", "UserAttribute", "StasOrderTypeConfig", "PatsUser",
        "ContractCategoryContractMapping", "ContractCategoryTraderAccountMapping",
        "TraderAccountGroupTraderAccountMapping", "TraderAccountGroupUserMapping",
        "com.peltalor.api.common.apiDingo.OrderCreatedEvent", "com.peltalor.api.common.apiDingo.OrderAmendedEvent",
        "com.peltalor.api.common.apiDingo.OrderCancelledEvent", "StasUserMessage", "StasNotificationSubscription",
        "StasPrismTemplate",
    };

    /** Type code of a message class of the program that is not in TYPES; its class name follows. */
    private static final int NAMED_TYPE = 0xFFFF;
    /**
     * Upper bound of 16 MiB (16,777,216 bytes), checked on an incoming frame length, on string
     * lengths and element counts, and on the inflated size of a deflated body.
     */
    static final int MAX_FRAME = 16 * 1024 * 1024;
    /**
     * Bytes counted by the length word besides the body: the 4-byte sequence number and the 1-byte
     * flags.
     */
    private static final int HEADER = 5;
    private static final int FLAG_DEFLATED = 1;

    /**
     * One-byte tags in front of every value in a body. readValue switches on these numbers, so
     * both ends must agree on them.
     */
    private static final byte NULL = 0, STRING = 1, INT = 2, LONG = 3, DOUBLE = 4, BOOLEAN = 5, DATE = 6,
            ENUM = 7, LIST = 8, ARRAY = 9, FLOAT = 10, OBJECT = 11, MAP = 12;

    /**
     * Prefix a class must have to travel as a nested OBJECT value. className also puts it in front
     * of unqualified TYPES entries.
     */
    private static final String PACKAGE = "com.peltalor.stas.";
    /**
     * Maps a fully qualified class name to its type code. It is filled once in the static block
     * and only read afterwards, by encode.
     */
    private static final Map<String, Integer> CODES = new HashMap<String, Integer>();
    /**
     * A ConcurrentHashMap, so lookups from different threads need no lock. Two threads that miss
     * at the same time both build the list and store equal arrays.
     */
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<Class<?>, Field[]>();
    /**
     * Maps primitive type names such as "int" to their Class, because Class.forName cannot load
     * primitives by name.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        for (int i = 0; i < TYPES.length; i++) {
            // Example: index 12, "StasContract", maps "com.peltalor.stas.StasContract" to 12.
            CODES.put(className(i), i);
        }
        for (Class<?> c : new Class<?>[] {int.class, long.class, double.class, float.class, boolean.class,
                short.class, byte.class, char.class}) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    /** A decoded frame. */
    static final class Frame {
        /**
         * The sequence number exactly as the writer put it in the header; the codec never checks
         * or orders it.
         */
        final int sequenceNumber;
        final StasMessage message;

        Frame(int sequenceNumber, StasMessage message) {
            this.sequenceNumber = sequenceNumber;
            this.message = message;
        }
    }

    private StasCodec() {
    }

    /** The class name of a type code: names in TYPES without a package are of this package. */
    private static String className(int code) {
        // Example: "StasFill" becomes "com.peltalor.stas.StasFill", while
        // "com.peltalor.api.common.apiDingo.OrderCreatedEvent" contains a dot and is used as
        // given.
        return TYPES[code].indexOf('.') < 0 ? PACKAGE + TYPES[code] : TYPES[code];
    }

    static void writeFrame(DataOutputStream out, int sequenceNumber, StasMessage message, boolean deflate)
            throws IOException {
        byte[] body = encode(message);
        int flags = 0;
        // Deflating happens before the length is written because the length must count the
        // compressed body.
        if (deflate) {
            body = deflate(body);
            flags |= FLAG_DEFLATED;
        }
        // The length excludes its own four bytes, so a 20-byte body is announced as 25.
        out.writeInt(body.length + HEADER);
        out.writeInt(sequenceNumber);
        out.writeByte(flags);
        out.write(body);
        out.flush();
    }

    /** Reads one frame; throws EOFException at the end of the stream. */
    static Frame readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checked before the body is allocated. A length below 5 leaves no room for the header.
        if (length < HEADER || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        int seq = in.readInt();
        // Read as a signed byte, but only bit 0 is tested, so sign extension does not matter.
        int flags = in.readByte();
        byte[] body = new byte[length - HEADER];
        // Blocks until the whole body has arrived, or throws EOFException if the stream ends
        // mid-frame.
        in.readFully(body);
        if ((flags & FLAG_DEFLATED) != 0) {
            body = inflate(body);
        }
        return new Frame(seq, decode(body));
    }

    static byte[] encode(StasMessage message) throws IOException {
        // Only the exact runtime class is looked up, so a subclass of a listed type falls to the
        // named branch.
        Integer code = CODES.get(message.getClass().getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (code != null) {
            // Example: StasFill, at index 18, is written as the bytes 0x00 0x12.
            out.writeShort(code);
        } else if (message.getClass().getName().startsWith("com.peltalor.")) {
            // 0xFFFF is above every TYPES index, so decode can tell this form apart; the class
            // name follows as a length-prefixed UTF-8 string.
            out.writeShort(NAMED_TYPE);
            writeString(out, message.getClass().getName());
        } else {
            throw new IOException("not a STAS message type: " + message.getClass().getName());
        }
        // Fields follow the type code with no count and no names; decode relies on fields()
        // returning the same list for the same class.
        writeFields(out, message);
        out.flush();
        return bytes.toByteArray();
    }

    static StasMessage decode(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // Read unsigned so that 0xFFFF compares equal to NAMED_TYPE instead of arriving as -1.
        int code = in.readUnsignedShort();
        Class<?> type;
        if (code == NAMED_TYPE) {
            type = loadClass(readString(in));
            if (!StasMessage.class.isAssignableFrom(type)) {
                throw new IOException("not a STAS message type: " + type.getName());
            }
        } else if (code < TYPES.length) {
            type = loadClass(className(code));
        } else {
            throw new IOException("unknown message type " + code);
        }
        // Values set by the no-argument constructor survive only where a primitive field arrives
        // as NULL; every other field is overwritten from the body.
        StasMessage m = (StasMessage) newInstance(type);
        readFields(in, m);
        return m;
    }

    /** The class and the fields that are set, for logs; passwords show as ***. */
    static String describe(Object o) {
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Uses the same field list as encoding, so the output shows what would be sent. Boxed
        // primitives are never null, so primitive fields always appear.
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v == null) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(f.getName()).append('=');
            // Any field whose name contains "password" in any letter case, such as newPassword,
            // prints *** instead of its value.
            if (f.getName().toLowerCase().contains("password")) {
                sb.append("***");
            } else if (v.getClass().isArray()) {
                List<Object> l = new ArrayList<Object>();
                for (int i = 0; i < Array.getLength(v); i++) {
                    l.add(Array.get(v, i));
                }
                sb.append(l);
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    private static Field[] fields(Class<?> type) {
        Field[] cached = FIELDS.get(type);
        if (cached != null) {
            return cached;
        }
        List<Field> all = new ArrayList<Field>();
        List<Class<?>> chain = new ArrayList<Class<?>>();
        // Inserting each class at the front means that for C extends B the chain is [B, C], so
        // superclass fields come first. Object itself is excluded.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            Field[] declared = c.getDeclaredFields();
            // getDeclaredFields has no guaranteed order; sorting by name is what makes both ends
            // agree. Adding or renaming a field shifts every later value, so the peer's layout
            // must change too.
            Arrays.sort(declared, Comparator.comparing(Field::getName));
            for (Field f : declared) {
                int mod = f.getModifiers();
                // Static fields such as MESSAGE_HANDLER, transient fields and synthetic fields are
                // never sent or read.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                all.add(f);
            }
        }
        Field[] result = all.toArray(new Field[all.size()]);
        FIELDS.put(type, result);
        return result;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeFields(DataOutputStream out, Object o) throws IOException {
        for (Field f : fields(o.getClass())) {
            writeValue(out, get(f, o));
        }
    }

    private static void readFields(DataInputStream in, Object o) throws IOException {
        for (Field f : fields(o.getClass())) {
            Object v = readValue(in);
            // A primitive cannot hold null, so a NULL leaves the constructor's value in place.
            if (v == null && f.getType().isPrimitive()) {
                continue;
            }
            try {
                // narrow turns an INT back into a short or byte. Any other mismatch between value
                // and field type makes Field.set throw, and that is reported as an IOException
                // naming the field.
                f.set(o, narrow(f.getType(), v));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new IOException("cannot set " + f.getName() + " of " + o.getClass().getSimpleName(), e);
            }
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The prefix counts UTF-8 bytes, not chars: "é" is written as length 2 followed by two
        // bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Checked before allocating, so a negative or oversized length fails here.
        if (n < 0 || n > MAX_FRAME) {
            throw new IOException("bad string length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Branch order matters: Enum is tested before the generic object case. List and Map match any
     * implementation, and they come back as ArrayList and HashMap.
     */
    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(NULL);
        } else if (v instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) v);
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            // Shorts and bytes are widened to int here; narrow restores the width on receipt.
            out.writeByte(INT);
            out.writeInt(((Number) v).intValue());
        } else if (v instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) v);
        } else if (v instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Date) {
            out.writeByte(DATE);
            // Any Date, subclasses included, travels as its millisecond time and is received as a
            // plain java.util.Date.
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof Enum) {
            out.writeByte(ENUM);
            // The declaring class is used so that a constant with its own body still names its
            // enum type.
            writeString(out, ((Enum<?>) v).getDeclaringClass().getName());
            writeString(out, ((Enum<?>) v).name());
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            out.writeByte(LIST);
            out.writeInt(l.size());
            for (Object e : l) {
                // Each element carries its own tag, so a list may mix types and contain nulls.
                writeValue(out, e);
            }
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            out.writeByte(MAP);
            out.writeInt(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                writeValue(out, e.getKey());
                writeValue(out, e.getValue());
            }
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            out.writeByte(ARRAY);
            // The component type name lets the receiver create an array of the right type; for
            // int[] it is "int", resolved through PRIMITIVES.
            writeString(out, v.getClass().getComponentType().getName());
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                writeValue(out, Array.get(v, i));
            }
        } else if (v.getClass().getName().startsWith(PACKAGE)) {
            // Nested objects carry their class name instead of a type code, and their fields
            // follow with the same rules as a message's.
            out.writeByte(OBJECT);
            writeString(out, v.getClass().getName());
            writeFields(out, v);
        } else {
            // Anything else, such as a char or a class outside com.peltalor.stas., cannot be
            // encoded.
            throw new IOException("cannot send a " + v.getClass().getName());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(DataInputStream in) throws IOException {
        // Each case must consume exactly what the matching writeValue branch wrote, so the two
        // methods change together.
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return readString(in);
            case INT:
                // Shorts and bytes also arrive here as Integer; readFields and the ARRAY case
                // narrow them.
                return in.readInt();
            case LONG:
                return in.readLong();
            case DOUBLE:
                return in.readDouble();
            case FLOAT:
                return in.readFloat();
            case BOOLEAN:
                return in.readBoolean();
            case DATE:
                return new Date(in.readLong());
            case ENUM: {
                Class<?> c = loadClass(readString(in));
                if (!c.isEnum()) {
                    throw new IOException("not an enum: " + c.getName());
                }
                return Enum.valueOf((Class<? extends Enum>) c, readString(in));
            }
            case LIST: {
                // The list grows as elements arrive, so a large claimed count does not allocate up
                // front.
                int n = count(in);
                List<Object> l = new ArrayList<Object>();
                for (int i = 0; i < n; i++) {
                    l.add(readValue(in));
                }
                return l;
            }
            case MAP: {
                int n = count(in);
                // If the stream repeats a key, the last value wins.
                Map<Object, Object> m = new HashMap<Object, Object>();
                for (int i = 0; i < n; i++) {
                    // The key is read first, matching the order in which writeValue wrote each
                    // entry.
                    Object k = readValue(in);
                    m.put(k, readValue(in));
                }
                return m;
            }
            case ARRAY: {
                Class<?> c = loadClass(readString(in));
                int n = count(in);
                // Elements are collected first, then copied into an array of the component type,
                // with ints narrowed into short or byte slots.
                List<Object> elements = new ArrayList<Object>();
                for (int i = 0; i < n; i++) {
                    elements.add(readValue(in));
                }
                Object a = Array.newInstance(c, n);
                for (int i = 0; i < n; i++) {
                    Object e = narrow(c, elements.get(i));
                    // For a primitive component a null element is skipped, leaving the array's
                    // default 0 or false; Array.set unwraps boxed values.
                    if (e != null || !c.isPrimitive()) {
                        Array.set(a, i, e);
                    }
                }
                return a;
            }
            case OBJECT: {
                String name = readString(in);
                // Mirrors the writer's rule: nested objects are only built for classes under
                // com.peltalor.stas.
                if (!name.startsWith(PACKAGE)) {
                    throw new IOException("cannot receive a " + name);
                }
                Object o = newInstance(loadClass(name));
                readFields(in, o);
                return o;
            }
            default:
                throw new IOException("bad value tag " + tag);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Shared bound for list, map and array sizes: 0 up to MAX_FRAME.
        if (n < 0 || n > MAX_FRAME) {
            throw new IOException("bad count " + n);
        }
        return n;
    }

    /** Shorts and bytes travel as ints; gives a received int back the width of the type it is set into. */
    private static Object narrow(Class<?> type, Object v) {
        // Example: Integer -5 set into a byte field becomes the byte -5; into an int field it
        // passes through unchanged.
        if (v instanceof Integer) {
            if (type == short.class || type == Short.class) {
                return ((Integer) v).shortValue();
            }
            if (type == byte.class || type == Byte.class) {
                return ((Integer) v).byteValue();
            }
        }
        return v;
    }

    private static Class<?> loadClass(String name) throws IOException {
        Class<?> p = PRIMITIVES.get(name);
        if (p != null) {
            return p;
        }
        // Only names under com.peltalor., plus String, Date and Object (needed for array
        // components), get past this check to Class.forName.
        if (!name.startsWith("com.peltalor.") && !name.equals("java.lang.String") && !name.equals("java.util.Date")
                && !name.equals("java.lang.Object")) {
            throw new IOException("cannot receive a " + name);
        }
        try {
            // Initialising the class runs its static initialisers on first load; the codec's own
            // class loader is used.
            return Class.forName(name, true, StasCodec.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("unknown class " + name, e);
        }
    }

    private static Object newInstance(Class<?> c) throws IOException {
        try {
            // Finds a private no-argument constructor too, such as those StasHandshake and
            // StasLogin keep. A class without one fails with an IOException.
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot create a " + c.getName(), e);
        }
    }

    private static byte[] deflate(byte[] body) {
        Deflater d = new Deflater();
        d.setInput(body);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 2 + 16);
        byte[] buf = new byte[4096];
        // After finish(), deflate is called until all input is compressed and the end of the
        // stream is written.
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        // Releases the deflater's native memory straight away.
        d.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] body) throws IOException {
        Inflater i = new Inflater();
        i.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 3);
        byte[] buf = new byte[4096];
        try {
            while (!i.finished()) {
                int n = i.inflate(buf);
                // No output while the inflater wants more input or a dictionary means the body
                // ended before the compressed stream did; without this check the loop would never
                // end.
                if (n == 0 && (i.needsInput() || i.needsDictionary())) {
                    throw new IOException("truncated compressed frame");
                }
                out.write(buf, 0, n);
                // Stops once the expanded output passes MAX_FRAME, so a small compressed body
                // cannot grow without limit.
                if (out.size() > MAX_FRAME) {
                    throw new IOException("compressed frame too large");
                }
            }
        } catch (DataFormatException e) {
            throw new IOException("bad compressed frame", e);
        } finally {
            // Releases the inflater's native memory whether inflating succeeds or fails.
            i.end();
        }
        return out.toByteArray();
    }
}
