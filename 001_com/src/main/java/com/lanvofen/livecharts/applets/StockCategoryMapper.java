/*
 * Holds two separate pieces: a help Command and a static key-to-category table. execute picks a
 * help address from the applet's session properties and opens it in a browser window. It prefers a
 * URL property named by the focused component or its nearest HelpUrlSource ancestor, then the
 * focused pad's context help, then the general help URL. getCategory is a pure switch over key
 * codes that returns a category number or Integer.MIN_VALUE, and it shares no state with execute.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.HelpUrlSource;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

import javax.swing.FocusManager;

public class StockCategoryMapper implements Command
{
  private MonsoonApplet applet;

  StockCategoryMapper(MonsoonApplet applet)
  {
    this.applet = applet;
  }

  public final void execute()
  {
    // Help is chosen in this order: a non-empty URL property of the focused HelpUrlSource opens at
    // once, then the focused pad's "ctxhlp", then "general.url".
    LCSessionProperties p = applet.defaultSessionProperties.getSubProperties("help.");
    // When general.url is missing, the built-in default address is used.
    String url = p.getProperty("general.url", "http://docs.example/MQ3_Help/help.htm");
    // The focus owner may be null, and then only the pad lookup is tried.
    Component c = FocusManager.getCurrentManager().getFocusOwner();
    if (c != null)
    {
      // When the focus owner is not itself a HelpUrlSource, its ancestors are searched for one; a
      // null result skips to the pad lookup.
      HelpUrlSource hs = (c instanceof HelpUrlSource) ? (HelpUrlSource)c :
        (HelpUrlSource)GuiUtil.findAncestorOfClassOrSubclass(c, HelpUrlSource.class, true);
      if (hs != null)
      {
        String u = applet.defaultSessionProperties.getProperty(hs.getHelpUrlPropertyName(), null);
        if (!CommonUtils.isEmpty(u))
        {
          LCUtil.openInBrowserWindow(u);
          return;
        }
      }
    }
    LCPad pad = applet.getFocusedPad();
    if (pad != null && pad.getPadInfo() != null)
    {
      // An empty or missing ctxhlp keeps the general URL rather than blanking it.
      String u = pad.getPadInfo().getProperties().getProperty("ctxhlp");
      if (!CommonUtils.isEmpty(u))
        url = u;
    }
    // Only the pad and general URLs go through buildUrl and this sized window.
    applet.openBrowserWindow(LCUtil.buildUrl(url, null),
      "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
  }

  StockCategoryMapper()
  {
  }
  
  /**
   * Maps a key code to a category number. Only the listed uppercase letters, digits and symbols
   * are mapped.
   */
  public static int getCategory(int key)
  {
    // Example: key 55 returns 28 and key 56 returns 20, so the numbers do not follow key order;
    // callers must compare with Integer.MIN_VALUE before using the result.
    switch (key)
    {
      case 49: // '1'
        return 12;
      case 50: // '2'
        return 14;
      case 51: // '3'
        return 15;
      case 52: // '4'
        return 16;
      case 53: // '5'
        return 17;
      case 54: // '6'
        return 19;
      case 55: // '7'
        return 28;
      case 56: // '8'
        return 20;
      case 57: // '9'
        return 21;
      case 63: // '?'
        return 18;
      case 65: // 'A'
        return 6;
      case 66: // 'B'
        return 1;
      case 70: // 'F'
        return 22;
      case 71: // 'G'
        return 5;
      case 72: // 'H'
        return 2;
      case 73: // 'I'
        return 3;
      case 74: // 'J'
        return 4;
      case 75: // 'K'
        return 7;
      case 76: // 'L'
        return 9;
      case 77: // 'M'
        return 13;
      case 85: // 'U'
        return 10;
      case 86: // 'V'
        return 11;
      case 87: // 'W'
        return 23;
      case 88: // 'X'
        return 24;
      case 89: // 'Y'
        return 25;
      case 90: // 'Z'
        return 26;
      case 94: // '^'
        return 32;
      case 95: // '_'
        return 33;
    }
    
    // Unmapped keys, lowercase letters included, give Integer.MIN_VALUE.
    return Integer.MIN_VALUE;
  }
}
