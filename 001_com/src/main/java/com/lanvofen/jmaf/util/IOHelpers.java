/*
 * Static helpers for length-prefixed string I/O, conversion between int seconds and DateTime, data
 * streams over byte arrays, the local time zone offset and local IP, and writing files. Strings
 * use a one-byte length plus one byte per char. A marker text in that first body tells the reader
 * that a 16-bit length follows. I/O failures are logged or ignored rather than thrown.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.livecharts.runtime.ClientIp;
import com.lanvofen.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IOHelpers {

    private static final Logger log = Logger.getLogger(IOHelpers.class);

    /**
     * Writes a length byte, then the low byte of each char, and cuts text over 255 chars to 254. A
     * null string or a write failure is ignored, which can leave partial output.
     */
    public static void writeString(final DataOutput output, String s) {
        try {
            if (s.length() > 255) {
                s = s.substring(0, 254);
            }

            output.writeByte(s.length());
            output.writeBytes(s);
        } catch (Exception ignored) {
        }
    }

    /**
     * Decodes with the platform charset. When the first body equals the marker, a 16-bit unsigned
     * length and the real body follow. Any failure is logged and the text "Error" is returned.
     */
    public static String readString(final DataInput input) {
        try {
            final int strLen = input.readUnsignedByte();
            byte[] arr = new byte[strLen];
            input.readFully(arr);

            String s = new String(arr);

            // Marker for a string longer than 255 bytes, followed by a 16-bit length
            if (s.equals("<BIGSTRING>")) {
                final int strLen2 = input.readUnsignedShort();
                arr = new byte[strLen2];
                input.readFully(arr);
                s = new String(arr);
            }

            return s;
        } catch (Exception e) {
            log.error("", e);
            return "Error";
        }
    }

    /**
     * Integer.MAX_VALUE maps to 0 seconds. Scaling by 1000L keeps the product in long, so 90
     * seconds adds 90000 ms to the fixed offset.
     */
    public static DateTime toDateTime(int seconds) {
        if (seconds == Integer.MAX_VALUE) {
            seconds = 0;
        }

        return new DateTime(62135596800000L + seconds * 1000L);
    }

    /**
     * Inverse of toDateTime; the division truncates sub-second parts toward zero.
     */
    public static int toSeconds(final ConstDateTime dateTime) {
        return (int) ((dateTime.getTotalMilliseconds() - 62135596800000L) / 1000L);
    }

    public static DataInputStream openDataInput(final byte[] buf, final int offset) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, offset, buf.length - offset);
        return new DataInputStream(bais);
    }

    /**
     * Returns the offset of the default zone, daylight saving included, at the current local date
     * and time, in whole minutes. For example, 19800000 ms gives 330.
     */
    public static int getTimeZoneOffsetMinutes() {
        GregorianCalendar calendar = new GregorianCalendar();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        final int seconds = calendar.get(Calendar.SECOND);
        final int era = calendar.get(Calendar.ERA);
        int timeZoneOffsetMillis = calendar.getTimeZone().getOffset(era, year, month, day, dayOfWeek, seconds * 1000 + minutes * 60 * 1000 + hours * 60 * 60 * 1000);
        return timeZoneOffsetMillis / 60000;
    }

    /**
     * The ClientIp singleton's interface IP wins when there is an instance and its value is
     * non-empty; otherwise the socket's local address is used.
     */
    public static String getLocalIp(Socket socket) {
        ClientIp cp = ClientIp.getInstance();
        if (cp != null) {
            String interfaceIP = cp.getInterfaceIP();
            if (interfaceIP != null && !"".equals(interfaceIP)) {
                return interfaceIP;
            } else {
                return getLocalHostAddress(socket);
            }
        } else {
            return getLocalHostAddress(socket);
        }
    }

    /**
     * Returns null for a missing or unconnected socket. InetAddress.toString gives
     * "hostname/literal", so only the text after the last slash is kept.
     */
    private static String getLocalHostAddress(Socket socket) {
        if (socket == null || !socket.isConnected()) {
            return null;
        }
        String s = socket.getLocalAddress().toString();
        if (s.lastIndexOf('/') >= 0) {
            return s.substring(s.lastIndexOf('/') + 1);
        }
        return s;
    }

    /**
     * Creates or overwrites the file; errors are logged, not thrown.
     */
    public static void writeBytesToFile(final String fileName, final byte[] bytes) {
        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Copies in 1 KB chunks to the end of the stream, then closes both streams, the caller's input
     * included.
     */
    public static void copyToFile(final File f, final InputStream is) {
        try {
            OutputStream os = new FileOutputStream(f);
            int cntRead;
            byte[] b = new byte[1024];
            while ((cntRead = is.read(b)) > 0) {
                os.write(b, 0, cntRead);
            }
            os.close();
            is.close();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
