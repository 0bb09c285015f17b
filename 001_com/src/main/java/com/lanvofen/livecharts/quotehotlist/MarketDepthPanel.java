/*
 * Shows the market depth for one symbol, either as a table or, when there is nothing to show, as a
 * text message in its place. The constructor builds a label at the top and a table panel in the
 * centre. It hooks one mouse listener and one Ctrl+B key handler to the panel, the label, the
 * table and its header. As a listener on the table model, the panel swaps between label and table
 * through the on* callbacks. The popup menu and the two property methods change the model's type,
 * view, grouping, fields and column widths. getProperties writes its settings under string keys,
 * and setProperties reads the same keys back.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.jmaf.marketdepth.MarketDepthFieldSets;
import com.lanvofen.jmaf.marketdepth.MarketDepthGroupingType;
import com.lanvofen.jmaf.marketdepth.MarketDepthType;
import com.lanvofen.jmaf.marketdepth.MarketDepthTypes;
import com.lanvofen.jmaf.marketdepth.MarketDepthView;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.marketdepth.MarketDepthProperties;
import com.lanvofen.livecharts.marketdepth.MarketDepthTable;
import com.lanvofen.livecharts.marketdepth.MarketDepthTableModel;
import com.lanvofen.livecharts.marketdepth.MarketDepthTableModelListener;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

/**
 * Any model change hides the table behind a message, and only a layout change with rows shows the
 * table again.
 */
public final class MarketDepthPanel extends QuoteHotListPanel implements MarketDepthTableModelListener
{
   LCLabel               messageLabel;
   //main levels table
   JPanel                  tablePanel;
   /**
    * The same instance is passed to both the table model and the table, and the setProperties
    * methods below change its fields in place.
    */
   MarketDepthProperties   properties = new MarketDepthProperties();
   MarketDepthTable        table;
   MarketDepthTableModel   tableModel;


   public MarketDepthPanel(QuoteHotListPad padArg)
   {
      super(padArg);

      // One mouse listener is shared by the panel, the label, the table and its header, so a popup
      // can open wherever the user clicks.
      MouseListener mouseListener = createMouseListener (); 
      // Ctrl+B runs the same best-fit action as the popup item whose accelerator is set to Ctrl+B.
      // The adapter is attached to the table and header as well, because key events go to
      // whichever of them has focus.
      KeyAdapter keyAdapter = new KeyAdapter ()
      {
         @Override
         public void keyPressed (KeyEvent e)
         {
            switch (e.getKeyCode ())
            {
               case KeyEvent.VK_B:
                  if (e.isControlDown ())
                  {
                     //control+b
                     table.fitColumnsToWidth ();
                  }//end if
                  break;
            }//end switch
         }//end keyPressed
      }; 

      addMouseListener (mouseListener);
      addKeyListener (keyAdapter);

      messageLabel = new LCLabel ();
      messageLabel.setOpaque (true);
      messageLabel.addMouseListener (mouseListener);
      add (messageLabel, BorderLayout.NORTH);
      //create table
      tableModel = new MarketDepthTableModel (LiveChartState.getInstance (), properties);
      // The model must have this panel as a listener before any data arrives, or the label/table
      // switching never happens.
      tableModel.addModelListener (this);
      table = new MarketDepthTable (tableModel, properties);
      //table listeners
      table.addMouseListener (mouseListener);
      table.addKeyListener (keyAdapter);
      table.getTableHeader ().addMouseListener (mouseListener);
      table.getTableHeader ().addKeyListener (keyAdapter);

      // The paint override draws a vertical divider after the first half of the columns, in
      // properties.dividerColor. It sums the widths of columns 0 to count/2-1 and steps back one
      // pixel. For example, six columns of 80 pixels give halfWay 3 and x = 240-1 = 239. With five
      // columns, halfWay is 2 and the line falls after the second column.
      tablePanel = new JPanel (new BorderLayout ()) 
      {
         @Override
         public void paint (Graphics g)
         {
            super.paint (g);
            //draw a line dividing the two halves of the table
            TableColumnModel cModel = table.getColumnModel ();
            int halfWay = cModel.getColumnCount () / 2;

            int xPos = 0;
            for (int i = 0; i < halfWay; i++)
            {
               xPos += cModel.getColumn (i).getWidth ();
            }//end for
            xPos = xPos - 1;

            g.setColor(properties.dividerColor);
            g.drawLine(xPos, 0, xPos, getHeight ());
         }//end paint
      };
      tablePanel.setOpaque (true);
      tablePanel.add (table, BorderLayout.CENTER);
      // The header is added at NORTH by hand because the table is not inside a scroll pane, which
      // is what would normally show a JTable header.
      tablePanel.add (table.getTableHeader (), BorderLayout.NORTH);
      add (tablePanel, BorderLayout.CENTER);
   }//end MarketDepthPanel


   /**
    * Hides the table and shows the label. The label stays up until onLayoutChanged finds rows in
    * the model.
    */
   private void showMessage (String msg)
   {
      messageLabel.setText (msg);
      tablePanel.setVisible (false);
      messageLabel.setVisible (true);
   }//end showMessage


   public void onRefresh ()
   {
   }//end onRefresh


   public void onRowsChanged ()
   {
   }//end onRowsChanged


   /**
    * Zero rows shows the no-data text. Otherwise the label is hidden and the table is shown.
    */
   public void onLayoutChanged ()
   {
      //pick panel to show - label or table
      if (tableModel.getRowCount () == 0)
      {
         showMessage (languageManager.getText ("comp.quotehotl.md.nomddata"));
      } else
      {
         //if layout changed, we should make sure we show the table
         messageLabel.setVisible (false);
         tablePanel.setVisible (true);
      }//end if
   }//end onLayoutChanged


   public void onModelChanged ()
   {
      // Every model change drops back to the message state, so stale rows are never on screen
      // while the model reloads.
      showMessage (languageManager.getText ("comp.quotehotl.md.dlmdd"));
   }//end onModelChanged


   @Override
   protected void populatePopupMenu (LCPopupMenu menu, MouseEvent e)
   {
       // The column chooser is offered only when the table is showing.
       if (tablePanel.isVisible())
       {
          Command coSelectCommand = new Command ()
          {
             public void execute ()
             {
                ColumnSelectionDialog dlg;
                // The dialog gets the full field list for the model's current field set and
                // preselects the fields in use now.
                dlg = new ColumnSelectionDialog (
                   languageManager.getText ("comp.quotehotl.md.colseltitle"),
                   MarketDepthFieldSets.getFields (
                      tableModel.getMarketDepthFieldSetId ()),
                   tableModel.getCurrentFields ());
                Collection fields;
                fields = dlg.showAndGetSelection (MarketDepthPanel.this);
                // A null result from the dialog leaves the current columns alone. Otherwise the
                // new fields are set, header alignments are recomputed for them, and the panel is
                // laid out again.
                if (fields != null)
                {
                   //set new fields
                   tableModel.setCurrentFields (fields);
                   table.updateHeaderAlignments ();
                   validate ();
                }//end if
             }//end execute
          };
          menu.addMenuItem (
             languageManager.getCommonText ("columns").concat ("..."),
              null,
              -1, coSelectCommand);
          menu.addSeparator ();
       }//end if      

       //symbol list
      String selSymbol = tableModel.getSymbol ();
      // The symbol submenu is added only for a non-empty symbol.
      if (!CommonUtils.isEmpty ((Object) selSymbol))
      {
         //populate the symbol list menu
         menu.populateSymbolMenu ((Set) null, selSymbol, (ActiveField) null);
         menu.addSeparator ();
      }//end if
      //available types
      List types = tableModel.getAvailableTypes ();
      //current type view
      final int selectedType = tableModel.getMarketDepthType ();
      final int selectedView = tableModel.getMarketDepthView ();
      final int selectedGrouping = tableModel.getMarketDepthGroupingType ();
      if ((types != null) && (types.size () > 0))
      {
         //create menu items
         Command command;
         for (Iterator t = types.iterator (); t.hasNext (); )
         {
            final MarketDepthType type = (MarketDepthType) t.next ();
            // A type with views becomes a three-level submenu: type, then view, then grouping
            // radio items. Every view of a type lists that type's grouping types. The type menu
            // gets a check icon when it is the current type, and a view menu when both type and
            // view match. A grouping item is selected only when all three values match.
            if (type.hasViews ())
            {
               //create menus for views
               JMenu typeMenu;
               typeMenu = menu.addSubmenu (
                  "mdtype".concat (String.valueOf (type.getType ())),
                  type.getDisplayValue (),
                  (selectedType == type.getType ()) ? ResourceManager.menuCheckboxIcon : null);
               //create a submenu for each view, with the grouping types available
               for (Iterator v = type.getViews ().iterator (); v.hasNext (); )
               {
                  final MarketDepthView view = (MarketDepthView) v.next ();
                  JMenu viewMenu = LCPopupMenu.createInnerMenu (
                     view.getDisplayValue (),
                     (selectedType == type.getType ()) &&
                       (selectedView == view.getType ()) ? ResourceManager.menuCheckboxIcon : null);
                  for (Iterator g = type.getGroupingTypes ().iterator (); g.hasNext (); )
                  {
                     final MarketDepthGroupingType grType = (MarketDepthGroupingType) g.next ();
                     command = new Command ()
                     {
                        public void execute ()
                        {
                           // Each command captures its own type, view and grouping through the
                           // final locals, so selecting the item applies exactly that combination.
                           applyTypeViewGrouping (type.getType (), view.getType (), grType.getType ());
                        }
                     };
                     viewMenu.add (menu.createRadioMenuItem (
                        grType.getLongDisplayValue (), 
                         null, 
                         -1, 
                         (selectedType == type.getType ()) &&
                           (selectedView == view.getType ()) && (selectedGrouping == grType.getType ()),
                         command));
                  }//end for
                  typeMenu.add (viewMenu);
               }//end for
            } else
            {
               //create a simple item for the type
               command = new Command ()
               {
                  public void execute ()
                  {
                     // A type without views is applied with -100 and -200, the same values
                     // setProperties uses as defaults when reading "view" and "grtype".
                     applyTypeViewGrouping (type.getType (), -100, -200);
                  }
               };
               menu.addRadioMenuItem (
                  type.getDisplayValue (), null, -1,
                  selectedType == type.getType (), command);
            }//end if
         }//end for         


         menu.addSeparator ();
      }//end if

      //add the best fit command
      if (tablePanel.isVisible ())
      {
         Command bestFitCommand = new Command ()
         {
            public void execute ()
            {
               table.fitColumnsToWidth ();         
            }//end execute
         };
         JMenuItem bestFitItem;
         bestFitItem = menu.addMenuItem (
             languageManager.getCommonText ("bestfit"), null, -1,
             bestFitCommand);
         //set ctrl + b as accelerator also
         bestFitItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_B, InputEvent.CTRL_MASK));
      }//end if
   }//end populatePopupMenu


   @Override
   protected int getPopUpTabIndex ()
   {
      return 4;
   }//end getPopUpTabIndex


   public MarketDepthProperties getMarketDepthProperties ()
   {
      return properties;
   }// end getMarketDepthProperties()


   @Override
   public LCSessionProperties getProperties ()
   {
      // Builds a fresh property set on each call. Every key written here is read back under the
      // same name in setProperties.
      LCSessionProperties props = new LCSessionProperties ();
      props.setBoolean ("showhorgrid", properties.showLevels);
      props.setBoolean ("showvergrid", properties.showTotals);
      // One colour is written per bid level, under levelcolor0, levelcolor1 and so on, up to the
      // array's length.
      for (int i = 0; i < properties.bidLevelBackgrounds.length; i++)
      {
         props.setColor ("levelcolor".concat (String.valueOf (i)), properties.bidLevelBackgrounds [i]);
      }//end for
      props.setColor ("closecolor", properties.emptyBackground);
      //settings, type, view, formatting, widths
      props.setInt ("type", tableModel.getMarketDepthType ());
      props.setInt ("view", tableModel.getMarketDepthView ());
      props.setInt ("grtype", tableModel.getMarketDepthGroupingType ());
      //fields
      props.setProperty ("fields", tableModel.getFieldSets ());
      //column widths
      table.saveColumnWidths ();
      // The rows are indexed by field set, and a null row is skipped. Each row is written as a
      // comma-terminated list: {50,60} becomes "50,60," under the key "widths" plus the row index.
      int[][] widths = table.getColumnWidths ();
      if (widths != null)
      {
         for (int i = 0; i < widths.length; i++)
         {
            if (widths [i] == null) continue;
            StringBuffer buf = new StringBuffer ();
            for (int j = 0; j < widths [i].length; j++)
            {
               buf.append (widths [i][j]).append (",");
            }//end for
            props.setObject ("widths".concat (String.valueOf (i)), buf);
         }//end for
      }//end if
      props.setProperty ("dateformat", properties.dateFormat);
      props.setProperty ("timeformat", properties.timeFormat);    
      //mirror columns
      props.setBoolean ("mirrorcol", properties.showGrid);
      return props;
   }//end getProperties


   @Override
   public void setProperties (QuoteHotListProperties props)
   {
      // The shared list styling is copied field by field. The selection background becomes
      // lineColor, and the grid colour becomes the divider colour used by the table panel's paint.
      properties.font = props.font;
      properties.background = props.background;
      properties.foreground = props.foreground;
      properties.lineColor = props.selectionBackground;
      properties.selectedForeground = props.selectionForeground;
      properties.dividerColor = props.gridColor;
   }//end setProperties

   @Override
    public void setProperties (LCSessionProperties props)
   {
      // Each setting below is applied only when its key is present, so a partial property set
      // leaves all other settings unchanged.
      if( props.containsKey ("showhorgrid"))
      {                             
         properties.showLevels = props.getBoolean ("showhorgrid", properties.showLevels);
      }//end if

      if( props.containsKey("showvergrid"))
      {
         properties.showTotals = props.getBoolean ("showvergrid", properties.showTotals);
      }//end if

      if( props.containsKey ("levelcolor0"))
      {
         // The presence of levelcolor0 replaces the level colours with a new array of six. Any
         // levelcolorN key that is missing falls back to the plain background colour.
         properties.bidLevelBackgrounds = new Color [6];
         for (int i = 0; i < properties.bidLevelBackgrounds.length; i++)
         {
            properties.bidLevelBackgrounds [i] = props.getColor ("levelcolor".concat (String.valueOf (i)), properties.background);
         }//end for
      }//end if
      
      if( props.containsKey("closecolor"))
      {
         properties.emptyBackground = props.getColor ("closecolor", properties.emptyBackground);
      }//end if

      //settings, type, view, formatting, widths
      if (props.containsKey("type") || props.containsKey("view") || props.containsKey("grtype"))
      {
         // Missing keys among type, view and grouping take the model's current value, and all
         // three are then applied in one setViewSettings call.
         List availableTypes = tableModel.getAvailableTypes ();
         MarketDepthType type;
         if (props.containsKey ("type"))
         {
            type = MarketDepthTypes.getType (
               props.getInt ("type", -1));
            //make sure this type is valid
            if ((availableTypes != null) && (!availableTypes.contains (type)))
            {
               type = (MarketDepthType) availableTypes.get (0);
            }//end if
         } else
         {
            type = MarketDepthTypes.getType (tableModel.getMarketDepthType ());
         }//end if
         if (type == null) type = MarketDepthTypes.noType;

         MarketDepthView view = null;
         if (props.containsKey ("view"))
         {
            view = MarketDepthTypes.getView (
               props.getInt ("view", -100));
         } else
         {
            view = MarketDepthTypes.getView (tableModel.getMarketDepthView ());
         }//end if
         // An unknown view or grouping id falls back to allViews or allGroupings, so
         // setViewSettings never receives a null object.
         if (view == null) view = MarketDepthTypes.allViews;

         MarketDepthGroupingType groupingType = null;
         if (props.containsKey ("grtype"))
         {
            groupingType = MarketDepthTypes.getGroupingType (
               props.getInt ("grtype", -200));
         } else
         {
            groupingType = MarketDepthTypes.getGroupingType (tableModel.getMarketDepthGroupingType ());
         }//end if
         if (groupingType == null) groupingType = MarketDepthTypes.allGroupings;
         tableModel.setViewSettings (type.getType (), view.getType(), groupingType.getType ());
      }//end if

      // Widths are restored for field sets 0 to maxFieldSet-1, and only for sets with a stored
      // key. Entries that do not parse become 0.
      for (int i = 0; i < MarketDepthFieldSets.maxFieldSet; i++)
      {
         String panelName = "widths".concat (String.valueOf (i));
         if (props.containsKey (panelName))
         {
            String widths [] = CommonUtils.splitByComma (props.getProperty (panelName));
            int widthInt [] = new int [widths.length];

            for (int j = 0; j < widths.length; j++)
            {
               widthInt [j] = CommonUtils.toInt ((Object) widths [j], 0);
            }//end for
            //apply width
            table.setColumnWidthsForFieldSet (i, widthInt);
         }//end if
      }//end for

      //fields - apply to model
      if (props.containsKey ("fields"))
      {
         // Header alignments must be recomputed after the fields change, because the columns, and
         // so their alignments, may differ.
         tableModel.setFieldSets (props.getProperty ("fields", null));
         //validate, header alignments
         table.updateHeaderAlignments ();
      }//end if

      if (props.containsKey("dateformat") || props.containsKey("timeformat"))
      {
         if (props.containsKey ("dateformat"))
         {
            properties.dateFormat = props.getProperty ("dateformat", properties.dateFormat); 
         }//end if
         if (props.containsKey ("timeformat"))
         {
            properties.timeFormat = props.getProperty ("timeformat", properties.timeFormat); 
         }//end if
         // Whenever either format key is present, dateTimeFormat is cleared, so no value built
         // from the old formats stays on properties.
         properties.dateTimeFormat = null;
      }//end if

      if(props.containsKey("mirrorcol"))
      {
         // The value is read from "mirrorcol" into showGrid, matching the key that getProperties
         // writes it under.
         properties.showGrid = props.getBoolean ("mirrorcol", properties.showGrid);
      }//end if
   }//end setProperties


   protected MarketDepthTableModel getMarketDepthTableModel ()
   {
      return tableModel;
   }//end getMarketDepthTableModel


   protected MarketDepthTable getMarketDepthTable ()
   {
      return table;
   }//end getMarketDepthTable


   protected void applyTypeViewGrouping (int type, int view, int grouping)
   {
      // Widths are saved before the model switches and restored after the headers are realigned,
      // so the user's column widths survive a type, view or grouping change.
      table.saveColumnWidths ();
      tableModel.setViewSettings (type, view, grouping);
      table.updateHeaderAlignments ();
      table.restoreColumnWidths ();
   }//end applyTypeViewGrouping


   public void setSymbol (String symbolArg)
   {
      // Only the model is told about the new symbol. What the panel then shows depends on the
      // model's listener callbacks.
      tableModel.setSymbol (symbolArg);
   }//end setSymbol


   protected void setTimeZone (int timeZoneIndex)
   {
      tableModel.setTimeZone (timeZoneIndex);
   }//end setTimeZone


   @Override
   public JTable getTable ()
   {
      // Gives the base panel the table itself, typed as a plain JTable.
      return table;
   }//end getTable
}//end MarketDepthPanel
