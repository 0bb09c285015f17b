/*
 * The panel that hosts a JTemplatePad's viewer pane. It copies the pad's shared
 * JTemplateProperties onto the pane and builds the pane's popup menu. Its viewer pane sends symbol
 * changes back to the pad through updateSymbol. The pad and templateProperties fields are set in
 * initWithPad, not in the constructor, so applyProperties, the popup menu and the viewer's symbol
 * hook all need initWithPad to have run first.
 */
package com.lanvofen.livecharts.jtemplate;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.template.TemplatePanel;
import com.lanvofen.livecharts.template.TemplateViewerPane;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class JTemplatePanel extends TemplatePanel {
	protected JTemplatePad pad;
	private JTemplateProperties templateProperties;

	public JTemplatePanel(JTemplatePad pad) {
		// pad and templateProperties stay null until initWithPad runs.
		super(pad);
	}

	public void initWithPad(LCPad lcpad) {
		pad = (JTemplatePad) lcpad;
		templateProperties = pad.getJTemplateProperties();
		onAction();
		// Registers the pad as the source of extra CSS for the page.
		viewerPane.setAdditionalCssProvider(pad);
	}

	protected void createViewerPane() {
		// Sends symbol changes made inside the page to pad.updateSymbol, which records them in the
		// history and may reload the template.
		viewerPane = new TemplateViewerPane() {
			public final void setSymbolAndRefresh(String s, boolean b) {
				pad.updateSymbol(s, b);
			}
		};
	}

	public final void applyProperties() {
		viewerPane.setBackground(templateProperties.backgroundColor);
		viewerPane.setForeground(templateProperties.textColor);
		viewerPane.setFont(templateProperties.font);
		viewerPane.setSelectedTextColor(templateProperties.textColor);
		viewerPane.setSelectionColor(templateProperties.backgroundColor);
		viewerPane.setPrinterFriendlyPDF(templateProperties.printerColors);
		viewerPane.setSymbolAction(templateProperties.actionId);
		// The page style is refreshed last, so that it picks up all the settings applied above.
		viewerPane.refreshPageStyle();
	}

	protected JPopupMenu createPopupMenu() {
		LCPopupMenu popup = new LCPopupMenu();
		JMenuItem deactivate = popup.addActionMenuItem(ActionInfo.RESEARCH_BACK, pad.createCommand(ActionInfo.RESEARCH_BACK));
		// Back and forward are enabled according to the pad's history at the moment the menu is
		// built.
		deactivate.setEnabled(pad.hasPrevious());
		JMenuItem forward = popup.addActionMenuItem(ActionInfo.RESEARCH_FORWARD,
				pad.createCommand(ActionInfo.RESEARCH_FORWARD));
		forward.setEnabled(pad.hasNext());
		popup.addActionMenuItem(ActionInfo.RESEARCH_REFRESH, pad.createCommand(ActionInfo.RESEARCH_REFRESH));
		popup.addSeparator();

		// The three PDF items call exportPdf with the open, download and mail flags, the same
		// calls PdfExportButton makes. Each call also disables the title-bar PDF button briefly.
		// Unlike the button, this menu offers mail on every OS.
		popup.addMenuItem(languageManager.getLocalString("pdf"), null, -1, new Command() {
			public final void execute() {
				pad.exportPdf(false, true, false);
			}
		});

		popup.addMenuItem(languageManager.getLocalString("pdfdl"), null, -1, new Command() {
			public final void execute() {
				pad.exportPdf(true, false, false);
			}
		});

		popup.addMenuItem(languageManager.getLocalString("pdfmail"), null, -1, new Command() {
			public final void execute() {
				pad.exportPdf(false, false, true);
			}
		});

		popup.addPrintMenu(pad);
		popup.addDefaultsMenu(pad);
		popup.addSeparator();
		popup.addDisplayPropsMenu(pad);
		
		// The source-viewing and browser items are added only in debug mode.
		if(LCUtil.isDebugMode()) {
			popup.addSeparator();
			
	        popup.addMenuItem("View Source", null, -1, new Command() {
	            public final void execute() {
	                viewerPane.viewSource();
	            }
	        });
	        popup.addMenuItem("View Adjusted Source", null, -1, new Command() {
	            public final void execute() {
	                viewerPane.viewRenderedSource();
	            }
	        });
	        popup.addMenuItem("Open In Browser", null, -1, new Command() {
	            public final void execute() {
	                viewerPane.openInBrowser();
	            }
	        });
		}
		
		return popup;
	}

}
