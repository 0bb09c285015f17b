/*
 * Panel that hosts the symbol editor's text field inside the cell. It paints the cell background
 * and border from the editor's cell dimensions, draws a localized prompt above the field and
 * places the field in the footer. Focus requests are forwarded to the text field. Key bindings
 * restart the entry on a typed character, flag Enter and cancel on Escape.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

final class MyPanel extends JPanel {

	private static final long serialVersionUID = 6111130279374795564L;
	
	private ForexCellEditor editor;
	
	MyPanel(ForexCellEditor editor) {
		super();
		this.editor = editor;
	}
	
	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D graphics2D = (Graphics2D) g;
		
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		ForexCellDimensions.Positions positions = this.editor.cellDimensions.getPositions();
		// The full bounds are cleared to the default background, matching the panel background set
		// by the editor, before the rounded cell is drawn over it.
		graphics2D.setColor(LiveChartState.getInstance().getProperties().getColor("DEFAULT_BGCOLOR"));
		graphics2D.fillRect(positions.bounds.x, positions.bounds.y,
				positions.bounds.width, positions.bounds.height);
		graphics2D.setColor(this.editor.properties.background);
		graphics2D.fillRoundRect(positions.innerBorder.x,
				positions.innerBorder.y, positions.innerBorder.width,
				positions.innerBorder.height, 8, 8);
		// The outline is drawn one pixel narrower and shorter than the fill so the stroke stays
		// inside innerBorder.
		graphics2D.setColor(this.editor.properties.cellBorderColor);
		graphics2D.drawRoundRect(positions.innerBorder.x,
				positions.innerBorder.y, positions.innerBorder.width - 1,
				positions.innerBorder.height - 1, 8, 8);
		int x = positions.footer.x + ForexCellEditor.paddingX;
		// Centers prompt and field as one block: a height of 100, font height 14, offsetY 6 and a
		// field 20 high give a prompt baseline at (100+14-6-20)/2 = 44 and the field at 50.
		int y = (this.getHeight() + GuiUtil.getFontHeight(graphics2D, this.editor.properties.font)
				- ForexCellEditor.offsetY - this.editor.textField.getHeight()) / 2;
		int width = positions.footer.width - 2 * ForexCellEditor.paddingX;
		graphics2D.setFont(this.editor.properties.font);
		graphics2D.setColor(this.editor.properties.foreground);
		graphics2D.drawString(ForexCellEditor.languageManager.getCommonText("entersymbol"), x
				+ (width - GuiUtil.getStringWidth(g, this.editor.properties.font, ForexCellEditor.languageManager
				.getCommonText("entersymbol"))) / 2, y);
		// The field is sized and placed on every paint, so it follows the footer when the cell
		// dimensions change.
		this.editor.textField.setSize(width, this.editor.textField.getHeight());
		this.editor.textField.setLocation(x, y + ForexCellEditor.offsetY);
	}
	
	@Override
	public final boolean requestFocusInWindow() {
		// The panel asks first, then the field, so the field ends up with focus and its result is
		// returned.
		super.requestFocusInWindow();
		return this.editor.textField.requestFocusInWindow();
	}

	@Override
	protected final boolean requestFocusInWindow(boolean temporary) {
		// Here the panel's own result is returned while the field is still asked for focus.
		boolean result = super.requestFocusInWindow(temporary);
		this.editor.textField.requestFocusInWindow();
		return result;
	}

	@Override
	public final void requestFocus() {
		super.requestFocus();
		this.editor.textField.requestFocus();
	}

	@Override
	public final boolean requestFocus(boolean temporary) {
		super.requestFocus(temporary);
		return this.editor.textField.requestFocus(temporary);
	}

	@Override
	protected final boolean processKeyBinding(KeyStroke keyStroke, KeyEvent
			event, int condition, boolean pressed) {
		char input = keyStroke.getKeyChar();
		// a typed symbol character starts a fresh entry in the text field
		if (!pressed && condition != JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
				&& (Character.isLetterOrDigit(input) || CommonUtils.isIdentifierChar(input)))
		{
			// The caret goes right after the typed character, before the trailing space.
			this.editor.textField.setText(String.valueOf(input) + " ");
			this.editor.textField.select(1, 1);
		}
		// Enter only marks the edit finished; the event still goes on to the normal bindings.
		if (event.getKeyCode() == KeyEvent.VK_ENTER)
			this.editor.editFinished = true;
		
		// Escape restores the original text and is consumed, skipping the other bindings.
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.editor.cancelCellEditing();
			return true;
		}
		return super.processKeyBinding(keyStroke, event, condition, pressed);
    }
}
