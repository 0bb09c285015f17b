package com.lanvofen.util.common;

import java.io.OutputStream;
import java.io.Serializable;

/******************************************************************************
* StringOutputStream.java
*<BR><font color=#3D4184><B>Description:</B></font>
*   The StringOutputStream class implements an output stream which writes bytes
* to a string buffer.
*
* -----------------------------------------------------------------------------
*/
public final class StringOutputStream extends OutputStream implements Serializable {
    private StringBuffer buffer = null;

   /* -------------------------------------------------------------------------
   * Constructs an output stream.
   */
    public StringOutputStream() {
        super();
        buffer = new StringBuffer();
    }

   /* -------------------------------------------------------------------------
   * Converts the output stream as a string.
   *
   * @return The output stream in text format.
   */
    public final String toString() {
        return buffer.toString();
    }

   /* -------------------------------------------------------------------------
   * Closes this output stream. There are no system resources to release, and
   * the written text stays readable through toString.
   */
    public final void close() {
    }

   /* -------------------------------------------------------------------------
   * Writes the specified byte array to this output stream.
   *
   * @param byteArray An array of bytes to write to the stream.
   */
    public final void write(byte[] byteArray) {
        buffer.append(bytesToChars(byteArray));
    }

   /* -------------------------------------------------------------------------
   * Writes length bytes from the specified byte array starting at offset.
   *
   * @param byteArray An array of bytes to write to the stream.
   * @param offset The starting position in the byte array in which
   *               to begin writing.
   * @param length The number of bytes to write.
   */
    public final void write(byte[] byteArray, int offset, int length) {
        if ((offset < 0) || (length < 0) || ((offset + length) > byteArray.length))  {
            throw new IndexOutOfBoundsException("StringOutputStream.write: Parameters out of bounds.");
        } else {
            byte[] tempBuffer = new byte[length];
            for (int i = 0; i < length; i++) {
                tempBuffer[i] = byteArray[offset];
                offset += 1;
            }
            buffer.append(bytesToChars(tempBuffer));
        }
    }

   /* -------------------------------------------------------------------------
   * Writes the specified byte to this output stream.
   *
   * @param byteVal An byte to write to the stream.
   */
    public final void write(int byteVal) {
        buffer.append((char) byteVal);
    }

   /* -------------------------------------------------------------------------
   * Converts a byte array to a character array.
   *
   * @param byteArray The byte array to convert.
   *
   * @return A character array representing the byte array.
   */
    private static char[] bytesToChars(byte[] byteArray) {
        char[] charArray = null;

      // Allocate the memory.
        if (byteArray == null) {
            return null;
        } else {
            charArray = new char[byteArray.length];
        }

        for (int i = 0; i < byteArray.length; ++i) {
            charArray[i] = (char) (byteArray[i] & 0xFF);
        }

        return charArray;
    }
}
