/*
 * Shows one account's transaction activity as a paged table, filtered by a timeframe and a type
 * chosen in two combo boxes. A load clears the table and asks the portfolio session for page 1.
 * Each reply arrives through opinionInfoReceived, which appends rows, stores the returned key and
 * page count, and enables further pages. Later pages come from the more button, the next-page
 * command or the table component, all through loadMore, and reuse the stored key. The current
 * page, the page count and the request key are shared state that every fresh load resets, and
 * filter choices round-trip through session properties as filter ids.
 */
package com.lanvofen.livecharts.cobrand.baml.activity;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivitiesData;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivity;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivityGroup;
import com.lanvofen.jmaf.baml.research.BamlRatings;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAndAccountSession;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPad;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;
import com.lanvofen.livecharts.cobrand.baml.utils.fieldset.BamlFieldSetConstants;
import com.lanvofen.livecharts.common.FilterPanel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.SimpleFilterComboBox;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.FilterDisplay;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ActivityPad extends BamlCommonPad {

  private static Collection accountContextFields = Arrays.asList(new ActiveField[] {
    BamlStandardActiveFields.accountNumber,
    BamlStandardActiveFields.accountName
  });

  /**
   * Account actions offered from this pad, passed through filterSupported so only supported ones
   * remain.
   */
  private static Collection accountContextActions = BamlPadUtils.filterSupported(Arrays.asList(new BamlPadUtils.ActionInfo[] {
    BamlPadUtils.ActionInfo.accountLink,
    BamlPadUtils.ActionInfo.trade,
    BamlPadUtils.ActionInfo.bamlHolding,
    BamlPadUtils.ActionInfo.bamlActivity,
    BamlPadUtils.ActionInfo.bamlOrders,
    BamlPadUtils.ActionInfo.bamlPortfolioDetail
  }));

  private static Collection symbolContextFields = Arrays.asList(new ActiveField[] {
    BamlStandardActiveFields.commonSecurity,
    BamlStandardActiveFields.commonSecurityDescription
  });

  private static Collection symbolContextActions;

  static {
    // The collection returned for the pad must accept add, since the symbol actions are appended
    // to it before filtering.
    Collection col = BamlPadUtils.getPadActions("bamlactivity");
    col.add(BamlPadUtils.ActionInfo.symLink);
    col.add(BamlPadUtils.ActionInfo.buy);
    col.add(BamlPadUtils.ActionInfo.sell);
    col.add(BamlPadUtils.ActionInfo.addToWatchlist);    
    col.add(BamlPadUtils.ActionInfo.addQuoteAlert);
    col.add(BamlPadUtils.ActionInfo.addNewsAlert);
    symbolContextActions = BamlPadUtils.filterSupported(col);
  }


  private ActivityProperties tableProperties;
  private ActivityTableModel tableModel2;
  private ActivityTableComponent tableComponent;

  private BamlPortfolioAndAccountSession portfolioSession;
  /**
   * Key from the last reply's getQuid, sent back to fetch later pages; null means the next request
   * starts a fresh query.
   */
  private String requestKey;
  /**
   * Pages received so far for the current request key; pageCount is the total the last reply
   * reported, and more pages exist while currentPage is below it.
   */
  private int currentPage;
  private int pageCount;

  private SimpleFilterComboBox timeframeCombo;
  private SimpleFilterComboBox typeCombo;
  private JLabel statusLabel;
  private SmallButton moreButton;



  public ActivityPad(LiveChartState state, LCSessionProperties properties) {
    super(state, Messages2.getString("comp.activity.title"), properties);
  }

  @Override
  protected FieldSetUtil getFieldSetUtil() {
    return FieldSetManager.getFieldSetUtil(BamlFieldSetConstants.activityType);
  }

  @Override
  protected final BamlCommonProperties createProperties() {
    tableProperties = new ActivityProperties();
    return tableProperties;
  }

  @Override
  protected final BamlCommonTableModel createTableModel() {
    // Uses tableProperties, so createProperties must have run before this; createTableComponent in
    // turn needs tableModel2.
    tableModel2 = new ActivityTableModel(tableProperties, fieldSetUtil.getDefaultFieldSet().getActiveFields());
    return tableModel2;
  }

  @Override
  protected final BamlCommonTableComponent createTableComponent() {
    tableComponent = new ActivityTableComponent(tableProperties, tableModel2, this);
    return tableComponent;
  }

  @Override
  protected final FilterPanel createFilterPanel() {
    timeframeCombo = new SimpleFilterComboBox(ActivityFilters.timeframeFilters, ActivityFilters.pendingFilter);
    typeCombo = new SimpleFilterComboBox(ActivityFilters.typeFilters, ActivityFilters.allTypesFilter);

    // Any change in either combo reloads the pad, so the list follows the selected filters.
    ActionListener combosActionListener = new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        refreshPad2();
      }
    };

    timeframeCombo.addActionListener(combosActionListener);
    typeCombo.addActionListener(combosActionListener);

    FilterPanel filterPanel = super.createFilterPanel();
    filterPanel.addComponentsPanel(new Component[] {new LCLabel(Messages2.getString("comp.activity.timeframe").concat(":")), timeframeCombo}, 0, 0, 1, 1);
    filterPanel.addComponentsPanel(new Component[] {new LCLabel(Messages2.getString("comp.activity.type").concat(":")), typeCombo}, 1, 0, 1, 1);
    return filterPanel;
  }

  @Override
  protected final void initializeUI() {
    statusLabel = new LCLabel();
    statusLabel.setOpaque(false);
    statusLabel.setVisible(false);
    statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    statusLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
    statusLabel.setMinimumSize(new Dimension(0, 0));

    // Starts disabled and is enabled by a reply reporting pages beyond the current one; the click
    // handler rechecks the page counts before loading.
    moreButton = new SmallButton(Messages2.getCommonString("more"));
    moreButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        if (currentPage < pageCount) loadMore();
      }
    });
    moreButton.setToolTipText(Messages2.getString("comp.activity.morepages"));
    moreButton.setEnabled(false);

    getFooter().add(statusLabel);
    getFooter().add(moreButton);

    // Registers for activity data replies, which arrive in opinionInfoReceived; dispose removes
    // the same listener.
    portfolioSession = (BamlPortfolioAndAccountSession) LiveChartState.getInstance().getSession().getFacet(BamlPortfolioAndAccountSession.class);
    portfolioSession.addListener(this, BamlActivitiesData.class);

    requestKey = null;
    currentPage = 0;
    pageCount = 0;
  }

  @Override
  protected Component getFilterFieldToFocus() {
    return timeframeCombo;
  }

  @Override
  protected String getFilterFieldsTooltipValue() {
    // Builds an HTML fragment with one line per filter and the selected choice in bold.
    StringBuilder builder = new StringBuilder();
    builder.append(Messages2.getString("comp.activity.timeframe")).append(": ").append("<b>").append(timeframeCombo.getSelectedFilter()).append("</b><br>");
    builder.append(Messages2.getString("comp.activity.type")).append(": ").append("<b>").append(typeCombo.getSelectedFilter()).append("</b><br>");
    return builder.toString();
  }

  @Override
  public final void showSelectAccount() {
    super.showSelectAccount();
    showMessage(Messages2.getString("comp.activity.selectfilter"), false, false);
    // Resetting paging means the next valid request starts again at page 1 with no key.
    currentPage = 0;
    pageCount = 0;
    requestKey = null;
  }

  @Override
  protected final void loadData(boolean initialData) {
    requestKey = null;
    currentPage = 0;
    pageCount = 0;
    statusLabel.setVisible(false);
    final ActivityTableModel tableModel = tableModel2;
    // Rows are cleared here because replies append rather than replace.
    tableModel.clearRows();
    showMessage(Messages2.getCommonString("downloading"), false, true);
    requestActivities(initialData);
  }

  public final void loadMore() {
    // Requests the page after currentPage with the stored key, always with the initial-data flag
    // set.
    requestActivities(true);
  }

  private void requestActivities(boolean initialData) {
    BamlAccountBaseItem accountBaseItem = getAccountItem();
    // With no account, or no selection in either combo, nothing is requested and showSelectAccount
    // resets the paging state.
    if (accountBaseItem == null || timeframeCombo.getSelectedIndex() == -1 || typeCombo.getSelectedIndex() == -1) {
      showSelectAccount();
    } else {
      hideUpdatePanel();
      // status 1: downloading
      showStatus(1);
      // The more button and filter panel stay disabled until opinionInfoReceived handles the
      // reply. That method re-enables the filters and sets the button from the page counts.
      setShouldProcessRequestData(false);
      moreButton.setEnabled(false);
      filterPanel.setChildrenEnabled(false);

      // Asks for the page after currentPage with the current request key (null for the first
      // page). The filters' values are passed as strings.
      int requestID = portfolioSession.requestActivities(
          accountBaseItem,
          initialData,
          currentPage + 1,
          tableProperties.itemsPerPage,
          requestKey,
          (String) timeframeCombo.getSelectedFilter().getValue(),
          (String) typeCombo.getSelectedFilter().getValue()
      );

      // The stored id lets isMyRequest match the reply to this request and ignore replies to other
      // requests.
      setRequestID(requestID);
    }
  }

  /**
   * Takes the page of activity answering this pad's own request: one row per activity, added to
   * the rows already shown, and the filters and more button enabled again.
   */
  public final void opinionInfoReceived(OpinionInfoEvent event) {
    if (!isMyRequest(event.getRequestId())) return;
    setRequestID(-1);
    setShouldProcessRequestData(true);
    filterPanel.setChildrenEnabled(true);
    BamlActivitiesData data = (BamlActivitiesData) event.getSource();
    // An error reply shows its message and sets status 2, which the table's info row renders as no
    // data; the rows and paging state are left as they were.
    if (data.isErrorResponse()) {
      showMessage(data.getErrorMessage(), false, false);
      showStatus(2);
      return;
    }
    java.util.List rows = new java.util.ArrayList();
    // Each activity becomes one row paired with its group; a reply with no groups adds nothing but
    // still advances the page.
    if (data.getActivityGroups() != null) {
      for (Object group : data.getActivityGroups()) {
        for (Object activity : ((BamlActivityGroup) group).getActivities()) {
          rows.add(new BamlRatings((BamlActivityGroup) group, (BamlActivity) activity));
        }
      }
    }
    tableModel2.addRows(rows);
    // Example: the first reply to a fresh load with getTotalPages 3 leaves currentPage at 1 and
    // enables more. After pages 2 and 3 arrive, currentPage equals 3 and the button is disabled.
    requestKey = data.getQuid();
    currentPage++;
    pageCount = data.getTotalPages();
    moreButton.setEnabled(currentPage < pageCount);
    if (tableModel2.hasRows()) {
      showContent();
    } else {
      showMessage(Messages2.getCommonString("nodata"), false, false);
    }
    // Status 0 makes the table's info row show the download-complete text, since hasMorePages
    // reports false.
    showStatus(0);
    setFooterUpdateDateTime(data.getAsOfDate());
  }

  @Override
  public final void dispose() {
    // Removes the listener added in initializeUI before the base class disposes.
    portfolioSession.removeListener(this, com.lanvofen.jmaf.baml.portfolioaccount.BamlActivitiesData.class);
    super.dispose();
  }

  @Override
  public LCSessionProperties getCopyOutProperties() {
    // Saves the ids of the selected filters under the keys setPropertiesAdditional reads, so a
    // copied pad restores the same selections.
    LCSessionProperties properties = super.getCopyOutProperties();

    if (timeframeCombo.getSelectedIndex() != -1) {
      properties.setProperty("filter.timeframe", timeframeCombo.getSelectedFilter().getId());
    }
    if (typeCombo.getSelectedIndex() != -1) {
      properties.setProperty("filter.types", typeCombo.getSelectedFilter().getId());
    }
    return properties;
  }

  @Override
  protected void setPropertiesAdditional(LCSessionProperties properties) {
    // Only a positive itemsPerPage replaces the page size; 0, a negative value or an unreadable
    // number keeps the current value, which is 100 by default.
    if (properties.containsKey("itemsPerPage")) {
      int arescount = properties.getInt("itemsPerPage", 0);
      if (arescount > 0) tableProperties.itemsPerPage = arescount;
    }

    boolean doreload = false;
    // Combo selections are changed between the false and true calls, and a single refreshPad2
    // follows if either saved filter matched an entry. Unknown ids leave the combo unchanged and
    // trigger no reload.
    setShouldProcessRequestData(false);

    if (properties.containsKey("filter.timeframe")) {
      FilterDisplay filter = ActivityFilters.findTimeframe(properties.getProperty("filter.timeframe", null));
      if (filter != null) {
        doreload = true;
        timeframeCombo.setSelectedItem(filter);
      }
    }
    if (properties.containsKey("filter.types")) {
      FilterDisplay filter = ActivityFilters.findType(properties.getProperty("filter.types", null));
      if (filter != null) {
        doreload = true;
        typeCombo.setSelectedItem(filter);
      }
    }
    setShouldProcessRequestData(true);

    if (doreload) refreshPad2();
  }

  @Override
  public final Command createCommand(ActionInfo actionInfo) {
    // Next-page command, with the same guard as the more button.
    if (actionInfo == ActionInfo.ACTIVITY_NEXT) {
      return new Command() {
        public final void execute() {
          if (currentPage < pageCount) loadMore();
        }
      };
    }
    return super.createCommand(actionInfo);
  }

  @Override
  public final BorderPrintInfo getBorderPrintInfo() {
    BamlAccountBaseItem item = getAccountItem();
    // keys and values are parallel arrays of five entries. The first key depends on the account's
    // type in lower case, falling back to account, and the page value is left empty.
    String[] keys = new String[] {
      Messages2.getString("comp.activity." + (item != null ? item.getType().toLowerCase() : "account")),
      Messages2.getCommonString("heading"),
      Messages2.getString("comp.activity.timeframe"),
      Messages2.getString("comp.activity.type"),
      Messages2.getCommonString("page"),
    };
    String[] values = new String[] {
      (item != null ? item.getName() : ""),
      fieldSetDropDown.getText(),
      (timeframeCombo.getSelectedIndex() != -1 ? timeframeCombo.getSelectedFilter().toString() : ""),
      (typeCombo.getSelectedIndex() != -1 ? typeCombo.getSelectedFilter().toString() : ""),
      "",
    };
    BorderPrintInfo info = new BorderPrintInfo();
    info.setHeaderTitle(getPadInfo().getLabel());
    info.addKeyValues(keys, values);
    return info;
  }

  @Override
  public Collection getAccountContextFields() {
    return accountContextFields;
  }

  @Override
  public Collection getAccountContextActions() {
    return accountContextActions;
  }

  @Override
  public Collection getSymbolContextFields() {
    return symbolContextFields;
  }

  @Override
  public Collection getSymbolContextActions() {
    return symbolContextActions;
  }

  @Override
  public final void showStatusMessage(int status, String messageKey) {
    // Also passes the status to the table component, whose info row text depends on it: 0
    // complete, 1 downloading, 2 no data, 3 disconnected.
    super.showStatusMessage(status, messageKey);
    if (tableComponent != null) tableComponent.setStatus(status);
  }

  /**
   * Always false, so the table's info row at status 0 shows download complete rather than a
   * more-pages prompt.
   */
  public final boolean hasMorePages() {
    return false;
  }

  @Override
  protected boolean isAutoRefreshEnabled() {
    return true;
  }
}
