package com.lanvofen.livecharts.common;

import java.awt.Image;

// Interface that objects with images should implement.
public interface ImageCreator
{
    /**
     * Returns an image that represents the implementing object.
     */
    Image createImage();
}
