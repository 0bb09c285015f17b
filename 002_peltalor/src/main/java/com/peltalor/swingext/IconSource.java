/*
 * Interface for objects that supply one image, used as a window icon.
 */
package com.peltalor.swingext;

import java.awt.Image;

/**
 * Something that supplies the image used as a window icon.
 */
public interface IconSource {

	Image getImage();
}
