/*
 * Loads a GIF from a URL, frame by frame with Java ImageIO, and turns it into an animated AWT
 * Image. loadAnimatedGif picks a reader, reads every frame with its delay from the standard GIF
 * image metadata, and collects them as GifFrame objects. writeAnimatedGif re-encodes those frames
 * with AnimatedGifEncoder into a temporary file, and the file's bytes become a Toolkit image
 * before the file is deleted.
 */
package com.lanvofen.livecharts.jweather;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public final class GifUtil {
    private static Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * Sends each frame's image and delay to the encoder in list order; the frames reach the output
     * stream only between start and finish.
     */
    private static void writeAnimatedGif(OutputStream outputStream, List frames, int loopCount) {
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.start(outputStream);
        e.setRepeat(0);
        e.setTransparent(Color.BLACK);
        for(Iterator iterator = frames.iterator(); iterator.hasNext();) {
            GifFrame frame = (GifFrame)iterator.next();
            e.setDelayAsIs(frame.delayTime);
            e.addFrame(frame.image);
        }

        e.finish();
    }

    public static Image loadAnimatedGif(String fileName) throws IOException {
        ImageInputStream input = null;

        // fileName must be a URL string, not a plain file path.
        input = ImageIO.createImageInputStream(new URL(fileName).openStream());
        ImageReader reader = null;
        Iterator readers = ImageIO.getImageReaders(input);
        String metaName;
        // stop at the first non-GIF reader or the GIF reader using the standard GIF metadata format
        do {
            if(!readers.hasNext()) {
                break;
            }
            reader = (ImageReader)readers.next();
            metaName = reader.getOriginatingProvider().getNativeImageMetadataFormatName();
        } while("gif".equalsIgnoreCase(reader.getFormatName()) && !"javax_imageio_gif_image_1.0".equals(metaName));

        // reader is null only when ImageIO offered no reader for the stream.
        if(null == reader) {
            throw new IOException("Can not read image format!");
        }

        // Seeking stays enabled so frames can be read by index; metadata is kept for GIF input,
        // since the frame delays come from it, and ignored for other formats.
        reader.setInput(input, false, !(reader.getFormatName()).equalsIgnoreCase("gif"));

        List frames = new ArrayList();
        // The loop has no bound and ends only when readAll throws IndexOutOfBoundsException past
        // the last image.
        for(int index = 0;; index++) {
            IIOImage iioImage;
            IIOMetadata metadata;
            IIOMetadataNode root;
            IIOMetadataNode gce;
            try {
                iioImage = reader.readAll(index, null);
                metadata = iioImage.getMetadata();
                try {
                    root = (IIOMetadataNode)metadata.getAsTree("javax_imageio_gif_image_1.0");
                } catch(IllegalArgumentException e) {
                    // A frame whose metadata lacks the standard GIF format is skipped, and the
                    // for-loop still moves on to the next index.
                    continue;
                }
                // The delayTime attribute of the Graphic Control Extension gives the frame delay
                // in hundredths of a second.
                gce = (IIOMetadataNode)root.getElementsByTagName("GraphicControlExtension").item(0);

                frames.add(new GifFrame((BufferedImage)iioImage.getRenderedImage(),
                                        Integer.parseInt(gce.getAttribute("delayTime")),
                                        "restoreToBackgroundColor"));
            } catch(IndexOutOfBoundsException e) {
                // no more frames
                break;
            }
        }

        reader.dispose();

        // The frames are re-encoded into a temporary file whose bytes are then loaded as a Toolkit
        // image.
        File file = File.createTempFile("tmpgif", ".gif");
        FileOutputStream out = new FileOutputStream(file);
        writeAnimatedGif(out, frames, 0);

        Image gifImage = toolkit.createImage(Files.readAllBytes(file.toPath()));
        // Deleted only after readAllBytes has copied its content into memory for createImage.
        file.delete();
        return gifImage;
    }

    /**
     * One decoded frame and its delay; the disposal argument is accepted but not stored.
     */
    static final class GifFrame {
        public GifFrame(BufferedImage _image, long _delayTime, String _disposal) {
            image = _image;
            delayTime = _delayTime;
        }

        public final BufferedImage image;
        public final long delayTime;
    }
}
