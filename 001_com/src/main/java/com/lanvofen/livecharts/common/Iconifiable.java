/*
 * Gives an object's normal icon and its icon for the selected state.
 */
package com.lanvofen.livecharts.common;

import javax.swing.Icon;

public interface Iconifiable
{
    Icon getIcon();
    Icon getSelectedIcon();
}
