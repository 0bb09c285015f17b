/*
 * Displays market depth in a Swing table whose bid side of n = getBidColumnCount() columns is
 * followed by an ask side of the same count, and keeps the two sides in step. Column moves,
 * double-click fits, drag resizes, fit-to-width and saved widths all work on bid indexes and copy
 * each result to the paired ask column: with showGrid the ask side is mirrored, so bid i pairs
 * with column 2n-1-i, otherwise it pairs with i+n, and with centerMeter only the bid columns are
 * set. Column moves also reach the model through columnMoved, so model column order follows the
 * view. Saved widths are kept per field set id.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.marketdepth.MarketDepthFieldSets;
import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.common.TableHeaderRenderer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This is the main component for displaying the market depth table information.
 */
public final class MarketDepthTable extends SpanCellTable {

    /**
     * Layout flags read throughout: centerMeter makes width changes touch only the first n
     * columns, and showGrid chooses mirrored rather than shifted pairing of ask columns.
     */
    MarketDepthProperties			properties;
    
    /** Saved bid column widths, indexed by MarketDepthFieldSets id. */
    private int[][]				columnWidths = new int[MarketDepthFieldSets.maxFieldSet][];

    /**
     * Only written and read through its accessors in this class.
     */
    private MarketDepthLevelInfo	selectedLevelInfo = null;
    
    /**
     * Selection is turned off entirely, and a resize moves width only between a column and its
     * next neighbour.
     */
    public MarketDepthTable(MarketDepthTableModel model, MarketDepthProperties props) {
    	super();
    	
    	this.properties = props;
    	setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);
        
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel() {
        	{
        		setColumnSelectionAllowed(false);
        	}
        	
            @Override
            public final void moveColumn(int column, int targetColumn) {
            	// A move that would cross from one side to the other is dropped silently; for n =
            	// 3, moving column 2 to 3 returns here.
            	int bidColumnCount = getBidColumnCount();
            	
                //Swapping columns not allowed across bid vs. ask columns.
            	if(column < bidColumnCount && targetColumn >= bidColumnCount ||
            		column >= bidColumnCount && targetColumn < bidColumnCount) {
            		return;
            	}
                 
                // Each super.moveColumn fires columnMoved, so both the move and its mirror are
                // also applied to the model's column order.
                super.moveColumn(column, targetColumn);
                
                if(!properties.centerMeter) {
	                // With showGrid the ask side is reversed: for n = 3 a move of 0 to 1 is
	                // mirrored as 5 to 4.
	                if(properties.showGrid) {
	                	//Mirror the action on the right side columns.
	                	super.moveColumn(2*bidColumnCount-1-column, 2*bidColumnCount-1-targetColumn);
	                } else {
	                	// Without the grid the ask side repeats the bid order shifted by n: for n
	                	// = 3, 1 to 2 mirrors as 4 to 5, and 4 to 3 mirrors as 1 to 0.
	                	int columnSign = column < bidColumnCount? 1 : -1;
	                	
	                	//Mirror the action on the right side columns.
	                	super.moveColumn(column + columnSign * bidColumnCount, targetColumn + columnSign * bidColumnCount);
	                }
                }

                // Alignments are read from the model, whose column order has just changed.
                updateHeaderAlignments();
            }
        };
        setColumnModel(columnModel);

        TableHeaderRenderer headerRenderer = new TableHeaderRenderer();
        headerRenderer.setAligns(model.getAlignments());
        LCTableHeader tableHeader = new LCTableHeader(getColumnModel()) {
        	{
        		addMouseListener(new MouseAdapter() {
        			@Override
        			public void mousePressed(MouseEvent event) {
        				Point point = event.getPoint();
        	        
        				MarketDepthTableModel tcmodel = (MarketDepthTableModel) getModel();
        				int column = columnAtPoint(point);
        				TableColumn insColumn = getInsertionColumn(point);

        				// When the header reports an insertion column at the click point, its view
        				// index replaces the column under the cursor.
        				if(insColumn != null) {
        					column = indexOfColumn(insColumn);
        				}

        				//A double click fits the column to its header and contents.
        				if ((event.getButton()==MouseEvent.BUTTON1) && (event.getClickCount()>=2)) {
        					int bidColumnCount = getBidColumnCount();
        					// A side with a single column has no neighbour to trade width with, so
        					// nothing is fitted.
        					if(bidColumnCount > 1) {
        		                int widths[] = new int[bidColumnCount];
        		                // iLeft is the bid index of the clicked column, undoing the mirror
        		                // or shift for ask-side clicks; for n = 3 with showGrid, a click
        		                // on column 4 gives 1.
        		                int iLeft = !properties.centerMeter && properties.showGrid && column >= bidColumnCount ?
        		                		2 * bidColumnCount - 1 - column : column % bidColumnCount;
        						int contentsWidth = tcmodel.getBestColumnWidth(iLeft);
        		                
        		                // The target width is the widest of the content and the headers of
        		                // both paired columns, or of the bid header alone with
        		                // centerMeter.
        		                int newLeft = Math.max(properties.centerMeter ? 
        		                		MarketDepthTable.this.getPreferedHeaderWidth(iLeft) : 
        		                		Math.max(MarketDepthTable.this.getPreferedHeaderWidth(iLeft), MarketDepthTable.this.getPreferedHeaderWidth(properties.showGrid ? 2 * bidColumnCount - 1 - iLeft : iLeft + bidColumnCount)),
        		                		contentsWidth);
        		
        		                int oldLeft = columnModel.getColumn(iLeft).getWidth();
        		                int change = oldLeft - newLeft;
        		                // Width is traded with the right neighbour, or the left one for
        		                // the last bid column, so the side's total width stays the same.
        		                int iRight = iLeft==bidColumnCount-1 ? iLeft-1 : iLeft+1;
        		                
        		                TableColumn tc = columnModel.getColumn(iRight);
        		                int minRight = tc.getMinWidth();
        		                int oldRight = tc.getWidth();
        		                int newRight = oldRight+change;
        		                // Example: oldLeft 80, newLeft 120 and oldRight 50 give newRight
        		                // 10; with minRight 15 the left column is held to 115 and the
        		                // neighbour gets 15.
        		                if (newRight<minRight) {
        		                    newLeft += newRight - minRight;
        		                }
        		                widths[iLeft] = newLeft;
        		                widths[iRight] = oldRight + oldLeft - newLeft;
        		
        		                // Only the two changed entries are non-zero; each is written to
        		                // the bid column and, unless centerMeter, to its paired ask
        		                // column.
        		                for (int i = 0;i<bidColumnCount;i++) {
        		                	if (widths[i]>0) {
        		                		tc = columnModel.getColumn(i);
        		                		tc.setWidth(widths[i]);
        		                		tc.setPreferredWidth(widths[i]);
        		                		
        		                		if(!properties.centerMeter) {
			                				tc = columnModel.getColumn(properties.showGrid ? 2 * bidColumnCount - 1 - i: i + bidColumnCount);
			                				tc.setWidth(widths[i]);
			                				tc.setPreferredWidth(widths[i]);
        		                		}
        		                	}
        		                }
        					}
        				}
        			}
        		});
        	}
        	
        	@Override
            public final void setResizingColumn(TableColumn aColumn) {
                TableColumn previousResizingColumn = getResizingColumn();
                
                //The last column of each side is not resizable.
                int bidColumnCount = getBidColumnCount();
                // A column whose model index is the last of its side (model index mod n equals n -
                // 1) is never handed to the superclass, so dragging its edge does nothing.
                if(aColumn == null || aColumn.getModelIndex() % bidColumnCount != bidColumnCount - 1) {
                	super.setResizingColumn(aColumn);
                }
                // A null after a non-null column means a resize drag just ended; the resized
                // column and its right neighbour are then copied to their pairs.
                if(aColumn == null && previousResizingColumn != null && !properties.centerMeter) {
                	//Mirror the new widths on the ask side.
	                int[] newWidths = new int[bidColumnCount];
	                int leftColumnIndex = indexOfColumn(previousResizingColumn);
	                
	                // On a mirrored ask side the view neighbour to the right pairs with the
	                // previous bid index: for n = 3, resizing column 3 gives index 2, and
	                // neighbour column 4 maps to bid 1.
	                boolean reversed = properties.showGrid && leftColumnIndex >= bidColumnCount;
	                int index = reversed ? 2 * bidColumnCount - 1 - leftColumnIndex : leftColumnIndex % bidColumnCount;
	                newWidths[index] = previousResizingColumn.getWidth();
	                // The neighbour is recorded only when it lies on the same side.
	                if(reversed ? index > 0 : index < bidColumnCount - 1) {
	                	newWidths[reversed ? index - 1 : index + 1] = columnModel.getColumn(leftColumnIndex + 1).getWidth();
	                }
	
	                // Entries left at zero were not touched by the drag and are skipped.
	                for(int columnIndex = 0; columnIndex < bidColumnCount; columnIndex++) {
	                	if(newWidths[columnIndex] > 0) {
	                		//Left columns (bid side).
	                		TableColumn column = columnModel.getColumn(columnIndex);
	                		column.setWidth(newWidths[columnIndex]);
	                		column.setPreferredWidth(newWidths[columnIndex]);
	                		
	                		if(!properties.centerMeter) {
		                		//Right columns (ask side).
		                		column = columnModel.getColumn(properties.showGrid ? 2 * bidColumnCount - 1 - columnIndex : columnIndex + bidColumnCount);
		                		column.setWidth(newWidths[columnIndex]);
		                		column.setPreferredWidth(newWidths[columnIndex]);
	                		}
	                	}
	                }
	                
	                MarketDepthTable.this.repaint();
                }
            }

            @Override
            public final void setDraggedDistance(int distance) {
            	//Keep a dragged column from leaving its side.
            	if(draggedColumn != null && distance != 0) {
	            	// Outward drags at either edge of either side are cut to zero, so a column
	            	// can't be dragged across the boundary; for n = 3 these are column 0 leftward,
	            	// 2 rightward, 3 leftward and 5 rightward.
	            	int column = indexOfColumn(draggedColumn);
	            	int bidColumnCount = getBidColumnCount();
	            	
	            	if(column == 0 && distance < 0) {
	            		distance = 0;
	            	} else if(column == bidColumnCount - 1 && distance > 0) {
	            		distance = 0;
	            	} else if(column == bidColumnCount && distance < 0) {
	            		distance = 0;
	            	} else if(column + 1 == getColumnCount() && distance > 0) {
	            		distance = 0;
	            	}
            	}

                super.setDraggedDistance(distance);
            }
        };
        tableHeader.setDefaultRenderer(headerRenderer);
        
        tableHeader.setReorderingAllowed(true);
        tableHeader.setColumnModel(columnModel);
        tableHeader.setCursor(new Cursor(Cursor.HAND_CURSOR));
        setTableHeader(tableHeader);
        
    	// Every cell spans only itself, so no cells are merged.
    	SpanCellInfoProvider infoProvider = new SpanCellInfoProvider() {
			public int getColumnSpan(int row, int column) {
				return 1;
			}

			public int getSpanStartColumn(int row, int column) {
				return column;
			}
    	};
    	
    	setSpanCellInfoProvider(infoProvider);
        // setModel comes last so the custom column model, header and span provider are in place
        // before the model's columns arrive.
        setModel(model);
    }
    
    /**
     * Read from the model on each call, so it follows the model's current layout.
     */
    int getBidColumnCount() {
    	return ((MarketDepthTableModel) getModel()).getBidColumnCount();
    }

    @Override
	public final void columnAdded(TableColumnModelEvent e) {
    	// Each added column gets its own renderer built on the shared properties before the table
    	// handles the event.
    	TableColumn tc = columnModel.getColumn(e.getToIndex());
    	tc.setCellRenderer(new MarketDepthCellRenderer(properties));
    	
    	super.columnAdded(e);
	}

    @Override
	public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component rendererComponent = super.prepareRenderer(renderer, row, column);
        if (rendererComponent instanceof JComponent) {
            MarketDepthTableModel model = (MarketDepthTableModel)getModel();
            JComponent comp = (JComponent)rendererComponent;
            // The tooltip shows the model's display text for the cell.
            comp.setToolTipText(model.getDisplayValueAt(row, column));
        }
        return rendererComponent;
    }

    /**
     * moveColumn calls this after each move so header alignments follow the model's new column
     * order; it does nothing without a header or renderer.
     */
    public final void updateHeaderAlignments() {
    	JTableHeader header = getTableHeader();
    	if (header==null) {
    		return;
    	}
    	
    	TableHeaderRenderer hr = (TableHeaderRenderer)header.getDefaultRenderer();
    	if(hr != null) {
    		hr.setAligns(((MarketDepthTableModel)getModel()).getAlignments());
    	}
    }

    public final void fitColumnsToWidth() {
    	int bidColumnCount = getBidColumnCount();
		
    	// Each bid index needs the widest of its content and its header or headers, as in the
    	// double-click fit.
    	int[] minWidths = new int[bidColumnCount];
	    MarketDepthTableModel tcmodel = (MarketDepthTableModel)getModel();
	    for (int i = 0;i<bidColumnCount;i++) {
	    	minWidths[i] = Math.max(properties.centerMeter ? 
	    			getPreferedHeaderWidth(i) :
	    			Math.max(getPreferedHeaderWidth(i), getPreferedHeaderWidth(properties.showGrid ? 2 * bidColumnCount - 1 - i : i + bidColumnCount)),
	    			tcmodel.getBestColumnWidth(i));
	    }

	    //Each side gets half of the table width.
	    int availableWidth = getWidth() / 2;
	    // minColumnWidth is the same array as minWidths, so any elastic width computed below lands
	    // in the widths applied at the end.
	    int[] minColumnWidth = minWidths;

	    if ((minColumnWidth != null) && (getColumnCount() >= minColumnWidth.length)) {
	    	TableColumnModel colModel = getColumnModel();
	        int autoMode = getAutoResizeMode();

	        //
	        // Allocate the surplus by reducing the
	        // current width of elastic columns proportionally
	        // to their current width (more or less).
	        //
	        if(autoMode != AUTO_RESIZE_OFF) {
	        	// Estimation
	        	int totalWidthElastic = 0;
	        	int totalWidthRigid = 0;
	        	int totalMinimumWidth = 0;
	          
		        // Positive minimums count as rigid; zero or negative entries mark elastic columns,
		        // which contribute their current and minimum widths.
		        for(int i =0; i < minColumnWidth.length; i++) {
					int minColWidth = minColumnWidth[i];
					if(minColWidth > 0) {
						totalWidthRigid += minColWidth;
					} else {
		        		TableColumn tc = colModel.getColumn(i);
		        		totalWidthElastic += tc.getWidth();
		        		totalMinimumWidth += tc.getMinWidth();
					}
				}
		        
		        //
		        // adjust elastic columns
		        //
				if (availableWidth >= totalWidthRigid + totalMinimumWidth) {
				    // Elastic columns share what remains after the rigid ones in proportion to
				    // their current width: with 300 available, 200 rigid and one elastic column of
				    // 50, updelta is 100 and that column becomes 50 * 100 / 50 = 100.
				    int updelta = availableWidth - totalWidthRigid;
				    
				    for(int i = 0; i < minColumnWidth.length; i++) {
				        TableColumn tc = colModel.getColumn(i);
				        if(minColumnWidth[i] <= 0 && totalWidthElastic > 0) {
				            minColumnWidth[i] = tc.getWidth()*updelta / totalWidthElastic;
				        }
				    }
				}
	        }
	    }

	    // Apply the widths to both sides.
		TableColumnModel colModel = getColumnModel();
	    // Widths are written to the bid columns and, unless centerMeter, to their pairs, as in the
	    // other width changes.
	    for (int i = 0;i<bidColumnCount;i++) {
	    	TableColumn tc = colModel.getColumn(i);
	    	tc.setWidth(minWidths[i]);
	    	tc.setPreferredWidth(minWidths[i]);
	    	
	    	if(!properties.centerMeter) {
	    		tc = colModel.getColumn(properties.showGrid ? 2 * bidColumnCount - 1 - i: i + bidColumnCount);
	    		tc.setWidth(minWidths[i]);
	    		tc.setPreferredWidth(minWidths[i]);
	    	}
	    }
	    repaint();
    }

    /**
     * Save current column width settings.
     */
    public final void saveColumnWidths() {
    	MarketDepthTableModel model = (MarketDepthTableModel)getModel();
    	int fieldSetId = model.getMarketDepthFieldSetId();

    	// Ids outside the array's range are ignored; a save replaces any earlier widths for the
    	// same id.
    	if(fieldSetId >= 0 && fieldSetId < MarketDepthFieldSets.maxFieldSet) {
	    	int columnCount = getBidColumnCount();
	    	columnWidths[fieldSetId] = new int[columnCount];

	    	TableColumnModel columnModel = getColumnModel();
	    	for(int i = 0; i < columnCount; i++) {
	    		// Only the first n view columns are stored; the ask side is rebuilt from them on
	    		// restore.
	    		columnWidths[fieldSetId][i] = columnModel.getColumn(i).getWidth();
	    	}
    	}
    }

    public final void setColumnWidthsForFieldSet(int id, int[] widths) {
    	if(columnWidths != null && id >= 0 && id < columnWidths.length) {
    		// The array is stored as given, not copied, and an out-of-range id is ignored.
    		columnWidths[id] = widths;
    	}
    }
    
    /**
     * Restores saved column widths for the current field set.
     */
    public final void restoreColumnWidths() {
    	if(columnWidths != null) {
	    	MarketDepthTableModel model = (MarketDepthTableModel)getModel();
	    	int fieldSetId = model.getMarketDepthFieldSetId();
	
	    	if(fieldSetId >= 0 && fieldSetId < columnWidths.length) {
	    		int[] widths = columnWidths[fieldSetId];
	    		int columnCount = getBidColumnCount();
	    		// Nothing is restored when no widths were saved for this field set or the saved
	    		// count differs from the current bid column count.
	    		if(widths != null && widths.length == columnCount) {
			    	TableColumnModel cm = getColumnModel();
			        
			    	for(int i = 0; i < columnCount; i++) {
			    		TableColumn tc = cm.getColumn(i);
			    		tc.setWidth(widths[i]);
			    		tc.setPreferredWidth(widths[i]);
			    		
			    		if(!properties.centerMeter) {
				    		tc = cm.getColumn(properties.showGrid ? 2 * columnCount - 1 - i : i + columnCount);
				    		tc.setWidth(widths[i]);
				    		tc.setPreferredWidth(widths[i]);
			    		}
			    	}
			    	
			    	repaint();
	    		}
	    	}
    	}
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller affect later restores.
     */
    public final int[][] getColumnWidths() { return columnWidths; }

    @Override
    public final Object getValueAt(int row, int column) {
    	// The view column index goes to the model unconverted; columnMoved keeps the model's
    	// column order in step with the view through swapColumns.
    	return getModel().getValueAt(row, column);
    }
    
    @Override
	public final void columnMoved(TableColumnModelEvent event) {
		int fromIndex = event.getFromIndex();
		int toIndex = event.getToIndex();
		
		// The column model fires this event even when a dragged column keeps its position, so
		// equal indexes must not swap model columns.
		if(fromIndex != toIndex) {
			((MarketDepthTableModel) getModel()).swapColumns(fromIndex, toIndex);
		}
		
		super.columnMoved(event);

    	validate();
	}

	public final MarketDepthLevelInfo getSelectedLevelInfo() {
		return selectedLevelInfo;
	}

	public final void setSelectedLevelInfo(MarketDepthLevelInfo selectedLevelInfo) {
		this.selectedLevelInfo = selectedLevelInfo;
	}
}
