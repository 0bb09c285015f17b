/*
 * Shows a placeholder pad with a title and a message panel that prompts the user to drag an icon
 * onto it; it can be closed but is not linkable, printable or configurable.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Point;

public class EmptyPanel extends LCPad {

	private InternalPanel contentPanel3;
	
	
	public EmptyPanel(LiveChartState liveChartState, LCSessionProperties properties) {
		super(liveChartState, "", properties);			
		this.getTitlebarPanel().setTitle(languageManager.getText("comp.empty.title"));
		
		contentPanel3 = new InternalPanel("comp.empty.dragiconmsg");
		this.add(contentPanel3, BorderLayout.CENTER);
	}
	
	@Override
	protected void setSelectedEdgeAndPanel(Point absolutePoint) {
		super.setSelectedEdgeAndPanel(absolutePoint);
		// Overrides the edge the superclass chose whenever this pad is the selected panel, in the
		// same way as DeprecatedPad.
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
		// Repaints the message after the superclass has applied the new properties.
		contentPanel3.repaint();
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
