/*
 * Shows every leaf item of the selected research tree node as a stack of HTML viewer panes in one
 * vertical scroll pane. When item templates include disclaimers, it adds a single combined
 * disclaimer pane at the end. setContent and reload clear the panel through onAction and rebuild
 * it through populatePanes. viewerPanes, showingEmptyPane and symbolable hold the state read by
 * the styling, symbol, popup and PDF methods. Shared mouse and wheel listeners give every pane the
 * same context menu and whole-panel scrolling. printToPdf collects pane HTML, either separately or
 * merged into one document, and passes it to an Html2PDFRequest on a new thread.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.InnerMenu;
import com.lanvofen.livecharts.html.Html2PDFRequest;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.research.template.TemplateManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.TreeNode;

/**
 * Research Printfolio panel.
 */
public final class PrintfolioPanel extends LCPanel {
	private static final TemplateManager templateManager = TemplateManager.getInstance();
	private static final LanguageManager languageManager = LanguageManager.getInstance();
	private static final ResearchTreeModel researchTreeModel = ResearchManager.getInstance().getResearchTreeModel();
	/**
	 * Captures the included template name from a directive such as <include "abc_disclaimer">,
	 * giving "abc_disclaimer". One or more spaces may follow "include", and the name must end in
	 * "_disclaimer".
	 */
	private static final Pattern disclaimerPattern = Pattern.compile("<include +\"(.+_disclaimer)\">");
	/**
	 * Passed as the extra properties of every item pane, while disclaimers found in the item
	 * templates are shown once in the combined pane instead.
	 */
	private static final Map skipDisclaimerParams = Collections.singletonMap("skipDisclaimer", Boolean.TRUE);
	/**
	 * Holds the ResearchViewerPanes in display order, with the disclaimer pane last when present.
	 * emptyPane is never added to this list.
	 */
	private List viewerPanes = new ArrayList();
	private ResearchPad researchPad;
	private ResearchProperties researchProperties;
	private JPanel contentPanel;
	private LCScrollPane scrollPane;
	private MouseListener mouseListener;
	private MouseWheelListener mouseWheelListener;
	private String currentPath;
	private ResearchTreeNode currentNode;
	/**
	 * Reused across rebuilds. It gets the mouse listener once, in the constructor.
	 */
	private HtmlViewerPane emptyPane = new HtmlViewerPane();
	private boolean showingEmptyPane = false;
	/**
	 * True when at least one leaf item of the current node is symbolable. onAction resets it and
	 * populatePanes accumulates it.
	 */
	private boolean symbolable = false;
	
	public PrintfolioPanel(ResearchPad researchPad) {
		this.researchPad = researchPad;
		researchProperties = researchPad.getResearchProperties();
		contentPanel = new JPanel();
		BoxLayout layout = new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS);
		contentPanel.setLayout(layout);
		// Set to the text color; this panel is what shows in the 2-pixel gaps between panes.
		contentPanel.setBackground(researchProperties.textColor);
		
		scrollPane = new LCScrollPane(contentPanel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// One listener instance is attached to every pane, separator and the empty pane, so a
		// popup trigger anywhere opens the same menu. Both clicked and released are checked
		// because the trigger event differs by platform.
		mouseListener = new MouseAdapter() {
			private void showPopup(MouseEvent e) {
				if (GuiUtil.isPopupTrigger(e)) {
					JPopupMenu menu = createPopupMenu();
					if (menu != null) {
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
			
			public final void mouseClicked(MouseEvent e) {
				showPopup(e);
			}
			
			public final void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		};
		addMouseListener(mouseListener);
		mouseWheelListener = new MouseWheelListener() { 
			public final void mouseWheelMoved(MouseWheelEvent e) { 
				int units = e.getUnitsToScroll();
				// Each wheel unit moves the vertical bar 50 pixels, so 3 units scroll 150. The
				// scroll bar model keeps the value within its range.
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue()+units*50); 
			} 
		};
		addMouseWheelListener(mouseWheelListener);
		
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		
		emptyPane.setText(languageManager.getText("comp.research.emptypf"));
		emptyPane.addMouseListener(mouseListener);
	}
	
	/**
	 * Releases each pane's provider before dropping it, then sets the flags to describe an empty
	 * panel until populatePanes runs.
	 */
	public final void onAction() {
		for (int i = 0, n = viewerPanes.size(); i < n; i++) {
			ResearchViewerPane p = (ResearchViewerPane)viewerPanes.get(i);
			p.releaseProvider();
		}
		viewerPanes.clear();
		contentPanel.removeAll();
		showingEmptyPane = true;
		symbolable = false;
	}
	
	protected final JPopupMenu createPopupMenu() {
		LCPopupMenu menu = new LCPopupMenu();
		JMenuItem menuItem = menu.addActionMenuItem(ActionInfo.RESEARCH_BACK, researchPad.createCommand(ActionInfo.RESEARCH_BACK));
		// Back and forward are enabled according to the pad's navigation history.
		menuItem.setEnabled(researchPad.hasPrevious());
		menuItem = menu.addActionMenuItem(ActionInfo.RESEARCH_FORWARD, researchPad.createCommand(ActionInfo.RESEARCH_FORWARD));
		menuItem.setEnabled(researchPad.hasNext());
		menu.addActionMenuItem(ActionInfo.RESEARCH_REFRESH, researchPad.createCommand(ActionInfo.RESEARCH_REFRESH));
		menu.addSeparator();
		menu.addActionCheckboxMenuItem(ActionInfo.RESEARCH_LOCKPAGE, researchPad.isPageLocked(), researchPad.createCommand(ActionInfo.RESEARCH_LOCKPAGE));
		menu.addMenuItem(researchPad.isTreeVisible() ? languageManager.getText("comp.research.hidetree") : languageManager.getText("comp.research.showtree"), 
				null, -1, 
				new Command() { 
					public final void execute() {
						researchPad.setTreeVisible(!researchPad.isTreeVisible());
					} 
				} 
		);
		menu.addSeparator();
		// The tree menu starts at the root with the path "root", so entries navigate to paths like
		// "root/id/id".
		addTreeMenuItems(menu, menu, researchTreeModel.getRootNode(), "root");
		menu.addSeparator();
		
		// PDF and print entries appear only when real content panes are shown.
		if (!showingEmptyPane) {
			menu.addMenuItem(languageManager.getCommonText("pdf"), null, -1, new Command() {
				public final void execute() {
					researchPad.exportPdf(false, true, false);
				}
			});  
			menu.addMenuItem(languageManager.getCommonText("pdfdl"), null, -1, new Command() {
				public final void execute() {
					researchPad.exportPdf(true, false, false);
				}
			});  
			menu.addMenuItem(languageManager.getCommonText("pdfmail"), null, -1, new Command() {
				public final void execute() {
					researchPad.exportPdf(false, false, true);
				}
			});  
			menu.addPrintMenu(researchPad);
		}
		menu.addDefaultsMenu(researchPad);
		menu.addSeparator();
		menu.addDisplayPropsMenu(researchPad);
		return menu;
	}
	
	/**
	 * Recursive. Leaves and printfolio nodes become entries that navigate to their path, and other
	 * inner nodes become submenus. rootMenu creates the items while parent receives them. Any
	 * entry whose path equals the pad's current path is disabled. For example, a leaf with id "a"
	 * under the root gets the path "root/a".
	 */
	private void addTreeMenuItems(final LCPopupMenu rootMenu, JComponent parent, TreeNode node, String parentPath) {
		for (Enumeration e = node.children(); e.hasMoreElements();) {
			final ResearchTreeNode child = (ResearchTreeNode)e.nextElement();
			final String path = parentPath+"/"+child.getId();
			if (child.isLeaf()) {
				JMenuItem item = rootMenu.createMenuItem(child.getName(), ResourceManager.fundamentalsStateIcon.getIcon(), -1, new Command() {
					public final void execute() {
						researchPad.navigateTo(null, path);
					}
				});
				item.setEnabled(!path.equals(researchPad.getCurrentPath()));
				parent.add(item);
			} else if (researchTreeModel.isInPrintfolios(child)) {
				JMenuItem item = rootMenu.createMenuItem(child.getName(), ResourceManager.shrSymListStateIcon.getIcon(), -1, new Command() {
					public final void execute() {
						researchPad.navigateTo(null, path);
					}
				});
				item.setEnabled(!path.equals(researchPad.getCurrentPath()));
				parent.add(item);
			} else {
				// Inner nodes with no leaf below them produce no menu entry.
				if (child.hasLeaf()) {
					// create sub-menu
					InnerMenu m = LCPopupMenu.createInnerMenu(child.getName(), (Icon)null);
					parent.add(m);
					addTreeMenuItems(rootMenu, m, child, path);			
				}
			}
		}
	}

	/**
	 * The fields must be set before populatePanes runs, because it reads them instead of taking
	 * parameters.
	 */
	public final void setContent(String currentPath, ResearchTreeNode currentNode) {
		this.currentPath = currentPath;
		this.currentNode = currentNode;
		onAction();
		populatePanes();
	}
	
	private void populatePanes() {
		// With no node, or while the pad is hibernated, the panel stays cleared, since onAction
		// has already run.
		if (currentNode == null || researchPad.isHibernated()) {
			return;
		}
		// A node with no children shows the shared empty pane, and showingEmptyPane stays true.
		if (currentNode.getChildCount() == 0) {
			showingEmptyPane = true;
			contentPanel.add(emptyPane);
			applyViewerStyle(emptyPane);
			researchPad.addDropTarget2(emptyPane);
			return;
		}

		showingEmptyPane = false;
		// multiple panes
		Map disclaimersMap = new LinkedHashMap();
		for (Enumeration e = currentNode.children(); e.hasMoreElements();) {
			ResearchTreeNode child = (ResearchTreeNode)e.nextElement();
			// Non-leaf children are skipped; only leaves become panes.
			if (child.isLeaf()) {
				ResearchItem item = (ResearchItem)child.getUserObject();
				symbolable = symbolable || item.isSymbolable();
				ResearchViewerPane pane = new ResearchViewerPane(researchPad);
				DefaultCaret caret = (DefaultCaret)pane.getCaret();
				// NEVER_UPDATE stops the caret from following document changes, so loading content
				// does not move the scroll position.
				caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
				pane.setAdditionalCssProvider(researchPad);
				pane.setTemplateWithProperties(item.getTemplateId(), currentPath, item.getTemplateParams(), skipDisclaimerParams);
				pane.loadTemplate(false);
				pane.addMouseListener(mouseListener);
				pane.addMouseWheelListener(mouseWheelListener);
				applyPaneProperties(pane);
				
				// extract content for disclaimers
				String s = templateManager.getLocalizedString(item.getTemplateId());
				Matcher m = disclaimerPattern.matcher(s);
				if (m.find()) {
					disclaimersMap.put(m.group(1), Boolean.TRUE);
				}
				
				researchPad.addDropTarget2(pane);
				contentPanel.add(pane);
				// The 2-pixel spacer gets the same listeners and drop target, so clicks, wheel
				// scrolls and drops on a gap act as they do on a pane.
				Component separator = Box.createRigidArea(new Dimension(0, 2));
				separator.addMouseListener(mouseListener);
				separator.addMouseWheelListener(mouseWheelListener);
				researchPad.addDropTarget2(separator);
				contentPanel.add(separator);
				viewerPanes.add(pane);
			}
		}
		// process disclaimers
		if (disclaimersMap.size() > 0) {
			ResearchViewerPane pane = new ResearchViewerPane(researchPad);
			DefaultCaret caret = (DefaultCaret)pane.getCaret();
			caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			pane.setAdditionalCssProvider(researchPad);
			pane.setTemplateWithProperties("combined_disclaimer", currentPath, null, disclaimersMap);
			pane.loadTemplate(false);
			pane.addMouseListener(mouseListener);
			pane.addMouseWheelListener(mouseWheelListener);
			applyPaneProperties(pane);
			researchPad.addDropTarget2(pane);
			contentPanel.add(pane);
			viewerPanes.add(pane);
		}
		// Each rebuild starts at the top of the content.
		scrollPane.getVerticalScrollBar().setValue(0);
	}
	
	/**
	 * Item panes get the style plus printer-color and symbol-action settings; the empty pane only
	 * gets the style.
	 */
	private void applyPaneProperties(ResearchViewerPane pane) {
		applyViewerStyle(pane);
		pane.setPrinterFriendlyPDF(researchProperties.printerColors);
		pane.setSymbolAction(researchProperties.actionId);
	}
	
	private void applyViewerStyle(HtmlViewerPane pane) {
		pane.setBackground(researchProperties.backgroundColor);
		pane.setForeground(researchProperties.textColor);
		pane.setFont(researchProperties.font);
		pane.setSelectedTextColor(researchProperties.textColor);
		pane.setSelectionColor(researchProperties.backgroundColor);
		pane.refreshPageStyle();
	}
	
	/**
	 * In the empty state, only the empty pane is restyled and the content background is left
	 * unchanged.
	 */
	public final void refreshStyles() {
		if (showingEmptyPane) {
			applyViewerStyle(emptyPane);
		} else {
			for (int i = 0, n = viewerPanes.size(); i < n; i++) {
				ResearchViewerPane pane = (ResearchViewerPane)viewerPanes.get(i);
				applyPaneProperties(pane);
			}
			contentPanel.setBackground(researchProperties.textColor);
		}
	}
	
	public final void setSymbol(String symbol) {
		for (int i = 0, n = viewerPanes.size(); i < n; i++) {
			ResearchViewerPane p = (ResearchViewerPane)viewerPanes.get(i);
			p.setSymbolAndReload(symbol);
		}
	}
	
	/**
	 * Clears the shared image cache first, then turns off select-copy on every pane.
	 */
	public final void clearHighlights() {
		ResearchViewerPane.clearImageCache();
		for (int i = 0, n = viewerPanes.size(); i < n; i++) {
			ResearchViewerPane p = (ResearchViewerPane)viewerPanes.get(i);
			p.setSelectCopyEnabled(false);
		}
	}
	
	/**
	 * Rebuilds from the stored path and node, with the same effect as calling setContent again
	 * with them.
	 */
	public final void reload() {
		onAction();
		populatePanes();
	}
	
	public final int getResearchPaneCount() {
		return viewerPanes.size();
	}
	
	public final ResearchViewerPane getResearchPane(int i) {
		return (ResearchViewerPane)viewerPanes.get(i);
	}
	
	/**
	 * Returns a symbol for the PDF only when some shown item is symbolable; otherwise it returns
	 * null.
	 */
	protected final String getPDFSymbol() {
		if (symbolable) {
			return researchPad.getSymbol();
		}
		return null;
	}
	
	protected final String getPDFPageName() {
		return researchPad.getSelectedNodeName();
	}
	
	public final boolean isSymbolable() {
		return symbolable;
	}
	
	/**
	 * @param chooseFile true - user will choose the file
	 * @param openAfterSave true - user will be able to browse the file after saving
	 * @param emailAfterSave true - user will be able to mail the file after saving
	 */
	public final void printToPdf(boolean chooseFile, boolean openAfterSave, boolean emailAfterSave) {
		// In continuous mode, the first pane contributes everything up to "</body", and later
		// panes add only their body content after two line breaks. The closing tags are appended
		// before sending. For example, "<html><body>A</body></html>" and "<html><body
		// x>B</body></html>" merge into "<html><body>A<br><br>B</body></html>".
		List htmlForPrinting = new ArrayList();
		StringBuilder htmlForContinuousPrinting = new StringBuilder();
		// html is collected either per pane or merged into a single document
		for (int i = 0, n = viewerPanes.size(); i < n; i++) {
			ResearchViewerPane pane = (ResearchViewerPane)viewerPanes.get(i);
			String html = pane.exportHtml(pane.getForeground(), pane.getBackground(), researchProperties.printerColors);
			if (researchProperties.continuousPrinting) {
				// extract html content for merging
				int bodyStart = html.indexOf(">", html.indexOf("<body"))+1;
				int bodyEnd = html.indexOf("</body");
				if (htmlForContinuousPrinting.length() == 0) {
					// first entry
					htmlForContinuousPrinting.append(html.substring(0, bodyEnd));
				} else {
					htmlForContinuousPrinting.append("<br><br>")
					.append(html.substring(bodyStart, bodyEnd));
				}
			} else {
				htmlForPrinting.add(html);
			}
		}
		
		// With no panes, nothing happens and no dialog is shown.
		if (viewerPanes.size() > 0) {
			File f = null;
			if (chooseFile) {
				LCFileChooser fc = new LCFileChooser();
				fc.setFileFilter(new ExtensionFileFilter("pdf", "PDF"));
				fc.setMultiSelectionEnabled(false);
				boolean ok = true;
				// If the dialog is cancelled, f stays null and ok stays true, so the null check
				// below skips the conversion.
				if (fc.showSaveDialog(this) == LCFileChooser.APPROVE_OPTION) {
					f = fc.getSelectedFile();
					// Adds the extension when it is missing, so "report" becomes "report.pdf".
					if (!f.getName().toLowerCase().endsWith(".pdf")) {
						f = new File(f.getAbsolutePath()+"."+"pdf");
					}
					if (f.exists()) {
						// An existing file is overwritten only after the user answers yes.
						ok = GuiUtil.showQuestionDialog(this, languageManager.formatCommon("savefileexistquestion", new Object[] { f.getAbsolutePath() }), false) == JOptionPane.YES_OPTION;
					}
				}
				if (!ok) {
					return;
				}
			} else {
				try {
					// Without a chosen file, a temporary PDF is created and marked for deletion
					// when the JVM exits.
					f = File.createTempFile("pdf", ".pdf");
				} catch (IOException e) {
					GuiUtil.showErrorDialog(this, languageManager.formatCommon("errorcreating", new Object[]{ e.getMessage() }));
					return;
				}
				f.deleteOnExit();
			}
			if (f != null) {
				try {
					if (researchProperties.continuousPrinting) {
						htmlForContinuousPrinting.append("</body></html>");
						String pageName = getPDFPageName();
						String symbolToPrint = getPDFSymbol();
						// Conversion runs on its own thread. The catch below only sees exceptions
						// thrown while building and starting it.
						Thread t = new Thread(new Html2PDFRequest(chooseFile, openAfterSave, emailAfterSave, this, htmlForContinuousPrinting.toString(), f, pageName, symbolToPrint));
						t.start();
					} else {
						String pageName = getPDFPageName();
						String symbolToPrint = getPDFSymbol();
						Thread t = new Thread(new Html2PDFRequest(chooseFile, openAfterSave, emailAfterSave, this, htmlForPrinting, f, pageName, symbolToPrint));
						t.start();
					}
				} catch (Exception e) {
					GuiUtil.showErrorDialog(this, languageManager.formatCommon("pdferror", new Object[] { e.getMessage() }));
				}
			}
		}
	}
	
}
