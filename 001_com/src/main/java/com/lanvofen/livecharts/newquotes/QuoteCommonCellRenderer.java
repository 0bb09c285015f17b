/*
 * Empty DefaultTableCellRenderer subclass that serves as the shared quote renderer base.
 */
package com.lanvofen.livecharts.newquotes;

import javax.swing.table.DefaultTableCellRenderer;

public class QuoteCommonCellRenderer extends DefaultTableCellRenderer
{
}
