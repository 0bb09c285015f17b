package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.VerticalScaleMath;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ThickLine;
import com.lanvofen.util.awt.VerticalDivider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A <code>VerticalScaleControl</code> is displayed beside a graph, with the
 * minimum and maximum price at its bottom and top edges. Interim price levels
 * appear at regular intervals. Typically, the area covered by the
 * <code>VerticalScaleControl</code> corresponds to the same price range as the
 * graph plot beside it.
 */
public final class VerticalScaleControl extends ChameleonPanel implements
		FormatDefinitionUpdateListener, RenderingContext, Selectable, YCoordinateMapper, ComponentListener, MouseListener {

	//// Static Constants

	private static final double					LN_10				= Math.log(10);

	//// Static Variables

	private static LiveFormatDef						relativeStrengthFormat = new DefaultFormatDef();

	//// Variables

	//// parents

		private ChartSpace                  chartSpace;

		private Layer                       layer;

		//// range

			private double                      minPrice;

			private double                      maxPrice;

			private boolean                     logarithmic			= false;

		//// appearance

			private int                         topMargin			= 8;

			private int                         bottomMargin		= 8;

			/**
			 * Integer.MIN_VALUE means no labels have been measured yet.
			 */
			private int                         cachedLabelWidth	= Integer.MIN_VALUE;

			private FastVector                  priceLevels = new FastVector();

			private PriceLevel                  currentPriceLevel = null;

		//// observers

			private FastVector                  observers = new FastVector();

	//// Format definitions used in formatting scale values

		private LiveFormatDef							defaultFormatDef = new DefaultFormatDef();

		private LiveFormatDef							formatDefinition = defaultFormatDef;

		private boolean									autoScale			= true;

	//// data providers

		private FastVector							dataProviders = new FastVector();

	//// Format Nodes

		private FastVector							formatNodes = new FastVector();

	//// Batch

		private int                         batchDepth			= 0;

		/**
		 * 0 means nothing is pending, 0x01 means auto scale to data, and 0x02 means apply
		 * pendingMin/pendingMax.
		 */
		private int                         pendingAction		= 0;

		private double                      pendingMin;

		private double                      pendingMax;

	//// formatting

		private SeparatorEnum					separator			= SeparatorEnum.COMMA;

		private boolean                     ornamentsDisplayed = true;

		private int                         gridDensityMultiplier	= 1;

	//// Cached rendering context

		private VerticalScaleRenderingContext		cachedRenderingContext;

		/**
		 * Double.MIN_VALUE is the smallest positive double, not the most negative one. It marks
		 * "no tracked value", so that exact value can never be shown. The tracked value is drawn
		 * only in the onscreen context.
		 */
		private double                      trackedValue		= Double.MIN_VALUE;

	//// state

		private boolean                     rendered				= false;

	//// Created the VerticalScaleControl to be used on the left or right

		private int										placement;

	//// An override to force symmetrical

		private boolean symmetrical = false;

	//// store fixed upper and lower bounds if any

		private double										fixedMin = Double.NEGATIVE_INFINITY;

		/**
		 * NEGATIVE_INFINITY means no fixed bound, for both fixedMin and fixedMax.
		 */
		private double										fixedMax = Double.NEGATIVE_INFINITY;

	//// Use a fixed format

		private boolean									useFixedFormat = false;

	//// separator color

		private Color										separatorColor = Color.black;

	//// highlight color

		private Color										highlightColor = Color.yellow;

	//// full precision

		private boolean									fullPrecision = true;

	//// symbol value marker

		private int											symbolValueMarker = 1;

	//// study value marker

		private int											studyValueMarker = 1;

	//// Class constants

		static private final double							LOG10_2		= Math.log10(2);

		static private final double							LOG10_5		= Math.log10(5);

	//// was the scale auto-adjusted to show the last data visible?

		private boolean										lastScaledToVisible = true;

		private boolean										studyScale = false;

	//// Constructors

		public VerticalScaleControl() {
			this(0);
		}

		public VerticalScaleControl(int placement) {
			this(placement, Double.NEGATIVE_INFINITY);
		}

		public VerticalScaleControl(int placement, double fixedMin) {
			this(placement, fixedMin, Double.NEGATIVE_INFINITY);
		}

		public VerticalScaleControl(int placement, double fixedMin, double fixedMax) {
			addComponentListener(this);
			addMouseListener(this);

			if (Debug.assertsEnabled) {
				Debug.assertTrue(formatDefinition.getFormatDefinition() != null);
			}
			// logarithmic is still false here, so the initial range is always 0..100.
			minPrice = (logarithmic ? 10 : 0);
			maxPrice = 100;

			formatDefinition.addFormatDefinitionUpdateListener(this);

			//// store placement

				this.placement = placement;

			//// store fixed min and max

				this.fixedMin = fixedMin;

				this.fixedMax = fixedMax;
		}

	@Override
	public final void refresh() {

		//// get graphics

			Graphics g;

			if ((g = getGraphics()) != null) {

				//// get metrics

					FontMetrics fm = getGraphics().getFontMetrics();

					// The top margin is half the ascent, so the top label fits. The bottom margin
					// also adds the descent.
					topMargin = fm.getAscent() / 2 + 1;

					updateTopMargin();

					bottomMargin = fm.getAscent() / 2 + fm.getDescent() + 1;

				//// dispose

					g.dispose();
			}

		//// call super

			super.refresh();
	}

	public final void mouseClicked(MouseEvent e) {

		//// if clicked on a price level

			if (getPriceLevelAt(e.getY()) != null) {
				// A click on a price level does not select the scale or open the popup.
				return;
			}

		//// right click?

			boolean rightClick = (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3);

		//// select this scale

			getChartSpace().selectObject(this);

		//// popup a menu?

			if (rightClick) {

				//// ask chart space to popup a menu over the selected item

					getChartSpace().showContextMenu(e);
			}
	}

	public final void mousePressed(MouseEvent e) {
		layer.getLayerGroup().requestFocus();
	}

	public final void mouseReleased(MouseEvent e) {
	}

	public final void mouseEntered(MouseEvent e) {

	}

	public final void mouseExited(MouseEvent e) {

	}

	//// Selectable implementation

		/**
		 * Returns the ChartSpace to which this VerticalScaleControl belongs.
		 */
		public final ChartSpace getChartSpace() {
			return chartSpace;
		} //// getChartSpace()

		/**
		 * Returns the Layer to which this VerticalScaleControl belongs.
		 */
		public final Layer getLayer() {
			return layer;
		} //// getLayer()

	/**
	 * Repaints only if the chart space is set and is auto repainting.
	 */
	@Override
	public final void repaint2() {
		if (chartSpace != null && chartSpace.getAutoRepaint()) {
			super.repaint2();
		}
	}

	/**
	 * Returns the minimum price being displayed by the vertical scale control.
	 */
	public final double getMinPrice() {
		return minPrice;
	}

	/**
	 * Returns the maximum price being displayed by the vertical scale control.
	 */
	public final double getMaxPrice() {
		return maxPrice;
	}

	/**
	 * Forces the scale to be symmetrical.
	 */
	public final void setSymmetrical(boolean symmetrical) {
		this.symmetrical = symmetrical;
	}

	/**
	 * Forces the vertical scale to use a fixed format.
	 */
	public final void enableFixedFormat(boolean value) {
		this.useFixedFormat = value;
	}

	/**
	 * Adds a listener for scale change notifications. All listeners are
	 * notified when the range changes.
	 */
	public final void addObserver(VerticalScaleObserver subscriber) {

		//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(subscriber != null);
			}

		//// add to collection

			observers.add(subscriber);
	}

	/**
	 * Removes a listener for scale change notifications.
	 */
	public final void removeObserver(VerticalScaleObserver subscriber) {

		//// asserts

			if (Debug.assertsEnabled) {
				Debug.assertTrue(subscriber != null);
				Debug.assertTrue(observers.contains(subscriber));
			}

		//// remove from collection

			observers.remove(subscriber);
	}

	// --------------------------------------------------------------------------------
	// Drawing
	// --------------------------------------------------------------------------------

	/**
	 * Paints the <code>VerticalScaleControl</code> for onscreen drawing.
	 */
	@Override
	public final void paint(Graphics g) {
		paintScale(
				g,
				layer.getTimeScale(),
				this,
				layer.getTimeScale().getCurrentRenderingContext(),
				getCurrentRenderingContext());
	}

	/**
	 * Paints fit to specified graphics context/size.
	 */
	public final void paintToPrinter(Graphics g, Dimension timeScaleSize, Dimension verticalScaleSize, boolean black) {

		//// paint

			paintScale(g, new PrintingXCoordinateMapper(layer, timeScaleSize), new PrintingYCoordinateMapper(this, verticalScaleSize), new TimeScaleRenderingContext(layer.getTimeScale(), new BaseRenderingContext(g, timeScaleSize,
					black)), new VerticalScaleRenderingContext(this, new BaseRenderingContext(g, verticalScaleSize, black)));
	}

	//// helper paint method used for printing and onscreen rendering

		private void paintScale(Graphics g, XCoordinateMapper xcm, YCoordinateMapper ycm, TimeScaleRenderingContext tRC, VerticalScaleRenderingContext vRC) {

			//// mark as not rendered

				rendered = false;

			//// auto scale

				double min = 0;

				double max = 0;

				// When printing with auto scale on, the range is fitted to the printed time range
				// and the onscreen range is put back at the end of paintScale.
				if (getAutoScale() && vRC.isPrinting()) {
					//// store values

						min = minPrice;

						max = maxPrice;

					autoScaleToVisible(tRC, xcm, false);
				} //// ~if

			//// compute the number of displayed prices (and thus ticks)

				computeTicks(vRC);

			//// color

				Color foreground = vRC.isPrinterFriendlyPrinting() ? PrintUtils.PRINT_FOREGROUND : getForeground();

				Color background = tRC.isPrinterFriendlyPrinting() ? PrintUtils.PRINT_BACKGROUND : getBackground();

				Color colorSeparatorLine = tRC.isPrinterFriendlyPrinting() ? PrintUtils.PRINT_LINE : separatorColor;

			//// Enable antialiasing for better drawing

				Graphics2D g2 = (Graphics2D) g;

				Object oldAntialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

				Object oldTextAntialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);

				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				GuiUtil.setActiveTextAntialiasing(g2);

			//// get size

				Dimension size = vRC.getSize();

			//// draw background chameleon

				try {
					chartSpace.getBackgroundPainter().paint(g, getRealPanel(), chartSpace, vRC.getRenderingContext());
				} catch (Exception e) {
					if (Debug.assertsEnabled) {
						Debug.logUnwrapped(e);
					}
				}

			//// draw separation line

				if (separator == SeparatorEnum.COMMA) {
					if (placement == 1) {
						g.setColor(colorSeparatorLine);
						g.drawLine(size.width - 1, 0, size.width - 1, size.height);
					} else {
						g.setColor(colorSeparatorLine);
						g.drawLine(0, 0, 0, size.height);
					}
				} else if (separator == SeparatorEnum.SEMICOLON) {
					if (placement == 1) {
						g.setColor(colorSeparatorLine);

						VerticalDivider.drawDivider(g, size.width - 1, 0, size.height);
					} else {
						g.setColor(colorSeparatorLine);

						VerticalDivider.drawDivider(g, 0, 0, size.height);
					}
				}

				//// draw numbers

					g.setColor(foreground);

					FontMetrics fm = vRC.getFontMetrics();

					int halfsie = fm.getAscent() / 2;

					int x = getSeparatorWidth() + fm.charWidth('0') / 2;

					FormatDefinition format;

					if (useFixedFormat) {
						format = new FormatDefinition(0, 1, 1, true);
					} else {
						format = getFormatDefinition().getFormatDefinition();
					}
					format.setFullPrecision(fullPrecision);

					int xText = 1 + fm.charWidth('0') + getSeparatorWidth();

					int maxWidth = 0;

					int width = computeWidth(fm);

					for (int i = 0; i < vRC.getNumDisplayedPrices(); i++) {
						double price = vRC.getDisplayedPrice(i);

						int y = toYCoordinate(price, vRC);

						String text;

						text = format.formatWithFallback(price, fullPrecision);

						int curWidth = fm.stringWidth(text) + xText;

						// With placement 1, x ends up holding the last label's position. The
						// ornament, tracked value and price level code below draws from that x.
						if (placement == 1) {
							// right-align the price label
							x = width - curWidth;
						}

						g.drawString(text, x, y + halfsie);

						if (curWidth > maxWidth) {
							maxWidth = curWidth;
						}
					}

					//// check for resize

						if (cachedLabelWidth == Integer.MIN_VALUE) {

							//// do an initial set

								cachedLabelWidth = maxWidth;

								// The first paint stores the width, and the chart space is
								// notified so its layout can size the scale.
								chartSpace.notifyListenersUpdated();
						} else {

							//// keep the cached width unless the labels grew or shrank by more than 20%

								if (maxWidth <= cachedLabelWidth && !(cachedLabelWidth * 0.8f > maxWidth)) {
									// With a cached width of 60, a new width of 55 keeps 60. A
									// width of 47 (below 48, i.e. 80%) shrinks it, and 62 grows
									// it; both of those notify.
									maxWidth = cachedLabelWidth;
								}

								//// if sizes do not match, notify listeners

									if (cachedLabelWidth != maxWidth) {

										//// store max width

											cachedLabelWidth = maxWidth;

										//// notify listeners of change

											chartSpace.notifyListenersUpdated();
									}
						}

				//// draw all ornaments

					//// check if ornaments are enabled for display

						if (ornamentsDisplayed) {

							//// iterate through data providers

								int numDataProviders = dataProviders.size();

								for (int i = 0; i < numDataProviders; i++) {

									//// get provider

										VerticalScaleDataProvider dataProvider = (VerticalScaleDataProvider) dataProviders.get(i);

									//// get ornaments

										Enumeration ornaments = dataProvider.getOrnaments();

										while (ornaments.hasMoreElements()) {

											// get ornament

												VerticalScaleOrnament ornament = (VerticalScaleOrnament) ornaments.nextElement();

											//// get the width of this ornament

												int ornamentWidth = (ornament.measureWidth(g, tRC, xcm, ycm));

												int deltaX = 0;

											//// get additional offset on a right placed scale when not in relative strength

												if (!vRC.getRenderingContext().isPrinting() && !layer.isRelativeStrength() && placement == 1 && ornamentWidth != 0) {
													// On a right-placed onscreen scale, an ornament
													// wider than the label text area is shifted left by
													// the excess.
													int knownWidthText = (cachedLabelWidth - xText);

													if (ornamentWidth > knownWidthText) {
														deltaX = ornamentWidth - knownWidthText;
													}
												}

											//// draw ornament

												ornament.draw(g, tRC, xcm, ycm, size.width, x - deltaX);
										}
								}
						}

				//// chart tool

					if (!vRC.isPrinting()) {
						if (chartSpace.getChartTool() != null) {
							chartSpace.getChartTool();
						}
					}

				//// draw tracked value

					if (vRC == getCurrentRenderingContext() && trackedValue != Double.MIN_VALUE) {
						int trackedValueY = toYCoordinate(trackedValue, vRC);

						int height = fm.getHeight();

						int trackedValueX = (placement == 1) ? 2 : x - 1;

						int trackedValueWidth = getSize().width - 6;

						int trackedValueHeight = height;

						int trackedValueY0 = trackedValueY - trackedValueHeight / 2;

						String valueString = format.formatWithFallback(trackedValue, fullPrecision);

						int trackedValueLabelX = (placement == 1) ? trackedValueWidth - fm.stringWidth(valueString) : x + 1;

						g.setColor(background);
						g.fillRect(trackedValueX, trackedValueY0, trackedValueWidth, trackedValueHeight);
						g.setColor(foreground);
						g.drawString(valueString, trackedValueLabelX, trackedValueY + halfsie);
						g.drawRect(trackedValueX, trackedValueY0, trackedValueWidth, trackedValueHeight);
					}

				//// draw price levels

					//// check if price levels exist

						if (priceLevels.size() > 0) {

							//// step through price levels

								for (int i = 0; i < priceLevels.size(); i++) {

									//// get price level

										PriceLevel level = (PriceLevel) priceLevels.elementAt(i);

									//// get y value

										int levelY = toYCoordinate(level.getValue(), vRC);

									//// compute height

										int height = fm.getHeight();

									//// compute bounds

										Rectangle levelBounds = new Rectangle(x - 1, levelY - height / 2, getSize().width - 4, height);

									//// store bounds

										level.setBounds(levelBounds);

									//// fill rect with background color

										g.setColor(background);

										g.fillRect(levelBounds.x, levelBounds.y, levelBounds.width, levelBounds.height);

									//// draw levels

										g.setColor(vRC.isPrinterFriendlyPrinting() ? PrintUtils.PRINT_FOREGROUND : level.getColor());

										g.drawRect(levelBounds.x, levelBounds.y, levelBounds.width, levelBounds.height);

										g.drawString(format.formatWithFallback(level.getValue(), fullPrecision), levelBounds.x + 2, levelY + halfsie);
								}
						}

				//// draw highlight if necessary

					if (!vRC.isPrinting()) {
						if (getChartSpace().getSelectedObject() == this) {
							g.setColor(getHighlightColor());

							ThickLine.drawThickLine(g, (placement == 0) ? 2 : 1, 1, size.width - 1, size.height, 2);

							g.setColor(foreground);
						}
					}

				//// restore the range that was in place before printing

					if (getAutoScale() && vRC.isPrinting()) {
						// setRangeRaw restores the saved values exactly, bypassing fixed bounds,
						// symmetry and clamping.
						setRangeRaw(min, max, false);
					}

				//// restore anti-aliasing

					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAntialiasing);

				//// mark as rendered

					rendered = true;
		}

	// --------------------------------------------------------------------------------
	// Price levels
	// --------------------------------------------------------------------------------

	/**
	 * Adds a price level at the specified y coordinate. The price level is set
	 * to the price corresponding to the specified y coordinate.
	 */
	public final void addPriceLevelAt(int y) {
		attachPriceLevel(new PriceLevel(getPriceAtY(y)));
	}

	/**
	 * Adds a price level with the price value corresponding to the given
	 * string.
	 */
	public final void addPriceLevel(String valueString) {
		attachPriceLevel(new PriceLevel(valueString));
	}

	/**
	 * Creates a price level from the given value string.
	 */
	public static PriceLevel createPriceLevel(String valueString) {
		return new PriceLevel(valueString);
	}

	/**
	 * Attaches the given price level, computing its bounds on the scale and
	 * attaching it to the layer.
	 */
	private void attachPriceLevel(PriceLevel priceLevel) {
		if (Debug.assertsEnabled) { Debug.requireTrue(priceLevel != null); }

		//// state

			VerticalScaleRenderingContext vRC = getCurrentRenderingContext();

		//// get font metrics

			FontMetrics fm = vRC.getFontMetrics();

		//// store initial x

			int x = getSeparatorWidth() + fm.charWidth('0') / 2;

		//// get y value

			int levelY = toYCoordinate(priceLevel.getValue(), vRC);

		//// compute height

			int height = fm.getHeight();

		//// compute bounds

			Rectangle levelBounds = new Rectangle(x - 1, levelY - height / 2, getSize().width - 4, height);

		//// store bounds

			priceLevel.setBounds(levelBounds);

		//// add to our collection

			priceLevels.addElement(priceLevel);

		//// attach to layer

			priceLevel.attachToLayer(layer);

		//// invalidate

			layer.invalidate();

		//// set current price level

			currentPriceLevel = priceLevel;
	} //// ~attachPriceLevel

	/**
	 * Removes the given price level, detaching it from its layer.
	 */
	public final void removePriceLevel(PriceLevel priceLevel) {
		priceLevel.detachFromLayer();
		forgetPriceLevel(priceLevel);
	}

	/**
	 * Removes the given price level from the internal collection of price
	 * levels without detaching it, and clears the current price level.
	 * @param priceLevel to forget
	 */
	public final void forgetPriceLevel(PriceLevel priceLevel) {
		priceLevels.removeElement(priceLevel);
		currentPriceLevel = null;
	}

	/**
	 * Detaches all price levels.
	 */
	public final void removeAllPriceLevels() {
		// This loop ends only if detachFromLayer removes the level from priceLevels.
		while (priceLevels.size() > 0) {
			((PriceLevel) priceLevels.lastElement()).detachFromLayer();
		}
	}

	/**
	 * Moves the specified price level to the given y coordinate, kept within
	 * the bounds of the scale.
	 */
	public final void movePriceLevel(PriceLevel priceLevel, int y) {

		//// get bounds

			Rectangle bounds = priceLevel.getBounds();

		//// check bottom bounds

			if (y + bounds.height / 2 + 2 > getBounds().height) {
				// The label box is kept inside the component, with 2 px extra at the bottom and
				// its centre at least half a height from the top.
				y = getBounds().height - bounds.height / 2 - 2;
			}

		//// check top bounds
			else if (y - bounds.height / 2 < 0) {
				y = bounds.height / 2;
			}

		//// set level

			priceLevel.setValue(getPriceAtY(y));
	} //// ~movePriceLevel

	/**
	 * Returns the current list of price levels.
	 */
	public final FastVector getPriceLevels() {
		return priceLevels;
	}

	/**
	 * Sets the list of price levels. This method clears the current price
	 * levels collection first.
	 */
	public final void setPriceLevels(FastVector priceLevels) {
		if (Debug.assertsEnabled) { Debug.requireTrue(priceLevels != null); }

		// Passing the vector returned by getPriceLevels leaves the list empty, since it is cleared
		// before the loop reads it.
		this.priceLevels.clear();

		for (int i = 0; i < priceLevels.size(); i++)
			attachPriceLevel(((PriceLevel) priceLevels.elementAt(i)));
	}

	/**
	 * Returns the price level displayed at the specified y coordinate.
	 * @param y 	The y coordinate to test for a price level
	 * @return 	The price level at the given y coordinate. Returns null if there is no
	 *          	price level at the coordinate.
	 */
	public final PriceLevel getPriceLevelAt(int y) {

		//// step through price levels

			for (int i = 0; i < priceLevels.size(); i++) {
				//// get price level

					PriceLevel level = (PriceLevel) priceLevels.elementAt(i);

				//// get bounds

					Rectangle bounds = level.getBounds();

				//// compare bounds to (x, y)

					if (bounds.contains(bounds.x, y)) {
						// Only y is tested (the bounds' own x is passed), so a level is hit across
						// the full width. The first match in list order wins. Bounds are
						// recomputed on each paint.
						return level;
					}
			}

			return null;
	} //// ~getPriceLevelAt

	/**
	 * Returns current price level or null if none.
	 */
	public final PriceLevel getCurrentPriceLevel() {
		return currentPriceLevel;
	}

	/**
	 * Sets current price level.
	 */
	public final void setCurrentPriceLevel(PriceLevel value) {
		if (Debug.assertsEnabled) { Debug.requireTrue(value != null); }

		currentPriceLevel = value;
	}

	/**
	 * Scroll the vertical scale up or down by the specified vertical distance,
	 * in pixels. Positive distances move the price range upwards.
	 */
	public final void scrollBy(int y) {
		if (autoScale) {
			return;
		}
		// This converts pixels to price, e.g. a range of 100 over 200 px scrolled 10 px moves both
		// ends by 5.
		double prob = (maxPrice - minPrice) * (double) y / (double) getSize().height;

		double min = minPrice + prob;

		double max = maxPrice + prob;

		applyScale(min, max, true);
	}

	/**
	 * Gets the format definition used for formatting price values for this
	 * graph.
	 */
	public final LiveFormatDef getFormatDefinition() {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(formatDefinition.getFormatDefinition() != null);
		}

	// When the layer is in relative strength mode, a separate format definition is used.

		if (layer.isRelativeStrength()) {
			// Relative strength uses one format definition shared by all instances, ahead of any
			// format node.
			return relativeStrengthFormat;
		}

		return formatDefinition;
	}

	/**
	 * Gets the y coordinate for the given price.
	 */
	public final int toYCoordinate(double price) {
		return (logarithmic) ? VerticalScaleMath.logValueToY(price, minPrice, maxPrice, getTopMargin(), bottomMargin, getSize().height) : VerticalScaleMath.linearValueToY(price, minPrice, maxPrice, getTopMargin(), bottomMargin, getSize().height);
	} //// toYCoordinate

	public final int mapToY(double price) {
		return toYCoordinate(price);
	}

	//// Names the chart's other classes call these operations by

	/**
	 * Fits the range to the data visible on the layer's time scale (to all data without a
	 * layer), and repaints with ticks for the new range.
	 */
	public final void scaleToVisibleData() {
		if (layer == null) {
			autoScaleToData();
			return;
		}
		TimeScaleControl timeScale = layer.getTimeScale();
		autoScaleToVisible(timeScale.getCurrentRenderingContext(), timeScale, false);
		invalidateRenderingContext();
		notifyScaleChanged();
		repaint2();
	}

	/**
	 * Recomputes the ticks after the chart properties changed, refitting an automatic scale.
	 */
	public final void refreshScale() {
		invalidateRenderingContext();
		if (autoScale) {
			autoScaleToData();
		}
		repaint2();
	}

	/**
	 * Drops the automatic range and the ticks, so that the next setAutoScale(true) fits the data
	 * again (the values change meaning when relative strength is switched).
	 */
	public final void resetScale() {
		autoScale = false;
		lastScaledToVisible = false;
		invalidateRenderingContext();
	}

	/**
	 * Lays the scale out again after a scale before it in its group was removed.
	 */
	final void updatePosition() {
		invalidateRenderingContext();
		repaint2();
	}

	/**
	 * Dragging a chart moves an automatic scale by hand: the range is held until setAutoScale(true).
	 */
	public final void beginDrag() {
		autoScale = false;
	}

	/**
	 * Marks the scale as the scale of a study (not of a symbol's prices).
	 */
	public final void setStudyScale(boolean studyScale) {
		this.studyScale = studyScale;
	}

	public final boolean isStudyScale() {
		return studyScale;
	}

	/**
	 * Creates a scale object of the named kind at the middle of the scale; "PriceLevel" is the
	 * only kind.
	 */
	public final void createScaleObject(String kind) {
		if (!"PriceLevel".equals(kind)) {
			throw new IllegalArgumentException("Unknown scale object: " + kind);
		}
		addPriceLevelAt(getSize().height / 2);
	}

	/**
	 * Moves the range up by a tenth of the height.
	 */
	public final void shiftUp() {
		scrollBy(getSize().height / 10);
	}

	public final void shiftDown() {
		scrollBy(-getSize().height / 10);
	}

	/**
	 * Makes the price level at y the current one, adding a level at y when there is none.
	 */
	public final void updateCurrentPriceLevel(int y) {
		PriceLevel level = getPriceLevelAt(y);
		if (level == null) {
			addPriceLevelAt(y);
		}
		else {
			setCurrentPriceLevel(level);
		}
	}

	/**
	 * Gets the y coordinate for the given price. Uses the specified rendering
	 * context instead of the current rendering context.
	 */
	private int toYCoordinate(double price, VerticalScaleRenderingContext vRC) {
		// Height comes from the given context, so printing maps onto the printed size while still
		// using the onscreen margins.
		return (logarithmic) ? VerticalScaleMath.logValueToY(price, minPrice, maxPrice, getTopMargin(), bottomMargin, vRC.getSize().height) : VerticalScaleMath.linearValueToY(price, minPrice, maxPrice, getTopMargin(), bottomMargin, vRC.getSize().height);
	}

	/**
	 * Sets a new price scale range. This will update the display, and notify
	 * any VerticalScaleControl subscribers of the change.
	 */
	public final void setScale(double min, double max) {
		applyScale(min, max, true);
	}

	/**
	 * Applies a new price scale range.
	 */
	private void applyScale(double min, double max, boolean repaint) {
		if (Debug.assertsEnabled) { Debug.assertTrue(Double.isNaN(min) == Double.isNaN(max)); }

		lastScaledToVisible = false;

	// handle batching cases

		if (batchDepth > 0) {
			// Inside a batch only the latest request is kept, and it replaces a pending auto
			// scale.
			pendingAction = 0x02;
			pendingMin = min;
			pendingMax = max;
			return;
		}

	// Make sure we dont apply NaN scale changes.
	// These indicate that the data provider has no max and min to report

		if (Double.isNaN(min))
			return;

		// A zero-width request keeps the current width. If the value is outside the current range,
		// the range is centred on it, e.g. 0..100 with value 150 becomes 100..200.
		if (min == max) {

			//// store min and max

				double oldMin = min, oldMax = max;

			//// if the value is already within range, then don't do anything

				if (minPrice <= min && min <= maxPrice) {
					return;
				}

			//// else center the existing range width around the value

				min = oldMin - (maxPrice - minPrice) / 2.0;

				max = oldMax + (maxPrice - minPrice) / 2.0;
		}
		// Spans under 1e-5 are widened to mid ± 5e-6, so that min < max holds below.
		if (max - min < 1e-05) {
			double mid = (max + min) / 2;
			max = mid + 5e-06;
			min = mid - 5e-06;
		}
		// Both ends are clamped to ±1e13 (100e9 * 100). A window lying wholly past a limit is
		// shifted back by its overflow and clamped again.
		if (max > 100e9 * 100) {
			//// compute the overflow

				double overflow = (max - 100e9 * 100);

			//// set max to MAX

				max = 100e9 * 100;

			//// move window down

				if (min >= 100e9 * 100) {
					min = 100e9 * 100 - overflow;

					if (min < -100e9 * 100) {
						min = -100e9 * 100;
					}
				}
		}
		if (min < -100e9 * 100) {
			//// compute the overflow

				double overflow = (-100e9 * 100 - min);

			//// set min to MIN

				min = -100e9 * 100;

			//// move window up

				if (max < -100e9 * 100) {
					max = overflow + -100e9 * 100;

					if (max > 100e9 * 100) {
						max = 100e9 * 100;
					}
				}
		}
		// Values equal to the current range return here, so observers are not notified and no
		// repaint happens.
		if (minPrice == min && maxPrice == max) {
			return;
		}
		if (Debug.assertsEnabled) {
			Debug.assertTrue(min < max);
		}

		//// If a fixed min and max are set, then we must force them here while auto scaling

			if (autoScale && fixedMin != Double.NEGATIVE_INFINITY) {
				// Fixed bounds apply only while auto scaling; an explicit scale set with auto
				// scale off ignores them.
				minPrice = fixedMin;
			} else {
				minPrice = min;
			}

		// with only a fixed min, the upper range is 1.5 * max

			if (autoScale && fixedMax != Double.NEGATIVE_INFINITY) {
				maxPrice = fixedMax;
			} else if (autoScale && fixedMin != Double.NEGATIVE_INFINITY) {
				// For example, a data max of 80 with only a fixed min gives an upper bound of 120.
				maxPrice = max * 1.5;
			} else {
				maxPrice = max;
			}

		// make the range symmetrical around zero if requested

			if (autoScale && symmetrical) {
				// Symmetry applies only when the range already spans zero, e.g. -3..10 becomes
				// -10..10.
				if (maxPrice >= 0.0 && minPrice <= 0.0) {
					double absMaxValue = Math.abs(maxPrice);

					double absMinValue = Math.abs(minPrice);
					maxPrice = Math.max(absMaxValue, absMinValue);
					// The half-range is at least 1, so -0.2..0.5 becomes -1..1.
					maxPrice = Math.max(maxPrice, 1.0);

					minPrice = -maxPrice;
				}
		}
		// With repaint false, as when called from the printing paint path, the range changes
		// without invalidation, observer notification or repaint.
		if (repaint) {
			invalidateRenderingContext();

			notifyScaleChanged(); // notify any subscribers

			repaint2();
		}
	} //// ~applyScale()

	/**
	 * Sets the displayed range minimum and maximum price values, overriding the
	 * fixed range provided at construction (if there is one). The
	 * <code>setScale</code> method should be used instead of this method in
	 * most cases.
	 */
	public final void setRangeRaw(double minPrice, double maxPrice, boolean repaint) {
		this.minPrice = minPrice;
		this.maxPrice = maxPrice;
	}

	/**
	 * Returns whether the vertical scale uses a logarithmic scale.
	 * 
	 * @see #setLogarithmic
	 */
	public final boolean isLogarithmic() {
		return logarithmic;
	}

	/**
	 * Sets whether to use a logarithmic scale.
	 * 
	 * @see #isLogarithmic
	 */
	public final void setLogarithmic(boolean logarithmic) {
		if (this.logarithmic != logarithmic) {
			this.logarithmic = logarithmic;

			invalidateRenderingContext();
			notifyScaleChanged();
			repaint2();
		}
	}

	public final void componentResized(ComponentEvent e) {
		// Once the context is null, invalidateRenderingContext does nothing, and the next
		// getCurrentRenderingContext builds a fresh one for the new size.
		cachedRenderingContext = null;

		invalidateRenderingContext();
		notifyScaleChanged();
	}

	public final void componentShown(ComponentEvent e) {
		invalidateRenderingContext();
		cachedRenderingContext = null;
		notifyScaleChanged();
	}

	public final void componentMoved(ComponentEvent e) {
	}

	public final void componentHidden(ComponentEvent e) {
	}

	// --------------------------------------------------------------------------------
	// Displayed prices
	// --------------------------------------------------------------------------------

	/**
	 * Gets the displayed prices on the vertical scales.
	 */
	final double[] getDisplayedPrices() {
		return getDisplayedPrices(getCurrentRenderingContext());
	}

	/**
	 * Gets the displayed prices on the vertical scales. Uses the specified
	 * rendering context for the calculation, instead of the current rendering
	 * context (which is used by the no-argument version of this method).
	 */
	final double[] getDisplayedPrices(VerticalScaleRenderingContext vRC) {
		// Ticks are computed on demand, so these getters are valid before the first paint.
		computeTicks(vRC);
		return vRC.getDisplayedPrices();
	}

	/**
	 * Gets the number of displayed prices on the vertical scales.
	 */
	final int getNumDisplayedPrices() {
		return getNumDisplayedPrices(getCurrentRenderingContext());
	}

	/**
	 * Gets the number of displayed prices on the vertical scales. Uses the
	 * specified rendering context for the calculation, instead of the current
	 * rendering context (which is used by the no-argument version of this
	 * method).
	 */
	final int getNumDisplayedPrices(VerticalScaleRenderingContext vRC) {
		computeTicks(vRC);
		return vRC.getNumDisplayedPrices();
	}

	// --------------------------------------------------------------------------------
	// Graph width measurements
	// --------------------------------------------------------------------------------

	/**
	 * Returns the width of the vertical scale, in pixels.
	 */
	public final int getNeededWidth() {
		return computeWidth(getFontMetrics2(getFont()));
	}

	/**
	 * Returns the width of the vertical scale, in pixels. This method uses the
	 * font of the specified graphics context for computing the width.
	 */
	public final int getNeededWidth(Graphics g) {
		return computeWidth(g.getFontMetrics(g.getFont()));
	}

	/**
	 * Calculates the needed width, never less than the cached label width.
	 */
	private int computeWidth(FontMetrics fm) {
		if (layer.isRelativeStrength()) {
			// The scale is never narrower than the widest labels seen or a sample label of this
			// form.
			return Math.max(cachedLabelWidth, fm.stringWidth("-0000.00 %") + 1 + fm.charWidth('0') + getSeparatorWidth());
		} else {
			return Math.max(cachedLabelWidth, fm.stringWidth("00000.00") + 1 + fm.charWidth('0') + getSeparatorWidth());
		}
	}

	// --------------------------------------------------------------------------------
	// Data providers
	// --------------------------------------------------------------------------------

	/**
	 * Adds a data provider that affects this vertical scale.
	 */
	public final void addDataProvider(VerticalScaleDataProvider dataProvider) {

		//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(!dataProviders.contains(dataProvider));
			}

		//// add to collection

			dataProviders.add(dataProvider);
	}

	/**
	 * Removes a data provider.
	 */
	public final void removeDataProvider(VerticalScaleDataProvider dataProvider) {

		//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(dataProviders.contains(dataProvider));
			}

		//// remove from collection

			dataProviders.remove(dataProvider);
	}

	// --------------------------------------------------------------------------------
	// Autoscale
	// --------------------------------------------------------------------------------

	/**
	 * Scales the vertical scale to fit all data of the data providers.
	 */
	public final void autoScaleToData() {

	// handle batch case

		if (batchDepth > 0) {
			lastScaledToVisible = true;
			pendingAction = 0x01;
			return;
		}

	// create min max finder

		MinMaxFinder minMaxFinder = new MinMaxFinder();

	// iterate through data providers

		Enumeration enum2 = dataProviders.elements();

		while (enum2.hasMoreElements()) {
			VerticalScaleDataProvider provider = (VerticalScaleDataProvider) enum2.nextElement();
			provider.findMinMax(minMaxFinder);
		}

	// compute min and max

		double min = minMaxFinder.getMin();

		double max = minMaxFinder.getMax();

		applyScale(min, max, true);

		lastScaledToVisible = true;
	} //// ~autoScaleToData

	/**
	 * Auto scale the vertical scale so that the visible data points are
	 * entirely shown.
	 */
	public final void autoScaleToVisible(TimeScaleRenderingContext xRC, XCoordinateMapper xcm, boolean repaint) {
		if (batchDepth > 0) {
			lastScaledToVisible = true;
			pendingAction = 0x01;
			return;
		}
		MinMaxFinder minMaxFinder = new MinMaxFinder();
		Enumeration enum2 = dataProviders.elements();
		while (enum2.hasMoreElements()) {
			VerticalScaleDataProvider provider = (VerticalScaleDataProvider) enum2.nextElement();

			// visible

				provider.findMinMaxVisible(minMaxFinder, xRC, xcm);
		}

	// apply visible scale

		applyScale(minMaxFinder.getMin(), minMaxFinder.getMax(), false);

		lastScaledToVisible = true;
	} //// ~autoScaleToVisible

	/**
	 * Returns true if the last automatic scaling performed was strictly on the
	 * visible data
	 */
	public final boolean isLastScaledToVisibleData() {
		return lastScaledToVisible;
	}

	// --------------------------------------------------------------------------------
	// Margins
	// --------------------------------------------------------------------------------

	/**
	 * Returns the pixel size of the top margin. That is, the pixel distance
	 * between the maximum price value and the top edge of the
	 * <code>VerticalScaleControl</code> component.
	 */
	public final int getTopMargin() {
		updateTopMargin();
		return topMargin;
	}

	private void updateTopMargin() {
		//// get layer group

			LayerGroup group = null;
			if ((group = getLayer().getLayerGroup()) == null) {
				return;
			}

		//// grow the top margin to the layer group's header height

				int headerHeight;

				// The top margin only grows here, up to the layer group's header height. refresh
				// and setMargins set it back.
				if ((headerHeight = getLayer().getLayerGroup().getHeaderHeight()) > topMargin) {
						topMargin = headerHeight;
				}
	}

	/**
	 * Returns the pixel size of the bottom margin. That is, the pixel distance
	 * between the minimum price value and the bottom edge of the
	 * <code>VerticalScaleControl</code> component.
	 */
	public final int getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * Sets the pixel size of the top and bottom margins.
	 */
	public final void setMargins(int topMargin, int bottomMargin) {
		// Don't bother to process if they are the same.

			if (this.topMargin == topMargin && this.bottomMargin == bottomMargin) {
				return;
			}

		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;

		updateTopMargin();

		invalidateRenderingContext();
		notifyScaleChanged();
		repaint2();
	}

	// --------------------------------------------------------------------------------
	// Auto scale
	// --------------------------------------------------------------------------------

	public final void setAutoScale(boolean autoScale) {

		if (this.autoScale != autoScale) {

		//// store auto scale

			this.autoScale = autoScale;

			// Turning auto scale on refits to all data. Any change in either direction calls
			// onScaleReset.
			if (autoScale) {
				autoScaleToData();
			}

		//// notify listeners

			VerticalScaleObserver observer;

			int numObservers = observers.size();

			for (int i = 0; i < numObservers; i++) {
				observer = (VerticalScaleObserver) observers.get(i);
				observer.onScaleReset();
			}
		}
	}

	/**
	 * Gets the autoscale flag. If true, the vertical scale recalculates the
	 * price range to fit all displayed data points.
	 */
	public final boolean getAutoScale() {
		return autoScale;
	}

	// --------------------------------------------------------------------------------
	// Format
	// --------------------------------------------------------------------------------

	public final void onFormatDefinitionUpdated(LiveFormatDef format) {

		//// repaint if the active format definition changed

			if (format == formatDefinition) {
				repaint2();
			}
	}

	// --------------------------------------------------------------------------------
	// Batch
	// --------------------------------------------------------------------------------

	/**
	 * Enters batch mode; scale changes are deferred until the matching
	 * <code>endBatch</code>.
	 */

	public final void beginBatch() {

	//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(batchDepth >= 0);
			}

		//// if entering batch mode, reset pending actions

			if (batchDepth == 0) {
				// Pending actions are reset only by the outermost beginBatch; nested batches share
				// them.
				pendingAction = 0;
			}

		//// increment batch depth

			++batchDepth;
	}

	/**
	 * Leaves batch mode and applies the pending scale change when the
	 * outermost batch ends.
	 */

	public final void endBatch() {

		//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(batchDepth > 0);
			}
		//// decrement batch depth

			--batchDepth;

		//// if completed batch mode, then process batched up actions

			if (batchDepth == 0) {

				//// process pending autoscale to data

					if (pendingAction == 0x01) {
						// Only the outermost endBatch applies the pending action, which is one of
						// the two codes, or nothing.
						autoScaleToData();
					}

				//// process pending autoscale to price range

					else if (pendingAction == 0x02) {
						applyScale(pendingMin, pendingMax, true);
					}
			}
	}

	// --------------------------------------------------------------------------------
	// Y value precision
	// --------------------------------------------------------------------------------

	/**
	 * Returns the value at the specified y coordinate. Applies rounding to the
	 * value to preserve precision.
	 * @param y 	The y coordinate to compute a value for
	 * @return 	The price value at the specified y coordinate
	 */
	public final double getPriceAtY(int y) {
		if (logarithmic) {
			return VerticalScaleMath.logYToValue(y, minPrice, maxPrice, getTopMargin(), bottomMargin, getSize().height, getFormatDefinition());
		}
		double min = minPrice;
		double max = maxPrice;
		int top = getTopMargin();
		int bottom = bottomMargin;
		int height = getSize().height;
		LiveFormatDef format = getFormatDefinition();
		if (Debug.parametersChecked) {
			Debug.requireTrue(format != null);
			Debug.requireTrue(format.getFormatDefinition() != null);
		}
		// This returns NaN when fewer than 2 px lie between the margins.
		if (height - top - bottom < 2) {
			return Double.NaN;
		}
		// This is the inverse of the linear mapping over a span of height - top - bottom - 1 px.
		// For example, height 209 with margins 8 gives 192. For 0..100, y = 104 gives 50, y = 8
		// gives 100 and y = 200 gives 0.
		double price = max - (y - top) * (max - min) / (height - top - bottom - 1);
		if (Debug.assertsEnabled) {
			Debug.assertTrue(VerticalScaleMath.linearValueToY(price, min, max, top, bottom, height) == y);
		}
		// Rounding to the format precision keeps prices picked by y, such as dragged price levels,
		// on values the format can show.
		return format.getFormatDefinition().round(price);
	}

	// --------------------------------------------------------------------------------
	// Separator
	// --------------------------------------------------------------------------------

	/**
	 * Sets the state of the separation line.
	 */
	public final void setSeparator(SeparatorEnum separator) {
		this.separator = separator;
	}

	/**
	 * Gets the state of the separation line.
	 */
	public final SeparatorEnum getSeparator() {
		return separator;
	}

	// --------------------------------------------------------------------------------
	// Dispose
	// --------------------------------------------------------------------------------

	@Override
	public final void dispose2() {

		//// unbind mouse listener

			removeMouseListener(this);

		//// remove format definition

			defaultFormatDef.removeFormatDefinitionUpdateListener(this);

			defaultFormatDef.dispose();
	}

	// --------------------------------------------------------------------------------
	// Ornaments
	// --------------------------------------------------------------------------------

	/**
	 * Returns true if ornaments are being displayed.
	 */
	public final boolean getOrnamentsDisplayed() {
		return ornamentsDisplayed;
	}

	/**
	 * Sets whether ornaments are being displayed.
	 */
	public final void setOrnamentsDisplayed(boolean ornamentsDisplayed) {
		this.ornamentsDisplayed = ornamentsDisplayed;
	}

	// --------------------------------------------------------------------------------
	// Grid density
	// --------------------------------------------------------------------------------

	/**
	 * Returns the current grid density multiplier.
	 */
	public final int getGridDensityMultiplier() {
		return gridDensityMultiplier;
	}

	/**
	 * Sets the current grid density multiplier. This value must be greater
	 * than zero.
	 */
	public final void setGridDensityMultiplier(int gridDensityMultiplier) {
		if (Debug.parametersChecked) { Debug.requireTrue(gridDensityMultiplier > 0); }
		this.gridDensityMultiplier = gridDensityMultiplier;
	}

	// --------------------------------------------------------------------------------
	// Scaling
	// --------------------------------------------------------------------------------

	/**
	 * Zooms into the scale. If not in autoscale mode, it narrows the range by
	 * a twentieth at both the top and the bottom.
	 */
	public final void zoomIn() {
		if (getAutoScale()) {
			return;
		}
		double epsilon;

		// Ranges narrower than epsilon (0.04 when centred beyond ±10, else 0.0004) are not zoomed
		// further.
		if (Math.abs((maxPrice + minPrice) / 2) > 10) {
			epsilon = 0.04;
		} else {
			epsilon = 0.0004;
		}
		// Each end moves in by 1/20 of the range, e.g. 0..100 becomes 5..95.
		double d = (maxPrice - minPrice) / 20;

		if (maxPrice - minPrice > epsilon) {
			double min = minPrice + d;

			double max = maxPrice - d;

			applyScale(min, max, true);
		}
		getChartSpace().refreshTrackedValue();
	} //// zoomIn

	/**
	 * Zooms out of the scale.
	 */
	public final void zoomOut() {
		if (getAutoScale()) {
			return;
		}
		// Each end moves out by 1/20 of the current range, so 5..95 becomes 0.5..99.5, not back to
		// 0..100.
		double d = (maxPrice - minPrice) / 20;

		double min = minPrice - d;
		double max = maxPrice + d;
		applyScale(min, max, true);

		getChartSpace().refreshTrackedValue();
	} //// zoomOut

	// --------------------------------------------------------------------------------
	// Rendering context
	// --------------------------------------------------------------------------------

	/**
	 * Returns a cached rendering context for use in rendering onscreen.
	 */
	public final VerticalScaleRenderingContext getCurrentRenderingContext() {

	//// create cached rendering context

		if (cachedRenderingContext == null) {
			cachedRenderingContext = new VerticalScaleRenderingContext(this, this);
		}

	//// return cache rendering context

		return cachedRenderingContext;
	}

	// --------------------------------------------------------------------------------
	// Cross references (layer, chart space)
	// --------------------------------------------------------------------------------

	final void setLayer(Layer layer) {

	//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(layer != null);
			}

		//// set recursive reference

			this.layer = layer;
	}

	final void clearLayer() {

			if (Debug.assertsEnabled) {
				Debug.assertTrue(layer != null);
			}

		//// clear recursive reference
			layer = null;
	}

	final void setChartSpace(ChartSpace chartSpace) {

	//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(chartSpace != null);
				// A chart space must be cleared with clearChartSpace before a new one is set.
				Debug.assertTrue(this.chartSpace == null);
			}

		//// set recursive reference

			this.chartSpace = chartSpace;
	}

	final void clearChartSpace() {

			if (Debug.assertsEnabled) {
				Debug.assertTrue(chartSpace != null);
			}

		//// clear recursive reference
			chartSpace = null;
	} //// ~clearChartSpace

	// --------------------------------------------------------------------------------
	// Format definitions
	// --------------------------------------------------------------------------------

	/**
	 * Adds a format definition to this graph. This allows external data
	 * providers to specify a format definition other than the default format.
	 * The graph will use the format definition with the highest priority.
	 */
	final void addFormatNode(LiveFormatDef format, int priority) {

		//// assert

			if (Debug.parametersChecked) {
				Debug.requireTrue(format != null);
			}

		//// add to collection

			formatNodes.add(new FormatDefinitionNode(format, priority));

		//// update format definition

			updateFormatDefinition();
	}

	/**
	 * Removes a format definition from this graph.
	 */
	final void removeFormatNode(LiveFormatDef format, int priority) {
		boolean success = false;

		//// check parameters

			if (Debug.parametersChecked) {
				Debug.requireTrue(format != null);
			}

		//// step through current list

			int numFormats = formatNodes.size();

			for (int i = 0; i < numFormats; i++) {
				//// get format node

					FormatDefinitionNode node = (FormatDefinitionNode) formatNodes.get(i);

				//// look for match

					if (node.format == format && node.priority == priority) {
						//// remove from vector

							formatNodes.removeAt(i);
							success = true;

							// Only the first node matching both format identity and priority is
							// removed.
							break;
					}
			}

		//// assert

			if (Debug.assertsEnabled) {
				Debug.assertTrue(success);
			}

		//// update format definition

			updateFormatDefinition();
	}

	final class FormatDefinitionNode {
		FormatDefinitionNode(LiveFormatDef format, int priority) {
			this.format = format;
			this.priority = priority;
		}

		LiveFormatDef			format;

		int priority;
	}

	// --------------------------------------------------------------------------------
	// Tracked value
	// --------------------------------------------------------------------------------

	/**
	 * Sets the tracked value to display. The point at the value will be marked
	 * in the axis by means of a rectangle.
	 */
	final void setTrackedValue(double trackedValue) {
		this.trackedValue = trackedValue;

		if (rendered) {
			repaint2();
		}
	}

	// --------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------

	protected final int getSeparatorWidth() {
		if (separator == SeparatorEnum.NONE) {
			return 0;
		}
		if (separator == SeparatorEnum.COMMA) {
			return 1;
		}
		if (separator == SeparatorEnum.SEMICOLON) {
			return 2;
		}

		if (Debug.assertsEnabled) {
			Debug.assertTrue(false);
		}

		return 0;
	}

	// --------------------------------------------------------------------------------
	// Color
	// --------------------------------------------------------------------------------

	public final void setSeparatorColor(Color color) {
		this.separatorColor = color;
		repaint2();
	}

	public final Color getSeparatorColor() {
		return separatorColor;
	}

	// --------------------------------------------------------------------------------
	// Full precision
	// --------------------------------------------------------------------------------

	/**
	 * Sets the precision of the price format. If <code>true</code>, the
	 * <code>VerticalScaleControl</code> displays the full precision of values.
	 */
	public final void setFullPrecision(boolean fullPrecision) {
		if (this.fullPrecision != fullPrecision) {
			this.fullPrecision = fullPrecision;
			repaint2();
		}
	}

	/**
	 * Returns whether the current format is the full precision format.
	 * @see #setFullPrecision
	 */
	public final boolean getFullPrecision() {
		return fullPrecision;
	}

	// --------------------------------------------------------------------------------
	// Value Marker
	// --------------------------------------------------------------------------------

	/**
	 * Sets the symbol value marker.
	 */
	public final void setSymbolValueMarker(int type) {
		if (symbolValueMarker != type) {
			symbolValueMarker = type;
			repaint2();
		}
	}

	/**
	 * Gets the symbol value marker.
	 */
	public final int getSymbolValueMarker() {
		return symbolValueMarker;
	}

	/**
	 * Sets the study value marker.
	 */
	public final void setStudyValueMarker(int type) {
		if (studyValueMarker != type) {
			studyValueMarker = type;
			repaint2();
		}
	}

	/**
	 * Gets the study value marker.
	 */
	public final int getStudyValueMarker() {
		return studyValueMarker;
	}

	// --------------------------------------------------------------------------------
	// Misc.
	// --------------------------------------------------------------------------------
	/**
	 * Toggles the placement of this <code>VerticalScaleControl</code> in its
	 * parent between the left (0) and right (1) positions.
	 */
	public final void togglePlacement() {

	//// mutate, exchanging 0 with 1 or 1 with 0

		placement = 1 - placement;
	}

	/**
	 * Returns the current placement of the vertical scale
	 */
	public final int getPlacement() {
		return placement;
	}

	public final Color getHighlightColor() {
		return highlightColor;
	}

	public final void setHighlightColor(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	/**
	 * Used as a rendering context, this control always stands for onscreen drawing.
	 */
	public final boolean isPrinting() {
		return false;
	}

	public final boolean isPrinterFriendly() {
		return false;
	}

	// --------------------------------------------------------------------------------
	// Local
	// --------------------------------------------------------------------------------

	private void notifyScaleChanged() {
		VerticalScaleObserver observer;

		int numObservers = observers.size();

		for (int i = 0; i < numObservers; i++) {
			observer = (VerticalScaleObserver) observers.get(i);

			observer.onScaleChanged();
		}
	}

	private final void invalidateRenderingContext() {

		//// fail silently if null

			if (cachedRenderingContext == null) {
				return;
			}

		//// mark as dirty (numDisplayedPrices = -1)

			getCurrentRenderingContext().numDisplayedPrices = -1;
	}

	/**
	 * Computes tick entries for the specified rendering context. We pass in the
	 * rendering context to allow onscreen rendering as well as printing to
	 * share the same logic.
	 */
	private final void computeTicks(VerticalScaleRenderingContext vRC) {

		// Ticks are rebuilt only when the context has been marked dirty by
		// invalidateRenderingContext.
		if (vRC.isDirty()) {

		//// reset the displayed price count

			vRC.numDisplayedPrices = 0;

		//// update margin

			updateTopMargin();

		//// assert

			Debug.assertTrue(minPrice < maxPrice);

		//// get font

			Font font;

			if ((font = getFont()) == null) {
				return;
			}

		// stop if there is no room between the margins

			int height;

			// height is the last pixel row (size - 1). Tick computation needs at least 2 px
			// between the margins; with less, the list stays at zero displayed prices.
			if (!(((height = vRC.getSize().height - 1) + 1 - topMargin - bottomMargin) > 1)) {
				return;
			}

		// compute min and max, taking in account margins

			double max = maxPrice - (maxPrice - minPrice) * (height - topMargin) / (height - topMargin - bottomMargin);

			// The line above and this one extend the range from the margins to the full component:
			// "max" is the price at the bottom pixel row and "min" the price at the top row, so
			// max <= min here. For example, with 0..100, size height 209 and both margins 8, the
			// span is 192 px, max = 100 - 100*200/192 ≈ -4.17 and min ≈ 104.17.
			double min = minPrice + (maxPrice - minPrice) * (height - bottomMargin) / (height - topMargin - bottomMargin);

		// compute the number of columns necessary to represent the left digits

			int lenBeforePoint = (int) (Math.log(Math.max(Math.abs(max), Math.abs(min))) / LN_10) + 1;

			// The line above gives the number of integer digits of the larger magnitude, e.g.
			// 104.17 gives 3. Values below 1, and log(0), make it zero or negative, so it is
			// clamped to no integer digits.
			if (lenBeforePoint < 0) {
				lenBeforePoint = 0;
			}

		// compute the number of digits after the point, ie num decimal places or fractions

			FormatDefinition format;

			if (useFixedFormat) {
				format = new FormatDefinition(0, 1, 1, true);
			} else {
				format = getFormatDefinition().getFormatDefinition();
			}

			// A fractional format always takes exactly two slots, the primary and secondary
			// denominators.
			int lenAfterPoint = (format.isDecimal()) ? format.getNumDecimals() : 2;

		// form the array of denominators
		//	[10 10 10 10.. 10 10 N X]
		// where when traversing from most to least significant, we have:
		//	10 10 10 10 10 is the integer part
		//	10 10 10 N is the fractional part

			int denominators[] = new int[lenBeforePoint + lenAfterPoint];

		// set integer part

			for (int i = 0; i < lenBeforePoint; i++) {
				denominators[i] = 10;
			}

		// set fractional part

			if (format.isDecimal()) {
				for (int i = 0; i < lenAfterPoint; i++) {
					denominators[lenBeforePoint + i] = 10;
				}
			} else {
				denominators[lenBeforePoint] = format.getPrimaryDenominator();
				denominators[lenBeforePoint + 1] = format.getSecondaryDenominator();
			}

		// compute full denominator

			int denominatorFull = 1;

			// Prices are handled as longs in units of 1/denominatorFull. Two decimals give 100; a
			// primary denominator 32 with secondary 4 would give 128.
			for (int i = 0; i < lenAfterPoint; i++)
				denominatorFull *= denominators[lenBeforePoint + i];

		// compute change of magnitude factor

			long cm = 1;

			// cm is the place value of the most significant slot in those units. For 3 integer
			// digits and 2 decimals it is 10^4, i.e. a step of 100.00.
			for (int i = 1; i < lenBeforePoint + lenAfterPoint; i++) {
				cm *= denominators[i];
			}

		// compute full min and max amounts

			long minCn = (long) (min * denominatorFull);

			long maxCn = (long) (max * denominatorFull);

		// round down to the next integer multiple of the change of magnitude

			if (minCn < 0) {
				minCn = minCn - cm + 1;
			}
			if (maxCn < 0) {
				maxCn = maxCn - cm + 1;
			}

			// Long division truncates toward zero, so the negative counts were lowered by cm - 1
			// above to turn this into a floor. For example, -417 becomes -10416, then -1, while
			// 10417 becomes 1.
			minCn /= cm;
			maxCn /= cm;
			if (Debug.assertsEnabled) {
				Debug.assertTrue(maxCn <= minCn);
				Debug.assertTrue(-denominators[0] <= maxCn);
				Debug.assertTrue(minCn <= denominators[0]);
			}
		// compute full min and max

			long firstTick = maxCn * cm;
			// These bounds cover whole top-level steps around the visible range, e.g.
			// -10000..20000, which is -100.00..200.00 in the example.
			long lastTick = (minCn + 1) * cm;
			if (logarithmic) {
				// When the two ends have opposite signs, the log range is processed as a negative
				// and a positive part, each searched separately.
				if (firstTick * lastTick < 0) {
					addTicksLog(firstTick, -1 / denominatorFull, cm, denominators, 0, denominatorFull, vRC);
					addTicksLog(1 / denominatorFull, lastTick, cm, denominators, 0, denominatorFull, vRC);
				} else {
					addTicksLog(firstTick, lastTick, cm, denominators, 0, denominatorFull, vRC);
				}
			} else {
				addTicksLinear(firstTick, lastTick, cm, denominators, 0, denominatorFull, vRC);
			}
		}
	} //// ~computeTicks

	// adds tick prices for a linear scale, recursing into finer levels between ticks
	private void addTicksLinear(long min, long max, long cm, int denominators[], int c, int denominatorFull, VerticalScaleRenderingContext vRC) {
		Debug.assertTrue(min < max);

			FontMetrics fm = vRC.getFontMetrics();

		// compute the amount of space between letters

			int size = vRC.getSize().height;

			int letterMiddle = (fm.getAscent()) / 2;

			int height = (fm.getHeight());

			double minPriceModified = min / (double) denominatorFull;

			double maxPriceModified = max / (double) denominatorFull;

			int minY = toYCoordinate(minPriceModified, vRC);

			int maxY = toYCoordinate(maxPriceModified, vRC);

			Debug.assertTrue(maxY <= minY);

			// stop if the range is entirely off screen

				if (minY + letterMiddle < 0 || size < maxY - letterMiddle) {
					return;
				}

			// number of labels that fit in the range
				int numTicks = (toYCoordinate(minPriceModified - maxPriceModified, vRC) - toYCoordinate(0, vRC)) / height;
				Debug.assertTrue(numTicks >= 0);
				// This is the number of label rows that fit across the range, e.g. 300 price units
				// over 576 px with a 16 px font gives 36. With one row or fewer, this level adds
				// nothing.
				if (numTicks <= 1) {
					return;
				}

			// number of labels actually needed

				int numTicksNeeded = (int) ((max - min) / cm);

				// numTicksNeeded is the number of steps of cm in the range, e.g. 3 for -100..200
				// with a step of 100.
				if (numTicksNeeded <= numTicks) {
					numTicks = numTicksNeeded;
				}
				else
				{
					//// find the largest tick count that fits and divides the needed count

						Debug.assertTrue(numTicksNeeded > 0);
						Debug.assertTrue(numTicks > 0);
						Debug.assertTrue(numTicksNeeded >= numTicks);
						int a, b;

						// This finds the largest row count not above the fit that divides the
						// needed count, so all steps are equal whole multiples of cm. For example,
						// needed 10 and fit 4 gives 2. It always ends, since 1 divides everything.
						for (a = numTicksNeeded, b = numTicks; (a % b) != 0; b--)
							;

						numTicks = b;
				}

			// For the 10-and-2 example, delta is 5 * cm.
			long delta = cm * numTicksNeeded / numTicks;
			// Recursion is depth first and each subrange lies inside [i, i + delta), so prices are
			// added in ascending order. That is why comparing against only the last added price is
			// enough to skip the duplicate at a subrange start.
			for (long i = min; i < max; i += delta) {
				double val = i / (double) denominatorFull;

				int y = toYCoordinate(val, vRC);

				//// stop when we go offscreen

					if (0 > y - letterMiddle) {
						// Higher prices have smaller y, so once a label's top leaves the
						// component, every later value in this loop is off screen too.
						break;
					}

				//// check row

					if (y + letterMiddle < size && (vRC.getNumDisplayedPrices() == 0 || vRC.getDisplayedPrice(vRC.getNumDisplayedPrices() - 1) != val)) {
						if (Debug.assertsEnabled) {
							Debug.requireTrue(vRC.numDisplayedPrices >= 0 && vRC.numDisplayedPrices < vRC.displayedPrices.length);
						}
						// The displayed price array has fixed capacity; the assert above guards
						// the write.
						vRC.displayedPrices[vRC.numDisplayedPrices++] = val;
					}

				//// next level of ticks (between this tick)

					if (c + 1 < denominators.length) {
						// Each gap is subdivided by the next slot's denominator, e.g. delta 10000
						// (100.00) over 10 gives 1000 (10.00).
						addTicksLinear(i, i + delta, delta / denominators[c + 1], denominators, c + 1, denominatorFull, vRC);
					}
			}
	} //// ~addTicksLinear

	/**
	 * Adds tick prices for a logarithmic scale. Ranges are processed
	 * breadth first; for each range the step is widened until neighbouring
	 * labels no longer overlap, and finer ranges between the ticks are queued.
	 *
	 * @param min the minimum boundary, scaled by <code>denominatorFull</code>
	 * @param max the maximum boundary, scaled by <code>denominatorFull</code>
	 * @param cm the change of magnitude for the first level
	 * @param denominators the denominators for the plot, usually of the form [10 10 ... N X]
	 * @param c the current level (unused)
	 * @param denominatorFull the factor that scales values to whole numbers
	 */
		private void addTicksLog(long min, long max, long cm, int denominators[], int c, int denominatorFull, VerticalScaleRenderingContext vRC) {
			Debug.assertTrue(min < max);

			FontMetrics fm = vRC.getFontMetrics();

			int size = vRC.getSize().height;

			int lettersMiddle = (fm.getAscent()) / 2;

			int height = (fm.getHeight());

			// queue of ranges to process
			Queue q = new LinkedList();

			// The log scale is filled breadth first. Coarse ticks from earlier queue entries are
			// placed before finer ones, which only fill the gaps left between them.
			q.add(new VerticalScaleElement(min, max, cm, 0));

			// plotting loops
			while(q.size() > 0 && q.size() < 10000)
			{
				// The loop stops once 10000 ranges are queued, which bounds the work when every
				// range queues more subranges.
				VerticalScaleElement element = (VerticalScaleElement)q.remove();

				min = element.min;
				max = element.max;

				int nc = element.level;
				cm = element.changeOfMagnitude;
				double minPriceModified = min / (double) denominatorFull;
				double maxPriceModified = max / (double) denominatorFull;
				int minY = toYCoordinate(minPriceModified, vRC);
				int maxY = toYCoordinate(maxPriceModified, vRC);
				Debug.assertTrue(maxY <= minY);

				if ((minY + lettersMiddle < 0) && (size < maxY - lettersMiddle))
					continue;

				// widen the step until neighbouring labels fit
				while (cm < 1
						|| (0 < maxPriceModified && toYCoordinate(maxPriceModified - cm / (double) denominatorFull, vRC) - toYCoordinate(maxPriceModified, vRC) < height)
						|| (0 > minPriceModified && toYCoordinate(minPriceModified, vRC) - toYCoordinate(minPriceModified + cm / (double) denominatorFull, vRC) < height))
				{
					if (denominators[nc] == 10) {
						// step through 1, 2, 5, 10 multiples of the decade
						double t = Math.log10(cm / (double) denominatorFull);
						// For a decimal slot the step walks 1, 2, 5, 10, 20, 50… times a power of
						// ten: 10^k doubles to 2*10^k, 2*10^k times 2.5 gives 5*10^k, and 5*10^k
						// doubles to 10^(k+1).
						if ((int) t == t) {
							cm <<= 1;
						} else if ((int) (t -= LOG10_2) == t) {
							cm = (long) (cm * 2.5);
						} else if ((int) (t -= LOG10_5 - LOG10_2) == t) {
							cm <<= 1;
						} else {
							cm *= 10;
						}
					} else {
						cm <<= 1;
					}

					// Widening stops once the step passes ten times the slot's full width, e.g.
					// 1000 for a start of 10 with denominator 10.
					if (cm > element.changeOfMagnitude * denominators[nc] * 10L)
						break;
				}

				long i;
				double val;
				// Zero is never added, because a log scale has no position for it.
				for (i = min; i <= max; i += cm)
				{
					val = i / (double) denominatorFull;
					int y = toYCoordinate(val, vRC);

					// check row
					if (val != 0 && y - lettersMiddle >= 0 && y + lettersMiddle < size) {
						// A value is kept only if it is more than one label height away from the
						// nearest displayed prices below and above it, found by floorPrice and
						// ceilingPrice.
						if (vRC.getNumDisplayedPrices() != 0) {
							double floorPrice = vRC.floorPrice(val);
							double ceilingPrice = vRC.ceilingPrice(val);
							if ((Double.isNaN(floorPrice) || (toYCoordinate(floorPrice, vRC) - y > height)) && (Double.isNaN(ceilingPrice) || (y - toYCoordinate(ceilingPrice, vRC) > height)))
								vRC.addDisplayedPrice(val);

						} else {
							vRC.addDisplayedPrice(val);
						}
					}

					// next level of ticks (between this tick)
					if (nc + 1 < denominators.length) {
						// Children start from the element's original step divided by the next
						// denominator, not from the widened step.
						q.add(new VerticalScaleElement(i, i + cm, element.changeOfMagnitude / denominators[nc + 1], nc + 1));
					}
				}
			}
		}

	private void updateFormatDefinition() {
		int highestPriority = Integer.MIN_VALUE;
		LiveFormatDef highestFormat = null;
		int numFormats = formatNodes.size();
		for (int i = 0; i < numFormats; i++) {
			FormatDefinitionNode node = (FormatDefinitionNode) formatNodes.get(i);
			// The highest priority wins; on a tie the earliest added node is kept.
			if (node.priority > highestPriority) {
				highestPriority = node.priority;
				highestFormat = node.format;
			}
		}
		// With no nodes left, the default format is used again.
		if (highestFormat == null) {
			setFormatDefinitionTo(defaultFormatDef);
			return;
		}
		setFormatDefinitionTo(highestFormat);
	}

	private void setFormatDefinitionTo(LiveFormatDef format) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(format != null);
			Debug.assertTrue(format.getFormatDefinition() != null);
		}
		if (formatDefinition != format) {
			// The listener is moved to the active format, so onFormatDefinitionUpdated only reacts
			// to that format.
			formatDefinition.removeFormatDefinitionUpdateListener(this);
			formatDefinition = format;
			invalidateRenderingContext();
			notifyScaleChanged();
			repaint2();
			formatDefinition.addFormatDefinitionUpdateListener(this);
		}
	}
}
