/*
 * Small header cell, set up with a transparent colour and the sizes 16 and 13, that draws from the
 * chart status state image. setAnimationForState maps states 0, 1, 2 and 3 to frame ranges of that
 * image and returns false, leaving the animation unchanged, for any other state.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.resources.ResourceManager;

import java.awt.Color;

/**
 * Header cell showing a chart's download state.
 */

public final class DownloadHeaderCell extends SimpleHeaderCell
{
   public DownloadHeaderCell(Color transparentColor)
   {
      super(transparentColor, 16, 13);
      setStateImageInfo(ResourceManager.chartStatusStateImage);
   }

   public final boolean setAnimationForState(int state)
   {
      switch (state)
      {
         case 0:
            setAnimation(ResourceManager.chartStatusStateImage, 0, 1);
            return true;

         case 1:
            setAnimation(ResourceManager.chartStatusStateImage, 0, 16);
            return true;

         // States 2 and 3 share one frame range.
         case 2:
         case 3:
            setAnimation(ResourceManager.chartStatusStateImage, 16, 17);
            return true;

         default: return false;
      }
   }

}
