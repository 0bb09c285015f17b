/*
 * Shows a scrolling row of live quotes, one composite item per symbol, and lets the user add,
 * reorder and remove symbols by drag and drop or through a context menu. The inherited item list
 * alternates separators and quote items, so quote items sit at odd indices (1, 3, 5 …) and the
 * symbol count is half the list size; every loop and index step here relies on that layout. Each
 * QuoteItem owns a SymbolRecord whose field-change callback re-formats the matching ValueItems and
 * recomputes which values, labels and quote items are visible. Display options live in a
 * QuoteTickerProperties object that getProperties and setProperties map to session keys, and
 * refresh pushes them into the inherited panel settings. startTicker and stopTicker start and stop
 * every record, while removing or clearing items stops each affected record and drops it.
 */
package com.lanvofen.livecharts.ticker.quote;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadRepository;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.LinkGroupable;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.ticker.CompositeTickerItem;
import com.lanvofen.livecharts.ticker.TextTickerItem;
import com.lanvofen.livecharts.ticker.TickerItem;
import com.lanvofen.livecharts.ticker.TickerPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * Serves as a drag source through getTransferableAt and as a drop target through the adapter built
 * in the constructor; the link group it holds is handed to LiveChartState when a quote item links
 * its symbol.
 */
public final class QuoteTickerPanel extends TickerPanel implements LinkGroupable, DndComponent {
    private static final LanguageManager lang = LanguageManager.getInstance();
    /**
     * The fields that get prebuilt, shared label items in initLabels; a field shown without being
     * hideable must be in this list, since its label is looked up in those maps.
     */
    public static final ActiveField[] allFields;

    static {
        final ActiveField[] fields = {
            StandardActiveFields.change, StandardActiveFields.percentChange,
        };
        allFields = new ActiveField[] {
            StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.percentChange,
            StandardActiveFields.open, StandardActiveFields.bid, StandardActiveFields.ask,
            StandardActiveFields.high, StandardActiveFields.low, StandardActiveFields.volume,
            StandardActiveFields.tradeSize,
            StandardActiveFields.blockTrade1, StandardActiveFields.blockTrade2,
            StandardActiveFields.blockTrade3, StandardActiveFields.blockTradeTotalCount,
            StandardActiveFields.blockTradeVol1, StandardActiveFields.blockTradeVol2,
            StandardActiveFields.blockTradeVol3, StandardActiveFields.blockTradeTotalVol,
        };
    }

    /**
     * Fields shown for every symbol, in this order, each as a label/value pair after the symbol;
     * replaced by setFields.
     */
    private ActiveField[] fields = {
        StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.percentChange,
        StandardActiveFields.open,
    };
    /**
     * Block-trade fields are treated as hideable unless the session property read in the
     * constructor names a different set.
     */
    private ActiveField[] defaultHideableFields = {
        StandardActiveFields.blockTrade1, StandardActiveFields.blockTrade2,
        StandardActiveFields.blockTrade3, StandardActiveFields.blockTradeTotalCount,
        StandardActiveFields.blockTradeVol1, StandardActiveFields.blockTradeVol2,
        StandardActiveFields.blockTradeVol3, StandardActiveFields.blockTradeTotalVol,
    };
    /**
     * Membership decides two things in rebuildItems and ValueItem: the field gets its own label
     * instance per quote item, and its value and label may be hidden when empty.
     */
    private Set hideableFields = new HashSet(Arrays.asList(defaultHideableFields));
    /**
     * Field to shared full-name label, used for non-hideable fields when abbreviated names are
     * off.
     */
    private Map displayLabels;
    /**
     * Field to shared abbreviated-name label, used for non-hideable fields when
     * properties.showVolume is on.
     */
    private Map abbreviatedLabels;
    private QuoteTickerProperties properties = new QuoteTickerProperties();
    private QuoteTicker ticker;
    /**
     * New panels link to every group until a menu choice or a saved "linkgroup" value changes it.
     */
    private LinkGroup linkGroup = LinkGroup.linkall;

    /**
     * The order matters: hideable fields and the label maps must exist before setSymbols builds
     * quote items, and refresh then applies colours and speed to the finished items.
     */
    public QuoteTickerPanel(QuoteTicker ticker) {
        this.ticker = ticker;
        this.emptyItem = new EmptyQuoteItem();

        final LCSessionProperties sp =
            LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
        // A missing or empty property leaves the default block-trade set in place.
        setHideableFields(sp.getProperty("quoteticker.hideablefields", null));
        // rebuildItems reads displayLabels and abbreviatedLabels, so this must run before the
        // first setSymbols.
        initLabels();

        // Starts from the symbol list held in the default QuoteTickerProperties; setProperties may
        // later replace it.
        setSymbols(properties.symbols);
        refresh();

        final QuoteTickerPanel panel = this;
        // Accepts symbol drops to insert symbols at the drop point, and forwards any other kind of
        // drop or drag to the parent so containers still receive them.
        final DropTargetAdapter dropAdaptor = new DropTargetAdapter() {
                public final void drop(DropTargetDropEvent dtde) {
                    panel.hideDropMarker();
                    // Undoes the pause that dragEnter set, whether or not the drop is accepted
                    // below.
                    panel.scrollEnabled = true;
                    if (!dtde.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
                        GuiUtil.forwardDrop(panel.getParent(), dtde);
                        return;
                    }

                    int count = panel.getNumberOfSymbols();
                    // The ticker holds at most 20 symbols; a drop on a full ticker adds nothing.
                    if (count >= 20) return;

                    SymbolTransferable st =
                        SymbolTransferable.fromTransferable(dtde.getTransferable());
                    if (st == null) return;

                    //Calculate the index of the quote item which should come after
                    //the new items
                    int index = -1;
                    // With no symbols the index stays -1, meaning append; otherwise it is turned
                    // into the index of the quote item the new symbols go in front of.
                    if (count > 0) {
                        final Point pos = dtde.getLocation();
                        index = panel.getIndexAtPos(pos.x);
                        // Separators sit at even indices, so an even result moves to the quote
                        // item just after it; for example a drop over index 2 gives 3, inserting
                        // before the second symbol.
                        if ((index & 1) == 0) ++index;
                    }

                    //If the source is the current ticker, first remove the dragged items
                    if (st.getSource() == panel) {
                        // The position is the item index recorded by getTransferableAt when the
                        // drag began.
                        int itemPos = st.getPosition();
                        // Dropping a symbol onto its own slot leaves the ticker unchanged.
                        if (index == st.getPosition()) return;
                        QuoteItem item = (QuoteItem) panel.getItem(itemPos);
                        panel.removeQuoteItem(item);
                        // If removing the dragged item left the target past the end, the symbol is
                        // appended instead.
                        if (index >= panel.getItemsSize()) index = -1;
                    }

                    //Add all symbols to the ticker
                    String[] symbols = st.getAllSymbols();
                    for (String symbol : symbols) {
                        // Entries starting with "#" are skipped and never become quote items.
                        if (symbol.startsWith("#")) continue;

                        QuoteItem q = panel.new QuoteItem(symbol);
                        // Appending goes through addQuoteItem; inserting places the quote item at
                        // the odd index and a separator right after it, so the old item at that
                        // index is still preceded by a separator. Index then moves on by 2 so
                        // several dropped symbols keep their order.
                        if (index == -1) {
                            panel.addQuoteItem(q);
                        } else {
                            panel.insertItem(index, q);
                            panel.insertItem(index + 1, panel.separator);
                            index += 2;
                        }

                        // Starts the record whether or not the ticker is running.
                        q.refresh();
                        // The cap is rechecked after each symbol, so a drop of five symbols onto
                        // 18 adds only two.
                        if (++count >= 20) return;
                    }
                }

                @Override
                public final void dragEnter(DropTargetDragEvent dtde) {
                    if (dtde.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
                        panel.showDropMarker(dtde.getLocation());
                        // Scrolling is paused while a symbol hovers, so the drop marker stays over
                        // the item under the cursor. dragExit, a drop and a new drag gesture turn
                        // it back on.
                        panel.scrollEnabled = false;
                    } else {
                        GuiUtil.forwardDragEnter(panel.getParent(), dtde);
                    }
                }

                @Override
                public final void dragExit(DropTargetEvent dte) {
                    panel.hideDropMarker();
                    panel.scrollEnabled = true;
                }

                @Override
                public final void dragOver(DropTargetDragEvent dtde) {
                    if (dtde.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
                        panel.showDropMarker(dtde.getLocation());
                    } else {
                        GuiUtil.forwardDragOver(panel.getParent(), dtde);
                    }
                }
            };
        // The final true makes the drop target active straight away.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, dropAdaptor, true);

        // Drags start from this panel through the platform default drag source and are handed to
        // the shared SymbolDndListener, which presumably asks getTransferableAt for the data.
        final DragSource dragSource = DragSource.getDefaultDragSource();

        DragGestureListener dragGestureListener = new DragGestureListener() {
                public final void dragGestureRecognized(DragGestureEvent dge) {
                    if (GuiUtil.isDragEventAllowed(dge)) {
                        SymbolDndListener.getInstance().dragGestureRecognized(dge);
                        // Scrolling resumes at the start of a drag in case an earlier hover paused
                        // it.
                        panel.scrollEnabled = true;
                    }
                }
            };
        dragSource.createDefaultDragGestureRecognizer(
            this, DnDConstants.ACTION_COPY_OR_MOVE, dragGestureListener);
    }

    /**
     * Builds one full and one abbreviated label per field in allFields; non-hideable fields reuse
     * these across all quote items.
     */
    private void initLabels() {
        displayLabels = new HashMap();
        abbreviatedLabels = new HashMap();

        for (ActiveField f : allFields) {
            displayLabels.put(f, createDisplayLabel(f));
            abbreviatedLabels.put(f, createAbbreviatedLabel(f));
        }
    }

    /**
     * The label text is the field's display name with a leading space and a trailing colon.
     */
    private QuoteTickerPanel.LabelItem createDisplayLabel(ActiveField f) {
        return new QuoteTickerPanel.LabelItem(" " + f.getDisplayName() + ":");
    }

    private QuoteTickerPanel.LabelItem createAbbreviatedLabel(ActiveField f) {
        return new QuoteTickerPanel.LabelItem(" " + f.getAbbreviatedName() + ":");
    }

    /**
     * Callback used by forEachQuoteItem to act on each quote item.
     */
    interface ItemAction {
        void apply(final QuoteTickerPanel.QuoteItem quoteItem);
    }

    /**
     * Visits odd indices only, which hold the quote items; separators at even indices are skipped.
     */
    private void forEachQuoteItem(ItemAction action) {
        int size = getItemsSize();
        for (int i = 1; i < size; i += 2) {
            action.apply((QuoteItem) getItem(i));
        }
    }

    /**
     * Returns a SymbolTransferable for a quote item under the x position, carrying its index so a
     * drop back on this panel can detect a move; separators, labels and empty space give null.
     */
    public final Object getTransferableAt(Point pos) {
        final int index = getIndexAtPos(pos.x);
        final TickerItem tItem = getItem(index);

        if (tItem instanceof QuoteItem) {
            // A null symbol becomes an empty string in the transferable.
            String symbol =
                CommonUtils.stringOrDefault(((QuoteItem) tItem).symbol, "");
            return new SymbolTransferable(symbol, index, this);
        } else return null;
    }

    /**
     * Two items per symbol, so six items give three symbols.
     */
    private int getNumberOfSymbols() {return getItemsSize() / 2;}

    @Override
    public final void startTicker() {
        if (stopped) {
            super.startTicker();
            // Each quote item restarts its record and re-formats its values.
            forEachQuoteItem(new ItemAction() {
                    public final void apply(QuoteItem item) {item.refresh();}
                });
        }
    }

    @Override
    public final void stopTicker() {
        if (!stopped) {
            super.stopTicker();
            forEachQuoteItem(new ItemAction() {
                    public final void apply(QuoteItem item) {item.record.stop();}
                });
        }
    }

    @Override
    public final void refresh() {
        refreshItems();
        setForeground(properties.downColor);
        setBackground(properties.borderColor);
        setBackground2(properties.backgroundColor);
        setGradientPaint(properties.showChange);
        setSpeed(properties.scrollSpeed);
        setSeparatorColor(properties.labelColor);
        updateLayout();
        repaint();
    }

    @Override
    protected final JPopupMenu createPopupMenu(TickerItem item, Point pos) {
        LCPopupMenu popup = new LCPopupMenu();
        final QuoteItem quoteItem = (item instanceof QuoteItem) ? (QuoteItem) item : null;
        final String symbolList = getSymbolList();
        String symbol = (quoteItem != null) ? quoteItem.symbol : null;

        // The symbol submenu needs both the panel's full symbol list and a clicked symbol.
        if (!CommonUtils.isEmpty(symbolList) && (symbol != null)) {
            popup.populateSymbolMenuWithSymbols(null, symbolList, symbol, null);
            popup.addSeparator();
        }
        if (quoteItem != null) {
            // The entry text is the common "remove" text, a space, and the symbol.
            popup.addMenuItem(lang.getCommonText("remove").concat(" ") + quoteItem.symbol, null, -1,
                              new Command() {
                                  public final void execute() { removeQuoteItem(quoteItem); }
                              });
            popup.addSeparator();
        }

        LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
        // Line tool entries are added only when the pad container is a MonsoonApplet.
        if (container instanceof MonsoonApplet)
            ((MonsoonApplet) container).addLineToolMenuItems(popup, "quoteticker");

        // The link-type submenu offers linkall, nolink and each colour group, with the current
        // group checked.
        if (LinkGroup.isGroupingSupported()) {
            popup.addSubmenu("linktype", lang.getText("common.linktype"), (Icon) null);
            popup.addSubmenuCheckboxItem("linktype", LinkGroup.linkall.getLabel(),
                                         LinkGroup.linkall.getIcon(), -1,
                                         linkGroup == LinkGroup.linkall,
                                         new Command() {
                                                 public final void execute() {
                                                     setLinkGroup(LinkGroup.linkall);
                                                 }
                                             });
            popup.addSubmenuCheckboxItem("linktype", LinkGroup.nolink.getLabel(),
                                         LinkGroup.nolink.getIcon(), -1,
                                         linkGroup == LinkGroup.nolink,
                                         new Command() {
                                                 public final void execute() {
                                                     setLinkGroup(LinkGroup.nolink);
                                                 }
                                             });
            popup.addSubmenuSeparator("linktype");

            for (final LinkGroup group : LinkGroup.getColorGroups()) {
                popup.addSubmenuCheckboxItem("linktype", group.getLabel(), group.getIcon(), -1,
                                             linkGroup == group, new Command() {
                                                     public final void execute() {
                                                         setLinkGroup(group);
                                                     }
                                                 });
            }

            popup.addSeparator();
        }

        // The help entry uses the "help.quoteticker" session property, or an empty string when it
        // is not set.
        popup.addHelpItem(container.getDefaultSessionProperties().
                          getProperty("help.quoteticker", ""));

        // Opens the properties dialog for the owning ticker, centred on the window that shows this
        // panel.
        popup.addMenuItem(lang.getCommonText("dispprops"), null, -1,
                          new Command() {
                                  public final void execute() {
                                      final QuoteTickerPanel panel = QuoteTickerPanel.this;
                                      QuoteTickerPropertiesDialog dialog =
                                          new QuoteTickerPropertiesDialog(ticker);
                                      GuiUtil.centerComponentOn(dialog,
                                                                GuiUtil.getVisibleAncestorWindow(panel));
                                      dialog.setVisible(true);
                                  }
                              });

        popup.show(this, pos.x, pos.y);
        return popup;
    }

    /**
     * Removes a quote item and the separator before it, then stops and drops its record.
     */
    public final void removeQuoteItem(QuoteItem item) {
        int index = indexOf(item);
        // Quote items sit at odd indices, so a valid index is above 0; the item is removed first
        // so index - 1 still points at its separator.
        if (index > 0) {
            removeItem(index);
            removeItem(index - 1);
        }
        // Runs even when the item was not found in the list, so its record is stopped either way.
        item.releaseRecord();
    }

    /**
     * Joins the symbols of all quote items with commas, in display order.
     */
    private String getSymbolList() {
        StringBuffer symbols = new StringBuffer();

        int size = getItemsSize();
        for (int i = 1; i < size; i += 2) {
            symbols.append(((QuoteItem) getItem(i)).symbol).append(",");
        }

        // Trims the trailing comma: symbols A and B build "A,B," and return "A,B"; no symbols
        // return "". A single empty symbol builds ",", which is also returned as "".
        return (symbols.length() > 1) ? symbols.substring(0, symbols.length() - 1) : "";
    }

    /**
     * Same walk as getSymbolList, returning the symbols as an array.
     */
    public final String[] getSymbols() {
        int size = getItemsSize();
        ArrayList symbols = new ArrayList(size);
        for (int i = 1; i < size; i += 2) {
            symbols.add(((QuoteItem) getItem(i)).symbol);
        }
        return (String[]) symbols.toArray(new String[symbols.size()]);
    }

    @Override
    public final void clearItems() {
        forEachQuoteItem(new ItemAction() {
                public final void apply(QuoteItem item) {item.releaseRecord();}
            });
        super.clearItems();
    }

    /**
     * The record is started here only while the ticker runs; startTicker starts it later
     * otherwise.
     */
    public final void addQuoteItem(QuoteItem item) {
        super.addItem(item);
        if (!stopped) item.refresh();
    }

    /**
     * Replaces all quote items with new ones for a comma-separated symbol list.
     */
    public final void setSymbols(String symbols) {
        // An unchanged list returns early, so existing records are not stopped and restarted.
        if (getSymbolList().equals(symbols)) return;

        clearItems();

        // An empty or null list leaves the ticker with no quote items.
        if (!CommonUtils.isEmpty(symbols)) {
            String[] str = CommonUtils.tokenize(symbols, ",", true);

            for (String s : str) {
                QuoteItem q = new QuoteItem(s);
                addQuoteItem(q);
            }
        }
    }

    public final ActiveField[] getFields() {return fields;}

    /**
     * Parses a field-name list and rebuilds every quote item with it; an empty string keeps the
     * current fields.
     */
    public final void setFields(String strFields) {
        if (!CommonUtils.isEmpty(strFields)) {
            fields = StandardActiveFields.getFieldsByNames(strFields);
            refreshItems();
        }
    }

    /**
     * Replaces the hideable set from a field-name list and rebuilds the items; an empty string
     * keeps the current set.
     */
    public final void setHideableFields(String strFields) {
        if (!CommonUtils.isEmpty(strFields)) {
            ActiveField[] hfields = StandardActiveFields.getFieldsByNames(strFields);
            hideableFields = new HashSet(Arrays.asList(hfields));
            refreshItems();
        }
    }

    public final QuoteTickerProperties getQuoteTickerProperties() {return properties;}

    @Override
    public final LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();

        // Format marker stored with the other values.
        props.setInt("ver", 2);

        // Symbols and fields are stored as comma-separated lists, matching what setSymbols and
        // setFields parse.
        props.setProperty("symbols", getSymbolList());
        props.setProperty("fields",
                          CommonUtils.join(StandardActiveFields.getFieldNames(fields), ','));

        props.setFont("symfont", properties.symbolFont);
        props.setFont("labfont", properties.tickerFont);
        props.setFont("valfont", properties.headerFont);

        props.setColor("bg", properties.borderColor);
        props.setColor("bg2", properties.backgroundColor);
        props.setBoolean("gradient", properties.showChange);

        props.setColor("symcol", properties.upColor);
        props.setColor("labcol", properties.downColor);
        props.setColor("valuecol", properties.neutralColor);
        props.setColor("zerocol", properties.textColor);
        props.setColor("poscol", properties.gainColor);
        props.setColor("negcol", properties.lossColor);
        props.setColor("sepcol", properties.labelColor);

        props.setInt("scrollspeed", properties.scrollSpeed);
        props.setBoolean("showshortfield", properties.showVolume);
        props.setBoolean("showfullprec", properties.showHigh);
        props.setBoolean("showfullpriceprec", properties.showLow);
        props.setBoolean("shownovalues", properties.showOpen);

        props.setBoolean("esca", properties.showName);
        props.setProperty("sca", properties.displayMode);
        props.setBoolean("edca", properties.linkEnabled);
        props.setProperty("dca", properties.linkTarget);

        // Stored as an object; setProperties reads it back as a string through
        // LinkGroup.parseGroup.
        props.setObject("linkgroup", getLinkGroup());

        return props;
    }

    @Override
    public final void setProperties(LCSessionProperties props) {
        // Restored fonts are passed through GuiUtil.limitFontSize with a limit of 16.0.
        if (props.containsKey("symfont"))
            properties.symbolFont =
                GuiUtil.limitFontSize(props.getFont("symfont", properties.symbolFont), 16.0f);
        if (props.containsKey("labfont"))
            properties.tickerFont =
                GuiUtil.limitFontSize(props.getFont("labfont", properties.tickerFont), 16.0f);
        if (props.containsKey("valfont"))
            properties.headerFont =
                GuiUtil.limitFontSize(props.getFont("valfont", properties.headerFont), 16.0f);

        if (props.containsKey("bg"))
            properties.borderColor = props.getColor("bg", properties.borderColor);
        if (props.containsKey("bg2"))
            properties.backgroundColor = props.getColor("bg2", properties.backgroundColor);
        if (props.containsKey("gradient"))
            properties.showChange = props.getBoolean("gradient", properties.showChange);

        if (props.containsKey("symcol"))
            properties.upColor = props.getColor("symcol", properties.upColor);
        if (props.containsKey("labcol"))
            properties.downColor = props.getColor("labcol", properties.downColor);
        if (props.containsKey("valuecol"))
            properties.neutralColor = props.getColor("valuecol", properties.neutralColor);
        if (props.containsKey("zerocol"))
            properties.textColor = props.getColor("zerocol", properties.textColor);
        if (props.containsKey("poscol"))
            properties.gainColor = props.getColor("poscol", properties.gainColor);
        if (props.containsKey("negcol"))
            properties.lossColor = props.getColor("negcol", properties.lossColor);
        if (props.containsKey("sepcol"))
            properties.labelColor = props.getColor("sepcol", properties.labelColor);

        if (props.containsKey("scrollspeed"))
            properties.scrollSpeed = props.getInt("scrollspeed", properties.scrollSpeed);

        if (props.containsKey("showshortfield"))
            properties.showVolume = props.getBoolean("showshortfield", properties.showVolume);
        if (props.containsKey("showfullprec"))
            properties.showHigh = props.getBoolean("showfullprec", properties.showHigh);
        if (props.containsKey("showfullpriceprec"))
            properties.showLow = props.getBoolean("showfullpriceprec", properties.showLow);
        if (props.containsKey("shownovalues"))
            properties.showOpen = props.getBoolean("shownovalues", properties.showOpen);

        if (props.containsKey("esca")) properties.showName = props.getBoolean("esca", properties.showName);
        if (props.containsKey("sca")) properties.displayMode = props.getProperty("sca", properties.displayMode);
        if (props.containsKey("edca")) {
            properties.linkEnabled = props.getBoolean("edca", properties.linkEnabled);
        }

        if (props.containsKey("dca")) {
            properties.linkTarget = props.getProperty("dca", properties.linkTarget);
        }

        if (props.containsKey("linkgroup")) {
            setLinkGroup(LinkGroup.parseGroup(props.getProperty("linkgroup")));
        }

        // Fields are set before symbols so quote items created by setSymbols are built with the
        // new fields; if the symbol list is unchanged, setFields has already rebuilt the existing
        // items.
        if (props.containsKey("fields")) setFields(props.getProperty("fields"));
        if (props.containsKey("symbols")) setSymbols(props.getProperty("symbols"));

        // Applies the restored colours, gradient and speed to the panel and rebuilds items again.
        refresh();
    }

    /**
     * Rebuilds each quote item's children for the current fields and label choice, then re-formats
     * all values.
     */
    private void refreshItems() {
        for (int i = 1; i < getItemsSize(); i += 2) {
            QuoteItem item = (QuoteItem) getItem(i);
            item.rebuildItems();
            item.refreshValues();
        }
    }

    public final void setLinkGroup(LinkGroup linkGroup) {this.linkGroup = linkGroup;}

    public final LinkGroup getLinkGroup() {
        return linkGroup;
    }

    /**
     * Placeholder item showing a no-quotes or no-data message, in the label font and label colour.
     */
    final class EmptyQuoteItem extends TextTickerItem {
        private QuoteTickerPanel owner = QuoteTickerPanel.this;

        public EmptyQuoteItem() {
            super(QuoteTickerPanel.this, lang.getText("comp.quoteticker.noquotes"));
        }

        @Override
        public final Font getFont() {return owner.properties.tickerFont;}

        @Override
        public final Color getForeground() {return owner.properties.downColor;}

        @Override
        public final String getText() {
            // Zero items gives the no-quotes text; any other count gives the no-data text.
            return (owner.getItemsSize() == 0)
                ? lang.getText("comp.quoteticker.noquotes") : lang.getText("comp.quoteticker.nodata");
        }
    }

    /**
     * Field-name label drawn in the label font and colour, with no horizontal padding.
     */
    final class LabelItem extends TextTickerItem {
        private QuoteTickerPanel owner = QuoteTickerPanel.this;

        public LabelItem(String text) {
            super(QuoteTickerPanel.this, text);
            setHorisontalPadding(0);
        }

        @Override
        public final Font getFont() {return owner.properties.tickerFont;}

        @Override
        public final Color getForeground() {return owner.properties.downColor;}
    }

    /**
     * One symbol's composite item: a SymbolItem followed by a label and ValueItem for each field
     * in the panel's current field list.
     */
    final class QuoteItem extends CompositeTickerItem {
        SymbolRecord record;
        String symbol;

        public QuoteItem(String symbol) {
            super(QuoteTickerPanel.this);
            this.symbol = symbol;
            // The record's field-change callback drives updateFields, so values refresh as data
            // arrives.
            record = new SymbolRecord(this.symbol) {
                    @Override
                    public final void onFieldsChanged(ActiveRecord record, ActiveField[] changedFields) {
                        updateFields(changedFields);
                    }
                };

            rebuildItems();
            // The tooltip starts as the symbol and becomes the description once that field
            // arrives.
            setToolTip(symbol);
        }

        /**
         * Starts the live record, then formats all values with what the record already holds.
         */
        public final void refresh() {
            record.start();
            refreshValues();
        }

        /**
         * Iterates over a copy of items so a change to the list during the loop does not disturb
         * the iteration.
         */
        public final void refreshValues() {
            List newList = new ArrayList(items);
            for (Object o : newList) {
                TickerItem item = (TickerItem) o;
                if (item instanceof ValueItem) {
                    ((ValueItem) item).refreshText();
                }
            }

            updateVisibility();
        }

        /**
         * Rebuilds the children from scratch, so changes to fields, hideable fields or label style
         * take effect.
         */
        public final void rebuildItems() {
            items.clear();
            items.add(new SymbolItem(symbol));
            for (ActiveField f : fields) {
                boolean hideable = hideableFields.contains(f);
                // Hideable fields get a new label per quote item because each ValueItem toggles
                // its own label's visibility; a shared label would let one symbol's empty value
                // hide the label of another symbol. Other fields reuse the shared label from the
                // maps.
                LabelItem labelItem =
                    hideable ? (properties.showVolume
                                ? createAbbreviatedLabel(f)
                                : createDisplayLabel(f))
                    : (properties.showVolume
                       ? (LabelItem) abbreviatedLabels.get(f) : (LabelItem) displayLabels.get(f));
                items.add(labelItem);
                items.add(new ValueItem(f, hideable, labelItem));
            }

            updateVisibility();
        }

        /**
         * Stops the record and clears the children; the record is null afterwards, so the item is
         * not meant to be refreshed again.
         */
        public final void releaseRecord() {
            record.stop();
            record = null;
            items.clear();
        }

        /**
         * Re-formats only the ValueItems whose field is among the changed fields, matched by
         * identity.
         */
        public final void updateFields(ActiveField[] changedFields) {
            List newList = new ArrayList(items);

            for (Object o : newList) {
                TickerItem item = (TickerItem) o;
                if (item instanceof ValueItem) {
                    ValueItem valueItem = (ValueItem) item;
                    ActiveField field = valueItem.field;

                    for (ActiveField changedField : changedFields) {
                        if (field == changedField) {
                            valueItem.refreshText();
                        }
                    }
                }
            }

            // A description change replaces the symbol tooltip with the formatted description.
            for (ActiveField changedField : changedFields) {
                if (changedField == StandardActiveFields.description) {
                    setToolTip(record.getFormattedValueWithOptions(StandardActiveFields.description, true, true));
                }
            }

            updateVisibility();
        }

        /**
         * Visible only if at least one value is visible; a quote item with no fields, or with
         * every hideable value empty, is hidden.
         */
        private void updateVisibility() {
            boolean visible = false;

            //Make sure quote item is only visible if any of its value items
            //are visible, otherwise hide it
            for (final TickerItem item : (List<TickerItem>) items) {
                if (item instanceof ValueItem) {
                    visible = visible || item.isVisible();
                }
            }

            setVisible(visible);
        }

        /**
         * Runs the displayMode action when properties.showName is on; otherwise does nothing.
         */
        @Override
        public final void onUpdate() {
            if (properties.showName) runAction(properties.displayMode);
        }

        /**
         * With properties.linkEnabled the linkTarget action runs; otherwise falls back to
         * onUpdate.
         */
        @Override
        public final void update() {
            if (properties.linkEnabled) runAction(properties.linkTarget);
            else onUpdate();
        }

        /**
         * "link" links the symbol within the panel's link group; any other action, with its query
         * stripped, must name a registered pad, which is then created with this symbol. Unknown
         * actions do nothing.
         */
        private void runAction(String action) {
            LiveChartState state = LiveChartState.getInstance();
            if ("link".equals(action)) {
                state.linkSymbol(symbol, linkGroup);
            } else if (LCPadRepository.isRegistered(CommonUtils.stripQuery(action))) {
                LCSessionProperties settings = new LCSessionProperties();
                settings.setProperty("symbol", symbol);
                state.getLcPadContainer().createPad(action, settings, -1, null, null, true);
            }
        }

        final QuoteTickerPanel getPanel() {return QuoteTickerPanel.this;}

        /**
         * Formatted value for one field, owning the visibility of the label paired with it.
         */
        final class ValueItem extends TextTickerItem {
            ActiveField field;
            private boolean hideable = false;
            private TickerItem label;
            private QuoteItem owner;

            public ValueItem(ActiveField f, boolean hideable, TickerItem label) {
                super(QuoteTickerPanel.this);
                this.owner = QuoteItem.this;
                this.field = f;
                this.hideable = hideable;
                this.label = label;
                refreshText();
            }

            /**
             * Formats the value with the two precision options, picks its colour and sets its own
             * and its label's visibility.
             */
            public final void refreshText() {
                boolean visible = true;
                setText(
                	owner.record.getFormattedValueWithOptions( field,
                		owner.getPanel().properties.showHigh,
                		owner.getPanel().properties.showLow));
                
                //Set foreground color based on whether item has a positive value (positive = poscol,
                //negative = negcol, zero = zerocol), and items that do not represent a change (e.g. last
                //volume, ask, bid, high, low) are colored using valuecol.
                Color foreground = owner.getPanel().properties.neutralColor;
                if (owner.record != null) {
                    Object val = owner.record.getRawValue(field);
                    
                    // A value is hidden only when properties.showOpen is off, the field is
                    // hideable and the raw value is empty: null, an empty string, an undefined or
                    // zero Integer, or a NaN or zero Double or Price. For example a block-trade
                    // volume of 0 hides both value and label.
                    if (!owner.getPanel().properties.showOpen && hideable &&
                        ((val == null) ||
                         ((val instanceof String) && CommonUtils.isEmpty(val)) ||
                         ((val instanceof Integer) && (Price.isUndefined((Integer) val) || (((Integer) val).intValue() == 0))) ||
                         ((val instanceof Double) && (Double.isNaN(((Double) val).doubleValue()) || (((Double) val).doubleValue() == 0.0))) ||
                         ((val instanceof Price) && (Double.isNaN(((Price) val).getValue()) || (((Price) val).getValue() == 0.0)))
                         )) visible = false;
                    
                    // Change fields start in textColor, which stays for zero or an invalid value;
                    // other fields keep neutralColor.
                    if ((field == StandardActiveFields.change) || (field == StandardActiveFields.percentChange)) {
                        foreground = owner.getPanel().properties.textColor;
                        
                        double change = owner.record.getDoubleValue(field);
                        // A valid change of 0.5 gives gainColor and -0.25 gives lossColor.
                        if (Price.isValid(change)) {
                            if (change > 0) {
                                foreground = owner.getPanel().properties.gainColor;
                            } else if (change < 0) {
                                foreground = owner.getPanel().properties.lossColor;
                            }
                        }
                    }
                }
                setForeground(foreground);
                // Marks the width for remeasurement on the next getWidth call.
                setDirty(true);
                // The label follows the value so a hidden value leaves no orphan label.
                this.setVisible(visible);
                label.setVisible(visible);
            }

            @Override
            public final Font getFont() {
                return owner.getPanel().properties.headerFont;
            }

            /**
             * Resets the width to 0 so the next measurement is taken fresh instead of being held
             * at an older, wider value.
             */
            @Override
            public final void invalidate() {
                width = 0;
                setDirty(true);
            }

            /**
             * A hidden item takes no space. While visible, the width only grows on remeasuring, so
             * a value changing from 40 to 35 pixels wide keeps 40 and the ticker does not jitter;
             * invalidate resets it.
             */
            @Override
            public final int getWidth() {
                if (!visible) {
                    width = 0;
                } else if (isDirty()) {
                    int calcWidth = measureWidth();
                    if (calcWidth > width) {
                        width = calcWidth;
                    }

                    dirty = false;
                }

                return width;
            }

        }


    }


    /**
     * The symbol at the head of each quote item, drawn in the symbol font and upColor, which is
     * the colour saved as "symcol".
     */
    final class SymbolItem extends TextTickerItem {
        private QuoteTickerPanel owner = QuoteTickerPanel.this;

        public SymbolItem(String text) {
            super(QuoteTickerPanel.this, text);
        }

        @Override
        public final Font getFont() {return owner.properties.symbolFont;}

        @Override
        public final Color getForeground() {return owner.properties.upColor;}
    }


}
