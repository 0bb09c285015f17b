package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Color;

/**
 * ListItemColorer is a helper class that is used in List2List to colour
 * items differently depending on their type
 */

public class ListItemColorer 
{
    /**
     * Returns a colour to be associated with a list item. By default, fields
     * of type 2 get the emphasis colour and other items get none.
     * @param item Object
     * @return Color
     */
    public Color getColor(Object item)
    {
        // Any other item type gets no colour.
        if (item instanceof StandardPortfolioActiveField)
        {
            int type = ((StandardPortfolioActiveField)item).getFieldType();

            // Only field type 2 is emphasised.
            if (type == 2)
            {
                return LCProperties.getInstance().getColor("UI_EMPH_FG");
            }

        }
        // Null leaves the renderer's default foreground; both List2List renderers check for it.
        return null;
    }

    public ListItemColorer(ActiveFieldSelectionDialog activeFieldSelectionDialog)
    {
    }

}
