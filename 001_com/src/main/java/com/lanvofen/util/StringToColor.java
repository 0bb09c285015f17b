/*
 * Converts between colour text and java.awt.Color. Thirteen names, plus "silver" for light gray,
 * map to the Color constants, and any other colour uses a parenthesised red, green and blue
 * triple. formatColor writes triples with ';', which parseColor accepts, so the output for an
 * opaque colour parses back to an equal colour.
 */
package com.lanvofen.util;

import java.awt.Color;

public abstract class StringToColor
{
    /**
     * Parses text and returns a color if the text can be parsed.
     *
     * @param colorString color name or "(red, green, blue)" values
     * @return color
     * @throws java.lang.IllegalArgumentException if the text cannot be parsed.
     */
    public static final Color parseColor(String colorString)
    {
        // The input is trimmed and lower-cased, and each name comparison ignores case, so "
        // DarkGray " matches. A null string throws NullPointerException, and an empty or blank one
        // throws StringIndexOutOfBoundsException at charAt(0).
        String name = colorString.trim().toLowerCase();
        if (name.equalsIgnoreCase("black"))
        {
            return Color.black;
        }
        if (name.equalsIgnoreCase("blue"))
        {
            return Color.blue;
        }
        if (name.equalsIgnoreCase("cyan"))
        {
            return Color.cyan;
        }
        if (name.equalsIgnoreCase("darkGray"))
        {
            return Color.darkGray;
        }
        if (name.equalsIgnoreCase("gray"))
        {
            return Color.gray;
        }
        if (name.equalsIgnoreCase("green"))
        {
            return Color.green;
        }
        if (name.equalsIgnoreCase("lightGray") ||
            name.equalsIgnoreCase("silver"))
        {
            return Color.lightGray;
        }
        if (name.equalsIgnoreCase("magenta"))
        {
            return Color.magenta;
        }
        if (name.equalsIgnoreCase("orange"))
        {
            return Color.orange;
        }
        if (name.equalsIgnoreCase("pink"))
        {
            return Color.pink;
        }
        if (name.equalsIgnoreCase("red"))
        {
            return Color.red;
        }
        if (name.equalsIgnoreCase("white"))
        {
            return Color.white;
        }
        if (name.equalsIgnoreCase("yellow"))
        {
            return Color.yellow;
        }
        if (name.charAt(0) == '(')
        {
            if (name.charAt(name.length() - 1) == ')')
            {
                char separator = ',';
                // ';' is used only when the text has no comma at all, so "(1,2;3)" is split on
                // commas, finds a single separator and is rejected.
                if (name.indexOf(",") == -1 && name.indexOf(';') != -1)
                {
                    separator = ';';
                }
                int index = name.indexOf(separator);
                int lastIndex = name.lastIndexOf(separator);
                // The first and last separators bound the green part and must differ, so at least
                // two are needed. Any extra separators end up inside the green text, which then
                // fails to parse.
                if (index != -1 && index != lastIndex)
                {
                    colorString = name.substring(1, index);
                    String greenString = name.substring(index + 1, lastIndex);
                    String blueString = name.substring(lastIndex + 1, name.length() - 1);
                    // For example "(10; 20; 30)" puts index and lastIndex at the two semicolons
                    // and gives red 10, green 20 and blue 30. new Integer throws
                    // NumberFormatException, a subclass of IllegalArgumentException, for text that
                    // is not a number, and Color rejects components outside 0 to 255 with
                    // IllegalArgumentException.
                    return new Color(new Integer(colorString.trim()).intValue(),
                                     new Integer(greenString.trim()).intValue(),
                                     new Integer(blueString.trim()).intValue());
                }
                throw new IllegalArgumentException();
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    public static final String format(Color color, char separator)
    {
        return formatColor(color, separator);
    }

    /**
     * Returns the name of the color.
     * If it is a built-in color returns the name of the color.
     * If not, then the value is in the format used to denote colors between 0-255:
     * (&lt;red value&gt;;&lt;green value&gt;;&lt;blue value&gt;)
     *
     * @param color color to format
     * @param separator not used, the values are always separated by ';'
     * @return formatted color
     */
    public static final String formatColor(Color color, char separator)
    {
        // Color.equals compares the packed ARGB value, so a colour with the same RGB as a constant
        // but a different alpha falls through to the triple.
        if (color.equals(Color.black))
        {
            return "black";
        }
        if (color.equals(Color.blue))
        {
            return "blue";
        }
        if (color.equals(Color.cyan))
        {
            return "cyan";
        }
        if (color.equals(Color.darkGray))
        {
            return "darkGray";
        }
        if (color.equals(Color.gray))
        {
            return "gray";
        }
        if (color.equals(Color.green))
        {
            return "green";
        }
        if (color.equals(Color.lightGray))
        {
            return "lightGray";
        }
        if (color.equals(Color.magenta))
        {
            return "magenta";
        }
        if (color.equals(Color.orange))
        {
            return "orange";
        }
        if (color.equals(Color.pink))
        {
            return "pink";
        }
        if (color.equals(Color.red))
        {
            return "red";
        }
        if (color.equals(Color.white))
        {
            return "white";
        }
        if (color.equals(Color.yellow))
        {
            return "yellow";
        }
        // Alpha is not written; for example new Color(10, 20, 30) gives "(10;20;30)".
        return "(" + color.getRed() + ';' + color.getGreen() + ';' + color.getBlue() + ")";
    }
}
