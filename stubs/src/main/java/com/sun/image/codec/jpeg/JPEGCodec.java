// Stand-in for com.sun.image.codec.jpeg.JPEGCodec (the JDK's JPEG codec, removed in Java 7);
// only the members the project calls. Encoding goes through javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }
}
