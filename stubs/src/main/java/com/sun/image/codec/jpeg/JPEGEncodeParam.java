// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (the JDK's JPEG codec, removed in
// Java 7); only the members the project calls: the compression quality.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    private float quality = 0.75f;

    JPEGEncodeParam() {
    }

    /**
     * Quality from 0 (smallest file) to 1 (best image). The tables flag of the old codec has no
     * counterpart in javax.imageio and is not used.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = Math.max(0f, Math.min(1f, quality));
    }

    public float getQuality() {
        return quality;
    }
}
