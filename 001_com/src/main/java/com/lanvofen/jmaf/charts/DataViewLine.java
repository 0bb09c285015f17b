/*
 * Holds one row of the data view: a prefix, name and value with colours, plus optional links to
 * the layer object and visual object the row describes. The constructors and setLineParts strip
 * bracketed text from the prefix. getTitle and getLabel combine prefix and name around the first
 * dot to give a group title and a row label, and DataView uses these to group rows and to map
 * clicks to chart objects. The no-argument constructor leaves the text fields null.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

public final class DataViewLine
{
   private String prefix;
   private String name;
   private String value;
   private Color  foregroundColor;
   private Color  backgroundColor;
   private LayerObject layerObject  = null;
   private VisualObject visualObject = null;

   public DataViewLine()
   {
   }

   public DataViewLine(String name, String value, Color foregroundColor, Color backgroundColor)
   {
      this("", name, value, foregroundColor, backgroundColor);
   }

   public DataViewLine(String textPrefix, String textName, String value, Color foregroundColor, Color backgroundColor)
   {
      // Both colours must be non-null. Equal colours would make the text unreadable, so the
      // foreground becomes the RGB complement of the background; for example, background
      // (22,65,110) gives foreground (233,190,145).
      if (foregroundColor.getRGB() == backgroundColor.getRGB())
      {
         int r = backgroundColor.getRed();
         int g = backgroundColor.getGreen();
         int b = backgroundColor.getBlue();

         Color newFGColor = new Color(255 - r, 255 - g, 255 - b);
         foregroundColor = newFGColor;
      }

      setLineParts(textPrefix, textName, value, foregroundColor, backgroundColor);
   }

   public final String getPrefix()
   {
      return prefix;
   }

   public final String getName()
   {
      return name;
   }

   public final String getValue()
   {
      return value;
   }

   public final Color getForegroundColor()
   {
      return foregroundColor;
   }

   /**
    * Same complement rule as the constructor, but on the stored colours, applied only when both
    * are non-null, and without changing the fields.
    */
   public final Color getVisibleForegroundColor()
   {
      if (foregroundColor != null && backgroundColor != null &&
          foregroundColor.getRGB() == backgroundColor.getRGB())
      {
         int r = backgroundColor.getRed();
         int g = backgroundColor.getGreen();
         int b = backgroundColor.getBlue();

         Color newFGColor = new Color(255 - r, 255 - g, 255 - b);
         return newFGColor;
      }
      return foregroundColor;
   }

   public final Color getBackgroundColor()
   {
      return backgroundColor;
   }

   /**
    * Passes an empty prefix, so getLabel returns the name unchanged.
    */
   public final void setLine(String textName, String value, Color fg, Color bg)
   {
      setLineParts("", textName, value, fg, bg);
   }

   /**
    * Set a "parsed" line, which is a line where the prefix has had some filtering
    * done to it, but name and value will be kept as is.
    *
    * Currently the parsed action simply filters out all text bracketed by
    * &lt; and &gt;.
    */

   public final void setLineParts(String textPrefix, String textName, String value, Color fg, Color bg)
   {
      // Process the textPrefix to remove deemed unusable portions.
      String prefix = textPrefix;
      StringBuilder parsedPrefix = new StringBuilder();
      {
	      int len = prefix.length();
	      boolean rejecting = false;
	      // Text from a '<' through the next '>' is dropped, so "a<b>c" becomes "ac". A '<' with
	      // no closing '>' drops the rest of the prefix, and a '>' outside brackets is kept. The
	      // prefix must be non-null.
	      for (int i = 0; i < len; i++)
	      {
	         char ch = prefix.charAt(i);
	         if (ch == '<' && !rejecting)
	         {
	            rejecting = true;
	            continue;
	         }
	         if (ch == '>' && rejecting)
	         {
	            rejecting = false;
	            continue;
	         }
	         if (!rejecting)
	         {
	            parsedPrefix.append(ch);
	         }
         }
      }

      this.prefix          = parsedPrefix.toString();
      this.name            = textName;
      this.value           = value;
      this.foregroundColor = fg;
      this.backgroundColor = bg;
   }

   public final void setLayerObject(LayerObject layerObject)
   {
      this.layerObject = layerObject;
   }

   public final void setVisualObject(VisualObject visualObject)
   {
      this.visualObject = visualObject;
   }

   public final LayerObject getLayerObject()
   {
      return layerObject;
   }

   public final VisualObject getVisualObject()
   {
      return visualObject;
   }

   public final String getTitle()
   {
      String shortTitle = null;
      String title;

      // A study's header text takes priority over everything else, even when the study has no
      // visual object.
      if (layerObject instanceof SingleLayerStudy)
      {
         SingleLayerStudy sls = (SingleLayerStudy)layerObject;
         return sls.getHeaderCellText();
      }
      // A line with neither a layer object nor a visual object gets an empty title, so DataView
      // gives it no title row.
      if (layerObject == null && visualObject == null)
      {
         return "";
      }

      if (!CommonUtils.isEmpty((Object)prefix))
      {
         title = prefix;
      }
      else
      {
         title   = name;
      }

      // Keeps the part before the first dot, so "ABC.close" gives "ABC"; a dot at index 0 or no
      // dot keeps the whole string.
      int dotPos = title.indexOf(".");
      if (dotPos > 0)
      {
         shortTitle = title.substring(0, dotPos);
         return shortTitle;
      }
      return title;
   }

   public final String getLabel()
   {
      String label;

      // An empty prefix gives the plain name.
      if ("".equals(prefix))
      {
         label = name;
      }
      else
      {
         // The first dot's part of the name is replaced by the prefix. For example, prefix "P" and
         // name "x.y" give "P.y".
         int firstDotPos = name.indexOf('.');
         if (firstDotPos > 0)
         {
            label = prefix + '.' + name.substring(firstDotPos + 1);
         }
         else
         {
            // A prefix that already starts with the name is used alone, which avoids labels such
            // as "ABC.ABC".
            if (prefix.startsWith(name))
            {
               label = prefix;
            }
            else
            {
               label = prefix + '.' + name;
            }
         }
      }

      return label;
   }
}
