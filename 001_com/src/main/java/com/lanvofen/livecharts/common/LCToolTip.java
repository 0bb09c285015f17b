/*
 * Tooltip that wraps each tip in an HTML body with a white background, fixed font and no line
 * wrapping, so plain text given to setTipText is shown in that style.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.common.CommonUtils;

import javax.swing.JToolTip;

public final class LCToolTip extends JToolTip
{
    public static String wrapHtml(String text)
    {
        // Text that CommonUtils.isEmpty reports as empty yields null rather than an empty HTML
        // body.
        if(!CommonUtils.isEmpty(text))
        {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("<html><body bgcolor='#FFFFFF' style='font-family:Tahoma,Verdana;font-size:11pt;white-space:nowrap;margin-left:3;margin-right:3;padding:0;'>");
            buffer.append(text);
            buffer.append("</body></html>");
            return buffer.toString();
        }
        else
        {
            return null;
        }
    }

    @Override
    public final void setTipText(String tip)
    {
        super.setTipText(wrapHtml(tip));
    }
}
