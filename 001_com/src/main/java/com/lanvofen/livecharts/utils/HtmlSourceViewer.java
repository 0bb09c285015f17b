/*
 * Text viewer window that shows HTML source from an HtmlViewerPane. It adds an Apply button that
 * sends the edited text back to that pane.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.html.HtmlViewerPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public final class HtmlSourceViewer extends TextViewer {

    private HtmlViewerPane viewerPane;
    private boolean adjusted;

    public HtmlSourceViewer(HtmlViewerPane viewerPane, boolean adjusted, String text) {
        super();
        textArea.setText(text);
        this.viewerPane = viewerPane;
        this.adjusted = adjusted;
        // The adjusted flag sets both the window title and where Apply sends the text.
        setTitle(adjusted ? "HTML Adjusted Source" : "HTML Source");
		
		JPanel toolsPanel = new LCPanel();
		this.toolPanel.add(toolsPanel, BorderLayout.EAST);

		SmallButton buttonUpdateSource = new SmallButton("Apply");
		buttonUpdateSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Adjusted source goes back through setOutputText; plain source replaces the
				// pane's text with setText.
				if (HtmlSourceViewer.this.adjusted) {
					HtmlSourceViewer.this.viewerPane.setOutputText(textArea.getText());
				} else {
					HtmlSourceViewer.this.viewerPane.setText(textArea.getText());
				}
			}
		});
		toolsPanel.add(buttonUpdateSource);
	}

}
