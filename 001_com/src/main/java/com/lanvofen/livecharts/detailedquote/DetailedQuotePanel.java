/*
 * Keeps the shown fields in a flat list read column by column, so the cell at (row, column) is
 * index column * rowsPerColumn + row. paintComponent works out rowsPerColumn and columnWidths
 * again from the current size and fields. cellAt, indexOf and the menu commands reuse those
 * values, so mouse hits and edits refer to the layout of the last paint. The selection holds cell
 * positions while taggedFields maps field objects to tag numbers, so a tag follows its field
 * wherever it moves and the selection stays on positions. The popup menu reads and edits these
 * package fields directly; settings leave through writeProperties and writeFieldSettings and
 * return through setProperties.
 */
package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Position;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The older detailed quote view (pad type "detailedquoteold"): the symbol and its description on
 * a header line, then the fields as label and value cells laid out top to bottom in as many
 * columns as the height needs. A null field is an empty cell. Cells can be selected, tagged with a
 * colour, inserted and deleted through the popup menu.
 */
public class DetailedQuotePanel extends JPanel implements PrintableComponent
{
  /**
   * Shared by the panel and its popup menu for all captions.
   */
  static final LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * Given to the model in the constructor and again by applyProperties; setProperties and
   * printComponent2 change it in place.
   */
  DetailedQuoteProperties properties = new DetailedQuoteProperties();
  /** The shown fields; null entries are empty cells. */
  final List fields = new ArrayList();
  /** Selected cells (row, column). */
  final TreeSet selection = new TreeSet(Position.ROW_COLUMN_ORDER);
  /** Tag number of a field, 0-based. */
  final Map taggedFields = new HashMap();
  /**
   * 0 matches the default fields the constructor loads; setInstrumentId compares against it to
   * skip repeated ids.
   */
  int instrumentId = 0;
  /**
   * Off: every column gets an equal share of the width. On: each column is as wide as its widest
   * cell. Saved under the key bestfit.
   */
  boolean bestFit = false;

  private final DetailedQuoteModel model;
  private final LCDetailedQuotePad pad;
  private final IDetailedQuoteFieldFormatter formatter = new IDetailedQuoteFieldFormatter();
  private final BlackScholesSettings blackScholesSettings = new BlackScholesSettings();
  private boolean printerFriendly = false;
  /**
   * Written by paintComponent and read by indexOf and cellAt. Until the first paint it is 1, so
   * each column holds one cell.
   */
  private int rowsPerColumn = 1;
  /**
   * One width per column from the last paint. releaseImage and updateLayout empty it, and cellAt
   * then finds no cell until the next paint.
   */
  private int[] columnWidths = new int[0];

  public DetailedQuotePanel(boolean enableShortcuts, LCDetailedQuotePad pad)
  {
    this.pad = pad;
    this.model = new DetailedQuoteModel(enableShortcuts, LiveChartState.getInstance().getSession(), this);
    model.setProperties(properties);
    // Starts with the defaults for instrument 0, matching instrumentId.
    setFields(InstrumentFields.getDefaultFieldsForIntrument(0));
    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // Null when the press is on the header line, outside the columns, or on a position past
        // the last field.
        Position cell = cellAt(e.getX(), e.getY());
        if (GuiUtil.isRightClick(e))
        {
          // A right press on a cell outside the selection makes it the only selected cell, so the
          // menu acts on it; on a selected cell the multi-selection is kept.
          if (cell != null && !selection.contains(cell))
          {
            selection.clear();
            selection.add(cell);
          }
          // The clicked cell's own field, passed on for the symbol actions; it is null for an
          // empty cell as well as for a press outside the cells.
          ActiveField field = cell != null ? getFieldAt(cell) : null;
          new DetailedQuotePopupMenu(DetailedQuotePanel.this, getSymbol(), field).show(DetailedQuotePanel.this, e.getX(), e.getY());
        }
        else
        {
          // Plain press: the clicked cell becomes the only selection, and a press outside all
          // cells clears it. Ctrl press: toggles the cell, since remove returns false only when
          // the cell was not selected.
          if (!e.isControlDown())
            selection.clear();
          if (cell != null && !selection.remove(cell))
            selection.add(cell);
        }
        // Cell backgrounds show the selection, so every press repaints.
        requestRepaint();
      }
    });
  }

  /** Closes the menu when the pad stops showing (hibernated, closed or hidden). */
  static void attachPopupMenu(final LCPad lcPad, final LCPopupMenu menu)
  {
    // Without a pad nothing is attached, and the menu is not closed when hiding happens.
    if (lcPad == null)
      return;
    lcPad.addHierarchyListener(new HierarchyListener()
    {
      public void hierarchyChanged(HierarchyEvent e)
      {
        // Reacts only to a showing change that leaves the pad not showing. The listener then
        // removes itself, so no menu leaves a listener behind.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !lcPad.isShowing())
        {
          menu.setVisible(false);
          lcPad.removeHierarchyListener(this);
        }
      }
    });
  }

  // ---- symbol and model

  public String getSymbol()
  {
    return model.getSymbol();
  }

  public void setSymbol(String symbol)
  {
    model.setSymbol(symbol);
    requestRepaint();
  }

  /** The category of the symbol's record, Integer.MIN_VALUE when there is none yet. */
  public int getSymbolCategory()
  {
    ActiveRecord record = model.getActiveRecord();
    return record != null ? record.readIntField(StandardActiveFields.category) : Integer.MIN_VALUE;
  }

  /** The model's symbol changed: selection and marks belong to the old one. */
  void symbolChanged()
  {
    // Tags are keyed by field, not by symbol, and are kept.
    selection.clear();
    requestRepaint();
  }

  void refresh()
  {
    // The preferred size depends on the number of fields, so the layout is redone before
    // repainting.
    revalidate();
    requestRepaint();
  }

  /** The record (or none) decides whether the pad shows the related-symbols line. */
  void updatePadFlags(ActiveRecord record)
  {
    // Does nothing for a panel built without a pad.
    if (pad != null)
      pad.setAdditionalInfoVisible(record != null);
  }

  /** A new instrument type shows its default fields when instrument fields are on. */
  void setInstrumentId(int id)
  {
    // With the same id nothing changes, so fields the user edited survive repeated calls. A new id
    // is always recorded, even with instrument fields off, but turning them on later does not by
    // itself load that id's fields.
    if (id != instrumentId)
    {
      instrumentId = id;
      if (properties.showInstrumentFields)
        setFields(InstrumentFields.getDefaultFieldsForIntrument(id));
    }
  }

  public void requestRepaint()
  {
    repaint();
  }

  public void releaseImage()
  {
    // With the column widths gone, cellAt returns null until paintComponent rebuilds them.
    columnWidths = new int[0];
  }

  public void releaseResources()
  {
    model.dispose();
  }

  // ---- fields and cells

  public ActiveField[] getFields()
  {
    // Keeps a null entry for each empty cell, so array indexes match cell indexes.
    return (ActiveField[]) fields.toArray(new ActiveField[fields.size()]);
  }

  List getFieldsList()
  {
    // Leaves out empty cells, so its indexes no longer line up with cell indexes.
    List list = new ArrayList();
    for (Iterator it = fields.iterator(); it.hasNext();)
    {
      Object field = it.next();
      if (field != null)
        list.add(field);
    }
    return list;
  }

  public void setFields(ActiveField[] newFields)
  {
    fields.clear();
    // The array's fields are copied into the list, so later cell edits do not change the caller's
    // array; a null array leaves no fields.
    if (newFields != null)
      fields.addAll(Arrays.asList(newFields));
    // Old positions would now point at other fields. Tags survive because they are keyed by field.
    selection.clear();
    refresh();
  }

  private int indexOf(Position cell)
  {
    // Column by column: with 5 rows per column, cell (row 2, column 1) is index 7.
    return cell.getColumn() * rowsPerColumn + cell.getRow();
  }

  ActiveField getFieldAt(Position cell)
  {
    int index = indexOf(cell);
    // Positions past the end read as empty cells.
    return index >= 0 && index < fields.size() ? (ActiveField) fields.get(index) : null;
  }

  /** Inserts an empty cell before (or, with below, after) the first selected cell. */
  void insertEmptyCell(boolean below)
  {
    if (selection.isEmpty())
      return;
    // Uses the first position in Position.ROW_COLUMN_ORDER; the index is clamped, so a position
    // past the end appends. Example: with 5 rows per column, (row 1, column 2) is index 11, and
    // below inserts at 12. Later fields move one cell on, wrapping into the next column, while the
    // selection stays on its positions.
    int index = Math.min(indexOf((Position) selection.first()) + (below ? 1 : 0), fields.size());
    fields.add(index, null);
    refresh();
  }

  /** Deletes the selected fields: with keepCells their cells stay empty, otherwise they go too. */
  void deleteSelectedFields(boolean keepCells)
  {
    // Positions are turned into list indexes first, because removing cells moves the fields behind
    // them.
    List indexes = new ArrayList();
    for (Iterator it = selection.iterator(); it.hasNext();)
      indexes.add(Integer.valueOf(indexOf((Position) it.next())));
    // Highest index first, so each removal leaves the lower indexes still to come valid. Deleting
    // 2 and 5 removes 5, then 2; in ascending order the second removal would hit what was index 6.
    java.util.Collections.sort(indexes, java.util.Collections.reverseOrder());
    for (Iterator it = indexes.iterator(); it.hasNext();)
    {
      int index = ((Integer) it.next()).intValue();
      // Selected positions past the end hold no field and are skipped.
      if (index < fields.size())
      {
        // The field's tag goes too; for an empty cell the key is null and nothing is removed.
        taggedFields.remove(fields.get(index));
        if (keepCells)
          fields.set(index, null);
        else
          fields.remove(index);
      }
    }
    selection.clear();
    refresh();
  }

  void toggleBestFit()
  {
    bestFit = !bestFit;
    // The column widths are worked out again on the next paint.
    refresh();
  }

  LCPadInfo getPadInfo()
  {
    return pad != null ? pad.getPadInfo() : null;
  }

  LCPad getParentForPopUpMenu()
  {
    // Falls back to the nearest LCPad ancestor in the component tree, or null when there is none.
    return pad != null ? pad : (LCPad) GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true);
  }

  // ---- properties

  public DetailedQuoteProperties getDetailedQuoteProperties()
  {
    return properties;
  }

  /** The header chart can be offered only when chart properties exist. */
  public boolean isHeaderChartEnabled()
  {
    return properties.chartProperties != null;
  }

  public void applyProperties()
  {
    // The component background matters, because the super call in paintComponent clears with it
    // before the cells are drawn.
    setBackground(properties.backgroundColor);
    setFont(properties.font);
    model.setProperties(properties);
    requestRepaint();
  }

  public void updateLayout()
  {
    columnWidths = new int[0];
    revalidate();
  }

  public void showPropertiesDialog()
  {
    new DetailedQuotePropertiesDialog(this).show(this);
  }

  public void writeProperties(LCSessionProperties props)
  {
    // These keys are the ones setProperties reads back.
    props.setColor("bg", properties.backgroundColor);
    props.setColor("fg", properties.foregroundColor);
    props.setColor("labelcol", properties.labelColor);
    props.setFont("font", properties.font);
    props.setBoolean("showlabels", properties.showLabels);
    props.setBoolean("showgrid", properties.showGrid);
    props.setColor("gridcol", properties.gridColor);
    props.setInt("padding", properties.cellPadding);
    props.setBoolean("instrfields", properties.showInstrumentFields);
    props.setBoolean("bestfit", bestFit);
  }

  /** The fields (names, "" for an empty cell) and the tags ("name:tag"). */
  public void writeFieldSettings(LCSessionProperties props)
  {
    // Every name is followed by a comma, the last one too, and an empty cell writes an empty name.
    // Fields A, empty, B give "A,,B,"; setProperties relies on that trailing comma.
    StringBuffer names = new StringBuffer();
    for (Iterator it = fields.iterator(); it.hasNext();)
    {
      ActiveField field = (ActiveField) it.next();
      names.append(field != null ? field.getName() : "").append(',');
    }
    props.setProperty("fields", names.toString());
    StringBuffer tags = new StringBuffer();
    for (Iterator it = taggedFields.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      // Each entry is name:tag, e.g. A:2, also ending in a comma. The order is the HashMap's, not
      // the cell order.
      tags.append(((ActiveField) entry.getKey()).getName()).append(':').append(entry.getValue()).append(',');
    }
    props.setProperty("tags", tags.toString());
  }

  public void setProperties(LCSessionProperties props)
  {
    properties.backgroundColor = props.getColor("bg", properties.backgroundColor);
    properties.foregroundColor = props.getColor("fg", properties.foregroundColor);
    properties.labelColor = props.getColor("labelcol", properties.labelColor);
    properties.font = props.getFont("font", properties.font);
    properties.showLabels = props.getBoolean("showlabels", properties.showLabels);
    properties.showGrid = props.getBoolean("showgrid", properties.showGrid);
    properties.gridColor = props.getColor("gridcol", properties.gridColor);
    properties.cellPadding = props.getInt("padding", properties.cellPadding);
    properties.showInstrumentFields = props.getBoolean("instrfields", properties.showInstrumentFields);
    bestFit = props.getBoolean("bestfit", bestFit);
    // Without a fields key the current fields are kept.
    String names = props.getProperty("fields", null);
    if (names != null)
    {
      List list = new ArrayList();
      // The -1 limit keeps empty pieces, including the one after the trailing comma, and the loop
      // bound skips that one. "A,,B," splits into A, "", B, "" and gives A, an empty cell and B.
      String[] split = names.split(",", -1);
      for (int i = 0; i < split.length - 1; i++)
        list.add(CommonUtils.isEmpty((Object) split[i]) ? null : StandardActiveFields.findField(split[i]));
      // setFields also clears the selection.
      setFields((ActiveField[]) list.toArray(new ActiveField[list.size()]));
    }
    // Tags are always rebuilt, even when the fields key is absent; a missing tags key leaves no
    // tags.
    taggedFields.clear();
    String[] tags = CommonUtils.split(props.getProperty("tags", ""), ",");
    for (int i = 0; i < tags.length; i++)
    {
      String[] pair = CommonUtils.split(tags[i], ":");
      // Only exact name:tag pairs whose name findField resolves are used; toInt is given 0 as the
      // fallback for the tag.
      ActiveField field = pair.length == 2 ? StandardActiveFields.findField(pair[0]) : null;
      if (field != null)
        taggedFields.put(field, Integer.valueOf(CommonUtils.toInt(pair[1], 0)));
    }
    // Pushes the loaded values to the component and the model, then repaints.
    applyProperties();
  }

  public BlackScholesSettings getBlackScholesSettings()
  {
    return blackScholesSettings;
  }

  // ---- printing

  public JComponent getComponent()
  {
    return this;
  }

  public Dimension getComponentPrintSize()
  {
    return getSize();
  }

  /** Paints the cells into the page; printer-friendly output is black on white. */
  public void printComponent2(Graphics g, PrintingContext context, boolean isRestricted)
  {
    // The five colours and the component background are saved, so the page can be painted with
    // replacements and the screen look restored afterwards.
    Color background = properties.backgroundColor;
    Color foreground = properties.foregroundColor;
    Color symbolColor = properties.symbolColor;
    Color labelColor = properties.labelColor;
    Color gridColor = properties.gridColor;
    Color componentBackground = getBackground();
    // Printer-friendly output replaces only these colours; the selection background stays as it
    // is.
    if (printerFriendly)
    {
      properties.backgroundColor = PrintUtils.white;
      properties.foregroundColor = PrintUtils.black;
      properties.symbolColor = PrintUtils.black;
      properties.labelColor = PrintUtils.black;
      properties.gridColor = PrintUtils.black;
      setBackground(PrintUtils.white);
    }
    try
    {
      // Reuses the normal paint path, so the page shows the layout for the current size.
      paint(g);
    }
    finally
    {
      // Restored in the finally block, so a paint that fails cannot leave the screen in print
      // colours.
      properties.backgroundColor = background;
      properties.foregroundColor = foreground;
      properties.symbolColor = symbolColor;
      properties.labelColor = labelColor;
      properties.gridColor = gridColor;
      if (printerFriendly)
        setBackground(componentBackground);
    }
  }

  public void setPrinterFriendly(boolean printerFriendly)
  {
    this.printerFriendly = printerFriendly;
  }

  public boolean isPrinterFriendly()
  {
    return printerFriendly;
  }

  // ---- painting

  private int cellHeight(FontMetrics fm)
  {
    // Font line height plus padding above and below. The header line and every cell row use this
    // height.
    return fm.getHeight() + 2 * properties.cellPadding;
  }

  private Position cellAt(int x, int y)
  {
    FontMetrics fm = getFontMetrics(properties.font);
    // Cell rows start one cell height down, below the header line. Example: with h 20, y 65 gives
    // row 2.
    int row = (y - cellHeight(fm)) / cellHeight(fm);
    // The y check is needed because integer division truncates toward zero: y 5 gives (5 - 20) /
    // 20 = 0, which would hit row 0.
    if (y < cellHeight(fm) || row >= rowsPerColumn)
      return null;
    int left = 0;
    // Columns are found by adding up the widths from the last paint; a hit on a position past the
    // last field returns null.
    for (int c = 0; c < columnWidths.length; c++)
    {
      if (x >= left && x < left + columnWidths[c])
        return indexOf(new Position(row, c)) < fields.size() ? new Position(row, c) : null;
      left += columnWidths[c];
    }
    return null;
  }

  private String label(ActiveField field)
  {
    // showShortField picks the abbreviated name over the display name.
    return properties.showShortField ? field.getAbbreviatedName() : field.getDisplayName();
  }

  public Dimension getPreferredSize()
  {
    FontMetrics fm = getFontMetrics(properties.font);
    // Fixed width 200. Height is the header plus one row per field, capped at 12 rows, so more
    // fields wrap into further columns once laid out. Example: 5 fields take 6 cell heights.
    return new Dimension(200, cellHeight(fm) * (Math.min(fields.size(), 12) + 1));
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    g.setFont(properties.font);
    FontMetrics fm = g.getFontMetrics();
    int h = cellHeight(fm);
    // The header line shows only the symbol, or an empty string when there is none.
    String symbol = CommonUtils.stringOrDefault(getSymbol(), "");
    g.setColor(properties.symbolColor);
    g.drawString(symbol, properties.cellPadding, properties.cellPadding + fm.getAscent());

    // The number of rows that fit below the header, at least 1. Example: height 130 and h 20 give
    // 5 rows, and 12 fields then need 3 columns.
    rowsPerColumn = Math.max(1, (getHeight() - h) / h);
    // Ceiling division; with no fields it still gives one column.
    int columns = Math.max(1, (fields.size() + rowsPerColumn - 1) / rowsPerColumn);
    columnWidths = new int[columns];
    String[] texts = new String[fields.size()];
    for (int i = 0; i < fields.size(); i++)
    {
      ActiveField field = (ActiveField) fields.get(i);
      // Each value is formatted once here and reused when drawing. Empty cells, and every cell
      // while the symbol has no record yet, show no text.
      texts[i] = field == null || model.getActiveRecord() == null ? "" : CommonUtils.stringOrDefault(formatter.formatField(LiveChartState.getInstance(), field, model, properties), "");
      // Cell width is label plus an 8-pixel gap plus value, then padding on both sides; the widest
      // cell in a column sets that column's width.
      int width = field == null ? 0 : (properties.showLabels ? fm.stringWidth(label(field)) + 8 : 0) + fm.stringWidth(texts[i]);
      columnWidths[i / rowsPerColumn] = Math.max(columnWidths[i / rowsPerColumn], width + 2 * properties.cellPadding);
    }
    // Without best fit the measured widths are discarded and each column gets an equal share of
    // the width, at least 1 pixel.
    if (!bestFit)
      Arrays.fill(columnWidths, Math.max(getWidth() / columns, 1));

    int left = 0;
    for (int c = 0; c < columns; c++)
    {
      for (int r = 0; r < rowsPerColumn; r++)
      {
        int index = c * rowsPerColumn + r;
        // The last column may be partly filled; its remaining rows keep the background painted by
        // the super call.
        if (index >= fields.size())
          break;
        ActiveField field = (ActiveField) fields.get(index);
        int top = h * (r + 1);
        Integer tag = field != null ? (Integer) taggedFields.get(field) : null;
        // Tag colour first; the selection colour then overrides it.
        Color background = tag != null ? GuiUtil.getTagColor(tag.intValue(), properties.backgroundColor) : properties.backgroundColor;
        if (selection.contains(new Position(r, c)))
          background = properties.selectionBackground;
        g.setColor(background);
        g.fillRect(left, top, columnWidths[c], h);
        if (properties.showGrid)
        {
          g.setColor(properties.gridColor);
          // Drawn one pixel inside, so the right and bottom edges stay within the cell.
          g.drawRect(left, top, columnWidths[c] - 1, h - 1);
        }
        // Empty cells get only the background and the grid.
        if (field == null)
          continue;
        int baseline = top + properties.cellPadding + fm.getAscent();
        if (properties.showLabels)
        {
          g.setColor(properties.labelColor);
          g.drawString(label(field), left + properties.cellPadding, baseline);
        }
        g.setColor(properties.foregroundColor);
        // Values are right-aligned in the column; labels are left-aligned.
        g.drawString(texts[index], left + columnWidths[c] - properties.cellPadding - fm.stringWidth(texts[index]), baseline);
      }
      left += columnWidths[c];
    }
  }

  /**
   * Context menu for the panel, built fresh on each right press. Its commands edit the panel's
   * fields, tags and selection directly and then repaint it.
   */
  static final class DetailedQuotePopupMenu extends LCPopupMenu {
      final DetailedQuotePanel panel;

      /**
       * Builds the whole menu from the panel state at open time; enable and check states are fixed
       * here and do not follow later selection changes.
       */
      DetailedQuotePopupMenu(DetailedQuotePanel panel, String symbol, ActiveField activeField) {
          this.panel = panel;
          // Add field groups for instrument

          addSubmenu("fields", DetailedQuotePanel.languageManager.getMenuString("fields"), null);
          Command defFields = new Command() {
              public void execute() {
                  // With instrument fields off, the defaults for instrument id 0 are used whatever
                  // the panel's instrument is.
                  if (panel.properties.showInstrumentFields) {
                      panel.setFields(InstrumentFields.getDefaultFieldsForIntrument(panel.instrumentId));
                  } else {
                      panel.setFields(InstrumentFields.getDefaultFieldsForIntrument(0));
                  }

                  panel.requestRepaint();
              }
          };

          addSubmenuItem("fields", DetailedQuotePanel.languageManager.getMenuString("default"), null, -1, defFields);
          addSubmenuSeparator("fields");

          // The detailed quote field sets; the same util is passed to the selection dialog under
          // Customize.
          FieldSetUtil fieldSetUtil = FieldSetManager.getFieldSetUtil(
              FieldSetConstants.DETAILED_QUOTE);

          // Radio items are checked by name against the field set that matches the panel's current
          // fields.
          final String curFieldSet = fieldSetUtil.findFieldSetName(panel.getFields());

          Map<String, FieldSet> fieldSets = fieldSetUtil.getPredefinedFieldSets();

          for (Iterator<Map.Entry<String, FieldSet>> iter = fieldSets.entrySet().iterator();
               iter.hasNext();) {

              Map.Entry<String, FieldSet> dit = iter.next();

              final String descName = dit.getKey();
              // Each command keeps its set's array from build time. setFields copies it, so later
              // cell edits never change the set.
              final ActiveField[] groupFields = (dit.getValue()).getActiveFields();

              boolean isCurrent = descName.equals(curFieldSet);

              // A field set with no fields leaves the panel unchanged.
              Command command = new Command() {
                  public void execute() {
                      if (groupFields != null) {
                          panel.setFields(groupFields);
                      }
                  }
              };

              // Predefined sets are shown by translated name; the user sets below show their own
              // name.
              addSubmenuRadioItem("fields", DetailedQuotePanel.languageManager.getString(fieldSetUtil.getI18Key(descName)), null, -1, isCurrent,
                  command);
          }

          addSubmenuSeparator("fields");

          fieldSets = fieldSetUtil.getUserDefinedFieldSets();

          for (Iterator<Map.Entry<String, FieldSet>> iter = fieldSets.entrySet().iterator();
               iter.hasNext();) {
              Map.Entry<String, FieldSet> dit = iter.next();

              String descName = dit.getKey();
              final ActiveField[] groupFields = (dit.getValue()).getActiveFields();

              Command eCommand = new Command() {
                  public void execute() {
                      if (groupFields != null) {
                          panel.setFields(groupFields);
                      }
                  }
              };

              addSubmenuRadioItem("fields", descName, null, -1, descName.equals(curFieldSet), eCommand);
          }

          addSubmenuSeparator("fields");

          Command customize = new Command() {
              public void execute() {
                  // Empty cells are left out of the starting list, so applying the dialog's result
                  // drops them.
                  List<ActiveField> defaultFields = panel.getFieldsList();

                  LCPadInfo padInfo = panel.getPadInfo();
                  String dialogTitle;
                  if (padInfo != null){
                      dialogTitle = DetailedQuotePanel.languageManager.getFormattedString("comp.detquote.deffldtitle", new Object[] { padInfo.getLabel() });
                  } else {
                      dialogTitle = DetailedQuotePanel.languageManager.getString("comp.detquote.defflds");
                  }

                  ActiveFieldSelectionDialog dialog = new ActiveFieldSelectionDialog(
                      dialogTitle,
                      StandardActiveFields.getAvailableFieldsAsList(),
                      defaultFields, fieldSetUtil, false);

                  // A null result leaves the fields as they were.
                  Collection<ActiveField> flds = dialog.showDialog(
                      panel);

                  if (flds != null) {
                      panel.setFields(flds.toArray(new ActiveField[0]));
                  }
              }
          };

          addSubmenuItem("fields", DetailedQuotePanel.languageManager.getMenuString("customize") + "...", null, -1, customize);

          // Symbol actions are added only when a symbol is set.
          if (!CommonUtils.isEmpty((Object) symbol)) {
              addSeparator();
              // The clicked cell's field goes along with the symbol; it is null for an empty cell
              // or for a press outside the cells.
              super.populateSymbolMenu(null, symbol, activeField);
          }

          addSeparator();

          // Check if the selection is empty
          boolean emptySelection = panel.selection.isEmpty();
          boolean normalSelection = false;

          // Get common mark (tag index, -1 for no mark, -2 for mixed values)
          int commonMark = -2;
          // -2 is also the starting value, so the first field sets the mark. Marks 1 and 1 give 1,
          // no mark twice gives -1, and 1 with no mark gives -2. Empty cells are skipped, so a
          // selection of only empty cells leaves -2 and normalSelection false.
          for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
              Position pos = iter.next();

              ActiveField field = panel.getFieldAt(pos);

              if (field == null) {
                  // Empty cell
                  continue;
              }

              normalSelection = true;

              Integer mark = (Integer)panel.taggedFields.get(field);
              if (mark != null) {
                  if (commonMark == -2 || mark.intValue() == commonMark) {
                      commonMark = mark.intValue();
                  } else {
                      commonMark = -2;
                      break;
                  }
              } else {
                  // The field has no mark
                  if (commonMark != -2 && -1 != commonMark) {
                      commonMark = -2;
                      break;
                  }

                  commonMark = -1;
              }
          }

          addSubmenu("tag", DetailedQuotePanel.languageManager.getString("comp.detquote.markfld"), null);

          // "No Mark"
          Command unmark = new Command() {
              public void execute() {
                  // TODO: Check if this should be done in background
                  for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
                      Position pos = iter.next();

                      ActiveField field = panel.getFieldAt(pos);

                      if (field == null) {
                          continue;
                      }

                      panel.taggedFields.remove(field);
                  }

                  panel.requestRepaint();
              }
          };

          JCheckBoxMenuItem miDetNoMark = addSubmenuCheckboxItem("tag",
              DetailedQuotePanel.languageManager.getString("comp.detquote.nomark"), null, '0',
              commonMark == -1, unmark);
          // No Mark and the numbered marks are disabled unless the selection holds at least one
          // field.
          miDetNoMark.setEnabled(normalSelection);

          addSubmenuSeparator("tag");

          // The number of tag colours, with one numbered item per tag.
          int markCount = GuiUtil.getTagCount();

          for (int i = 0; i < markCount; i++) {
              // A final copy of i, since the anonymous command must capture a value that does not
              // change with the loop.
              final int key = i;

              Command mark = new Command() {
                  public void execute() {
                      // TODO: Check if this should be done in background
                      for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
                          Position pos = iter.next();

                          // TODO: too expensive - keep up-to-date reverse index ?
                          ActiveField field = panel.getFieldAt(pos);

                          if (field == null) {
                              continue;
                          }

                          // Replaces any earlier tag of the field, so a field has at most one tag.
                          panel.taggedFields.put(field, key);
                      }

                      panel.requestRepaint();
                  }
              };

              // Tag i is labelled i + 1 and gets the key '1' + i, so tag 0 shows as mark 1 on key
              // '1'.
              JCheckBoxMenuItem checkbox = addSubmenuCheckboxItem("tag",
                  DetailedQuotePanel.languageManager.getFormattedString("comp.detquote.markx", Integer.valueOf(i + 1)),
                  GuiUtil.createSquareIcon(
                      GuiUtil.getTagColor(i, panel.properties.backgroundColor)),
                  '1' + i, commonMark == i, mark);

              checkbox.setEnabled(normalSelection);
          }

          // Clear all marks
          if (!panel.taggedFields.isEmpty()) {
              // Shown only when some field is tagged.
              addSubmenuSeparator("tag");

              Command clearAll = new Command() {
                  public void execute() {
                      // Removes the tags of all fields, selected or not.
                      panel.taggedFields.clear();
                      panel.requestRepaint();
                  }
              };

              addSubmenuItem("tag", DetailedQuotePanel.languageManager.getString(
                      "comp.detquote.clearallmarks"),
                  null, -1, clearAll);
          }

          addSubmenu("insert", DetailedQuotePanel.languageManager.getMenuString("insert"), null);

          // insert empty cell before
          Command insertBefore = new Command() {
              public void execute() {
                  panel.insertEmptyCell(false);
              }
          };

          JMenuItem item = addSubmenuItem("insert", DetailedQuotePanel.languageManager.getString(
              "comp.detquote.insemptyab"),
              null, 'A', insertBefore);

          item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
          // Inserting needs a selected cell, empty or not.
          item.setEnabled(!emptySelection);

          // insert empty cell after
          Command insertAfter = new Command() {
              public void execute() {
                  panel.insertEmptyCell(true);
              }
          };

          item = addSubmenuItem("insert", DetailedQuotePanel.languageManager.getString(
              "comp.detquote.insemptybe"), null,
              'B', insertAfter);

          item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK));
          item.setEnabled(!emptySelection);

          // delete
          addSubmenu("delete", DetailedQuotePanel.languageManager.getMenuString("delete"), null);

          // delete cell contents
          Command delCellCont = new Command() {
              public void execute() {
                  panel.deleteSelectedFields(true);
              }
          };

          item = addSubmenuItem("delete", DetailedQuotePanel.languageManager.getString(
              "comp.detquote.delcellcont"),
              null, 'N', delCellCont);
          item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
          // Clearing contents needs at least one selected cell with a field; deleting cells below
          // also accepts empty cells.
          item.setEnabled(!emptySelection && normalSelection);

          // delete cell
          Command delCell = new Command() {
              public void execute() {
                  panel.deleteSelectedFields(false);
              }
          };

          item = addSubmenuItem("delete",
              DetailedQuotePanel.languageManager.getString("comp.detquote.delcell"), null, 'C', delCell);
          item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
          item.setEnabled(!emptySelection);

          addSeparator();

          // RealTimeData

          LiveChartState lcState = LiveChartState.getInstance();
          RTDManager rtdMgr = RTDManager.getInstance();
          // The RTD submenu appears only with the PERMISSION_RTD parameter set and a manager
          // present.
          if (lcState.getBooleanParameterOrDefault("PERMISSION_RTD", false) && rtdMgr != null) {

              addSubmenu("rtd", DetailedQuotePanel.languageManager.getMenuString("rtd"), null);

              // The rtd.* keys below come from the container's default session properties, not
              // from this pad's.
              final LCSessionProperties lcSessionProps = lcState.getLcPadContainer().getDefaultSessionProperties();

              final String rtdAddress = lcSessionProps.getProperty(
                  "rtd.url", "http://support.example/article.asp?article=4259&p=67");

              // Used both for the upgrade entry and for the configuration entry; it opens the
              // configured rtd.url in a separate browser window.
              final Command rtdDoc = new Command() {
                  public void execute() {
                      lcState.getLcPadContainer()
                             .openIndependentBrowserWindow(
                          LCUtil.buildUrl(rtdAddress, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
                  }
              };

              // Both versions default to 0 when the session properties omit them.
              int compatibleVersion = lcSessionProps.getInt("rtd.minversion", 0);
              int upgradeVersion = lcSessionProps.getInt("rtd.availableversion", 0);

              // Without a started, compatible server the submenu holds just the configuration entry
              // that opens the browser window.
              if (rtdMgr.isRTDServerStarted() && rtdMgr.isCompatible(compatibleVersion)) {

                  // An upgrade entry is added above the copy items when the running server is older
                  // than the available version.
                  if (rtdMgr.isOlderThan(upgradeVersion)) {

                      String ruName = lcSessionProps.getProperty("rtd.upgradename", DetailedQuotePanel.languageManager.getMenuString("rtd.ua"));

                      addSubmenuItem("rtd", ruName, null, -1, rtdDoc);
                      addSubmenuSeparator("rtd");
                  }
                  // RealTimeData && Permissions are set okay.
                  final String[] symbols = new String[] { panel.getSymbol()};

                  // noSelection is true when the panel has no symbol, which disables every copy
                  // item.
                  boolean noSelection = CommonUtils.isEmpty((Object) symbols[0]);

                  // Copy all the displayed fields
                  final Command rtdAll = new Command() {
                      public void execute() {
                          // Reads panel.fields when run, so it copies the fields shown at that
                          // moment.
                          ActiveField[] fields = (ActiveField[])panel.fields.toArray(
                              new ActiveField[panel.fields.size()]);

                          // Empty cells are passed as null entries, because panel.fields keeps
                          // them.
                          rtdMgr.copyFormulasToClipboard(symbols, fields, true);
                      }
                  };

                  item = addSubmenuItem("rtd", DetailedQuotePanel.languageManager.getString(
                      "comp.detquote.allfields"), null, -1, rtdAll);
                  // Enabled only when the panel has a symbol and at least one cell, empty or not.
                  item.setEnabled(!noSelection && !panel.fields.isEmpty());

                  // Copy the selected cells
                  final List<ActiveField> selectedFields = new ArrayList<ActiveField>();

                  // The selected fields are collected now, when the menu is built; both
                  // selected-cell commands copy this list even if the selection changes later. Empty
                  // cells are left out.
                  for (Iterator<Position> iter = panel.selection.iterator(); iter.hasNext();) {
                      final Position pos = iter.next();

                      ActiveField field = panel.getFieldAt(pos);

                      if (field != null) {
                          selectedFields.add(field);
                      }
                  }

                  // Differs from the next command only in its last argument.
                  final Command rtdSelected = new Command() {
                      public void execute() {
                          rtdMgr.copyFormulasToClipboard(symbols,
                              selectedFields.toArray(
                                  new ActiveField[selectedFields.size()]),
                              false);
                      }
                  };

                  item = addSubmenuItem("rtd", DetailedQuotePanel.languageManager.getMenuString("selcells"), null,
                      -1, rtdSelected);
                  item.setEnabled(!noSelection && !selectedFields.isEmpty());

                  // Copy the selected cells, with labels
                  final Command rtdSelheaders = new Command() {
                      public void execute() {
                          rtdMgr.copyFormulasToClipboard(symbols,
                              selectedFields.toArray(
                                  new ActiveField[selectedFields.size()]),
                              true);
                      }
                  };

                  item = addSubmenuItem("rtd", DetailedQuotePanel.languageManager.getMenuString("selcellswh"), null,
                      -1, rtdSelheaders);
                  item.setEnabled(!noSelection && !selectedFields.isEmpty());
              } else {
                  String rtdName = lcSessionProps.getProperty("rtd.name", DetailedQuotePanel.languageManager.getMenuString("rtd.conf"));
                  addSubmenuItem("rtd", rtdName, null, -1, rtdDoc);
              }
          }

          addSeparator();

          // Best fit
          Command bestFit = new Command() {
              public void execute() {
                  panel.toggleBestFit();
              }
          };

          // The check state reflects panel.bestFit when the menu opens; Ctrl+B is shown as its
          // accelerator.
          JCheckBoxMenuItem cmiBestFit = addCheckboxMenuItem(DetailedQuotePanel.languageManager.getMenuString("bestfit"),
              null, -1, panel.bestFit, bestFit);
          cmiBestFit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                  InputEvent.CTRL_MASK));

          addSeparator();

          LCPad lcPad = panel.getParentForPopUpMenu();

          // Print and defaults entries need the parent pad and are left out without one.
          if (lcPad != null) {
              addPrintMenu(lcPad);
              addDefaultsMenu(lcPad);
              addSeparator();
          }

          // With no pad nothing is attached, so the menu then stays open when the panel stops
          // showing.
          DetailedQuotePanel.attachPopupMenu(lcPad, this);
      }

  }
}
