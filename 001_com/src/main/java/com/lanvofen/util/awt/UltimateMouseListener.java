package com.lanvofen.util.awt;

import java.awt.event.MouseAdapter;

/**
 * Receives every kind of mouse event (buttons, motion and wheel); a subclass overrides the ones it
 * handles and the rest do nothing.
 */
public abstract class UltimateMouseListener extends MouseAdapter
{
}
