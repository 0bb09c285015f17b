/*
 * Encodes frames into GIF bytes as they arrive, writing straight to the caller's stream without
 * holding frames back. The fields carry state across calls: started guards addFrame and finish,
 * firstFrame makes the first addFrame write the screen descriptor and optional loop block, and
 * repeat, delay and transparent are read when each frame is written, so a setter affects only
 * frames added after it. writeFrame builds the palette and index array, writes the control
 * extension, descriptor and local table, then hands the indices to LZWEncoder, whose state
 * compress sets up and drives.
 */
package com.lanvofen.livecharts.jweather;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF (GIF89a): start, then addFrame for each frame, then finish. The screen
 * size is that of the first frame. Each frame gets its own colour table: its own colours when it
 * has at most 256, otherwise a fixed 3-3-2 bit colour cube. The pixel data is compressed by
 * {@link LZWEncoder}.
 */
final class AnimatedGifEncoder {
    private OutputStream out;
    private boolean started = false;
    private boolean firstFrame = true;
    private int width;
    private int height;
    /** -1: play once (no loop block); 0: loop forever; n: loop n times. */
    private int repeat = -1;
    /** Delay in hundredths of a second. */
    private int delay = 0;
    private Color transparent = null;

    /**
     * Begins the file on the stream: writes the GIF89a signature.
     */
    public boolean start(OutputStream os) {
        // A null stream is refused without touching state. An IOException while writing the
        // signature leaves started false, so later addFrame and finish calls return false.
        if (os == null) {
            return false;
        }
        out = os;
        try {
            writeString("GIF89a");
            started = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    /**
     * Negative values are ignored, so once a count is set the play-once default cannot be
     * restored.
     */
    public void setRepeat(int iter) {
        if (iter >= 0) {
            repeat = iter;
        }
    }

    /**
     * Pixels of this colour, and pixels that are more than half transparent, are written as
     * transparent in the frames that follow.
     */
    public void setTransparent(Color c) {
        transparent = c;
    }

    /**
     * The delay of the frames that follow, taken as it is in hundredths of a second (the unit
     * of the GIF file).
     */
    public void setDelayAsIs(long hundredths) {
        // Clamped to 0..65535 because the delay is written as a two-byte field: 70000 becomes
        // 65535 and -5 becomes 0.
        delay = (int) Math.max(0, Math.min(0xFFFF, hundredths));
    }

    /**
     * Writes one frame; the first one sets the screen size.
     */
    public boolean addFrame(BufferedImage image) {
        if (image == null || !started) {
            return false;
        }
        try {
            if (firstFrame) {
                width = image.getWidth();
                height = image.getHeight();
                writeScreenDescriptor();
                if (repeat >= 0) {
                    writeLoopBlock();
                }
                firstFrame = false;
            }
            writeFrame(image);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ends the file (trailer) and flushes the stream; the stream is left open.
     */
    public boolean finish() {
        if (!started) {
            return false;
        }
        // started is cleared before writing, so a second finish or any later addFrame returns
        // false even when this write fails.
        started = false;
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeScreenDescriptor() throws IOException {
        writeShort(width);
        writeShort(height);
        out.write(0); // no global colour table
        out.write(0); // background colour index
        out.write(0); // no pixel aspect ratio
    }

    /**
     * Written before the first frame so that it governs the whole animation.
     */
    private void writeLoopBlock() throws IOException {
        out.write(0x21); // extension
        out.write(0xFF); // application extension
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeFrame(BufferedImage image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        // All pixels are read as ARGB ints row by row, so argb[y * w + x] is pixel (x, y) and
        // lines up with pixels[].
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);

        // colour table and the index of each pixel
        Map indexOf = new HashMap();
        int[] palette = new int[256];
        int colors = 0;
        int transIndex = -1;
        if (transparent != null) {
            // The transparent colour, when set, always takes index 0, leaving room for 255 other
            // colours; an opaque pixel of exactly that colour also maps to index 0 through the
            // map.
            transIndex = 0;
            palette[colors++] = transparent.getRGB() & 0xFFFFFF;
            indexOf.put(Integer.valueOf(palette[0]), Integer.valueOf(0));
        }
        byte[] pixels = new byte[w * h];
        boolean cube = false;
        for (int i = 0; i < argb.length && !cube; i++) {
            // Alpha below 128 is more than half transparent; such pixels never enter the colour
            // table.
            if (transIndex >= 0 && (argb[i] >>> 24) < 128) {
                pixels[i] = (byte) transIndex;
                continue;
            }
            Integer rgb = Integer.valueOf(argb[i] & 0xFFFFFF);
            Integer index = (Integer) indexOf.get(rgb);
            if (index == null) {
                // A 257th distinct colour abandons the table built so far; the cube pass below
                // rewrites every pixel, including those already indexed.
                if (colors == 256) {
                    cube = true;
                    break;
                }
                index = Integer.valueOf(colors);
                palette[colors++] = rgb.intValue();
                indexOf.put(rgb, index);
            }
            pixels[i] = (byte) index.intValue();
        }
        if (cube) {
            // more than 256 colours: 8 reds x 8 greens x 4 blues
            colors = 256;
            for (int i = 0; i < 256; i++) {
                // Index bits are rrrgggbb: i = 241 (binary 11110001) gives r = 7, g = 4, b = 1,
                // the colour 255, 145, 85.
                int r = (i >> 5) & 7, g = (i >> 2) & 7, b = i & 3;
                palette[i] = ((r * 255 / 7) << 16) | ((g * 255 / 7) << 8) | (b * 255 / 3);
            }
            int transRgb = (transparent == null) ? -1 : transparent.getRGB() & 0xFFFFFF;
            // The transparent colour takes the cube cell it would fall into, so that cell is lost
            // to opaque pixels.
            transIndex = (transparent == null) ? -1 : cubeIndex(transRgb);
            for (int i = 0; i < argb.length; i++) {
                boolean clear = transIndex >= 0 && ((argb[i] >>> 24) < 128 || (argb[i] & 0xFFFFFF) == transRgb);
                int cell = cubeIndex(argb[i]);
                if (cell == transIndex) {
                    cell ^= 1; // neighbouring blue level, so the transparent index stays reserved
                }
                pixels[i] = (byte) (clear ? transIndex : cell);
            }
        }
        int bits = 1;
        // bits is the smallest exponent whose table holds all colours, at least 1: 5 colours give
        // 3 bits, a table of 8, and 256 give 8.
        while ((1 << bits) < colors) {
            bits++;
        }

        // graphic control extension: disposal, transparency and delay
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        int disposal = (transIndex >= 0) ? 2 : 0; // restore to background between frames
        // Packed byte with disposal in bits 2-4 and the transparency flag in bit 0; with
        // transparency it is 2 << 2 | 1 = 9.
        out.write((disposal << 2) | (transIndex >= 0 ? 1 : 0));
        writeShort(delay);
        out.write(Math.max(0, transIndex));
        out.write(0);

        // image descriptor with a local colour table
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        // Local colour table flag plus bits - 1 as its size; the table that follows holds 2^bits
        // RGB triples, with unused ones written as black.
        out.write(0x80 | (bits - 1));
        for (int i = 0; i < (1 << bits); i++) {
            int c = (i < colors) ? palette[i] : 0;
            out.write((c >> 16) & 0xFF);
            out.write((c >> 8) & 0xFF);
            out.write(c & 0xFF);
        }

        LZWEncoder encoder = new LZWEncoder(w, h, pixels, bits);
        // The minimum code size written before the data is the encoder's initCodeSize; compress
        // starts one bit wider to leave room for the clear and end codes.
        out.write(encoder.initCodeSize);
        compress(encoder, encoder.initCodeSize + 1);
        out.write(0); // end of the image data
    }

    private static int cubeIndex(int rgb) {
        // Takes the top three bits of red and of green and the top two of blue: 0xFF8040 gives 7,
        // 4 and 1, cell 241.
        return (((rgb >> 21) & 7) << 5) | (((rgb >> 13) & 7) << 2) | ((rgb >> 6) & 3);
    }

    /**
     * Variable-width LZW as GIF defines it: the string table lives in the encoder's open-addressed
     * hash (key: next pixel and prefix code); a full table (4096 codes) is answered with a clear
     * code and a fresh table.
     */
    private void compress(LZWEncoder e, int initBits) throws IOException {
        // Sets every encoder field compress uses. With initBits 3 the clear code is 4, the end
        // code 5, the first free code 6, and the starting code width holds values up to 7.
        e.remaining = e.imageWidth * e.imageHeight;
        e.curPixel = 0;
        e.initBits = initBits;
        e.clearFlag = false;
        e.curBits = initBits;
        e.maxCode = (1 << initBits) - 1;
        e.clearCode = 1 << (initBits - 1);
        e.eofCode = e.clearCode + 1;
        e.freeEntry = e.clearCode + 2;
        e.byteCount = 0;

        int shift = 0;
        // shift is 8 minus the number of doublings that take hashSize to 65536: any hashSize from
        // 4096 to 8191 doubles four times and gives shift 4. The slot index is the pixel shifted
        // by this amount XOR the prefix code.
        for (int code = e.hashSize; code < 65536; code *= 2) {
            shift++;
        }
        shift = 8 - shift;

        e.clearHash(e.hashSize);
        e.output(e.clearCode, out);

        int prefix = e.nextPixel();
        int c;
        next:
        while ((c = e.nextPixel()) != -1) {
            // key packs the pixel above maxBits bits and the prefix code below them, identifying
            // the pair that a table entry stands for.
            int key = (c << e.maxBits) + prefix;
            int i = (c << shift) ^ prefix;
            if (e.hashTable[i] == key) {
                prefix = e.codeTable[i];
                continue;
            }
            // A non-negative entry holds another pair; probing steps back by hashSize - i,
            // wrapping round, until it finds the pair or reaches a negative entry, which is a free
            // slot.
            if (e.hashTable[i] >= 0) {
                int step = (i == 0) ? 1 : e.hashSize - i;
                do {
                    i -= step;
                    if (i < 0) {
                        i += e.hashSize;
                    }
                    if (e.hashTable[i] == key) {
                        prefix = e.codeTable[i];
                        continue next;
                    }
                } while (e.hashTable[i] >= 0);
            }
            // No match: the current string's code is emitted, the pixel starts a new string, and
            // the pair is stored at the free slot i the probe ended on.
            e.output(prefix, out);
            prefix = c;
            if (e.freeEntry < e.maxMaxCode) {
                e.codeTable[i] = e.freeEntry++;
                e.hashTable[i] = key;
            } else {
                e.clearHash(e.hashSize);
                e.freeEntry = e.clearCode + 2;
                e.clearFlag = true;
                e.output(e.clearCode, out);
            }
        }
        // The last pending string is flushed, then the end code closes the data.
        e.output(prefix, out);
        e.output(e.eofCode, out);
    }

    private void writeShort(int value) throws IOException {
        // Low byte first, as GIF stores all 16-bit values: 300 is written as 44, 1.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each char is written as its low byte, which keeps ASCII text as it is.
            out.write((byte) s.charAt(i));
        }
    }
}
