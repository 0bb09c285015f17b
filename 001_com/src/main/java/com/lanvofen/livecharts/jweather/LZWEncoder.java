/*
 * Holds the state of an LZW encoder in GIF style: pixel indices are read one at a time and codes
 * are packed least-significant-bit first into bytes. Those bytes go out in length-prefixed blocks.
 * The code width starts at initBits and grows each time freeEntry passes maxCode, up to maxBits. A
 * clear resets the width to initBits.
 */
package com.lanvofen.livecharts.jweather;

import java.io.IOException;
import java.io.OutputStream;

final class LZWEncoder {
	
	int imageWidth, imageHeight;
	private byte pixels[];
	int initCodeSize;
	/**
	 * Pixels left to read; nextPixel returns -1 once this reaches 0.
	 */
	int remaining;
	int curPixel;
	int maxBits = 12;
	int maxCode;
	int maxMaxCode = 4096;
	int hashTable[] = new int[5003];
	int codeTable[] = new int[5003];
	int hashSize = 5003;
	int freeEntry = 0;
	boolean clearFlag = false;
	int initBits;
	int clearCode;
	int eofCode;
	private int curAccum = 0;
    private int curBitCount = 0;
    
	int curBits;
    /**
     * masks[n] keeps the low n bits, used to drop bits above the ones still pending.
     */
    private int masks[] = {
        0, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 
        0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF
  	};
	
    int byteCount;
    private byte accumBytes[] = new byte[256];

	LZWEncoder(int width, int height, byte pixels[], int colorDepth) {
		imageWidth = width;
		imageHeight = height;
		this.pixels = pixels;
		// The code size never drops below 2, even for a colour depth of 1.
		initCodeSize = Math.max(2, colorDepth);
	}

	private void storeByte(byte b, OutputStream stream) throws IOException {
		accumBytes[byteCount++] = b;
		// Each block holds at most 254 data bytes, after one length byte written by flushBytes.
		if (byteCount >= 254)
			flushBytes(stream);
	}

	final void clearHash(int hashSize) {
		for (int i = 0; i < hashSize; i++)
			hashTable[i] = -1;	
	}

	private void flushBytes(OutputStream stream) throws IOException {
		
		if (byteCount > 0) {
			stream.write(byteCount);
			stream.write(accumBytes, 0, byteCount);
			byteCount = 0;
		}
		
	}
	
	int nextPixel() {
		if (remaining == 0)
			return -1;
		remaining--;
		byte b = pixels[curPixel++];
		return b & 0xFF;
	}

	final void output(int code, OutputStream stream) throws IOException {
		
		// Appends the code above the pending bits. Example: 3 pending bits plus a 9-bit code makes
		// 12; one byte is written and 4 bits stay. Growth: at curBits 9, maxCode 511 goes to 1023
		// at width 10. At maxBits the cap becomes maxMaxCode instead.
		curAccum &= masks[curBitCount];
		if (curBitCount > 0)
			curAccum |= code << curBitCount;
		else
			curAccum = code;
		curBitCount += curBits;
		while (curBitCount >= 8) {
			storeByte((byte)curAccum, stream);
			curAccum >>= 8;
			curBitCount -= 8;
		}
		if (freeEntry > maxCode || clearFlag) {
			if (clearFlag) {
				maxCode = (1 << (curBits = initBits)) - 1;
				clearFlag = false;
			} else {
				curBits++;
				if (curBits == maxBits)
					maxCode = maxMaxCode;
				else
					maxCode = (1 << curBits) - 1;
			}
		}
		// At the end code, leftover bits are written as a final partial byte and the open block is
		// flushed.
		if (code == eofCode) {
			while (curBitCount > 0) {
				storeByte((byte)curAccum, stream);
				curAccum >>= 8;
				curBitCount -= 8;
			}
			flushBytes(stream);
		}
		
	}

}
