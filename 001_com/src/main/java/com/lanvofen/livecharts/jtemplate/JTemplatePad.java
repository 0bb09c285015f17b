/*
 * A pad that shows an HTML template in a TemplateViewerPane, with back, forward, refresh and PDF
 * export controls in its title bar. The template id, its parameters, whether the pad can be linked
 * and whether it takes a symbol all come from the pad's LCPadInfo properties. Symbol changes go
 * through updateSymbol, which reloads the template and keeps a back/forward history. navigateTo
 * replays that history through setSymbol. Display settings live in a JTemplateProperties object
 * that JTemplatePanel also reads; they are saved and restored through session properties.
 * hibernate, activate and dispose pass on to the viewer pane's update and provider controls.
 */
package com.lanvofen.livecharts.jtemplate;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.common.LCMultiButton;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.html.AdditionalCssProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.template.TemplateViewerPane;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.text.html.StyleSheet;
import java.util.Collection;

public class JTemplatePad extends LCPad implements AdditionalCssProvider {
	protected SmallButton backButton;
	protected SmallButton forwardButton;
	protected SmallButton refreshButton;
	protected LCMultiButton pdfButton;
	protected JTemplatePanel templatePanel;
	protected TemplateViewerPane viewerPane;
	private JTemplateProperties templateProperties = new JTemplateProperties();
	/**
	 * Holds the visited symbols, and historyIndex points at the current entry. An index of -1
	 * means the history is empty. Entries after the index are the forward history.
	 */
	protected List history = new ArrayList();
	protected int historyIndex = -1;

	private String templateId = null;
	private String templateParams = null;
	private boolean linkable = false;
	private boolean hasSymbol = false;
	private boolean propertiesLoaded = false;

	public JTemplatePad(LiveChartState state, LCSessionProperties lcsp) {
		this(state, "", lcsp);
	}

	public JTemplatePad(LiveChartState state, String symbol, LCSessionProperties lcsp) {
		super(state, symbol, lcsp);
		// The properties are loaded before initComponents because hasSymbol decides there whether
		// drop targets are installed.
		if (!propertiesLoaded) {
			loadTemplateProperties();
		}
		initComponents();
		setProperties(lcsp);

		// A pad without a symbol shows its template at once. A symbol-based pad waits for
		// setSymbol, which setProperties calls when a "symbol" key is present.
		if (!hasSymbol) {
			viewerPane.setTemplate(templateId, null, templateParams);
		}
	}

	private void loadTemplateProperties() {
		LCPadInfo padInfo = (LCPadInfo) getLCPadContainer().getPadInfos().get(getType());
		LCSessionProperties props = padInfo.getProperties();
		linkable = props.getBoolean("linkable", false);
		hasSymbol = props.getBoolean("hassymbol", false);
		templateId = props.getProperty("templateid");
		templateParams = props.getProperty("templateparams");
		propertiesLoaded = true;

		// A pad restored as linked loses the link when its configuration says it cannot be linked.
		if (linked && !isLinkable()) {
			linked = false;
		}
	}

	public Image getImage() {
		return ResourceManager.fundamentalsPadImage;
	}

	protected void initComponents() {
		templatePanel = new JTemplatePanel(this);
		viewerPane = templatePanel.getTemplateViewerPane();

		add(templatePanel, BorderLayout.CENTER);
		if (hasSymbol) {
			addSelfDropTarget();
			addDropTarget(templatePanel);
			addDropTarget(templatePanel.getTemplateViewerPane());
		}

		// Back and forward start disabled. Only navigateTo and updateSymbol enable them, according
		// to the history.
		backButton = new SmallButton(ResourceManager.previousStateIcon);
		backButton.setToolTipText(languageManager.getString("common.back"));
		backButton.setEnabled(false);
		backButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				goBack();
			}
		});

		forwardButton = new SmallButton(ResourceManager.nextStateIcon);
		forwardButton.setToolTipText(languageManager.getString("common.forward"));
		forwardButton.setEnabled(false);
		forwardButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				goForward();
			}
		});

		refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
		refreshButton.setToolTipText(languageManager.getString("common.refresh"));
		refreshButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				viewerPane.reloadTemplate();
			}
		});

		String pdf_view = languageManager.getString("common.pdfdl");
		String pdfmail = languageManager.getString("common.pdfmail");

		pdfButton = new PdfExportButton(this, languageManager.getString("common.pdf"), pdf_view, pdfmail);
		pdfButton.setEnabled(false);

		titlebarPanel.add(backButton);
		titlebarPanel.add(forwardButton);
		titlebarPanel.add(refreshButton);
		titlebarPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		titlebarPanel.add(pdfButton);
	}

	/**
	 * Disables the button for one second on a separate thread, so repeated clicks within that
	 * second do nothing. The method only acts when the button is enabled, so a button that is
	 * already disabled is left as it is.
	 */
	protected final void disablePdfButtonBriefly() {
		if (pdfButton.isEnabled()) {
			pdfButton.setEnabled(false);
			new Thread() {
				public final void run() {
					try {
						sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pdfButton.setEnabled(true);
				}
			}.start();
		}
	}

	public void exportPdf(boolean download, boolean open, boolean mail) {
		disablePdfButtonBriefly();
		viewerPane.exportPdf(download, open, mail);
	}

	public boolean isLinkable() {
		if (!propertiesLoaded) {
			loadTemplateProperties();
		}
		return linkable;
	}

	public boolean hasSymbol() {
		if (!propertiesLoaded) {
			loadTemplateProperties();
		}
		return hasSymbol;
	}

	public boolean hasSymbolChooser() {
		return hasSymbol();
	}

	public void showProperties() {
		JTemplatePropertiesDialog dialog = new JTemplatePropertiesDialog(this);
		GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(dialog.pad));
		dialog.setVisible(true);
	}

	public final boolean hasPrevious() {
		return (historyIndex > 0);
	}

	public final boolean hasNext() {
		// With an empty history (index -1, size 0) this compares -1 < -1 and returns false.
		return (historyIndex < (history.size() - 1));
	}

	/**
	 * Indices out of range are ignored, so goBack on the first entry and goForward on the last do
	 * nothing. historyIndex is set before setSymbol runs. The symbol then equals the current
	 * entry, so updateSymbol adds no new history entry.
	 */
	public void navigateTo(int index) {
		if (index >= 0 && index < history.size()) {
			historyIndex = index;
			setSymbol((String) history.get(index));
			backButton.setEnabled(index > 0);
			forwardButton.setEnabled(index < history.size() - 1);
		}
	}

	public final void goBack() {
		navigateTo(historyIndex - 1);
	}

	public final void goForward() {
		navigateTo(historyIndex + 1);
	}

	public void setSymbol(String s) {
		updateSymbol(s, true);
	}

	/**
	 * Does nothing while the pad is banned. With callViewerPane false, only the pad's stored
	 * symbol changes. The viewer pane passes its own flag here through setSymbolAndRefresh (see
	 * JTemplatePanel).
	 */
	public void updateSymbol(String s, boolean callViewerPane) {
		if (!isBanned()) {
			super.setSymbol(s);
			if (callViewerPane) {
				String viewerSymbol = viewerPane.getCurrentSymbol();
				// Skipped when the viewer already shows this symbol, so repeating the same symbol
				// neither reloads the page nor touches the history.
				if (viewerSymbol == null || !viewerSymbol.equals(getSymbol())) {
					if (templateId != null) {
						// A pad without a symbol reloads the template with a null symbol argument.
						viewerPane.setTemplate(templateId, hasSymbol ? getSymbol() : null, templateParams);
					}

					int stateIndex = historyIndex;
					String current = (stateIndex < 0) ? null : (String) history.get(stateIndex);
					String newSymbol = getSymbol();

					// Empty symbols and repeats of the current entry are not recorded. Otherwise
					// the forward entries are removed before the new symbol is appended. Example:
					// with history [A, B, C] at index 0, symbol D leaves [A, D] at index 1, with
					// back enabled and forward disabled.
					if (!CommonUtils.isEmpty((Object) newSymbol) && !newSymbol.equals(current)) {
						for (int i = history.size() - 1; stateIndex < i; i--) {
							history.remove(i);
						}
						history.add(newSymbol);
						historyIndex++;
						backButton.setEnabled(historyIndex > 0);
						forwardButton.setEnabled(false);
					}
					// Uses the argument s, not getSymbol(), so the PDF button is enabled whenever
					// a non-null symbol was passed in.
					pdfButton.setEnabled(s != null);
				}
			}
		}
	}

	public void setHibernatedSymbol(String symbol) {
		setSymbol(symbol);
	}

	public void printPad() {
		String padName = getPadInfo().getLabel();
		BasePrintSettingsDialog pd = new BasePrintSettingsDialog(languageManager.formatString("print.printwhat",
				new Object[] { padName }));

		if (pd.showAndGetResult(this) == JOptionPane.OK_OPTION) {
			viewerPane.printWithLabel(pd.isPrinterFriendlyColors(), padName);
		}
	}

	public LCSessionProperties getProperties() {
		// Adds the display settings and the current symbol to the superclass properties, under the
		// same keys that setProperties reads back.
		LCSessionProperties props = super.getProperties();
		props.setFont("pagefont", templateProperties.font);
		props.setColor("pagebg", templateProperties.backgroundColor);
		props.setColor("pagefg", templateProperties.textColor);
		props.setProperty("symbollink", templateProperties.actionId);
		props.setProperty("symbol", getSymbol());
		props.setBoolean("pdfpf", templateProperties.printerColors);
		return props;
	}

	/**
	 * Only keys that are present override the current settings, so a partial property set keeps
	 * the other values. This must run after initComponents, because setSymbol and refreshLayout
	 * use viewerPane, templatePanel and the buttons.
	 */
	public void setProperties(LCSessionProperties props) {
		super.setProperties(props);
		if (props.containsKey("pagefont")) {
			templateProperties.font = props.getFont("pagefont", templateProperties.font);
		}
		if (props.containsKey("pagebg")) {
			templateProperties.backgroundColor = props
					.getColor("pagebg", templateProperties.backgroundColor);
		}
		if (props.containsKey("pagefg")) {
			templateProperties.textColor = props.getColor("pagefg", templateProperties.textColor);
		}
		if (props.containsKey("symbollink")) {
			templateProperties.actionId = props.getProperty("symbollink", templateProperties.actionId);
		}
		if (props.containsKey("pdfpf")) {
			templateProperties.printerColors = props.getBoolean("pdfpf", templateProperties.printerColors);
		}
		if (props.containsKey("symbol")) {
			setSymbol(props.getProperty("symbol"));
		}
		refreshLayout();
	}

	public JTemplateProperties getJTemplateProperties() {
		return templateProperties;
	}

	public void refreshLayout() {
		templatePanel.applyProperties();
		validate();
	}

	public void dispose() {
		super.dispose();
		viewerPane.releaseProvider();
	}

	/**
	 * hibernate stops the viewer's updates, and activate turns them back on only when the
	 * superclass reports that activation succeeded.
	 */
	public void hibernate() {
		super.hibernate();
		viewerPane.disableUpdates();
	}

	public boolean activate() {
		boolean activated = super.activate();
		if (activated) {
			viewerPane.enableUpdates();
		}
		return activated;
	}

	/**
	 * Adds no extra CSS. JTemplatePanel.initWithPad registers this pad as the viewer's CSS
	 * provider.
	 */
	public final void addCss(StyleSheet stylesheet) {

	}

	public void refresh() {
		viewerPane.reloadTemplate();
	}

	public Command createCommand(ActionInfo actionInfo) {
		// The back, forward and refresh commands serve JTemplatePanel's popup menu. Every other
		// action goes to LCPad.
		switch (actionInfo) {
		case RESEARCH_BACK:
			return new Command() {
				public final void execute() {
					goBack();
				}
			};
		case RESEARCH_FORWARD:
			return new Command() {
				public final void execute() {
					goForward();
				}
			};
		case RESEARCH_REFRESH:
			return new Command() {
				public final void execute() {
					refresh();
				}
			};
		default:
			return super.createCommand(actionInfo);
		}
	}

	static final class PdfExportButton extends LCMultiButton {
		PdfExportButton(JTemplatePad pad, String label, String downloadLabel, String mailLabel) {
			super(label);
			this.pad = pad;
			this.downloadLabel = downloadLabel;
			this.mailLabel = mailLabel;
		}

		private String downloadLabel;
		private JTemplatePad pad;
		private String mailLabel;

		/**
		 * A plain click opens the PDF. The option list always offers download, and offers mail
		 * only on Windows.
		 */
		public final void init() {
			pad.exportPdf(false, true, false);
		}

		public final Collection getAdditionalOptions() {
			Collection<String> options = new ArrayList<String>();
			options.add(downloadLabel);
			if (CommonUtils.isWindowsOS()) {
				options.add(mailLabel);
			}
			return options;
		}

		/**
		 * Options are matched by their label text, so if the download and mail labels were equal,
		 * selecting either would download.
		 */
		public final void onOptionSelected(Object option) {
			if (downloadLabel.equals(option)) {
				pad.exportPdf(true, false, false);
			} else {
				if (mailLabel.equals(option)) {
					pad.exportPdf(false, false, true);
				}
			}
		}
	}
}
