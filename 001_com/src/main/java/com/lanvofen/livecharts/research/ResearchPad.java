/*
 * Builds and drives the symbol research view: a tree of research items on the left and, on the
 * right, either a template viewer page or a printfolio panel. Tree selection, symbol updates and
 * history steps all lead to loadTemplateProperties, which picks what the right side shows, and to
 * addToHistory, which records symbol and path pairs for the back and forward buttons. The
 * navigating flag keeps a tree selection made by code from re-entering that load-and-record path.
 * selectedNode and currentPath are shared state that the popup menu also reads. While a symbol's
 * category is unknown, a category request is made and a loading message shown; clearSymbolListener
 * mutes any earlier request first.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.jmaf.symbolcategory.SymbolCategoryListener;
import com.lanvofen.jmaf.symbolcategory.SymbolCategoryProvider;
import com.lanvofen.jmaf.symbolcategory.SymbolCategorySession;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCMultiButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.jtemplate.JTemplatePad;
import com.lanvofen.livecharts.jtemplate.JTemplateProperties;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** The symbol research pad. */
public class ResearchPad extends JTemplatePad implements TreeModelListener, TreeSelectionListener {
  /**
   * Static, so every pad shares this one model. initComponents registers the pad as a listener and
   * dispose removes it, so a pad keeps getting model events until it is disposed.
   */
  private static final ResearchTreeModel researchTreeModel = ResearchManager.getInstance().getResearchTreeModel();
  /**
   * Filled lazily by getSymbolCategoryProvider from the session facet; read it through that
   * getter.
   */
  private SymbolCategoryProvider symbolCategoryProvider;
  private ResearchProperties researchProperties;
  private ResearchTree researchTree;
  private ProportionalSplitPane splitPane;
  private LCScrollPane treeScrollPane;
  /**
   * Holds whichever of templatePanel or printfolioPanel is current; it sits inside the split pane
   * while the tree is shown and directly in the pad while the tree is hidden.
   */
  private LCPanel contentPanel5;
  private LCTreeButton treeButton;
  /**
   * Only set to nodes that canSelect accepted, or to a node found by symbol lookup; null until one
   * of these happens.
   */
  private ResearchTreeNode selectedNode;
  /**
   * Id path of the selected node; it is compared with history entries, saved as "selpath", and
   * compared by ResearchPanel with the paths it builds for its menu items.
   */
  private String currentPath;
  /**
   * True while navigateToWithHistory runs, so that valueChanged fired by its own selectById only
   * updates selectedNode, and a nested navigation call is ignored.
   */
  private boolean navigating;
  private PrintfolioPanel printfolioPanel;
  /**
   * True while templatePanel is shown and false while printfolioPanel is; starts true to match the
   * panel placed in initComponents.
   */
  private boolean researchMode = true;
  private DropTargetListener dropTargetListener;
  /**
   * Symbol the page was last loaded for by updateSymbol with history; asking again for the same
   * symbol skips the reload.
   */
  private String lastSymbol;
  /**
   * When set, a new symbol does not move the tree selection (unless nothing is selected yet) and
   * the category check is skipped.
   */
  private boolean pageLocked = false;
  private SymbolCategoryListener symbolListener;


  public ResearchPad(LiveChartState state, LCSessionProperties properties) {
    super(state, Messages2.getString("comp.research.title"), properties);
  }


  /**
   * Creates the tree, panels, split pane and titlebar buttons. dropTargetListener must be assigned
   * before the addDropTarget2 calls at the end, because each DropTarget is built with the field's
   * value at that moment.
   */
  @Override
  protected final void initComponents() {
    researchProperties = new ResearchProperties();

    researchTreeModel.addTreeModelListener(this);

    researchTree = new ResearchTree(this, researchTreeModel);
    researchTree.addTreeSelectionListener(this);

    templatePanel = new ResearchPanel(this);
    viewerPane = templatePanel.getTemplateViewerPane();
    treeScrollPane = new LCScrollPane(researchTree);
    treeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

    contentPanel5 = new LCPanel(new BorderLayout());
    contentPanel5.add(templatePanel, BorderLayout.CENTER);

    // The tree starts with 24% of the width; setTreeVisible rebuilds the split pane with the same
    // settings.
    splitPane = new ProportionalSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, contentPanel5);
    splitPane.setDividerLocation(0.24);
    splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    add(splitPane, BorderLayout.CENTER);

    TitlebarPanel titlebarPanel = getTitlebarPanel();
    backButton = new SmallButton(ResourceManager.previousStateIcon);
    backButton.setToolTipText(Messages2.getString("common.back"));
    // Back and forward stay disabled until addToHistory or navigateTo(int) finds an entry to move
    // to.
    backButton.setEnabled(false);
    backButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        goBack();
      }
    });

    forwardButton = new SmallButton(ResourceManager.nextStateIcon);
    forwardButton.setToolTipText(Messages2.getString("common.forward"));
    forwardButton.setEnabled(false);
    forwardButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        goForward();
      }
    });

    refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
    refreshButton.setToolTipText(Messages2.getString("common.refresh"));
    refreshButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        refresh();
      }
    });

    final String pdfDownloadLabel = Messages2.getString("common.pdfdl");
    final String pdfMailLabel = Messages2.getString("common.pdfmail");

    // A plain click opens the PDF for viewing; the extra options download it or mail it.
    pdfButton = new LCMultiButton(Messages2.getString("common.pdf")) {
      @Override
      public final void init() {
        exportPdf(false, true, false);
      }

      @Override
      public final Collection getAdditionalOptions() {
        Collection collection = new ArrayList();
        collection.add(pdfDownloadLabel);

        if (CommonUtils.isWindowsOS()) {
          // The mail option is only offered on Windows.
          collection.add(pdfMailLabel);
        }

        return collection;
      }

      @Override
      public final void onOptionSelected(Object option) {
        // Options are matched by display label, so these must be the same strings that
        // getAdditionalOptions offered.
        if (pdfDownloadLabel.equals(option)) {
          exportPdf(true, false, false);
        } else if (pdfMailLabel.equals(option)) {
          exportPdf(false, false, true);
        }
      }
    };
    // valueChanged enables it once a selectable node is chosen.
    pdfButton.setEnabled(false);

    treeButton = new ResearchTreeButton(this);
    // The tree button stands in for the tree while the split pane is hidden; setTreeVisible
    // switches between the two.
    treeButton.setVisible(false);
    printfolioPanel = new PrintfolioPanel(this);

    titlebarPanel.add(backButton);
    titlebarPanel.add(forwardButton);
    titlebarPanel.add(treeButton);
    titlebarPanel.add(refreshButton);
    titlebarPanel.add(Box.createRigidArea(new Dimension(5, 5)));
    titlebarPanel.add(pdfButton);

    dropTargetListener = createSymbolDropListener();

    addDropTarget2(this);
    addDropTarget2(researchTree);
    addDropTarget2(templatePanel);
    addDropTarget2(templatePanel.getTemplateViewerPane());
    addDropTarget2(printfolioPanel);
  }


  /**
   * Accepts move drops on the component through the shared listener; the DropTarget constructor
   * attaches itself to the component, so the returned object need not be kept.
   */
  public final void addDropTarget2(Component component) {
    new DropTarget(component, DnDConstants.ACTION_MOVE, dropTargetListener, true);
  }


  /**
   * A node is taken only if canSelect allows it. Outside a navigation it also becomes currentPath,
   * its page is loaded and a history entry is recorded. The PDF button state is refreshed on every
   * event, even when the node is refused.
   */
  public void valueChanged(TreeSelectionEvent event) {
    TreePath path = event.getPath();
    ResearchTreeNode selected = (ResearchTreeNode) path.getLastPathComponent();

    if (selectedNode != selected) {
      if (researchTreeModel.canSelect(selected)) {
        selectedNode = selected;

        if (!navigating) {
          currentPath = ResearchTreeModel.pathToIds(path);
          loadTemplateProperties();
          addToHistory();
        }
      }
    }
    pdfButton.setEnabled(isSelectedItemOrPrinfolio());
  }


  /**
   * A leaf loads its item's template into the viewer, or a "messages" page flagged empty when the
   * item needs a symbol and none is set; a printfolio branch shows the printfolio panel for the
   * current symbol. Any other branch node leaves the page as it is, though the tree button
   * selection is still synced.
   */
  private void loadTemplateProperties() {
    if (selectedNode != null) {
      treeButton.selectNode(selectedNode, false);

      if (selectedNode.isLeaf()) {
        ResearchItem item = (ResearchItem) selectedNode.getUserObject();

        if (item.isSymbolable() && CommonUtils.isEmpty((Object) getSymbol())) {
          viewerPane.setTemplate("messages", getSymbol(), "empty=true");
        } else {
          viewerPane.setTemplate(item.getTemplateId(), getSymbol(), item.getTemplateParams());
        }
        setResearchMode(true);
      } else if (researchTreeModel.isInPrintfolios(selectedNode)) {
        printfolioPanel.setContent(getSymbol(), selectedNode);
        setResearchMode(false);
      }
    }
  }


  /**
   * Swaps the panel in contentPanel5 only when the mode actually changes. Entering research mode
   * reapplies template properties and turns viewer updates back on unless the pad is hibernated;
   * leaving it stops viewer updates while the printfolio is shown.
   */
  private void setResearchMode(boolean research) {
    if (researchMode != research) {
      researchMode = research;
      contentPanel5.removeAll();
      contentPanel5.add(research ? templatePanel : printfolioPanel, BorderLayout.CENTER);

      if (research) {
        // The same call is made in hibernate and dispose.
        printfolioPanel.onAction();

        templatePanel.applyProperties();

        if (!hibernated) {
          viewerPane.enableUpdates();
        }
      } else {
        viewerPane.disableUpdates();
      }
    }
  }


  /**
   * Passes selectedNode to canSelect as it stands, including null before any selection.
   */
  public boolean isSelectedItemOrPrinfolio() {
    return researchTreeModel.canSelect(selectedNode);
  }


  public String getSelectedNodeName() {
    return (selectedNode != null) ? selectedNode.getName() : null;
  }


  /**
   * Adds the current symbol and path as a new entry unless either is empty or both equal the entry
   * at historyIndex. Entries after historyIndex are dropped first, so choosing something new after
   * going back discards the forward entries. Example: history [A, B, C] at index 0 plus new D
   * gives [A, D] at index 1, back enabled, forward disabled.
   */
  private void addToHistory() {
    HistoryItem current = (historyIndex < 0) ? null : (HistoryItem) history.get(historyIndex);
    String newSymbol = getSymbol();

    if (!CommonUtils.isEmpty((Object) newSymbol) && !CommonUtils.isEmpty((Object) currentPath)) {
      if ((current == null) || !newSymbol.equals(current.symbol) || !currentPath.equals(current.path)) {
        // Removes from the end down to historyIndex + 1.
        for (int i = history.size() - 1; historyIndex < i; --i) {
          history.remove(i);
        }
        history.add(new HistoryItem(getSymbol(), currentPath));
        ++historyIndex;
        backButton.setEnabled(historyIndex > 0);
        forwardButton.setEnabled(false);
      }
    }
  }


  public final void navigateTo(String symbol, String path) {
    navigateToWithHistory(symbol, path, true);
  }


  /**
   * Moves to a symbol and/or a tree path; a null argument or one equal to the current value is
   * left unchanged. The page is loaded, and history recorded if asked, only when something changed
   * and the resulting node is selectable. Calls made while a navigation is already running are
   * ignored.
   */
  private void navigateToWithHistory(String symbol, String path, boolean history) {
    if (!navigating) {
      clearSymbolListener();
      navigating = true;
      boolean change = false;

      if ((symbol != null) && !symbol.equals(getSymbol())) {
        // Passing false keeps updateSymbol from loading and recording by itself; this method does
        // both once at the end.
        updateSymbol(symbol, false); // symbol changed, update state.
        change = true;
      }

      if ((path != null) && !path.equals(currentPath)) {
        researchTree.selectById(path); // path changed, update state.
        // Reads the path back from the tree instead of keeping the argument, so currentPath
        // matches what the tree actually selected.
        currentPath = researchTree.getSelectedPath();
        change = true;
      }

      if (change && isSelectedItemOrPrinfolio()) {
        loadTemplateProperties();

        if (history) {
          addToHistory();
        }
      }
      navigating = false;
    }
  }


  /** {@inheritDoc} */
  @Override
  public final void navigateTo(int targetIndex) {
    // Out-of-range indexes are ignored. historyIndex moves first and history recording is off, so
    // stepping back or forward never adds entries. The buttons then follow the new position: index
    // 0 of three entries gives back off and forward on.
    if ((targetIndex >= 0) && (targetIndex < history.size())) {
      historyIndex = targetIndex;

      HistoryItem item = (HistoryItem) history.get(targetIndex);
      navigateToWithHistory(item.symbol, item.path, false);
      backButton.setEnabled(targetIndex > 0);
      forwardButton.setEnabled(targetIndex < (history.size() - 1));
    }
  }


  /**
   * Banned pads ignore the call. The symbol is set through the superclass without its history.
   * Only when history is asked for and the symbol differs from lastSymbol does the page change: if
   * the page is locked or the category is already known, the first node holding the symbol is
   * selected when the current node lacks it, the page is loaded and history recorded; otherwise
   * the category is requested and a loading message shown meanwhile.
   */
  @Override
  public final void updateSymbol(String symbol, boolean history) {
    if (!isBanned()) {
      super.updateSymbol(symbol, false);

      if (history && ((lastSymbol == null) || !lastSymbol.equals(getSymbol()))) {
        clearSymbolListener();

        // Because the category check is skipped when locked, a locked page reloads for the new
        // symbol at once.
        if (pageLocked || getSymbolCategoryProvider().hasCategory(symbol)) {
          lastSymbol = getSymbol();

          ResearchTreeNode symbolNode;

          // A locked page keeps its node; only an empty selection lets the lookup run.
          if (!pageLocked || (selectedNode == null)) {
            if (selectedNode == null || !researchTreeModel.containsSymbol(selectedNode, symbol)) {
              // select first appropriate node containing the symbol
              symbolNode = researchTreeModel.findSymbolableNode(symbol);

              if (symbolNode != null) {
                researchTree.selectNode((DefaultMutableTreeNode) symbolNode);
                selectedNode = symbolNode;
              }
            }
          }
          loadTemplateProperties();
          addToHistory();
        } else {
          // Kept in the field so the next navigation, symbol update or dispose can mute it through
          // clearSymbolListener.
          symbolListener = new SymbolCategoryListener(this);
          getSymbolCategoryProvider().requestCategory(symbol, symbolListener, true);
          viewerPane.setTemplate("messages", symbol, "loading=true");
        }
      }
    }
  }


  protected SymbolCategoryProvider getSymbolCategoryProvider() {
    // The first call needs the session to provide a SymbolCategorySession facet.
    if (symbolCategoryProvider == null) {
      symbolCategoryProvider = ((SymbolCategorySession) state.getSession().getFacet(SymbolCategorySession.class))
              .getSymbolCategoryProvider();
    }
    return symbolCategoryProvider;
  }


  /**
   * Marks the pending listener as muted rather than withdrawing the request, then drops the
   * reference.
   */
  private void clearSymbolListener() {
    if (symbolListener != null) {
      symbolListener.muted = true;
    }
    symbolListener = null;
  }


  /**
   * Saves display and navigation state under the short keys that setProperties reads back; the
   * divider is saved only while the tree is shown.
   */
  @Override
  public LCSessionProperties getProperties() {
    LCSessionProperties properties = super.getProperties();
    properties.setFont("font", researchProperties.font2);
    properties.setColor("bg", researchProperties.background);
    properties.setColor("fg", researchProperties.foreground);
    properties.setColor("selbg", researchProperties.selectionBackground);
    properties.setColor("selfg", researchProperties.selectionForeground);
    properties.setFont("pagefont", researchProperties.font);
    properties.setColor("pagebg", researchProperties.backgroundColor);
    properties.setColor("pagefg", researchProperties.textColor);
    properties.setProperty("symbollink", researchProperties.actionId);
    properties.setProperty("symbol", getSymbol());
    properties.setBoolean("pdfpf", researchProperties.printerColors);
    properties.setBoolean("pfcont", researchProperties.continuousPrinting);
    properties.setProperty("selpath", currentPath);
    properties.setBoolean("showtree", isTreeVisible());
    properties.setProperty("expcat", researchTree.getExpandedCategories());

    if (isTreeVisible()) {
      properties.setDouble("divider", splitPane.getDividerLocation());
    }

    properties.setBoolean("pagelocked", pageLocked);

    return properties;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public LCSessionProperties getCopyOutProperties() {
    // Adds the tree's saved state under the "treestate." prefix, which setProperties reads back
    // with getSubProperties.
    LCSessionProperties properties = super.getCopyOutProperties();

    if (isTreeVisible()) {
      properties.addAllWithPrefix(researchTree.getPersistStateProperties(), "treestate.");
    }

    return properties;
  }


  /**
   * Only keys that are present are applied; every other setting keeps its current value. Symbol
   * and path go through a single navigateToWithHistory call, so both change in one step with at
   * most one history entry. refreshLayout runs at the end to show the new colours and fonts.
   */
  @Override
  public void setProperties(LCSessionProperties properties) {
    super.setProperties(properties);

    if (properties.containsKey("font")) {
      researchProperties.font2 = properties.getFont("font", researchProperties.font2);
    }

    if (properties.containsKey("bg")) {
      researchProperties.background = properties.getColor("bg", researchProperties.background);
    }

    if (properties.containsKey("fg")) {
      researchProperties.foreground = properties.getColor("fg", researchProperties.foreground);
    }

    if (properties.containsKey("selbg")) {
      researchProperties.selectionBackground = properties.getColor("selbg", researchProperties.selectionBackground);
    }

    if (properties.containsKey("selfg")) {
      researchProperties.selectionForeground = properties.getColor("selfg", researchProperties.selectionForeground);
    }

    if (properties.containsKey("pagefont")) {
      researchProperties.font = properties.getFont("pagefont", researchProperties.font);
    }

    if (properties.containsKey("pagebg")) {
      researchProperties.backgroundColor = properties.getColor("pagebg", researchProperties.backgroundColor);
    }

    if (properties.containsKey("pagefg")) {
      researchProperties.textColor = properties.getColor("pagefg", researchProperties.textColor);
    }

    if (properties.containsKey("symbollink")) {
      researchProperties.actionId = properties.getProperty("symbollink", researchProperties.actionId);
    }

    if (properties.containsKey("pdfpf")) {
      researchProperties.printerColors = properties.getBoolean("pdfpf", researchProperties.printerColors);
    }

    if (properties.containsKey("pfcont")) {
      researchProperties.continuousPrinting = properties.getBoolean("pfcont", researchProperties.continuousPrinting);
    }

    // Either key alone starts a navigation; the other value is read as well and passed on, and
    // navigateToWithHistory leaves a null value unchanged.
    if (properties.containsKey("symbol") || properties.containsKey("selpath")) {
      String symbol = properties.getProperty("symbol");
      String path = properties.getProperty("selpath");
      navigateToWithHistory(symbol, path, true);
    }

    if (properties.containsKey("showtree")) {
      setTreeVisible(properties.getBoolean("showtree", isTreeVisible()));
    }

    if (properties.containsKey("expcat")) {
      researchTree.expandCategories(properties.getProperty("expcat"));
    }

    // Checked after "showtree" is applied, because the split pane exists only while the tree is
    // visible.
    if (isTreeVisible() && properties.containsKey("divider")) {
      splitPane.setDividerLocation(properties.getDouble("divider", splitPane.getDividerLocation()));
    }

    LCSessionProperties states = properties.getSubProperties("treestate.");

    if (states != null && !states.isEmpty()) {
      researchTree.setPersistStateProperties(states);
      researchTree.restorePersistState();
    }

    // Applied after the navigation above, so the lock being restored does not affect that
    // navigation.
    if (properties.containsKey("pagelocked")) {
      pageLocked = properties.getBoolean("pagelocked", pageLocked);
    }
    refreshLayout();
  }


  @Override
  public final void refreshLayout() {
    setBackground(researchProperties.background);
    setForeground(researchProperties.foreground);
    setFont(researchProperties.font2);
    treeScrollPane.getViewport().setBackground(researchProperties.background);
    researchTree.updateAppearance();

    if (researchMode) {
      templatePanel.applyProperties();
    } else {
      printfolioPanel.refreshStyles();
    }
    validate();
  }


  @Override
  public JTemplateProperties getJTemplateProperties() {
    return researchProperties;
  }


  public ResearchProperties getResearchProperties() {
    return researchProperties;
  }


  public String getCurrentPath() {
    return currentPath;
  }


  /**
   * The split pane exists only while the tree is shown, so its presence serves as the visibility
   * flag.
   */
  public boolean isTreeVisible() {
    return (splitPane != null);
  }


  /**
   * Moves contentPanel5 between a newly built split pane and the pad itself. The old split pane is
   * discarded, so the divider goes back to 24% each time the tree returns. Favorites are expanded
   * in whichever tree is about to be visible.
   */
  public void setTreeVisible(boolean show) {
    if (show == isTreeVisible()) {
      return;
    }

    if (show) {
      remove(contentPanel5);
      splitPane = new ProportionalSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, contentPanel5);
      splitPane.setDividerLocation(0.24);
      splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      add(splitPane, BorderLayout.CENTER);
      GuiUtil.setExpandedRecursively(researchTree, researchTreeModel.getFavoritesPath(), true);
    } else {
      remove(splitPane);
      splitPane = null;
      add(contentPanel5, BorderLayout.CENTER);
      GuiUtil.setExpandedRecursively(treeButton.getTree(), researchTreeModel.getFavoritesPath(), true);
    }
    treeButton.setVisible(!show);
  }


  /** {@inheritDoc} */
  @Override
  public boolean isLinkable() {
    return true;
  }


  @Override
  public final boolean hasSymbol() {
    return true;
  }


  @Override
  public final void showProperties() {
    ResearchPropertiesDialog dialog = new ResearchPropertiesDialog(this);
    GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(dialog.pad));
    dialog.setVisible(true);
  }


  /**
   * Reloads the printfolio when the superclass reports a change while printfolio mode is shown,
   * then reloads the selected page in every case.
   */
  @Override
  public final boolean activate() {
    boolean modeChanged;

    if ((modeChanged = super.activate())) {
      if (!researchMode) {
        printfolioPanel.reload();
      }
    }
    loadTemplateProperties();

    return modeChanged;
  }


  @Override
  public final void hibernate() {
    super.hibernate();
    printfolioPanel.onAction();
  }


  /**
   * Unregisters from the static model, which outlives the pad, and mutes any pending category
   * request.
   */
  @Override
  public final void dispose() {
    super.dispose();
    printfolioPanel.onAction();
    researchTreeModel.removeTreeModelListener(this);
    clearSymbolListener();
  }


  /**
   * In printfolio mode a refresh only clears highlights.
   */
  @Override
  public final void refresh() {
    if (researchMode) {
      viewerPane.reloadTemplate();
    } else {
      printfolioPanel.clearHighlights();
    }
  }


  /**
   * Prints either the viewer page or the printfolio, using the colour choice from the dialog;
   * printfolio printing also follows the continuous printing setting.
   */
  @Override
  public final void printPad() {
    final String printLabel = getPadInfo().getLabel();
    final BasePrintSettingsDialog dialog = new BasePrintSettingsDialog(Messages2.format("print.printwhat", new Object[]{printLabel}));

    if (dialog.showAndGetResult(this) == JOptionPane.OK_OPTION) {
      if (researchMode) {
        viewerPane.renderDocument(dialog.isPrinterFriendlyColors(), printLabel);
      } else {
        PrintfolioRenderer renderer = new PrintfolioRenderer(printfolioPanel, dialog.isPrinterFriendlyColors());
        renderer.setContinuousPrinting(researchProperties.continuousPrinting);
        renderer.printDocument(printLabel);
      }
    }
  }


  @Override
  public final void exportPdf(boolean download, boolean view, boolean email) {
    disablePdfButtonBriefly();

    if (researchMode) {
      viewerPane.exportPdf(download, view, email);
    } else {
      printfolioPanel.printToPdf(download, view, email);
    }
  }


  public ResearchTree getResearchTree() {
    return researchTree;
  }


  public ResearchTreeNode getSelectedNode() {
    return selectedNode;
  }


  /**
   * Getter for pageLocked.
   * @return Value of property pageLocked.
   */
  public boolean isPageLocked() {
    return pageLocked;
  }


  /**
   * Setter for pageLocked.
   * @param pageLocked New value of property pageLocked.
   */
  public void setPageLocked(boolean pageLocked) {
    this.pageLocked = pageLocked;
  }


  /**
   * The lock-page action flips pageLocked in place; every other action goes to the superclass.
   */
  @Override
  public final Command createCommand(ActionInfo actionInfo) {
    if (actionInfo == ActionInfo.RESEARCH_LOCKPAGE) {
      return new Command() {
        public final void execute() {
          pageLocked = !pageLocked;
        }
      };
    }
    return super.createCommand(actionInfo);
  }


  /**
   * Each kind of model change refreshes the tree button's text.
   */
  public void treeNodesChanged(TreeModelEvent e) {
    treeButton.updateText();
  }


  public void treeNodesInserted(TreeModelEvent e) {
    treeButton.updateText();
  }


  public void treeNodesRemoved(TreeModelEvent e) {
    treeButton.updateText();
  }


  public void treeStructureChanged(TreeModelEvent e) {
    treeButton.updateText();
  }


  /**
   * One history entry: the symbol and tree path to restore.
   */
  final class HistoryItem {
    String symbol;
    String path;


    HistoryItem(String symbol, String path) {
      this.symbol = symbol;
      this.path = path;
    }
  }
}
