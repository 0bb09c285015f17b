/*
 * Reverses XOROutputStream by XOR-ing every byte read with a repeating key, so bytes written with
 * the same key come back as they were. keyPosition carries over between calls, so the key stays
 * aligned only when bytes are read in the order they were written, starting with the first one.
 */
package com.lanvofen.util.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/******************************************************************************
* XORInputStream.java
*<BR><font color=#3D4184><B>Description:</B></font>
*   The XORInputStream class takes a key used to decrypt an input text.
*
* -----------------------------------------------------------------------------
*/
public final class XORInputStream extends FilterInputStream {
	private byte[] key = null;
	private int keyPosition = 0;

   /* -------------------------------------------------------------------------
   * Constructs the stream.
   *
   * @param in Input stream
   * @param key Key used to encrypt the text by the XOROutputStream.
   */
	public XORInputStream(InputStream in, String key) {
		super(in);
		// getBytes uses the platform's default charset, so both streams must turn the key string
		// into the same bytes for decryption to match.
		this.key = key.getBytes();
		this.keyPosition = 0;
	}

   /* -------------------------------------------------------------------------
   * Reads length bytes from the stream into the specified byte array starting
   * at offset.
   *
   * @param byteArray An array of bytes to read from the stream.
   * @param offset The starting position in the byte array in which
   *               to begin reading.
   * @param length The number of bytes to read.
   */
	public final int read(byte[] byteArray, int offset, int length) throws IOException {
		int bytesRead = in.read(byteArray, offset, length);

     // End of stream.
		if (bytesRead == -1) {
			// At end of stream nothing is changed and keyPosition stays where it was.
			return bytesRead;
		}

     // Apply the key.
		for(int i = offset; i < offset + bytesRead; i++) {
			byteArray[i] = (byte) (byteArray[i] ^ key[keyPosition]);
			keyPosition++;
			keyPosition %= key.length;
		}

		return bytesRead;
	}

   /* -------------------------------------------------------------------------
   * Reads the next byte of data from the input stream.
   *
   * @return The decrypted byte, or -1 at the end of the stream.
   */
	public final int read() throws IOException {
		byte[] byteArray = new byte[1];
		// Goes through the array read so that a single byte advances the same key position.
		int bytesRead = read(byteArray, 0, 1);

		if (bytesRead == -1) {
			return -1;
		} else {
			// Masking with 0xFF returns the byte as 0 to 255, keeping -1 free to mean end of
			// stream.
			return byteArray[0] & 0xFF;
		}
	}
}
