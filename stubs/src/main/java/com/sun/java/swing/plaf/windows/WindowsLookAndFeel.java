// Stand-in for the Windows look and feel, which only Windows JDKs hold: it hands on to Metal.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * It inherits Metal's name, look and isSupportedLookAndFeel, which is true everywhere, unlike the
 * real Windows look and feel, which reports itself unsupported off Windows.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
