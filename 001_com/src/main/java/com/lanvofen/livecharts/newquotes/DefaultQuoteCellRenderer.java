/*
 * Renders each quote-table cell as a label and returns itself. Each render call resets the
 * per-cell flags, works out the drag highlight, tooltip, text, icon, border and colors from the
 * cell, its data provider and the table properties. paint then relies on the cell and table set by
 * that call: it draws arrow icons at a fixed spot, the drag line and the status icon, stores the
 * measured width back into the cell, and clears both references. Tinted arrow icons and rendered
 * status-flag icons are cached across calls and rebuilt when their color or font changes. Two
 * inner borders draw new-high and new-low marks from the flags set during configuration.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.BrokerUtils;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class DefaultQuoteCellRenderer extends QuoteCommonCellRenderer {
	private static final LanguageManager language = LanguageManager.getInstance();
	/**
	 * Transparent 9x9 placeholder that paint swaps in while it draws an arrow itself, so the label
	 * keeps the same icon gap as the 9-pixel arrow.
	 */
	private static final Icon blankIcon = new ImageIcon(new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB));

	/**
	 * Set by each render call and cleared at the end of paint, so paint and the borders see the
	 * cell being rendered.
	 */
	protected QuoteTableModel.QuoteCell cell = null;
	protected QuoteTable table = null;
	/**
	 * True when this cell's quote row is the table's current drag target; paint then draws a
	 * three-pixel line across the top.
	 */
	private boolean draggingOver = false;
	/**
	 * Tinted arrows cached with the color they were made from; they are rebuilt only when the
	 * configured color changes, and paint recognises them by identity.
	 */
	private ArrowIconInfo upArrowInfo = null;
	private ArrowIconInfo downArrowInfo = null;
	/**
	 * Maps a status flag string to an icon of that text drawn in font and textColor;
	 * adjustIconCache empties it when either of those changes.
	 */
	private Map iconCache = new HashMap();
	private Font font = null;
	private Color textColor = null;

	protected Border defaultBorder = new EmptyBorder(0, 2, 0, 2);
	private Border alertBorder = new AlertBorder();
	/**
	 * Rebuilt whenever maxFlashCount differs from symbolBorderWidth, because SymbolBorder fixes
	 * its left inset from that count when it is constructed.
	 */
	private Border symbolBorder;
	/**
	 * The field read by AlertBorder; the status-flag branch declares a local of the same name,
	 * which does not touch this field.
	 */
	protected Color foregroundColor;
	private int symbolBorderWidth = -1;

	/**
	 * These three flags are set per render call and read by AlertBorder and SymbolBorder while
	 * painting.
	 */
	protected boolean hasNewHigh = false;
	protected boolean hasNewLow = false;
	protected boolean hasNewExtreme = false;
	/**
	 * Gates the arrow and sign highlight modes for highlighted fields; read once at construction
	 * and false when the parameter is absent.
	 */
	private boolean tickDisplayEnabled = true;
	protected boolean printFriendly;

	public DefaultQuoteCellRenderer() {
		super();
		// Opaque so the computed background fills the whole cell.
		setOpaque(true);
		LiveChartState state = LiveChartState.getInstance();
		tickDisplayEnabled = state.getBooleanParameterOrDefault("PERMISSION_TICK_DISPLAY", false);
	}

	/**
	 * Configures this label for one cell: tooltip, text and icon come first, then border, base
	 * colors, alert and flash overrides, change-based foreground, and finally the selection shade.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int column) {
		// The renderer is reused for every cell, so all per-cell state is reset before anything is
		// computed.
		ActiveField field = null;
		this.table = (QuoteTable) table;
		draggingOver = false;
		hasNewHigh = false;
		hasNewLow = false;
		hasNewExtreme = false;
		if (this.table != null) {
			QuoteTableModel quotesModel = this.table.getQuotesModel();
			draggingOver = this.table.getDraggingOverRow() == quotesModel.getQuoteCoords(row, column).row;
			// In unwrapped summary mode a quote row's drag target can match both view row 0 and
			// the last row; the table's flag picks one. For example, with the flag set only the
			// last row draws the line.
			if (draggingOver && this.table.isSummaryUnwrappedMode()) {
				if (row == 0) {
					draggingOver = !this.table.isDraggingOverRowLastInUnwrappedSummaryMode();
				} else if (quotesModel.isLastRowInSummaryUnwrappedMode(row)) {
					draggingOver = this.table.isDraggingOverRowLastInUnwrappedSummaryMode();
				}
			}
		}
		// Values that are not QuoteCells are shown as plain strings and lose their tooltip.
		cell = (value instanceof QuoteTableModel.QuoteCell ? (QuoteTableModel.QuoteCell) value : null);
		setIcon(null);
		QuoteTableProperties quoteTableProperties = this.table.getQuoteTableProperties();
		printFriendly = this.table.isPrinting() && this.table.isUsePrintFriendlyColors();
		String statusFlag = null;
		boolean selectedBlue = (cell != null) && cell.triggered;
		// The first column of each wrapped block is a symbol column; with 5 quote columns per
		// block, columns 0, 5 and 10 qualify.
		boolean symbolColumn = (this.table != null)
				&& (column % this.table.getQuotesModel().getQuoteColumnCount() == 0);
		String displayString = CommonUtils.stringOrDefault(value, "");
		// Starts from the tooltip left by the previous call; it survives only if no branch below
		// replaces it, and is dropped for null cells and for fields without a tooltip provider.
		String tooltipString = getToolTipText();

		if (cell != null) {
			field = cell.getActiveField();
			if (StandardActiveFields.getToolTipProvider(field) == null) {
				tooltipString = null;
			}

			QuotesRowDataProvider dataProvider = cell.getDataProvider();
			// For symbols the tooltip is the status text followed by one localized line for the
			// status flag, compared case-insensitively and joined with <br>.
			if (field == StandardActiveFields.symbol) {
				if (dataProvider != null) {
					tooltipString = dataProvider.getStatusText();
					statusFlag = ((String) dataProvider.getFieldValue(StandardActiveFields.actInd, quoteTableProperties));
					if ("F".equalsIgnoreCase(statusFlag)) {
						tooltipString = (CommonUtils.isEmpty((Object) tooltipString) ? "" : (tooltipString + "<br>")) + language.getText("comp.statflgs.f");
					}
					if ("X".equalsIgnoreCase(statusFlag)) {
						tooltipString = (CommonUtils.isEmpty((Object) tooltipString) ? "" : (tooltipString + "<br>")) + language.getText("comp.statflgs.x");
					}
					if ("H".equalsIgnoreCase(statusFlag)) {
						tooltipString = (CommonUtils.isEmpty((Object) tooltipString) ? "" : (tooltipString + "<br>")) + language.getText("comp.statflgs.ca.h");
					}
					if ("R".equalsIgnoreCase(statusFlag)) {
						tooltipString = (CommonUtils.isEmpty((Object) tooltipString) ? "" : (tooltipString + "<br>")) + language.getText("comp.statflgs.ca.r");
					}
				}
			} else if ((field == StandardActiveFields.buyerId) || (field == StandardActiveFields.sellerId)) {
				// Broker ids show a mapped name when BrokerUtils has one, otherwise the id itself.
				Object id = dataProvider.getFieldValue(field, quoteTableProperties);
				if (id != null) {
					tooltipString = BrokerUtils.getMappedValueOrDefault(id.toString(), id.toString());
				}
			}

			setHorizontalAlignment(QuoteUtils.getFieldAlignment(field));
			// Selecting a cell whose alert has triggered marks that alert on the cell.
			if (isSelected && selectedBlue) {
				cell.setAlertMarked(true);
			}

			hasNewHigh = cell.isNewHigh();
			hasNewLow = cell.isNewLow();
			hasNewExtreme = cell.newExtreme;

			// Comment lines are each wrapped to 400 pixels in the control font and joined with
			// <br> inside a white HTML body, while the cell text joins them with spaces. For
			// example, "a\nb" shows "a b" with a two-line tooltip.
			if (field == StandardActiveFields.userComment) {
				if (CommonUtils.isEmpty((Object) displayString)) {
					tooltipString = null;
				} else {
					String[] lines = displayString.split("\n");
					StringBuffer tooltipBuffer = new StringBuffer();
					for (String line : lines) {
						for (String finalLine : GuiUtil.wrapText(line, 400, GuiUtil.getControlFont(), table.getGraphics())) {
							tooltipBuffer.append((tooltipBuffer.length() > 0) ? "<br>" : "").append(finalLine);
						}
					}
					tooltipString = "<html><body style=\"padding:0px;background:#FFFFFF;\"><div style=\"overflow:auto;\">"
							+ tooltipBuffer
							+ "</div></body></html>";
					displayString = displayString.replaceAll("\n", " ");
				}
			} else if (hasNewHigh || hasNewLow || hasNewExtreme) {
				// Symbol columns append bold 52-week lines to the existing tooltip; if that
				// tooltip was empty the result begins with <br>. Other columns use the cell's
				// alert message instead.
				if (symbolColumn && (hasNewHigh || hasNewLow)) {
					tooltipString = CommonUtils.stringOrDefault((Object) tooltipString, "");
					if (hasNewHigh) {
						tooltipString = tooltipString + "<br><b>" + language.format3("common.newx", new Object[] { StandardActiveFields.fiftyTwoWeekHigh.getDisplayName() }) + "</b>";
					}
					if (hasNewLow) {
						tooltipString = tooltipString + "<br><b>" + language.format3("common.newx", new Object[] { StandardActiveFields.fiftyTwoWeekLow.getDisplayName() }) + "</b>";
					}
				} else {
					tooltipString = cell.getAlertMessage();
				}
			}

			// In arrow mode the tick column shows only an icon: up in positiveColor for "+", down
			// in alertColor for "-". Any other text, such as an unchanged tick, stays as it is.
			if (cell.getActiveField() == StandardActiveFields.tick) { // tick column
				if ("arrow".equals(quoteTableProperties.changeDisplayMode)) {
					if (displayString.startsWith("+")) { // tick is positive, add up arrow
						if ((null == upArrowInfo) || (!upArrowInfo.color.equals(quoteTableProperties.positiveColor))) {
							upArrowInfo = new ArrowIconInfo(ResourceManager.upArrowColoredImage.getTintedIcon(quoteTableProperties.positiveColor), quoteTableProperties.positiveColor);
						}
						displayString = "";
						setIcon(upArrowInfo.icon);
					} else if (displayString.startsWith("-")) { // tick is negative, add down arrow
						if ((null == downArrowInfo) || (!downArrowInfo.color.equals(quoteTableProperties.alertColor))) {
							downArrowInfo = new ArrowIconInfo(ResourceManager.downArrowColoredImage.getTintedIcon(quoteTableProperties.alertColor),	quoteTableProperties.alertColor);
						}
						displayString = "";
						setIcon(downArrowInfo.icon);
					}
				}
			} else if (dataProvider != null && dataProvider.isHighlighted(field)) { // one of the fields to be highlighted
				if ("arrow".equals(quoteTableProperties.highlightMode) && tickDisplayEnabled) {
					if (displayString.startsWith("+")) { // tick is positive, add up arrow
						if ((null == upArrowInfo) || (!upArrowInfo.color.equals(quoteTableProperties.positiveColor))) {
							upArrowInfo = new ArrowIconInfo(ResourceManager.upArrowColoredImage.getTintedIcon(quoteTableProperties.positiveColor), quoteTableProperties.positiveColor);
						}
						displayString = displayString.substring(1);
						setIcon(upArrowInfo.icon);
					} else if (displayString.startsWith("-")) { // tick is negative, add down arrow
						if ((null == downArrowInfo) || (!downArrowInfo.color.equals(quoteTableProperties.alertColor))) {
							downArrowInfo = new ArrowIconInfo(ResourceManager.downArrowColoredImage.getTintedIcon(quoteTableProperties.alertColor), quoteTableProperties.alertColor);
						}
						displayString = displayString.substring(1);
						setIcon(downArrowInfo.icon);
					}
				} else if ("sign".equals(quoteTableProperties.highlightMode) && tickDisplayEnabled) {
					// do nothing: keep sign
				} else if (displayString.startsWith("+") || displayString.startsWith("-")) {
					// if need to change value representation or hide highlight direction by sign,
					// remove the sign
					displayString = displayString.substring(1);
				}
			} else if (symbolColumn && !CommonUtils.isEmpty((Object) statusFlag)) { // draw status
				// The status flag is drawn as a text icon in negativeColor, or black when
				// printing, using the main component's font metrics. If there is no main
				// component, no icon is set.
				Color foregroundColor = printFriendly ? PrintUtils.black : quoteTableProperties.negativeColor;
				adjustIconCache(quoteTableProperties.plainFont, foregroundColor);
				Icon icon = null;
				final Component activeApplet = GuiUtil.getMainComponent();
				if (activeApplet != null) {
					final Graphics activeAppletGraphics = activeApplet.getGraphics();
					icon = (Icon) iconCache.get(statusFlag);
					if (icon == null) {
						FontMetrics fm = activeAppletGraphics.getFontMetrics(font);
						int height = fm.getHeight();
						// The image is exactly as wide as the flag text and one font line high,
						// with the baseline at height minus descent.
						final BufferedImage iconImage = new BufferedImage(fm.stringWidth(statusFlag), height, BufferedImage.TYPE_INT_ARGB);
						final Graphics2D gr2d2 = iconImage.createGraphics();
						gr2d2.setColor(textColor);
						gr2d2.setFont(font);
						gr2d2.drawString(statusFlag, 0, height - fm.getDescent());
						gr2d2.dispose();
						icon = new ImageIcon(iconImage);
						iconCache.put(statusFlag, icon);
					}
				}
				setIcon(icon);
			}
		} else {
			tooltipString = null;
		}

		// Plain tooltips are wrapped in HTML so that the <br> separators added above render as
		// line breaks.
		if ((tooltipString != null) && !tooltipString.startsWith("<html>")) {
			tooltipString = "<html><body>" + tooltipString + "</body></html>";
		}
		setToolTipText(tooltipString);

		setText(displayString);
		// Symbol text sits left of its status icon; other columns put the text right of the icon,
		// so arrows come before the number.
		setHorizontalTextPosition(symbolColumn ? SwingConstants.LEFT : SwingConstants.RIGHT);

		// Symbol columns get the symbol border, alert fields and headline count get the wider
		// alert border, and all other columns get the default border.
		setBorder(symbolColumn
				? getSymbolBorder()
				: (((field != null && AlertManager.alertFieldSet.contains(field))) ||(field == StandardActiveFields.headlineCount))
				? alertBorder
				: defaultBorder);

		Color foreground;
		Color background;

		if (!printFriendly) {
			CellColorProvider cellColorProvider = this.table.getCellColorProvider();
			// Neutral text is used only for symbol columns when no color provider is set; the
			// field copy lets AlertBorder match the text color.
			foreground = (symbolColumn && cellColorProvider == null) ? quoteTableProperties.neutralText : quoteTableProperties.textColor;
			foregroundColor = foreground;
			background = symbolColumn ? quoteTableProperties.neutralBackground : quoteTableProperties.background;

			if (cellColorProvider != null) {
				background = cellColorProvider.getBackground(row);
			} else if (quoteTableProperties.showGridLines	&& ((row / (((quoteTableProperties.columnBorderWidth <= 0) ? 1 : quoteTableProperties.columnBorderWidth))) % 2) == 1) {
				background = symbolColumn ? quoteTableProperties.highlightBackground : quoteTableProperties.headerBackground;
			}
		} else { // print friendly mode: black text on white
			foreground = PrintUtils.black;
			background = PrintUtils.white;

			// highlight every second row group in grey
			if ((quoteTableProperties.showGridLines
					&& ((row / (((quoteTableProperties.columnBorderWidth <= 0) ? 1 : quoteTableProperties.columnBorderWidth))) % 2) == 1)) {
				background = PrintUtils.lightGray235;
			}
		}
		if (cell != null) {
			if (!printFriendly) {
				// A triggered alert overrides both colors with the alert's color, and the field is
				// updated so the border marks use the new foreground.
				if (selectedBlue) {
					foreground = quoteTableProperties.totalsBackground;
					background = BaseAlert.getAlertColor(cell.getTriggeredCondition());
					this.foregroundColor = foreground;
				}

				int flashDirection = cell.getFlashing();
				// The flash request is consumed here and timestamped, so only one render of a
				// change blends the background toward alertColor (down) or positiveColor (up) by
				// fadeRatio.
				if (cell.isNeedFlashing() && (flashDirection == 1 || flashDirection == -1)) { // changed value, need flashing
					cell.flashTime = System.currentTimeMillis();
					cell.setNeedFlashing(false);
					switch (flashDirection) {
						case -1: // price is going down
							background = GuiUtil.blendColors(background, quoteTableProperties.alertColor, quoteTableProperties.fadeRatio);
							break;
						case 1: // price is going up
							background = GuiUtil.blendColors(background, quoteTableProperties.positiveColor, quoteTableProperties.fadeRatio);
							break;
					}
				} else if (!selectedBlue) {
					String newText=null;
					if (quoteTableProperties.changeHighlightPolicy != null) {
						newText = quoteTableProperties.changeHighlightPolicy.getChangedFieldName();
					}
					String affectedText = null;
					if (quoteTableProperties.changeHighlightPolicy != null) {
						affectedText = quoteTableProperties.changeHighlightPolicy.getAffectedFieldName();
					}
					// -2 matches no case in the switch below, so the foreground stays unchanged
					// unless a change policy assigns -1, 0 or 1.
					int precision = -2;
					if (newText != null) {
						QuotesRowDataProvider dataProvider = cell.getDataProvider();
						// Without an affected field every column is colored by the changed field's
						// precision, except symbols when retainSymbolColor is on; the tick column
						// uses its own sign instead. With an affected field, only that column is
						// colored.
						if (CommonUtils.isEmpty((Object) affectedText)) {
							if (!(symbolColumn && quoteTableProperties.retainSymbolColor)) {
								if (field == StandardActiveFields.tick) {
									if (displayString.startsWith("+")) {
										precision = 1;
									} else if (displayString.startsWith("-")) {
										precision = -1;
									} else {
										precision = 0;
									}
								} else {
									precision = dataProvider.getFieldPrecision(quoteTableProperties.changeHighlightPolicy.getChangedActiveField());
								}
							}
						} else {
							if (field == quoteTableProperties.changeHighlightPolicy.getAffectedActiveField()) {
								precision = dataProvider.getFieldPrecision(quoteTableProperties.changeHighlightPolicy.getChangedActiveField());
							}
						}
					}
					// Profit-type fields are colored by the sign of their own numeric value; zero
					// and NaN keep the base foreground.
					if ((field == StandardActiveFields.gain)
							|| (field == StandardActiveFields.profitLoss)
							|| (field == StandardActiveFields.returnPercent)
							|| (field == StandardActiveFields.marketValue)
							|| (field == StandardActiveFields.cost)
							|| (field == StandardActiveFields.todaysChange)
							|| (field == StandardActiveFields.percentTodaysChange)) {
						double numericValue = cell.getDataProvider().getNumericValue(field);
						if (!Double.isNaN(numericValue)) {
							if (numericValue > 0.0) {
								foreground = quoteTableProperties.positiveColor;
							} else if (numericValue < 0.0) {
								foreground = quoteTableProperties.alertColor;
							}
						}
					} else if ((field == StandardActiveFields.tick) && "sign".equals(quoteTableProperties.changeDisplayMode)) {
						if (displayString.startsWith("+")) {
							foreground = quoteTableProperties.positiveColor;
						} else if (displayString.startsWith("-")) {
							foreground = quoteTableProperties.alertColor;
						} else {
							foreground = quoteTableProperties.cursorColor;
						}
					} else {
						switch (precision) {
							case 0: // unchanged
								foreground = quoteTableProperties.cursorColor;
								break;
							case -1: // tick is negative
								foreground = quoteTableProperties.alertColor;
								break;
							case 1: // tick is positive
								foreground = quoteTableProperties.positiveColor;
								break;
						}
					}
				}
			}
		}
		setFont(quoteTableProperties.plainFont);
		// Selection blends the background halfway toward totalsTextColor, except when printing.
		if (isSelected && !printFriendly) {
			background = GuiUtil.blendColors(background, quoteTableProperties.totalsTextColor, 0.5f); // make half-shade for selected cell
		}
		setBackground(background);
		setForeground(foreground);

		return this;
	}

	private Border getSymbolBorder() {
		// The cached border is reused until maxFlashCount changes, because that count sets its
		// left inset.
		int width = table.getQuoteTableProperties().maxFlashCount;
		if ((null == symbolBorder) || (width != symbolBorderWidth)) {
			symbolBorder = new SymbolBorder();
			symbolBorderWidth = width;
		}
		return symbolBorder;
	}

	@Override
	public void paint(Graphics g) {
		// Draws the label, then the overlays that depend on this render's cell, and finally
		// releases the cell and table.
		boolean clear = (cell != null) && (cell.getActiveField() == StandardActiveFields.symbol);
		final Icon icon = getIcon();
		// Arrow icons are drawn by hand at x=2, centred vertically; the blank icon keeps the
		// label's layout unchanged while super.paint runs. The next render call resets the icon.
		if (upArrowInfo != null && icon == upArrowInfo.icon
				|| downArrowInfo != null && icon == downArrowInfo.icon) {
			setIcon(blankIcon); // hide original icon but want to keep it from painting something
			super.paint(g);
			g.drawImage(((ImageIcon) icon).getImage(), 2, Math.max(0, (getHeight() - 9) / 2), this);
		} else {
			super.paint(g);
		}
		int width = getWidth();
		if (draggingOver) {
			g.setColor(table.getGridColor());
			g.drawLine(0, 0, width - 1, 0);
			g.drawLine(0, 1, width - 1, 1);
			g.drawLine(0, 2, width - 1, 2);
		}
		// The row status icon is drawn near the right edge of symbol cells, but not when printing.
		if (clear && !table.isPrinting()) {
			GuiUtil.drawStatusIcon(g, width - 6, 2, cell.getRowStatus());
		}
		if (cell != null) {
			// Stores the label's preferred width plus 2 pixels on the cell.
			cell.setCellWidth(ui.getPreferredSize(this).width + 2);
		}
		// Dropping the references means paint works only right after a render call.
		cell = null;
		table = null;
	}

	// clears the status icon cache when the font or the text color changes
	private void adjustIconCache(Font newFont, Color newFontColor) {
		// A missing font or color, as on first use, also clears the cache, so icons drawn in a
		// stale style are never reused.
		if ((null == font) || (null == textColor)
				|| (!font.equals(newFont))
				|| (!textColor.equals(newFontColor))) {
			iconCache.clear();
			font = newFont;
			textColor = newFontColor;
		}
	}

	/**
	 * Pairs an icon with the color it was tinted from so the cache check can compare colors.
	 */
	private static class ArrowIconInfo {
		Icon icon;
		Color color;

		ArrowIconInfo(Icon icon, Color color) {
			this.icon = icon;
			this.color = color;
		}
	}

	/**
	 * A 6-pixel right inset leaves room for the marks drawn between argW-5 and argW-2.
	 */
	private final class AlertBorder extends EmptyBorder {
		private AlertBorder() {
			super(0, 2, 0, 6);
		}

		@Override
		public final void paintBorder(Component argC, Graphics argG, int argX, int argY, int argW, int argH) {
			// New high: two 5-pixel vertical strokes joined by a crossbar, starting one pixel
			// lower (minY 5) when the cell is taller than 12 pixels.
			if (hasNewHigh) {
				argG.setColor(printFriendly ? PrintUtils.black : foregroundColor);
				int minY = argH > 12 ? 5 : 4;
				argG.drawLine(argW - 5, minY - 4, argW - 5, minY);
				argG.drawLine(argW - 2, minY - 4, argW - 2, minY);
				argG.drawLine(argW - 4, minY - 2, argW - 3, minY - 2);
			}
			// New low: a vertical stroke with a bottom bar, ending 6 pixels above the bottom for
			// cells taller than 10 pixels, otherwise 5.
			if (hasNewLow) {
				argG.setColor(printFriendly ? PrintUtils.black : foregroundColor);
				int maxY = argH > 10 ? argH - 6 : argH - 5;
				argG.drawLine(argW - 5, maxY + 4, argW - 5, maxY);
				argG.drawLine(argW - 4, maxY + 4, argW - 2, maxY + 4);
			}
			// New extreme: the same two strokes as a new high, joined by two single diagonal
			// pixels instead of a crossbar.
			if (hasNewExtreme) {
				argG.setColor(printFriendly ? PrintUtils.black : foregroundColor);
				int minY = argH > 12 ? 5 : 4;
				argG.drawLine(argW - 5, minY - 4, argW - 5, minY);
				argG.drawLine(argW - 2, minY - 4, argW - 2, minY);
				argG.drawLine(argW - 4, minY - 3, argW - 4, minY - 3);
				argG.drawLine(argW - 3, minY - 2, argW - 3, minY - 2);
			}
		}
	}

	/**
	 * In summary mode the left inset is maxFlashCount (at least 0) plus 2, which leaves room for
	 * the flash strip; the 16-pixel right inset holds the 52-week images drawn at argW-15.
	 */
	private final class SymbolBorder extends EmptyBorder {
		private SymbolBorder() {
			super(0, (table.isSummaryMode())
					? Math.max(table.getQuoteTableProperties().maxFlashCount, 0) + 2
					: 2, 0, 16);
		}

		@Override
		public final void paintBorder(Component argC, Graphics argG, int argX, int argY, int argW, int argH) {
			QuoteTableProperties quoteTableProperties = table.getQuoteTableProperties();
			// Fills a divider-colored strip as wide as maxFlashCount down the left edge, light
			// grey when printing.
			if (table.isSummaryMode() && (quoteTableProperties.maxFlashCount > 0)) {
				argG.setColor(printFriendly ? PrintUtils.lightGray190 : quoteTableProperties.dividerColor);
				argG.fillRect(0, 0, quoteTableProperties.maxFlashCount, argH);
			}
			// 52-week images are tinted with positiveColor or alertColor, or black when printing,
			// and placed near the top or bottom edge by the same height thresholds as AlertBorder.
			if (hasNewHigh) {
				argG.drawImage(ResourceManager.high52ColoredImage.getImage(printFriendly ? PrintUtils.black : quoteTableProperties.positiveColor), argW
						- 15, (argH > 12) ? 1 : 0, null);
			}
			if (hasNewLow) {
				argG.drawImage(ResourceManager.low52ColoredImage.getImage(printFriendly ? PrintUtils.black : quoteTableProperties.alertColor), argW	- 15, (argH > 10) ? (argH - 6) : (argH - 5), null);
			}
		}
	}

}
