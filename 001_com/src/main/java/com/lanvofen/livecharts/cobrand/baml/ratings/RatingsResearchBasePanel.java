/*
 * Base for ratings and research panels: draws a flat background unless the parent's background is
 * used, and acts as both a drag source and a model listener. The constructor registers with the
 * model and installs a drag gesture recognizer. Model field updates reach refreshData only when
 * they touch a field from getRelevantFields, while plain data changes just repaint. Painting and
 * printing share fillBackground, differing only in the printing flag.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public abstract class RatingsResearchBasePanel extends JPanel implements
		RatingsResearchModel.RatingsResearchModelListener, PrinterFriendlyComponent, DndComponent {

    protected LanguageManager languageManager = LanguageManager.getInstance();
	protected RatingsResearchProperties properties;
    protected RatingsResearchModel model;

	private boolean printerFriendly;

	public RatingsResearchBasePanel(RatingsResearchModel model,
			RatingsResearchProperties properties) {

		// Null layout manager, so subclasses place their children themselves.
		super(null);

		setBorder(BorderFactory.createEmptyBorder());

		setOpaque(false);

		this.properties = properties;

        this.model = model;
		// Registration happens at construction; unregisterFromModel is the matching call that
		// stops the events.
		this.model.registerListener(this);

		DragSource newDefaultDragSource;

        (newDefaultDragSource = DragSource.getDefaultDragSource())
				.createDefaultDragGestureRecognizer(this,
                        DnDConstants.ACTION_COPY_OR_MOVE,
						SymbolDndListener.getInstance());

	}

	protected void unregisterFromModel() {
        this.model.unregisterListener(this);
	}

	protected void setProperties(LCSessionProperties properties) {
	}

	protected void paintComponent(Graphics g) {
		paintBackground(g, getWidth(), getHeight(), false);
	}

	protected void printComponent(Graphics g) {
		paintBackground(g, getWidth(), getHeight(), true);
	}

	protected void paintBackground(Graphics g, int width, int height,
			boolean printing) {
		fillBackground(g, 0, 0, width, height, printing);
	}

	protected void fillBackground(Graphics g, int x, int y, int width,
			int height, boolean printing) {
		// showSymbol serves as the use-parent-background flag; when set nothing is filled and,
		// since the panel is non-opaque, whatever lies behind it shows through.
		if (!properties.showSymbol) {
			// White is used only when printing in printer-friendly mode; screen painting always
			// uses the configured background colour.
			g
					.setColor((printing && isPrinterFriendly()) ? PrintUtils.white
							: properties.backgroundColor);
			g.fillRect(x, y, width, height);
		}
	}

	public JToolTip createToolTip() {
		return new LCToolTip();
	}

	// **************************************************
	// Printer Friendly
	// **************************************************
	public void setPrinterFriendly(boolean enabled) {
		printerFriendly = enabled;
	}

	public boolean isPrinterFriendly() {
		return printerFriendly;
	}

	protected abstract ActiveField[] getRelevantFields();

	protected abstract void refreshData();

	public final void onDataChanged() {
		repaint();
	}

	public final void onFieldsUpdated(ActiveField[] updatedFields) {
		boolean isRelevant = false;
		ActiveField[] myFields = getRelevantFields();
		// Stops at the first updated field found in getRelevantFields; for example, an update of
		// fields A and B where only B is relevant calls refreshData once.
		for (int e = 0; e < updatedFields.length && !isRelevant; e++) {
			isRelevant = (ArrayUtil.indexOfEqual(myFields, updatedFields[e]) != -1);
		}
		if (isRelevant) {
			refreshData();
		}

	}

	public Object getTransferableAt(Point location) {
		return null;
	}

	/**
	 * Stored in properties.showSymbol, which fillBackground checks on every paint.
	 */
	public void setUseParentBackground(boolean enabled) {
		properties.showSymbol = enabled;
	}

	public boolean isUseParentBackground() {
		return properties.showSymbol;
	}

}
