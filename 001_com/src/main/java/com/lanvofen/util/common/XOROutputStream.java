/*
 * Scrambles bytes before passing them to the wrapped stream by XOR-ing each with the next byte of
 * a repeating key; because XOR is its own inverse, XORInputStream with the same key restores them.
 * Both write methods share keyPosition, so calls may be mixed and the key still advances exactly
 * once per byte.
 */
package com.lanvofen.util.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/******************************************************************************
* XOROutputStream.java
*<BR><font color=#3D4184><B>Description:</B></font>
*   The XOROutputStream class takes a key to encrypt an output text.
*
* -----------------------------------------------------------------------------
*/
public final class XOROutputStream extends FilterOutputStream {
	private byte[] key = null;
	private int keyPosition = 0;

   /* -------------------------------------------------------------------------
   * Constructs the stream.
   *
   * @param out Output stream
   * @param key Key used to encrypt the text.
   */
	public XOROutputStream(OutputStream out, String key) {
		super(out);
		// getBytes uses the platform's default charset, so the reading side must produce the same
		// key bytes from the same string.
		this.key = key.getBytes();
		this.keyPosition = 0;
	}

   /* -------------------------------------------------------------------------
   * Writes length bytes from the specified byte array starting at offset.
   * The bytes are encrypted in place in the given array.
   *
   * @param byteArray An array of bytes to write to the stream.
   * @param offset The starting position in the byte array in which
   *               to begin writing.
   * @param length The number of bytes to write.
   */
	public final void write(byte[] byteArray, int offset, int length) throws IOException {
		// keyPosition wraps through the modulo; with a 4-byte key, 6 bytes use key indices 0, 1,
		// 2, 3, 0, 1.
		for (int i = offset; i < offset + length; i++) {
			byteArray[i] = (byte) (byteArray[i] ^ key[keyPosition]);
			keyPosition++;
			keyPosition %= key.length;
		}

		// The whole range is handed on in one call, after the loop has changed it in place.
		out.write(byteArray, offset, length);
	}

   /* -------------------------------------------------------------------------
   * Writes the specified byte, encrypted, to the stream.
   *
   * @param b The byte to write.
   */
	public final void write(int b) throws IOException {
		// The wrapped stream keeps only the low 8 bits, so sign extension of a negative key byte
		// does not change the byte written.
		out.write(b ^ key[keyPosition]);
		keyPosition++;
		keyPosition %= key.length;
	}
}
