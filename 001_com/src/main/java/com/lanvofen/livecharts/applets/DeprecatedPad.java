/*
 * Shows a placeholder pad titled as deprecated, with a centered italic prompt and, below it, one
 * clickable label for each replacement pad named in its session properties. Clicking a label asks
 * the pad container to create that pad from a new property set, passing this pad to createPad. The
 * pad can be closed but is not linkable, printable or configurable, and a property update only
 * recolors the replacement labels.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class DeprecatedPad extends LCPad {

	private InternalPanel contentPanel2;
	/**
	 * Replacement labels are kept here so that setProperties can recolor them.
	 */
	private Collection alternativeLabels = new LinkedList();
	
	
	public DeprecatedPad(LiveChartState liveChartState, LCSessionProperties properties) {
		super(liveChartState, "", properties);			
		this.getTitlebarPanel().setTitle(languageManager.getText("comp.deprecated.title"));
		
		contentPanel2 = new InternalPanel();
		contentPanel2.setOpaque(false);
		contentPanel2.setLayout(new BoxLayout(contentPanel2, BoxLayout.PAGE_AXIS));
		
		// Glue at the top and bottom centers the block of text vertically.
		contentPanel2.add(Box.createVerticalGlue());

		LCLabel l = new LCLabel(languageManager.getText("comp.deprecated.clicktoreplace"));		
		Font f2 = l.getFont().deriveFont(Font.ITALIC);
		l.setAlignmentX(0.5f);
		l.setFont(f2);
		contentPanel2.add(l);
		
		
		// alternative.count gives how many keys, alternative0 to alternativeN-1, are read; with a
		// count of 0 or no container, only the prompt is shown.
		int count = properties.getInt("alternative.count", 0);
		if (count > 0) {
			final LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
			if (container != null) {
				contentPanel2.add(Box.createRigidArea(new Dimension(10, 10)));

				for (int i=0; i< count; ++i) {
					final String paneName = properties.getProperty("alternative" + i);
					LCPadInfo pinfo = container.getPadInfo(paneName);
					// Names the container does not know are skipped, so a count of 3 with one
					// unknown name yields two labels.
					if (pinfo != null) {
						final LCPadInfo padInfo = pinfo;
						LCLabel altLabel = new LCLabel(padInfo.getLabel());
						final Color fgColor = LCProperties.getInstance().getColor("UI_EMPH_FG");
						
						altLabel.setCursor(GuiUtil.handCursor);
						altLabel.setFont(f2);
						altLabel.setForeground(fgColor);
						altLabel.setAlignmentX(0.5f);
						altLabel.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseClicked(MouseEvent e) {
								LCSessionProperties properties = new LCSessionProperties();
								// The current symbol is carried over only if the target pad
								// accepts symbols and a symbol is set.
								if (padInfo.getBooleanProperty("canacceptsymbol") && !CommonUtils.isEmpty((Object) LiveChartState.getInstance().getSymbol())) {
									properties.put("symbol", LiveChartState.getInstance().getSymbol());
								}
								properties.put( "titlebar", true);
								properties.put( "unlinked", false);
								container.createPad(paneName, properties, 4, DeprecatedPad.this, container.getLCPadLayout(), false);
							}
						});
						contentPanel2.add(altLabel); 
						contentPanel2.add(Box.createRigidArea(new Dimension(10, 2)));
						alternativeLabels.add(altLabel);
					}
				}
			}
		}
		
		contentPanel2.add(Box.createVerticalGlue());	
		
		this.add(contentPanel2, BorderLayout.CENTER);
	}
	
	@Override
	protected void setSelectedEdgeAndPanel(Point absolutePoint) {
		super.setSelectedEdgeAndPanel(absolutePoint);
		// After the superclass picks an edge, a hit that selects this pad has side forced to 4.
		if (super.selectedPanel == this) //pretend clicking on the body 
			side = 4;
	}
	
	@Override
	public final boolean canClose() {
		return true;
	}
	
	@Override
	public void setProperties(LCSessionProperties ops)
	{
		super.setProperties(ops);
		// The emphasis color is read again so that the labels follow a theme change.
		Color fgColor = LCProperties.getInstance().getColor("UI_EMPH_FG");
		for (Iterator it = alternativeLabels.iterator(); it.hasNext(); ) {
			LCLabel l = (LCLabel) it.next(); 
			l.setForeground(fgColor);
		}
		contentPanel2.repaint();
	}
	
	@Override
	public boolean isLinkable() {
		return false;
	}

	@Override
	public final void showProperties() {
		;//do nothing		
	};
	
	@Override
	public final boolean supportsDisplayProps() {
		return false;	
	};
	
	@Override
	public boolean isPrintable() {
	    return false;
	}
}
