/*
 * Writes GIFs with AnimatedGifEncoder and reads them back with ImageIO to check what a decoder
 * sees. The encoder is called in the order start, settings, addFrame for each frame, then finish.
 * Each delay setting applies to the frames added after it. The first test covers both colour
 * paths, a frame with few colours and one with thousands, along with per-frame delays, the
 * transparency flag, the logical screen size and the loop extension. The second checks that dark
 * pixels sharing black's cell stay opaque, and the third loads an ImageIO-written GIF through
 * GifUtil.loadAnimatedGif.
 */
package com.lanvofen.livecharts.jweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Animated GIFs written by the encoder (with LZWEncoder) and read back by ImageIO.
 */
public class AnimatedGifEncoderTest {

    @Test
    public void writesFramesThatReadBackWithColoursDelaysTransparencyAndLoop() throws Exception {
        // frame 1: a few colours (exact colour table), black is transparent
        BufferedImage stripes = new BufferedImage(150, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 150; x++) {
                // Bands 10 pixels wide cycle through red, green and black: x 0 to 9 is red, 10 to
                // 19 green, 20 to 29 black, and so on, so the frame holds three colours.
                stripes.setRGB(x, y, (x / 10) % 3 == 0 ? 0xFF0000 : (x / 10) % 3 == 1 ? 0x00C040 : 0x000000);
            }
        }
        // frame 2: thousands of colours (colour cube), long enough to fill the LZW table
        BufferedImage gradient = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                // Red runs from 0 to 255 across the width and green from 0 to 255 down the height,
                // while blue is x*y mod 256. At x 299, y 199 that gives 59501 mod 256 = 109, so
                // the pixel is 0xFFFF6D.
                gradient.setRGB(x, y, ((x * 255 / 299) << 16) | ((y * 255 / 199) << 8) | ((x * y) % 256));
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        // start, addFrame and finish each report success as a boolean, and the test requires all
        // of them to be true.
        assertTrue(encoder.start(bytes));
        // Repeat 0 is checked at the end as the loop count stored in the NETSCAPE extension.
        encoder.setRepeat(0);
        encoder.setTransparent(Color.BLACK);
        // The delays are written as given, and the metadata reports them unchanged as 25 and 70.
        encoder.setDelayAsIs(25);
        assertTrue(encoder.addFrame(stripes));
        encoder.setDelayAsIs(70);
        assertTrue(encoder.addFrame(gradient));
        assertTrue(encoder.finish());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // getNumImages(true) counts frames by reading through the stream, so both frames must be
        // complete for the count to be 2.
        assertEquals(2, reader.getNumImages(true));

        BufferedImage first = reader.read(0);
        assertEquals(150, first.getWidth());
        assertEquals(90, first.getHeight());
        // Every seventh row is sampled. Black source pixels must decode with alpha 0 because black
        // was set transparent. Every other pixel must match exactly with full alpha, which holds
        // only if the three colours were written with an exact table.
        for (int y = 0; y < 90; y += 7) {
            for (int x = 0; x < 150; x++) {
                int expected = stripes.getRGB(x, y) & 0xFFFFFF;
                int actual = first.getRGB(x, y);
                if (expected == 0) {
                    assertEquals("transparent at " + x + "," + y, 0, actual >>> 24);
                } else {
                    assertEquals(0xFF000000 | expected, actual);
                }
            }
        }

        BufferedImage second = reader.read(1);
        assertEquals(300, second.getWidth());
        for (int y = 0; y < 200; y += 3) {
            for (int x = 0; x < 300; x += 5) {
                int expected = gradient.getRGB(x, y);
                int actual = second.getRGB(x, y);
                // Pixels that are black in the source or transparent in the output are skipped,
                // since their colour cannot be compared.
                if ((expected & 0xFFFFFF) == 0 || (actual >>> 24) == 0) {
                    continue;
                }
                // the cube keeps 3 bits of red and green and 2 of blue
                assertTrue(Math.abs(((expected >> 16) & 0xFF) - ((actual >> 16) & 0xFF)) <= 36);
                assertTrue(Math.abs(((expected >> 8) & 0xFF) - ((actual >> 8) & 0xFF)) <= 36);
                assertTrue(Math.abs((expected & 0xFF) - (actual & 0xFF)) <= 85);
            }
        }

        assertEquals("25", control(reader, 0).getAttribute("delayTime"));
        assertEquals("70", control(reader, 1).getAttribute("delayTime"));
        assertEquals("TRUE", control(reader, 0).getAttribute("transparentColorFlag"));
        // The logical screen width is the first frame's 150, even though the second frame is 300
        // wide.
        IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
        assertEquals("150", ((IIOMetadataNode) stream.getElementsByTagName("LogicalScreenDescriptor").item(0)).getAttribute("logicalScreenWidth"));
        IIOMetadataNode loop = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"))
                .getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        byte[] data = (byte[]) loop.getUserObject();
        // Bytes 1 and 2 of the NETSCAPE data hold the loop count, low byte first. In the GIF
        // format, 0 means loop forever, matching setRepeat(0).
        assertEquals(0, (data[1] & 0xFF) | ((data[2] & 0xFF) << 8));
    }

    @Test
    public void darkOpaquePixelsOfAManyColourFrameStayOpaque() throws Exception {
        // more than 256 colours, so the colour cube is used; 0x101010 falls in black's cube cell
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // Red steps by 6 and green by 12 over 40 by 20 pixels, giving 800 distinct
                // colours, more than 256, so the colour cube is used.
                image.setRGB(x, y, ((x * 6) << 16) | ((y * 12) << 8) | 0x80);
            }
        }
        image.setRGB(0, 0, 0x101010);
        image.setRGB(1, 0, 0x000000);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        assertTrue(encoder.start(bytes));
        encoder.setTransparent(Color.BLACK);
        assertTrue(encoder.addFrame(image));
        assertTrue(encoder.finish());

        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        // The near-black pixel keeps alpha 255, while the true black pixel beside it is
        // transparent.
        assertEquals(255, read.getRGB(0, 0) >>> 24);
        assertEquals(0, read.getRGB(1, 0) >>> 24);
    }

    @Test
    public void rebuiltGifLoadsAsAnImage() throws Exception {
        BufferedImage image = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xFF0000);
        // A temporary file is written because loadAnimatedGif takes a URL string, and finally
        // deletes the file.
        File file = File.createTempFile("map", ".gif");
        try {
            assertTrue(ImageIO.write(image, "gif", file));
            // An icon width of 30 shows the rebuilt image decoded at its original size.
            assertEquals(30, new ImageIcon(GifUtil.loadAnimatedGif(file.toURI().toString())).getIconWidth());
        } finally {
            file.delete();
        }
    }

    /**
     * Returns a frame's GraphicControlExtension node, which carries its delay and transparency
     * flag.
     */
    private static IIOMetadataNode control(ImageReader reader, int index) throws Exception {
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
        return (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
    }
}
