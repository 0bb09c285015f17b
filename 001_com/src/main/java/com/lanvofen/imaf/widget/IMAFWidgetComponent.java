/*
 * Swing panel that hosts one pad of a fixed type and rebuilds it whenever the application manager
 * reports READY. Before then, and for any other status while no pad exists, it shows that status
 * message as a label. Building a pad merges default, workspace, user-defined and widget-specific
 * properties, with the order of the last two set by an override flag. When configured, it also
 * adds a resize border whose mouse drags become widgetresize actions. The public accessors
 * delegate to the pad once it exists, and setProperties either rebuilds the pad or applies the
 * values in place.
 */
package com.lanvofen.imaf.widget;

import com.lanvofen.imaf.ApplicationManager;
import com.lanvofen.imaf.IApplicationManagerListener;
import com.lanvofen.imaf.IMAFPadContainer;
import com.lanvofen.imaf.IMAFStatus;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadRepository;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.runtime.HtmlActionManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public abstract class IMAFWidgetComponent extends JPanel implements IApplicationManagerListener
{
	private static final Logger logger = Logger.getLogger(IMAFWidgetComponent.class);
	
    private LCPadType padType;
    private String widgetId;
    private LCSessionProperties sessionProperties;
    protected LCPad pad = null;
    /**
     * Edge code found by getResizeEdge at the last mouse press, or -1 for none; each drag reads it
     * to decide which sides move.
     */
    private int resizeEdge = -1;
    /**
     * Screen location of the last press or drag, so that each drag reports only the movement since
     * the previous event.
     */
    private Point lastMousePoint = new Point(0,0);

    /**
     * A null initSessionProperties leaves the widget's own properties empty. Calling
     * onStatusChanged with the current status right after registering means a widget created once
     * the manager is already READY still builds its pad.
     */
    protected IMAFWidgetComponent(final LCPadType padType, final String widgetId, final Properties initSessionProperties)
    {
        this.padType = padType;
    	this.widgetId = widgetId;
    	this.sessionProperties = new LCSessionProperties();
    	if (initSessionProperties != null) this.sessionProperties.addAll(initSessionProperties);
        setOpaque(true);
        setBackground(Color.WHITE);
    	ApplicationManager.addListener(this);
    	final IMAFStatus status = ApplicationManager.getStatus();
    	this.onStatusChanged(status, status, null);
    }
    
    /**
     * Any earlier pad is removed and disposed first, so the panel holds at most one pad.
     */
    private void createPad()
    {
        if( pad != null ) 
        {
        	this.remove(pad);
        	pad.dispose();
        }

        // initialize properties in the following order:
        // defaultprops from ApplicationManager, winsgtesession and userdefaultsession
        LCSessionProperties props = ApplicationManager.getDefaultSessionProperties().getSubProperties(padType+".");
        LCSessionProperties worksession = ApplicationManager.getWorkspaceProperties();
        props.addAll(worksession.getSubProperties(padType+"."));
        props.addAll(PadUtils.getUserDefinedDefaultProperties().getSubProperties(padType+"."));
        
        // without override the workspace widget properties are applied last; with override the widget's own properties are
        if (!this.sessionProperties.getBoolean("override", false) && !props.getBoolean("override", false))
        {
        	props.addAll(this.sessionProperties);
        	props.addAll(worksession.getSubProperties("widget."+widgetId+"."));
        }
        else 
        {
        	props.addAll(worksession.getSubProperties("widget."+widgetId+"."));
        	props.addAll(this.sessionProperties);
        }
        // take the workspace symbol if not unlinked
        if (!props.getBoolean("unlinked", false) && !props.containsKey("symbol") && worksession.containsKey("symbol"))
        {
        	props.setProperty("symbol", worksession.getProperty("symbol"));
        }
        
        // check if we need to add a border to indicate that the widget is resizeable
        LCSessionProperties initProperties = ApplicationManager.getInitProperties();
        // A missing or zero widget.resizeborder.size means no border and no resize handling at
        // all.
        if (initProperties != null)
        {
            final int size = initProperties.getInt("widget.resizeborder.size", 0);
            if (size > 0)
            {
                final Color resizecolor = LCProperties.getInstance().getColor("BORDER_COLOR");
                this.setBorder(new LineBorder(resizecolor, size));
                // Drag listeners are installed only when a widgetresize action is registered;
                // otherwise the border is purely visual.
                if (HtmlActionManager.getInstance().hasAction(HtmlActionManager.HtmlAction.widgetresize))
                {
                    addMouseListener(new MouseAdapter()
                    {
                        public final void mousePressed(MouseEvent e)
                        {
                            lastMousePoint = GuiUtil.getScreenLocation(e);
                            resizeEdge = getResizeEdge(size, e.getX(), e.getY(), getWidth(), getHeight());
                        }
                        public final void mouseEntered(MouseEvent e) { setCursor(size, e); }
                        public final void mouseExited(MouseEvent e) { setCursor(GuiUtil.defaultCursor); }
                    });
                    addMouseMotionListener(new MouseMotionAdapter()
                    {
                        public final void mouseMoved(MouseEvent e) { setCursor(size, e); }
                        public final void mouseDragged(MouseEvent e)
                        {
                            final Point p = GuiUtil.getScreenLocation(e);
                            // Arguments after the id are the left, top, right and bottom deltas,
                            // with "null" for sides that do not move. For example, a drag on edge
                            // 2 (bottom-right) from (100,100) to (110,95) sends "null", "null",
                            // 10, -5. A press in the interior (-1) sends "null" for all four.
                            HtmlActionManager.getInstance().invokeAction(pad, HtmlActionManager.HtmlAction.widgetresize,
                                GuiUtil.getWidgetId(pad),
                                (resizeEdge == 0 || resizeEdge == 6 || resizeEdge == 7) ? p.x - lastMousePoint.x : "null",
                                (resizeEdge == 4 || resizeEdge == 5 || resizeEdge == 6) ? p.y - lastMousePoint.y : "null", 
                                (resizeEdge == 2 || resizeEdge == 3 || resizeEdge == 4) ? p.x - lastMousePoint.x : "null", 
                                (resizeEdge == 0 || resizeEdge == 1 || resizeEdge == 2) ? p.y - lastMousePoint.y : "null");
                            lastMousePoint = p;
                        }
                    });
                }
            }
        }
        
        // create the pad itself        
    	pad = LCPadRepository.createPad(padType.getType(), props);
        this.setLayout(new BorderLayout(0, 0));
        // This clears a status label that onStatusChanged may have added before the pad existed.
        this.removeAll();
        this.add(pad, "Center");
        pad.activate();
        validate();
        logger.info("pad created: "+widgetId);
    }
    
    /**
     * Maps a point to an edge code using bands size pixels wide. Left and right bands are tested
     * first, so corners resolve there. For example, with size 5, width 200 and height 100, the
     * point (2,98) gives 0, (198,40) gives 3, and (100,50) gives -1.
     */
    private static int getResizeEdge(final int size, final int x, final int y, final int width, final int height)
    {
        // edge codes: 0 bottom-left, 1 bottom, 2 bottom-right, 3 right, 4 top-right, 5 top, 6 top-left, 7 left, -1 none
        if( x < size )
        {
            if( y < size )
                return 6;
            if( y >= height - size )
                return 0;
            return 7;
        }
        if( x >= width - size )
        {
            if( y < size )
                return 4;
            if( y >= height - size )
                return 2;
            return 3;
        }
        if( y < size )
        {
            if( x < size )
                return 6;
            if( x >= width - size )
                return 4;
            return 5;
        }
        if( y >= height - size )
        {
            if( x < size )
                return 0;
            if( x >= width - size )
                return 2;
            return 1;
        }
        return -1;
    }

    
    /**
     * Opposite corners and sides share one cursor. Edge -1 leaves the current cursor unchanged;
     * only mouseExited restores the default.
     */
    private void setCursor(final int size, final MouseEvent e)
    {
        final int edge = getResizeEdge(size, e.getX(), e.getY(), this.getWidth(), this.getHeight());
        switch( edge )
        {
            case 0:
            case 4:
                super.setCursor(GuiUtil.swResizeCursor);
                break;
            case 1:
            case 5:
                super.setCursor(GuiUtil.sResizeCursor);
                break;
            case 2:
            case 6:
                super.setCursor(GuiUtil.seResizeCursor);
                break;
            case 3:
            case 7:
                super.setCursor(GuiUtil.eResizeCursor);
                break;
            default:
        }
    }


	public String getId() {
		return this.widgetId;
	}


	/**
	 * Returns the label the pad container registers for this pad type, or null when the state,
	 * container or info is unavailable.
	 */
	public String getTitle() {
        LiveChartState lcs = LiveChartState.getInstance();
        if( lcs != null )
        {
            final LCPadContainer lcPadContainer = lcs.getLcPadContainer();
            if (lcPadContainer != null) {
                final LCPadInfo pi = lcPadContainer.getPadInfo(this.padType.getType());
                if (pi != null) return pi.getLabel();
            }
        }
        return null;
	}


	/**
	 * Returns null until a pad exists. Otherwise it adds the pad's current symbol when the pad's
	 * properties have none.
	 */
	public LCSessionProperties getProperties() {
        if (this.pad == null) return null;
        // add the pad's symbol if the properties lack one
        LCSessionProperties props = pad.getProperties();
        if (!props.containsKey("symbol") && pad.getSymbol() != null) props.setProperty("symbol", pad.getSymbol());
		return props;
	}


	/**
	 * Rebuilds the pad when none exists or when restart is true. The current widget properties are
	 * saved first, then fully replaced by the new ones, and override is forced so they take
	 * precedence. Otherwise the caller's object is marked forceapply and handed to the live pad.
	 */
	public void setProperties(final LCSessionProperties properties) {
        if (this.pad == null || properties.getBoolean("restart", false))
        {
			if (this.pad != null)
				ApplicationManager.saveWidgetProperties(this);
			sessionProperties.clear();
			sessionProperties.addAll(properties);
			sessionProperties.setBoolean("override", true);
			this.createPad();
        }
        else // pad already exists and doesn't need a restart
        {
            properties.setBoolean("forceapply", true);
            this.pad.setProperties(properties);
        }
	}


	/**
	 * Returns null until a pad exists.
	 */
	public String getSymbol() {
        if (this.pad != null) return this.pad.getSymbol();
        return null;
	}


	/**
	 * Does nothing before a pad exists, so an early symbol is not kept.
	 */
	public void setSymbol(final String symbol) {        
        if (this.pad != null) {
			this.pad.setSymbol(symbol);
		}
	}

	/**
	 * Each READY status re-adds the widget to the container and rebuilds the pad on the event
	 * thread. Other statuses replace the panel content with a message, red for error statuses, but
	 * only while no pad has been created.
	 */
	public void onStatusChanged(final IMAFStatus oldStatus, final IMAFStatus currentStatus, String details) {
		if (currentStatus == IMAFStatus.READY) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					final IMAFPadContainer lcPadContainer = (IMAFPadContainer)LiveChartState.getInstance().getLcPadContainer();
					lcPadContainer.addWidget(IMAFWidgetComponent.this);
					createPad();
				}
			});
		}
		// show the status message only while no pad exists
		else if (this.pad == null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					removeAll();
					final JLabel lbl = new JLabel();
					lbl.setOpaque(true);
					lbl.setBackground(Color.WHITE);
					lbl.setVerticalAlignment(SwingConstants.CENTER);
					lbl.setText(currentStatus.getMessage());
					lbl.setForeground(currentStatus.isErrorStatus() ? Color.RED : Color.BLACK);
					add(lbl, BorderLayout.CENTER);
					validate();						
				}
			});			
		}
	}
    
    public LCPad getPad()
    {
    	return this.pad;
    }
    
    /**
     * The pad type's string form, also used to look up the title.
     */
    public String getType()
    {
    	return this.padType.getType();
    }
}
