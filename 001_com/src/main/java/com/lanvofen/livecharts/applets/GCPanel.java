/*
 * Shows JVM heap use as a label whose bar fill and text both come from Runtime figures in whole
 * megabytes, next to a button that requests garbage collection. Each label starts its own
 * background thread, which repaints it every 500 ms until the thread is interrupted. The text and
 * fill are recomputed on each paint rather than stored.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.logging.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class GCPanel extends LCPanel {

	private final static Dimension labelSize = new Dimension(72,16);
	private final static Color barBackground = Color.white;
	private final static Color barFill = new Color(160,176,228);
	
	/**
	 * Repaints the label in a loop with a half-second pause; an interrupt during the sleep clears
	 * running and ends the loop.
	 */
	final class MemoryCheckThread extends Thread {
		
		private boolean running = false;
		
		private MemoryCheckThread() {
			super();
		}
		
		@Override
		public final void run() {
			running = true;
			logger.info("GCPanel.MemoryCheckThread is started.");
			while (running) {
				refreshPercent();
			}
			logger.info("GCPanel.MemoryCheckThread is stoped.");
		}
		
		private synchronized void refreshPercent() {
			percentLabel.repaint();
			
			try {
				sleep(500);
			}
			catch(InterruptedException ex) {
				running = false;
				logger.info("GCPanel.MemoryCheckThread is interrupted.", ex);
			}
		}
	}
	
	final class PercentLabel extends JLabel {
		
		private GCPanel gcPanel;
		
		public PercentLabel() {
			super();
			gcPanel = GCPanel.this;
			
			setHorizontalAlignment(CENTER);
			setBackground(LCProperties.getInstance().getColor("UI_FG"));
			setBorder(BorderFactory.createLineBorder(Color.GRAY));
			
			// Started from the constructor, so each new label adds one more polling thread.
			MemoryCheckThread mcThread = new MemoryCheckThread();
			mcThread.start();
		}
		
		@Override
		public final Dimension getPreferredSize() {
			return labelSize;
		}
		
		@Override
		public final String getText() {
			long total = GCPanel.this.getTotalMemory();
			long free = GCPanel.this.getFreeMemory();
			long used = total - free;
			
			// Both figures are whole megabytes, so a total of 256 and free memory of 64 give "192M
			// of 256M".
			return used + "M" + " of " + total + "M";
		}
		
		@Override
		public final void paint(Graphics g) {
			Color prevColor = g.getColor();
			int w = getWidth();
			int h = getHeight();
			
			g.setColor(barBackground);
			g.fillRect(0, 0, w, h);
			
			g.setColor(barFill);
			// The fill width is the used fraction of the width: on the 72-pixel label with 192 of
			// 256 used, 0.75 gives 54 pixels.
			g.fillRect(0, 0, (int)(w * gcPanel.getPercentOfUsedMemory()), h);
			
			g.setColor(prevColor);
			
			// super.paint draws the text and border over the bar; the previous color is restored
			// first.
			super.paint(g);
		}
	}
	
	private final static Logger logger = Logger.getLogger(GCPanel.class); 
	
	private PercentLabel percentLabel;
	
	public GCPanel() {
		super(new FlowLayout(FlowLayout.LEFT, 1, 0));
		
		setOpaque(false);
		percentLabel = new PercentLabel();
		add(percentLabel);

		SmallButton gcButton = new SmallButton(ResourceManager.trashcanIcon);
		gcButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.gc();
			}});
		gcButton.setFocusable(false);
		gcButton.setToolTipText("Force memory cleanup");
		add(gcButton);
	}
	
	private long getFreeMemory() {
		// Integer division truncates to whole megabytes, so anything under 1 MB reads as 0.
		long free = Runtime.getRuntime().freeMemory();
		return free / (1024 * 1024);
	}
	
	private long getTotalMemory() {
		long total = Runtime.getRuntime().totalMemory();
		return total / (1024 * 1024);
	}
	
	private double getPercentOfUsedMemory() {
		long total = getTotalMemory();
		long used = total - getFreeMemory();
		
		// If the total truncates to 0, the fraction falls back to 1, a full bar, instead of
		// dividing by zero.
		return total > 0 ? (double)used / (double)total : 1;
	}
}
