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

/**
 * The older detailed quote view (pad type "detailedquoteold"): the symbol and its description on
 * a header line, then the fields as label and value cells laid out top to bottom in as many
 * columns as the height needs. A null field is an empty cell. Cells can be selected, tagged with a
 * colour, inserted and deleted through the popup menu.
 */
public class DetailedQuotePanel extends JPanel implements PrintableComponent
{
  static final LanguageManager languageManager = LanguageManager.getInstance();

  DetailedQuoteProperties properties = new DetailedQuoteProperties();
  /** The shown fields; null entries are empty cells. */
  final List fields = new ArrayList();
  /** Selected cells (row, column). */
  final TreeSet selection = new TreeSet(Position.ROW_COLUMN_ORDER);
  /** Tag number of a field, 0-based. */
  final Map taggedFields = new HashMap();
  int instrumentId = 0;
  boolean bestFit = false;

  private final DetailedQuoteModel model;
  private final LCDetailedQuotePad pad;
  private final IDetailedQuoteFieldFormatter formatter = new IDetailedQuoteFieldFormatter();
  private final BlackScholesSettings blackScholesSettings = new BlackScholesSettings();
  private boolean printerFriendly = false;
  private int rowsPerColumn = 1;
  private int[] columnWidths = new int[0];

  public DetailedQuotePanel(boolean enableShortcuts, LCDetailedQuotePad pad)
  {
    this.pad = pad;
    this.model = new DetailedQuoteModel(enableShortcuts, LiveChartState.getInstance().getSession(), this);
    model.setProperties(properties);
    setFields(InstrumentFields.getDefaultFieldsForIntrument(0));
    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        Position cell = cellAt(e.getX(), e.getY());
        if (GuiUtil.isRightClick(e))
        {
          if (cell != null && !selection.contains(cell))
          {
            selection.clear();
            selection.add(cell);
          }
          ActiveField field = cell != null ? getFieldAt(cell) : null;
          new DetailedQuotePanel$DetailedQuotePopupMenu(DetailedQuotePanel.this, getSymbol(), field).show(DetailedQuotePanel.this, e.getX(), e.getY());
        }
        else
        {
          if (!e.isControlDown())
            selection.clear();
          if (cell != null && !selection.remove(cell))
            selection.add(cell);
        }
        requestRepaint();
      }
    });
  }

  /** Closes the menu when the pad stops showing (hibernated, closed or hidden). */
  static void attachPopupMenu(final LCPad lcPad, final LCPopupMenu menu)
  {
    if (lcPad == null)
      return;
    lcPad.addHierarchyListener(new HierarchyListener()
    {
      public void hierarchyChanged(HierarchyEvent e)
      {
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
    selection.clear();
    requestRepaint();
  }

  void refresh()
  {
    revalidate();
    requestRepaint();
  }

  /** The record (or none) decides whether the pad shows the related-symbols line. */
  void updatePadFlags(ActiveRecord record)
  {
    if (pad != null)
      pad.setAdditionalInfoVisible(record != null);
  }

  /** A new instrument type shows its default fields when instrument fields are on. */
  void setInstrumentId(int id)
  {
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
    columnWidths = new int[0];
  }

  public void releaseResources()
  {
    model.dispose();
  }

  // ---- fields and cells

  public ActiveField[] getFields()
  {
    return (ActiveField[]) fields.toArray(new ActiveField[fields.size()]);
  }

  List getFieldsList()
  {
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
    if (newFields != null)
      fields.addAll(Arrays.asList(newFields));
    selection.clear();
    refresh();
  }

  private int indexOf(Position cell)
  {
    return cell.getColumn() * rowsPerColumn + cell.getRow();
  }

  ActiveField getFieldAt(Position cell)
  {
    int index = indexOf(cell);
    return index >= 0 && index < fields.size() ? (ActiveField) fields.get(index) : null;
  }

  /** Inserts an empty cell before (or, with below, after) the first selected cell. */
  void insertEmptyCell(boolean below)
  {
    if (selection.isEmpty())
      return;
    int index = Math.min(indexOf((Position) selection.first()) + (below ? 1 : 0), fields.size());
    fields.add(index, null);
    refresh();
  }

  /** Deletes the selected fields: with keepCells their cells stay empty, otherwise they go too. */
  void deleteSelectedFields(boolean keepCells)
  {
    List indexes = new ArrayList();
    for (Iterator it = selection.iterator(); it.hasNext();)
      indexes.add(Integer.valueOf(indexOf((Position) it.next())));
    java.util.Collections.sort(indexes, java.util.Collections.reverseOrder());
    for (Iterator it = indexes.iterator(); it.hasNext();)
    {
      int index = ((Integer) it.next()).intValue();
      if (index < fields.size())
      {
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
    refresh();
  }

  LCPadInfo getPadInfo()
  {
    return pad != null ? pad.getPadInfo() : null;
  }

  LCPad getParentForPopUpMenu()
  {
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
    String names = props.getProperty("fields", null);
    if (names != null)
    {
      List list = new ArrayList();
      String[] split = names.split(",", -1);
      for (int i = 0; i < split.length - 1; i++)
        list.add(CommonUtils.isEmpty((Object) split[i]) ? null : StandardActiveFields.findField(split[i]));
      setFields((ActiveField[]) list.toArray(new ActiveField[list.size()]));
    }
    taggedFields.clear();
    String[] tags = CommonUtils.split(props.getProperty("tags", ""), ",");
    for (int i = 0; i < tags.length; i++)
    {
      String[] pair = CommonUtils.split(tags[i], ":");
      ActiveField field = pair.length == 2 ? StandardActiveFields.findField(pair[0]) : null;
      if (field != null)
        taggedFields.put(field, Integer.valueOf(CommonUtils.toInt(pair[1], 0)));
    }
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
    Color background = properties.backgroundColor;
    Color foreground = properties.foregroundColor;
    Color symbolColor = properties.symbolColor;
    Color labelColor = properties.labelColor;
    Color gridColor = properties.gridColor;
    Color componentBackground = getBackground();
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
      paint(g);
    }
    finally
    {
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
    return fm.getHeight() + 2 * properties.cellPadding;
  }

  private Position cellAt(int x, int y)
  {
    FontMetrics fm = getFontMetrics(properties.font);
    int row = (y - cellHeight(fm)) / cellHeight(fm);
    if (y < cellHeight(fm) || row >= rowsPerColumn)
      return null;
    int left = 0;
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
    return properties.showShortField ? field.getAbbreviatedName() : field.getDisplayName();
  }

  public Dimension getPreferredSize()
  {
    FontMetrics fm = getFontMetrics(properties.font);
    return new Dimension(200, cellHeight(fm) * (Math.min(fields.size(), 12) + 1));
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    g.setFont(properties.font);
    FontMetrics fm = g.getFontMetrics();
    int h = cellHeight(fm);
    String symbol = CommonUtils.stringOrDefault(getSymbol(), "");
    g.setColor(properties.symbolColor);
    g.drawString(symbol, properties.cellPadding, properties.cellPadding + fm.getAscent());

    rowsPerColumn = Math.max(1, (getHeight() - h) / h);
    int columns = Math.max(1, (fields.size() + rowsPerColumn - 1) / rowsPerColumn);
    columnWidths = new int[columns];
    String[] texts = new String[fields.size()];
    for (int i = 0; i < fields.size(); i++)
    {
      ActiveField field = (ActiveField) fields.get(i);
      texts[i] = field == null || model.getActiveRecord() == null ? "" : CommonUtils.stringOrDefault(formatter.formatField(LiveChartState.getInstance(), field, model, properties), "");
      int width = field == null ? 0 : (properties.showLabels ? fm.stringWidth(label(field)) + 8 : 0) + fm.stringWidth(texts[i]);
      columnWidths[i / rowsPerColumn] = Math.max(columnWidths[i / rowsPerColumn], width + 2 * properties.cellPadding);
    }
    if (!bestFit)
      Arrays.fill(columnWidths, Math.max(getWidth() / columns, 1));

    int left = 0;
    for (int c = 0; c < columns; c++)
    {
      for (int r = 0; r < rowsPerColumn; r++)
      {
        int index = c * rowsPerColumn + r;
        if (index >= fields.size())
          break;
        ActiveField field = (ActiveField) fields.get(index);
        int top = h * (r + 1);
        Integer tag = field != null ? (Integer) taggedFields.get(field) : null;
        Color background = tag != null ? GuiUtil.getTagColor(tag.intValue(), properties.backgroundColor) : properties.backgroundColor;
        if (selection.contains(new Position(r, c)))
          background = properties.selectionBackground;
        g.setColor(background);
        g.fillRect(left, top, columnWidths[c], h);
        if (properties.showGrid)
        {
          g.setColor(properties.gridColor);
          g.drawRect(left, top, columnWidths[c] - 1, h - 1);
        }
        if (field == null)
          continue;
        int baseline = top + properties.cellPadding + fm.getAscent();
        if (properties.showLabels)
        {
          g.setColor(properties.labelColor);
          g.drawString(label(field), left + properties.cellPadding, baseline);
        }
        g.setColor(properties.foregroundColor);
        g.drawString(texts[index], left + columnWidths[c] - properties.cellPadding - fm.stringWidth(texts[index]), baseline);
      }
      left += columnWidths[c];
    }
  }
}
