/*
 * Builds an options-chain pad: a title bar of filter controls above an OptionPanel of call, strike
 * and put tables, which can sit in a split pane below a DetailedQuoteSimplePanel showing the
 * underlier's fields. Control handlers write values into the panel's OptionFilter and call
 * applyFilter. The pad registers itself as the panel's listener. onFilterChanged copies the filter
 * back into the controls while the updatingFilter flag is set, so those writes don't feed back
 * into the filter. onMessage enables or disables every control according to the load state. The
 * symbol field keeps the symbol across hibernate and activate, and the property methods persist
 * symbol, filter, table, underlier and layout settings under key prefixes.
 */
package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCToggleButton;
import com.lanvofen.livecharts.common.LCToggleButtonGroup;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteProperties;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteSimplePanel;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.print.table.OptionChainVirtualTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JSplitPane;
import javax.swing.JToolTip;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subclasses can supply their own factory and panel through createOptionFactory and
 * createOptionPanel, both called from the constructor.
 */
public class OptionPad extends LCPad implements OptionListener, BorderPrintInfoProvider
{
	/**
	 * Shown on the filter button before the first load and whenever onMessage reports code 1.
	 */
	private final String loadingText = LCPad.languageManager.translate("loading")
		.concat("...");
	private ProportionalSplitPane splitPane;
	/**
	 * Divider position restored when updateLayout moves the option panel back into the split pane.
	 * It is saved when the split pane leaves the pad and reloaded from the splitterposition
	 * property.
	 */
	private int lastDividerLocation = 20;

	protected DetailedQuoteSimplePanel underlierPanel;
	private SmallStatusPanel statusPanel;
	protected OptionPanel optionPanel;
	private LCDropDownButton filterButton;

	private SmallButton showFilterButton, reloadButton;
	/**
	 * Package-visible so the commands built in createCommand can check and drive these controls.
	 */
	SmallButton refreshFvButton;
	LCToggleButton inTheMoneyButton, nearTheMoneyButton, outOfTheMoneyButton,
		allStrikesButton;

	/**
	 * At most one of these four is visible at a time, chosen by strike filter type 2, 3, 4 or 5 in
	 * onFilterChanged.
	 */
	LCComboBox strikeComboBox;
	LCSpinner percentSpinner;
	LCTextField priceTextField;
	LCSpinner strikeCountSpinner;


	/**
	 * Symbol remembered while the pad is hibernated. It is read from the symbol property in the
	 * constructor, updated by hibernate and setHibernatedSymbol, and passed to setSymbol by
	 * activate.
	 */
	protected String symbol;


	protected OptionFactory optionFactory = null;

	/**
	 * True while onFilterChanged pushes filter values into the controls. Each control handler
	 * checks it, so those programmatic changes don't write back into the filter and apply it
	 * again.
	 */
	boolean updatingFilter = false;

	/**
	 * Order matters here. The factory must exist before createOptionPanel, the underlier panel
	 * before the option panel that receives it, and the option panel before setProperties, which
	 * reads its tables and filter.
	 */
	public OptionPad(LiveChartState liveChartState, LCSessionProperties properties)
	{
		super(liveChartState, LCPad.languageManager.getString("comp.newoptions.title"),
			properties);
		this.optionFactory = createOptionFactory();

		// buttons
		statusPanel = new SmallStatusPanel();

		TitlebarPanel titlebarPanel = getTitlebarPanel();
		titlebarPanel.add(statusPanel);

		// Drop-down holding a filter entry and, after a load, one DateTimeWrapper per maturity.
		// Picking a maturity narrows the filter to that single expiration; picking any other entry
		// opens the filter editor.
		this.filterButton = new LCDropDownButton(loadingText, ResourceManager.filterIcon)
		{
			@Override
			public final void onValueSelected(Object value)
			{
				if (value instanceof OptionPad.DateTimeWrapper)
				{
					// Clears the set returned by getExpirations and keeps only the picked date.
					// For example, picking one maturity while three were selected leaves a
					// one-element set, which setFilterExpirations hands back to the filter before
					// applying it.
					Set set = optionPanel.getFilter().getExpirations();
					set.clear();
					set.add(((OptionPad.DateTimeWrapper) value).dateTime);
					setFilterExpirations(set);
				}
				else
				{
					optionPanel.editFilter();
				}
			}

			@Override
			public final JToolTip createToolTip()
			{
				return new LCToolTip();
			}
		};
		// The button text stays the filter label set by onMessage and onFilterChanged, not the
		// picked value.
		this.filterButton.setChangeButtonTextOnValue(false);
		this.filterButton.setForceActionOnSameValue(true);
		this.filterButton.setUseRadioButtonItems(false);
		this.filterButton.setShowDownArrow(true);
		// Stays disabled until onMessage reports code 0.
		this.filterButton.setEnabled(false);
		this.filterButton.addAvailableValue(LCPad.languageManager.getString("comp.newoptions.filt"));

		titlebarPanel.add(this.filterButton);

		strikeComboBox = new LCComboBox();
		titlebarPanel.add(strikeComboBox);
		// Reads whichever control matches the current strike filter type, writes its value into
		// the filter and applies it. The same switch is repeated in the percent spinner, price
		// field, strike-count spinner and refresh-button handlers, so these five stay in step only
		// if they are edited together.
		strikeComboBox.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				if (!updatingFilter)
				{
					OptionFilter optionFilter = optionPanel.getFilter();
					// Types 0 and 1 have no matching control here, so for them the filter is
					// applied again unchanged.
					switch (optionFilter.getStrikeFilterType())
					{
						case 2:
							optionFilter.setStrikePriceEqualTo((Double)
								strikeComboBox.getSelectedItem());
							break;
						case 3:
							optionFilter.setStrikePercentFromLast(((Integer)
								percentSpinner.getValue()).intValue());
							break;
						case 4:
							// Text that doesn't parse as a double, such as an empty field, leaves
							// the filter's previous price in place, and the filter is still
							// applied.
							try
							{
								optionFilter.setStrikePriceFromLast(Double
									.parseDouble(priceTextField.getText()));
							}
							catch (Exception ex)
							{
							}
							break;
						case 5:
							optionFilter.setNumberOfStrikes(((Integer)
								strikeCountSpinner.getValue()).intValue());
							break;
					}
					optionPanel.applyFilter();
				}
			}
		});

		// Percent spinner range is 0 to 1000 in steps of 1, starting at 0.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0, 0, 1000, 1);
		percentSpinner = new LCSpinner(spinnerModel);
		percentSpinner.addChangeListener(new ChangeListener()
		{
			public final void stateChanged(ChangeEvent e)
			{
				if (!updatingFilter)
				{
					OptionFilter optionFilter = optionPanel.getFilter();
					switch (optionFilter.getStrikeFilterType())
					{
						case 2:
							optionFilter.setStrikePriceEqualTo((Double)
								strikeComboBox.getSelectedItem());
							break;
						case 3:
							optionFilter.setStrikePercentFromLast(((Integer)
								percentSpinner.getValue()).intValue());
							break;
						case 4:
							try
							{
								optionFilter.setStrikePriceFromLast(Double
									.parseDouble(priceTextField.getText()));
							}
							catch (Exception ex)
							{
							}
							break;
						case 5:
							optionFilter.setNumberOfStrikes(((Integer)
								strikeCountSpinner.getValue()).intValue());
							break;
					}
					optionPanel.applyFilter();
				}
			}
		});
		percentSpinner.setPreferredSize(new Dimension(45, 16));
		titlebarPanel.add(percentSpinner);

		// The price is taken only when Enter is pressed, not on each keystroke.
		priceTextField = new LCTextField("", 4)
		{
			@Override
			public final void onEnterPressed()
			{
				if (!updatingFilter)
				{
					OptionFilter optionFilter = optionPanel.getFilter();
					switch (optionFilter.getStrikeFilterType())
					{
						case 2:
							optionFilter.setStrikePriceEqualTo((Double)
								strikeComboBox.getSelectedItem());
							break;
						case 3:
							optionFilter.setStrikePercentFromLast(((Integer)
								percentSpinner.getValue()).intValue());
							break;
						case 4:
							try
							{
								optionFilter.setStrikePriceFromLast(Double.parseDouble(
									priceTextField.getText()));
							}
							catch (Exception ex)
							{
							}
							break;
						case 5:
							optionFilter.setNumberOfStrikes(((Integer)
								strikeCountSpinner.getValue()).intValue());
							break;
					}
					optionPanel.applyFilter();
				}
			}
		};
		priceTextField.setPreferredSize(new Dimension(45, 16));
		titlebarPanel.add(priceTextField);

		// Strike-count spinner range is 5 to 1000 in steps of 1, starting at 5.
		spinnerModel = new SpinnerNumberModel(5, 5, 1000, 1);
		strikeCountSpinner = new LCSpinner(spinnerModel);
		strikeCountSpinner.addChangeListener(new ChangeListener()
		{
			public final void stateChanged(ChangeEvent e)
			{
				if (!updatingFilter)
				{
					OptionFilter optionFilter = optionPanel.getFilter();
					switch (optionFilter.getStrikeFilterType())
					{
						case 2:
							optionFilter.setStrikePriceEqualTo((Double)
								strikeComboBox.getSelectedItem());
							break;
						case 3:
							optionFilter.setStrikePercentFromLast(((Integer)
								percentSpinner.getValue()).intValue());
							break;
						case 4:
							try
							{
								optionFilter.setStrikePriceFromLast(Double.parseDouble(
									priceTextField.getText()));
							}
							catch (Exception ex)
							{
							}
							break;
						case 5:
							optionFilter.setNumberOfStrikes(((Integer)
								strikeCountSpinner.getValue()).intValue());
							break;
					}
					optionPanel.applyFilter();
				}
			}
		});
		strikeCountSpinner.setPreferredSize(new Dimension(45, 16));
		titlebarPanel.add(strikeCountSpinner);

		// All four start hidden; onFilterChanged shows the one that matches the filter type.
		strikeComboBox.setVisible(false);
		percentSpinner.setVisible(false);
		priceTextField.setVisible(false);
		strikeCountSpinner.setVisible(false);

		showFilterButton = new SmallButton(ResourceManager.filterStateIcon);
		showFilterButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				optionPanel.editFilter();
			}
		});
		showFilterButton.setToolTipText(LCPad.languageManager.getString(
			"comp.newoptions.showfilter"));
		titlebarPanel.add(showFilterButton);

		refreshFvButton = new SmallButton("", ResourceManager.refreshStateIcon);
		refreshFvButton.setToolTipText(LCPad.languageManager.getString(
			"comp.newoptions.reffv"));
		// Reads the visible strike control again and applies the filter. The OPTIONS_REFRESH
		// command only applies the filter, and only while this button is enabled.
		refreshFvButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				if (!updatingFilter)
				{
					OptionFilter optionFilter = optionPanel.getFilter();
					switch (optionFilter.getStrikeFilterType())
					{
						case 2:
							optionFilter.setStrikePriceEqualTo((Double)
								strikeComboBox.getSelectedItem());
							break;
						case 3:
							optionFilter.setStrikePercentFromLast(((Integer)
								percentSpinner.getValue()).intValue());
							break;
						case 4:
							try
							{
								optionFilter.setStrikePriceFromLast(Double.parseDouble(
									priceTextField.getText()));
							}
							catch (Exception ex)
							{
							}
							break;
						case 5:
							optionFilter.setNumberOfStrikes(((Integer)
								strikeCountSpinner.getValue()).intValue());
							break;
					}
					optionPanel.applyFilter();
				}
			}
		});
		refreshFvButton.setEnabled(false);

		titlebarPanel.add(refreshFvButton);

		titlebarPanel.add(new LCLabel("  "));
		// Each of the three range buttons sets strike filter type 1 with its own range: 0 for this
		// one, 1 for near, 2 for out. Deselecting sets type 0 and keeps the range.
		inTheMoneyButton = new LCToggleButton(ResourceManager.optionInMoneyIcon)
		{
			@Override
			public final void onSelectionChanged(boolean selected)
			{
				setRangeFilter(selected ? 1 : 0, 0);
			}
		};

		inTheMoneyButton.setToolTipText(LCPad.languageManager.getString(
			"comp.newoptions.itm"));
		nearTheMoneyButton = new LCToggleButton(ResourceManager.optionNearMoneyIcon)
		{
			@Override
			public final void onSelectionChanged(boolean selected)
			{
				setRangeFilter(selected ? 1 : 0, 1);
			}
		};

		nearTheMoneyButton.setToolTipText(LCPad.languageManager.getString(
			"comp.newoptions.ntm"));
		outOfTheMoneyButton = new LCToggleButton(ResourceManager.optionOutMoneyIcon)
		{
			@Override
			public final void onSelectionChanged(boolean selected)
			{
				setRangeFilter(selected ? 1 : 0, 2);
			}
		};

		outOfTheMoneyButton.setToolTipText(LCPad.languageManager.getString(
			"comp.newoptions.ootm"));
		// Sets type 0 and keeps the current strike range, whether the button was selected or
		// deselected.
		allStrikesButton = new LCToggleButton(ResourceManager.optionAllIcon)
		{
			@Override
			public final void onSelectionChanged(boolean selected)
			{
				setRangeFilter(0, optionPanel.getFilter().getStrikeRange());
			}
		};
		allStrikesButton.setToolTipText(LCPad.languageManager.getString(
			"comp.newoptions.allstrikes"));

		inTheMoneyButton.setEnabled(false);
		nearTheMoneyButton.setEnabled(false);
		outOfTheMoneyButton.setEnabled(false);
		allStrikesButton.setEnabled(false);

		// Only the three range buttons are grouped; the all-strikes button stays outside the
		// group.
		LCToggleButtonGroup buttonGroup = new LCToggleButtonGroup(true);
		buttonGroup.addButtons(inTheMoneyButton, nearTheMoneyButton,
			outOfTheMoneyButton);

		titlebarPanel.add(inTheMoneyButton);
		titlebarPanel.add(nearTheMoneyButton);
		titlebarPanel.add(outOfTheMoneyButton);
		titlebarPanel.add(allStrikesButton);
		reloadButton = new SmallButton(LCPad.languageManager.translate("refresh"));
		reloadButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				// Applies the current dynamic setting again before refreshing the tables.
				// updateLayout shows this button only when the panel is not dynamic.
				optionPanel.setDynamic(optionPanel.isDynamic());
				optionPanel.refreshTables();
			}
		});

		titlebarPanel.add(reloadButton);

		// The divider starts 20 pixels down, matching the 20-pixel minimum height given to the
		// underlier panel.
		splitPane = new ProportionalSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setOpaque(false);
		splitPane.setDividerLocation(20);
		splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		underlierPanel = new DetailedQuoteSimplePanel();
		DetailedQuoteProperties underlierPanelProps = underlierPanel
			.getDetailedQuoteProperties();

		underlierPanelProps.headerType = 0;
		underlierPanelProps.showInstrumentFields = false;
		underlierPanel.setMinimumSize(new Dimension(0, 20));
		underlierPanel.setBestFit(true);
		underlierPanel.setFields(Arrays.asList(new ActiveField[]
				{StandardActiveFields.symbol, StandardActiveFields.description,
					StandardActiveFields.last, StandardActiveFields.change,
					StandardActiveFields.bid, StandardActiveFields.ask,
					StandardActiveFields.volume}));

		// On the platform's popup trigger, the panel is marked as the popup's source before the
		// underlier's menu is shown.
		underlierPanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public final void mouseReleased(MouseEvent event)
			{
				if (GuiUtil.isPopupTrigger(event))
				{
					optionPanel.setPopupFromDetailedQuote(true);
					underlierPanel.showPopupMenu(OptionPad.this,
						languageManager.getString("comp.newoptions.us"), event);
				}
			}
		});

		optionPanel = createOptionPanel();
		optionPanel.addListener(this);
		optionPanel.setMinimumSize(new Dimension(0, 20));

		// Only the top component is set here. The option panel goes straight into the pad until
		// updateLayout finds the put table resizable and moves the panel into the split pane's
		// bottom.
		splitPane.setTopComponent(underlierPanel);
		splitPane.setBottomComponent(null);

		add(optionPanel, BorderLayout.CENTER);

		setProperties(properties);

		// Tables are reset after the properties are applied. The symbol is only stored at this
		// point; activate later passes it to setSymbol if it is non-empty.
		optionPanel.getPutTable().getQuotesModel().reset();
		optionPanel.getCallTable().getQuotesModel().reset();

		symbol = properties.getProperty("symbol");
		optionPanel.refreshPutTable();

		// The pad and all three tables accept drops.
		this.addSelfDropTarget();
		this.addDropTarget(optionPanel.getCallTable());
		this.addDropTarget(optionPanel.getPutTable());
		this.addDropTarget(optionPanel.getStrikeTable());
	}

	/**
	 * Replaces the filter's expirations and applies the filter; the filter button calls this when
	 * a maturity is picked.
	 */
	public void setFilterExpirations(Set set)
	{
		optionPanel.getFilter().setExpirations(set);
		optionPanel.applyFilter();
	}

	protected OptionFactory createOptionFactory()
	{
		return new OptionChainFactory();
	}

	/**
	 * Runs inside the constructor after underlierPanel is created. An override can use that panel,
	 * but not fields of its own subclass, which Java has not yet initialized at this point.
	 */
	protected OptionPanel createOptionPanel()
	{
		return new OptionPanel(optionFactory, underlierPanel);
	}

	/**
	 * Writes type and range together, then applies them. For example, selecting the near button
	 * calls this with (1, 1), and deselecting it calls it with (0, 1).
	 */
	final void setRangeFilter(int strikeFilterType, int strikeRange)
	{
		OptionFilter optionFilter = optionPanel.getFilter();
		optionFilter.setStrikeFilterType(strikeFilterType);
		optionFilter.setStrikeRange(strikeRange);
		optionPanel.applyFilter();
	}

	/**
	 * Stores the current symbol and a copy of the filter as the preferred filter before clearing
	 * the symbol, so getProperties can still write both while the pad is hibernated. Table updates
	 * stay paused until activate resumes them.
	 */
	@Override
	public final void hibernate()
	{
		super.hibernate();
		// Must come before setSymbol(null), whose propagateSymbol clears the panel's symbol.
		symbol = optionPanel.getSymbol();
		optionPanel.setPreferedFilter(optionPanel.getFilter().copy());
		setSymbol(null);
		optionPanel.getCallTable().pauseUpdates();
		optionPanel.getPutTable().pauseUpdates();

		if (underlierPanel != null)
		{
			underlierPanel.setSymbol(null);
			// setSymbol(null) has detached the record and cleared the fields.
		}
	}

	/**
	 * Returns the base class's activate result, without this class's symbol and table handling.
	 */
	protected final boolean superIsActive()
	{
		return super.activate();
	}

	/**
	 * Stops when the base activation fails. Otherwise it applies the remembered symbol if
	 * non-empty, resumes the tables paused by hibernate, and gives the underlier panel the symbol
	 * even when it is empty.
	 */
	@Override
	public boolean activate()
	{
		if (!super.activate())
		{
			return false;
		}
		if (!CommonUtils.isEmpty(symbol))
		{
			setSymbol(symbol);
		}
		optionPanel.getCallTable().resumeUpdates();
		optionPanel.getPutTable().resumeUpdates();

		if (underlierPanel != null)
		{
			underlierPanel.setSymbol(symbol);
		}
		return true;
	}

	/**
	 * Releases the base pad first, then the option panel, then the underlier panel.
	 */
	@Override
	public final void dispose()
	{
		super.dispose();
		optionPanel.dispose();
		if (underlierPanel != null)
		{
			underlierPanel.disposePanel();
		}
	}

	/**
	 * Builds the full property set: symbol, the filter under filter., the call table under table.,
	 * the put table's column widths, the underlier under underlier., and the splitter, dynamic and
	 * mirror flags.
	 */
	@Override
	public LCSessionProperties getProperties()
	{
		String sym;
		LCSessionProperties properties = super.getProperties();
		// When the panel has no symbol, the remembered one is used only while hibernated, because
		// hibernate cleared the panel's symbol. Otherwise an empty string is stored.
		if (CommonUtils.isEmpty(sym = optionPanel.getSymbol()))
		{
			sym = isHibernated() ? CommonUtils.stringOrDefault(symbol, "") : "";
		}
		if (sym != null)
		{
			properties.setProperty("symbol", sym);
		}
		OptionFilter optionFilter;
		// The preferred filter, set by hibernate or setProperties, takes precedence over the live
		// filter.
		OptionFilter filter2 = optionPanel.getPreferedOptionFilter();
		if (filter2 != null)
		{
			optionFilter = filter2;
		}
		else
		{
			optionFilter = optionPanel.getFilter();
		}
		LCSessionProperties properties2 = optionFilter.getProperties();
		properties.addAllWithPrefix(properties2, "filter.");
		LCSessionProperties properties3 = optionPanel.getCallTable()
			.getProperties();
		LCSessionProperties properties4 = optionPanel.getPutTable()
			.getProperties();
		// Only the call table's settings go under table.; the put table contributes just its
		// widths, as table.putcolumnwidths, which setProperties applies back to the put table.
		properties.addAllWithPrefix(properties3, "table.");
		if (properties4.containsKey("columnwidths"))
		{
			properties.setProperty("table.putcolumnwidths", properties4
				.getProperty("columnwidths"));
		}
		if (underlierPanel != null)
		{
			LCSessionProperties properties6 = new LCSessionProperties();
			underlierPanel.saveProperties(properties6);
			properties.addAllWithPrefix(properties6, "underlier.");
		}
		properties.setInt("splitterposition", splitPane.getDividerLocation());
		properties.setBoolean("dynamic", optionPanel.isDynamic());
		properties.setBoolean("mirrormode", optionPanel.isMirrorColumnMode());
		return properties;
	}

	/**
	 * Drops the maturity key, the table.intprtfl and table.extprtfl keys and the filter's exp,
	 * priceeq and pricelast keys from the saved set. The filter.type keys are kept only for filter
	 * types 1 and 3; for example, type 2 or 5 loses them.
	 */
	@Override
	public final LCSessionProperties getSavableProperties()
	{
		LCSessionProperties properties = super.getSavableProperties();
		properties.remove("maturity");
		properties.removeKeysWithPrefix("table.intprtfl");
		properties.removeKeysWithPrefix("table.extprtfl");
		properties.removeKeysWithPrefix("filter.exp");
		properties.removeKeysWithPrefix("filter.priceeq");
		properties.removeKeysWithPrefix("filter.pricelast");
		int filterType = optionPanel.getFilter().getStrikeFilterType();
		if ((filterType != 1) && (filterType != 3))
		{
			properties.removeKeysWithPrefix("filter.type");
		}
		return properties;
	}

	/**
	 * Applies a property set to the background, both tables, the put column widths, the dynamic
	 * and mirror modes, the underlier panel, the filter and the divider, then refreshes the tables
	 * and validates the layout.
	 */
	@Override
	public void setProperties(LCSessionProperties properties)
	{
		super.setProperties(properties);

		LCProperties lcprops = state.getProperties();
		setBackground(lcprops.getColor("DEFAULT_BGCOLOR"));

		QuoteTable callTable = optionPanel.getCallTable();
		QuoteTable putTable = optionPanel.getPutTable();
		LCSessionProperties tableProperties = properties
			.getSubProperties("table.");

		callTable.setBackground(lcprops.getColor("DEFAULT_BGCOLOR"));
		putTable.setBackground(lcprops.getColor("DEFAULT_BGCOLOR"));

		// When showexpheader is absent and both the commpatchbg and commpatchfg colors are set,
		// they are copied to commbg and commfg before the tables read them.
		if (tableProperties.getProperty("showexpheader") == null)
		{
			Color color = tableProperties.getColor("commpatchbg",
				(Color) null);
			Color color2 = tableProperties.getColor("commpatchfg",
				(Color) null);
			if ((color != null) && (color2 != null))
			{
				tableProperties.setColor("commbg", color);
				tableProperties.setColor("commfg", color2);
			}
		}

		// Both tables get the same table. properties; the put widths below then override the put
		// table's column widths.
		callTable.setProperties(tableProperties);
		putTable.setProperties(tableProperties);

		if (tableProperties.containsKey("putcolumnwidths"))
		{
			// Each comma-separated width applies to the put column at the same index. Entries
			// beyond the column count are ignored, and values that convert to zero or less leave
			// the column unchanged; for example, "80,0,60" sets columns 0 and 2 only.
			String[] widths = CommonUtils.split(tableProperties
				.getProperty("putcolumnwidths"), ",");
			for (int i = 0, len = Math.min(widths.length, putTable
				.getColumnCount()); i < len; ++i)
			{
				int intValue = CommonUtils.toInt(widths[i], -1);
				if (intValue > 0)
				{
					putTable.getColumnModel().getColumn(i).setPreferredWidth(
						intValue);
				}
			}
		}
		if (properties.containsKey("dynamic"))
		{
			optionPanel.setDynamic(properties.getBoolean("dynamic", true));
		}
		callTable.getTableHeader().invalidate();
		putTable.getTableHeader().invalidate();

		if (underlierPanel != null)
		{
			LCSessionProperties underlierPanelProps = properties
				.getSubProperties("underlier.");

			// Forces the underlier to one row when the stored rows don't fit the stored splitter
			// and the splitter is under two rows high. With font height 15 and cell padding 2,
			// rowHeight is 15+4+1 = 20. With rowcount 3, a splitter of 30 gives 60 > 30 and 30 <
			// 40, so rowcount becomes 1, while a splitter of 45 keeps 3 rows.
			if (properties.getBoolean("fixrowsinunderlier", false))
			{
				int splitterPosition = properties.getInt("splitterposition",
					splitPane.getDividerLocation());
				if (splitterPosition >= 0)
				{
					if (underlierPanelProps.containsKey("font") &&
						underlierPanelProps.containsKey("rowcount"))
					{
						DetailedQuoteProperties dqProps = underlierPanel
							.getDetailedQuoteProperties();
						Font font = underlierPanelProps.getFont("font", dqProps
							.font);
						int rowCount = underlierPanelProps.getInt("rowcount", -1);
						int rowHeight = GuiUtil.getFontHeight(font) + (2 * properties
							.getInt("cellpadding", dqProps.cellPadding)) + 1;
						if ((rowCount * rowHeight > splitterPosition) &&
							(splitterPosition < (rowHeight * 2)))
						{
							underlierPanelProps.setInt("rowcount", 1);
						}
					}
				}
			}
			underlierPanel.setProperties(underlierPanelProps);
		}

		if (properties.containsKey("mirrormode"))
		{
			optionPanel.setMirrorColumnMode(properties.getBoolean("mirrormode",
				optionPanel.isMirrorColumnMode()));
		}
		LCSessionProperties filterProperties;
		// A non-empty filter. subset builds a new preferred filter from the factory. The same
		// values are also loaded into the live filter, which is then applied.
		if (((filterProperties = properties.getSubProperties("filter.")) != null) &&
			(filterProperties.size() > 0))
		{
			OptionFilter optionFilter = optionFactory.createFilter();
			optionFilter.setProperties(filterProperties);
			optionPanel.setPreferedFilter(optionFilter);

			if ((optionFilter = optionPanel.getFilter()) != null)
			{
				optionFilter.loadProperties(filterProperties, true);
				optionPanel.applyFilter();
			}
		}

		// Tables refresh after the filter is set. The divider is restored last, from
		// splitterposition or its current location.
		optionPanel.refreshTables();
		lastDividerLocation = properties.getInt("splitterposition",
			splitPane.getDividerLocation());
		splitPane.setDividerLocation(lastDividerLocation);
		validate();
	}

	/**
	 * Picks the layout from the put table's resizable flag. When it is false, the option panel
	 * goes straight into the pad; when true, the panel goes under the underlier in the split pane.
	 * Afterwards the filter controls are synced again, and the reload button is shown only for a
	 * non-dynamic panel.
	 */
	final void updateLayout()
	{
		if (underlierPanel != null)
		{
			underlierPanel.applyHeaderVisibility();
		}
		QuoteTableProperties putTableProperties = optionPanel.getPutTable()
			.getQuoteTableProperties();
		if (!putTableProperties.resizable)
		{
			// The divider is saved only when the split pane was actually in the pad, so a repeated
			// call doesn't overwrite the saved position.
			if (splitPane.getParent() == getRealPanel())
			{
				remove(splitPane);
				lastDividerLocation = splitPane.getDividerLocation();
			}
			splitPane.setBottomComponent(null);
			add(optionPanel, BorderLayout.CENTER);
		}
		else
		{
			if (optionPanel.getParent() == getRealPanel())
			{
				remove(optionPanel);
			}
			// The divider is restored only when the panel newly becomes the bottom component, so
			// repeated calls keep a divider the user has moved.
			if (splitPane.getBottomComponent() != optionPanel)
			{
				splitPane.setBottomComponent(optionPanel);
				splitPane.setDividerLocation(lastDividerLocation);
			}
			add(splitPane, BorderLayout.CENTER);
		}
		onFilterChanged(optionPanel.getFilter());
		reloadButton.setVisible(!optionPanel.isDynamic());
		validate();
	}

	@Override
	public Image getImage()
	{
		return ResourceManager.optionsPadImage;
	}

	@Override
	public boolean isLinkable()
	{
		return true;
	}

	@Override
	public boolean isLinkSource()
	{
		return true;
	}

	public final boolean isPersistable()
	{
		return true;
	}

	/**
	 * A "##" symbol is ignored and never reaches the base class.
	 */
	@Override
	protected final void setSymbolOnly(String symbol)
	{
		if (!"##".equals(symbol))
		{
			super.setSymbolOnly(symbol);
		}
	}

	/**
	 * Banned pads ignore symbol changes. Otherwise the base class, the option panel and the
	 * underlier panel all get the symbol.
	 */
	@Override
	public void setSymbol(String symbol)
	{
		if (!isBanned())
		{
			super.setSymbol(symbol);
			propagateSymbol(symbol);
		}
	}

	protected void propagateSymbol(String symbol)
	{
		optionPanel.setSymbol(symbol);
		if (underlierPanel != null)
		{
			underlierPanel.setSymbol(symbol);
		}
	}

	/**
	 * Changes only a non-empty remembered symbol, and only to a different value; the change also
	 * resets the preferred filter's fields if there is one. If nothing is remembered, nothing
	 * happens.
	 */
	@Override
	protected void setHibernatedSymbol(String symbol)
	{
		if (!CommonUtils.isEmpty(this.symbol))
		{
			if (!CommonUtils.stringOrDefault(this.symbol, "").equals(symbol))
			{
				this.symbol = symbol;
				OptionFilter optionFilter = optionPanel.getPreferedOptionFilter();
				if (optionFilter != null)
				{
					optionFilter.resetFields(false);
				}
			}
		}
	}

	@Override
	public void onTimeZoneChange(LiveChartState liveChartState)
	{
	}

	/**
	 * Passes the status on, then sets every control by code. Code 0 rebuilds the filter menu and
	 * enables all controls. Codes 1, 2 and 3 show loading, error or disconnected text and disable
	 * them. Any other code only updates the status panel.
	 */
	public final void onMessage(int what, String message)
	{
		statusPanel.setStatus(what, message);

		switch (what)
		{
			case 0:
			{
				// The menu is rebuilt each time: a filter entry, then, if maturities exist, a null
				// entry followed by one wrapper per maturity.
				this.filterButton.initialize();
				this.filterButton.addAvailableValue(
					LCPad.languageManager.getString("common.filter").concat("..."));
				DateTime[] maturities = optionPanel.getMaturities();
				if ((maturities != null) && (maturities.length > 0))
				{
					this.filterButton.addAvailableValue(null);
					for (DateTime dateTime : maturities)
					{
						OptionPad.DateTimeWrapper wrapper = new OptionPad.DateTimeWrapper(dateTime);
						this.filterButton.addAvailableValue(wrapper);
					}
				}
				this.filterButton.setText(
					optionPanel.getFilter().getFilterLabel());
				this.filterButton.setEnabled(true);
				showFilterButton.setEnabled(true);
				inTheMoneyButton.setEnabled(true);
				nearTheMoneyButton.setEnabled(true);
				outOfTheMoneyButton.setEnabled(true);
				allStrikesButton.setEnabled(true);
				refreshFvButton.setEnabled(true);
				strikeComboBox.setEnabled(true);
				percentSpinner.setEnabled(true);
				priceTextField.setEnabled(true);
				strikeCountSpinner.setEnabled(true);
				reloadButton.setEnabled(true);
				break;
			}
			case 1:
				this.filterButton.setText(loadingText);
				this.filterButton.setEnabled(false);
				showFilterButton.setEnabled(false);
				inTheMoneyButton.setEnabled(false);
				nearTheMoneyButton.setEnabled(false);
				outOfTheMoneyButton.setEnabled(false);
				allStrikesButton.setEnabled(false);
				this.filterButton.setToolTipText(null);
				refreshFvButton.setEnabled(false);
				strikeComboBox.setEnabled(false);
				percentSpinner.setEnabled(false);
				priceTextField.setEnabled(false);
				strikeCountSpinner.setEnabled(false);
				reloadButton.setEnabled(false);
				break;
			case 2:
			case 3:
				this.filterButton.setText(what == 2 ? LCPad.languageManager
					.translate("error") : LCPad.languageManager.translate("disconnected"));
				this.filterButton.setEnabled(false);
				showFilterButton.setEnabled(false);
				inTheMoneyButton.setEnabled(false);
				nearTheMoneyButton.setEnabled(false);
				outOfTheMoneyButton.setEnabled(false);
				allStrikesButton.setEnabled(false);
				this.filterButton.setToolTipText(
					LCPad.languageManager.getString("comp.newoptions.filtna"));
				refreshFvButton.setEnabled(false);
				strikeComboBox.setEnabled(false);
				percentSpinner.setEnabled(false);
				priceTextField.setEnabled(false);
				strikeCountSpinner.setEnabled(false);
				reloadButton.setEnabled(false);
				break;
		}
	}

	/**
	 * Scrolls the tables back to the top-left and syncs every control from the filter. The flag
	 * stays set for the whole method, so handlers fired by setSelected or setValue don't apply the
	 * filter again.
	 */
	public final void onFilterChanged(OptionFilter optionFilter)
	{
		updatingFilter = true;
		filterButton.setText(optionPanel.getFilter().getFilterLabel());
		filterButton.setToolTipText(optionPanel.getFilter().getFilterHtmlDesc());
		optionPanel.getScrollPane().getViewport().setViewPosition(new Point(0,
			0));
		// Type 1 selects the range button matching range 0, 1 or 2, and type 0 selects all
		// strikes. Any other type clears all four buttons.
		boolean inRangeFilter = optionFilter.getStrikeFilterType() == 1;
		int strikeRange = optionFilter.getStrikeRange();
		inTheMoneyButton.setSelected(inRangeFilter &&
			(strikeRange == 0));
		nearTheMoneyButton.setSelected(inRangeFilter &&
			(strikeRange == 1));
		outOfTheMoneyButton.setSelected(inRangeFilter &&
			(strikeRange == 2));
		allStrikesButton.setSelected(optionFilter.getStrikeFilterType() == 0);
		strikeComboBox.setVisible(optionFilter.getStrikeFilterType() == 2);
		if (optionFilter.getStrikeFilterType() == 2)
		{
			setStrikeRangeValues(optionFilter);
		}
		percentSpinner.setVisible(optionFilter.getStrikeFilterType() == 3);
		// Values are set even on hidden controls, so switching types shows the filter's current
		// values.
		percentSpinner.setValue(optionFilter.getStrikePercentFromLast());
		priceTextField.setVisible(optionFilter.getStrikeFilterType() == 4);
		priceTextField.setText(optionFilter.getStrikePriceFromLast() + "");
		strikeCountSpinner.setVisible(optionFilter.getStrikeFilterType() == 5);
		strikeCountSpinner.setValue(optionFilter.getNumberOfStrikes());
		updatingFilter = false;
	}

	/**
	 * Fills the strike combo with the distinct strikes of the option pairs whose expiration is in
	 * the filter, sorted ascending by the TreeSet. For example, strikes 50, 55 and 50 give the
	 * items 50.0 and 55.0. The filter's equal-to price is selected only when it matches a strike
	 * exactly.
	 */
	private void setStrikeRangeValues(OptionFilter optionFilter)
	{
		OptionPair[] optionPairs = optionPanel.getOptionPairs();
		Set optionExpirationSet = optionFilter.getExpirations();
		Set strikePriceSet = new TreeSet();
		Double selectedItemDouble = null;
		for (OptionPair optionPair : optionPairs)
		{
			if (optionExpirationSet.contains(optionPair.getExpiration()))
			{
				double d = optionPair.getStrikePrice();
				strikePriceSet.add(d);
				// Exact double comparison: only a strike identical to the stored equal-to price is
				// selected.
				if (optionFilter.getStrikePriceEqualTo() == optionPair.getStrikePrice())
				{
					selectedItemDouble = d;
				}
			}
		}
		strikeComboBox.removeAllItems();
		strikeComboBox.addItems(strikePriceSet.toArray(new Double[strikePriceSet
			.size()]));
		if (selectedItemDouble != null)
		{
			strikeComboBox.setSelectedItem(selectedItemDouble);
		}
	}

	/**
	 * Prints calls, strikes and puts as one virtual table, with this pad providing the border
	 * info.
	 */
	@Override
	public final void printPad()
	{
		OptionChainVirtualTable virtualTable = new OptionChainVirtualTable(
			optionPanel.getCallTable(), optionPanel.getStrikeTable(),
			optionPanel.getPutTable());
		virtualTable.setBorderPrintInfoProvider(this);
		printTable(virtualTable);
	}

	@Override
	public final void updateScrollBars()
	{
		super.updateScrollBars();
		// Both quote tables are invalidated after the base scroll-bar update.
		optionPanel.getCallTable().invalidate();
		optionPanel.getPutTable().invalidate();
	}

	/**
	 * The border lists the symbol, expirations and strike. When the put table is resizable, an
	 * underlier heading and a row of label: value pairs follow, separated by two spaces except
	 * after the last, for example "Last: 10  Bid: 9".
	 */
	public final BorderPrintInfo getBorderPrintInfo()
	{
		OptionFilter optionFilter = optionPanel.getFilter();
		optionFilter.getExpirations();
		String[] keys = new String[]{
			LCPad.languageManager.translate("sym"),
			LCPad.languageManager.getString("comp.newoptions.expirations"),
			LCPad.languageManager.getString("comp.newoptions.strike")};
		String[] values = new String[]{optionPanel.getSymbol(),
			optionFilter.getCommaSeparatedExpirations(),
			optionFilter.getStrike()};
		BorderPrintInfo borderPrintInfo = new BorderPrintInfo();
		borderPrintInfo.setHeaderTitle(getPadInfo().getLabel());
		borderPrintInfo.addKeyValues(keys, values);
		QuoteTableProperties tableProperties = optionPanel.getPutTable()
			.getQuoteTableProperties();
		if (tableProperties.resizable)
		{
			List labelValueList = underlierPanel.getLabelValueList();
			if (!labelValueList.isEmpty())
			{
				int lastIndex = labelValueList.size() - 1;
				borderPrintInfo.addRow();
				borderPrintInfo.addText(LCPad.languageManager
					.getString("comp.newoptions.usd").concat(":"),
					BorderPrintInfo.labelFont, BorderPrintInfo.textColor);
				borderPrintInfo.addRow();
				for (int i = 0; i < labelValueList.size(); ++i)
				{

					// Each list entry is a String array holding a label, then a value.
					String[] info = (String[]) labelValueList.get(i);
					String key = info[0] + ": ";
					String value = info[1] + ((i != lastIndex) ? "  " : "");
					borderPrintInfo.addText(key, BorderPrintInfo.labelFont,
						BorderPrintInfo.textColor);
					borderPrintInfo.addText(value, BorderPrintInfo.bodyFont,
						BorderPrintInfo.textColor);
				}
			}
		}
		return borderPrintInfo;
	}

	@Override
	public final void showProperties()
	{
		// Only the put table's property editor is opened.
		optionPanel.getPutTable().editProperties();
	}


	/**
	 * Maps options actions to commands; any other action goes to the base class.
	 */
	@Override
	public final Command createCommand(ActionInfo actionInfo)
	{
		Command result;
		switch (actionInfo)
		{
			case OPTIONS_FILTER:
				result = new Command()
				{
					public final void execute()
					{
						optionPanel.editFilter();
					}
				};
				break;
			case OPTIONS_REFRESH:
				result = new Command()
				{
					public final void execute()
					{
						if (refreshFvButton.isEnabled())
						{
							optionPanel.applyFilter();
						}
					}
				};
				break;
			case OPTIONS_IMMONEY:
				result = new Command()
				{
					public final void execute()
					{
						// Runs only while the button is enabled. It selects the button, then calls
						// onSelectionChanged(true) itself to set the filter. The out, near and
						// all-strikes commands follow the same pattern.
						if (inTheMoneyButton.isEnabled())
						{
							inTheMoneyButton.setSelected(true);
							inTheMoneyButton.onSelectionChanged(true);
						}
					}
				};
				break;
			case OPTIONS_OUTMONEY:
				result = new Command()
				{
					public final void execute()
					{
						if (outOfTheMoneyButton.isEnabled())
						{
							outOfTheMoneyButton.setSelected(true);
							outOfTheMoneyButton.onSelectionChanged(true);
						}
					}
				};
				break;
			case OPTIONS_NEARMONEY:
				result = new Command()
				{
					public final void execute()
					{
						if (nearTheMoneyButton.isEnabled())
						{
							nearTheMoneyButton.setSelected(true);
							nearTheMoneyButton.onSelectionChanged(true);
						}
					}
				};
				break;
			case OPTIONS_ALLSTRIKES:
				result = new Command()
				{
					public final void execute()
					{
						if (allStrikesButton.isEnabled())
						{
							allStrikesButton.setSelected(true);
							allStrikesButton.onSelectionChanged(true);
						}
					}
				};
				break;
			case OPTIONS_DYNAMIC:
				result = new Command()
				{
					public final void execute()
					{
						// Toggles dynamic mode and refreshes the tables.
						optionPanel.setDynamic(!optionPanel.isDynamic());
						optionPanel.refreshTables();
					}
				};
				break;
			case OPTIONS_MIRROR:
				result = new Command()
				{
					public final void execute()
					{
						optionPanel.setMirrorColumnMode(!optionPanel.isMirrorColumnMode());
					}
				};
				break;
			default:
				result = super.createCommand(actionInfo);
				break;
		}
		return result;
	}

	public DetailedQuoteSimplePanel getDetailedQuotePanel()
	{
		return underlierPanel;
	}

	/**
	 * Menu item for one maturity. The filter button shows its toString, and onValueSelected
	 * recognizes it by type to read its date. All instances share one static DateTimeFormat.
	 */
	static final class DateTimeWrapper
	{
		DateTime dateTime;

		private DateTimeWrapper(DateTime dateTime)
		{
			this.dateTime = dateTime;
		}

		@Override
		public final String toString()
		{
			return format.formatDate(this.dateTime);
		}

		private static final DateTimeFormat format = new DateTimeFormat("MM/DD/YYYY",
			"HH:MM:SS");

	}

}
