package com.lanvofen.livecharts.cobrand.baml.applets;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.common.SecurityType;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeTicketPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.AddToListSymbolAction;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Helper class used by Accounts, Holdings - and few other pads.
 * Provides common functionality - related to "actions" for context menus
 * Actions can "create" pads, link symbols or accounts, add alerts, etc.
 * The list of actions of each pad can be customized.
 * Actions can be of different types - they will be "bucketed" when displayed in context menus
 * Also, implements logic related to preparing the trade ticket.
 */
public final class BamlPadUtils {
  /**
   * Shared by the nested action classes, which look up their localized labels each time toString
   * is called.
   */
  protected final static LanguageManager languageManager = LanguageManager.getInstance();

  private static Collection actionInfos = new ArrayList();
  private static Map padActions = new HashMap();

  /**
   * Loads symbol actions configuration for pads.
   * Custom actions can be configured in the "symactions" property of the pads listed below.
   */
  public static void initActions() {
    // Both collections are cleared first, so calling this again rebuilds the configuration from
    // scratch instead of appending duplicates.
    actionInfos.clear();
    padActions.clear();
    // static actions
    actionInfos.add(ActionInfo.symLink);
    actionInfos.add(ActionInfo.buy);
    actionInfos.add(ActionInfo.sell);
    actionInfos.add(ActionInfo.addToWatchlist);
    actionInfos.add(ActionInfo.addQuoteAlert);
    actionInfos.add(ActionInfo.addNewsAlert);
    actionInfos.add(ActionInfo.trade);
    actionInfos.add(ActionInfo.accountLink);
    actionInfos.add(ActionInfo.bamlHolding);
    actionInfos.add(ActionInfo.bamlActivity);
    actionInfos.add(ActionInfo.bamlOrders);
    actionInfos.add(ActionInfo.bamlPortfolioDetail);
    actionInfos.add(ActionInfo.bamlBalances);

    LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
    if (lcPadContainer != null) {
      List padNames = Arrays.asList(new String[]{
          "bamlactivity", "bamlorders", "bamlratings", "bamlholding"});
      for (Iterator padNameIt = padNames.iterator(); padNameIt.hasNext();) {
        String padName = (String) padNameIt.next();
        LCPadInfo info = lcPadContainer.getPadInfo(padName);
        if (info != null) {
          String[] symActions = CommonUtils.splitByComma(info.getProperties().getProperty("symactions"));
          Collection pis = new ArrayList();
          String[] arr$ = symActions;
          int len$ = arr$.length;
          for (int i$ = 0; i$ < len$; i$++) {
            String symActionId = arr$[i$];
            ActionInfo actionInfo = findActionInfo(symActionId);
            if (actionInfo == null) {
              LCPadInfo pi = LiveChartState.getInstance().getLcPadContainer().getPadInfo(symActionId);
              LCPadType padType = LCPadType.findByType(symActionId);
              // A registered pad name takes precedence over an LCPadType match. When neither
              // resolves, the id is silently dropped from the pad's action list.
              String padType1 = pi != null ? pi.getType() : padType != null ? padType.getType() : null;
              if (padType1 != null) {
                // An unknown id becomes a pad-opening action in symbol context, whose id is the
                // resolved pad type. It is added to actionInfos, so a later pad listing the same
                // id gets this instance only when that id equals the resolved type.
                actionInfo = new ActionInfo(padType1, ActionInfoType.COMMON, true);
                actionInfos.add(actionInfo);
              }
            }
            if (actionInfo != null) {
              pis.add(actionInfo);
            }
          }
          // A pad whose configured ids all fail to resolve gets no entry, and getPadActions then
          // returns an empty list for it.
          if (!pis.isEmpty()) {
            padActions.put(padName, pis);
          }
        }
      }
    }
  }

  /**
   * Get "actions" for given pad.
   *
   * @param padName pad id
   * @return list of configured (allowed) actions - instances of <code>ActionInfo</code>
   */
  public static Collection getPadActions(String padName) {
    // When a pad is configured, the stored collection itself is returned, so changes made by the
    // caller change that pad's actions. For an unconfigured pad a fresh empty list is returned
    // each time.
    Collection colAc = (Collection) padActions.get(padName);
    if (colAc == null) {
      colAc = new ArrayList();
    }
    return colAc;
  }

  private static ActionInfo findActionInfo(String symActionId) {
    // Linear search; the first action with a matching id wins, which is why static actions, added
    // first, always win over dynamic ones with the same id.
    for (Iterator aii = actionInfos.iterator(); aii.hasNext();) {
      ActionInfo ai = (ActionInfo) aii.next();
      if (ai.getId().equals(symActionId)) {
        return ai;
      }
    }
    return null;
  }

  /**
   * Filters List <code>ActionInfo</code>s to only include ones that currently are "supported".
   * Includes static actions too.
   *
   * @param actions list of actions
   * @return new list filtered by supported.
   */
  public static Collection filterSupported(Collection actions) {
    // Returns a new list in the input order; the input collection is left unchanged.
    Collection result = new LinkedList();
    for (Iterator it = actions.iterator(); it.hasNext();) {
      ActionInfo actionInfo = (ActionInfo) it.next();
      if (actionInfo.isSupported()) {
        result.add(actionInfo);
      }
    }
    return result;
  }

  /**
   * Checks if Account action is allowed for given account - type of account must support it.
   *
   * @param ai   action
   * @param item account
   * @return true if allowed
   */
  private static boolean isAccountActionAllowed(ActionInfo ai, BamlAccountBaseItem item) {
    // Symbol-context actions are never allowed for an account, and a null account or action always
    // gives false.
    if (item != null && ai != null && !ai.isSymbolContextAction()) {
      if (ai ==
          ActionInfo.trade) {
        // Trade is allowed only on a BamlAccount. The three flags are combined into one mask for
        // hasFlag, while performAccountAction tests each flag separately.
        return item instanceof BamlAccount &&
            (((BamlAccount) item).
                hasFlag((byte) (BamlAccount.equityFlag | BamlAccount.optionFlag |
                                BamlAccount.mutualFundFlag)));
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if "symbol based" action is allowed or it must be disabled in given context. For example - the
   * symbol is empty, or it cannot be "traded".
   *
   * @param sai         action
   * @param symbol      symbol to check
   * @param productType product type
   * @return true if allowed
   */
  public static boolean isSymbolActionEnabled(ActionInfo sai, String symbol, BamlProductType productType) {
    // An empty or null symbol disables every action, and account-context actions are always
    // disabled here. Only buy and sell need further checks, on product enrollment.
    if (!CommonUtils.isEmpty((Object) symbol) && sai != null && sai.isSymbolContextAction()) {
      if (sai == ActionInfo.buy) {
        return isProductTradable(symbol, productType);
      } else if (sai == ActionInfo.sell) {
        return isProductTradable(symbol, productType);
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * This method allows "custom" triggering of an account action from anywhere.
   * Looks by id - searches through all known actions by id, then calls <code>performAccountAction(ai, item)</code>
   *
   * @param actionId    action id
   * @param accountItem account to perform actionId on
   */
  public static void performAccountAction(String actionId, BamlAccountBaseItem accountItem) {
    performAccountAction(findActionInfo(actionId), accountItem);
  }

  /**
   * This method allows "custom" triggering of an account action from anywhere
   *
   * @param ai          action
   * @param accountItem account to perform action on
   */
  public static void performAccountAction(ActionInfo ai, BamlAccountBaseItem accountItem) {
    if (ai != null && isAccountActionAllowed(ai, accountItem)) {
      // Pad-opening actions are checked first. The static trade and accountLink actions are built
      // with the two-argument constructor, so their padId is null and they reach the branches
      // below.
      if (ai.padId != null) {
        LCSessionProperties props = new LCSessionProperties();
        // accountItem is non-null here because isAccountActionAllowed returned true.
        props.setProperty("account", accountItem.getId());
        LiveChartState.getInstance().getLcPadContainer().createPad(ai.padId, props, -1, null, null, true);
      } else if (ai == ActionInfo.trade && accountItem instanceof BamlAccount) {
        BamlAccount baccount = (BamlAccount) accountItem;
        if (baccount != null && (baccount.hasFlag(BamlAccount.equityFlag) || baccount.hasFlag(BamlAccount.optionFlag)
            || baccount.hasFlag(BamlAccount.mutualFundFlag))) {
          // Trade only fills in a trade ticket that is already open; when none exists the action
          // does nothing.
          BamlTradeTicketPad stp = BamlTradeTicketPad.getExistingInstance();
          if (stp != null) {
            stp.prepareTrade(baccount, null, null);
          }
        }
      } else if (ai == ActionInfo.accountLink) {
        BamlAccountManager.getInstance().setActiveAccount(accountItem, true);
      }
    }
  }

  /**
   * This method allows "custom" triggering of a symbol action from anywhere.
   * Looks by id - searches through all known actions by id, then calls <code>performSymbolAction(ai, symbol, productType, positionType, relatedAccount, invoker)</code>
   *
   * @param actionId        action id
   * @param symbol          symbol to perform action on
   * @param productType     product type
   * @param positionType    position type
   * @param relatedAccount  related account (trades usually happen in some account's context)
   * @param invoker         component that invokes action
   * @param popupX          X position of popup window - used for "add to watchlist" action
   * @param popupY          Y position of popup window - used for "add to watchlist" action
   */
  public static void performSymbolAction(String actionId, String symbol, BamlProductType productType, PositionType positionType, BamlAccountBaseItem relatedAccount, Component invoker, int popupX, int popupY) {
    performSymbolAction(findActionInfo(actionId), symbol, productType, positionType, relatedAccount, invoker, popupX, popupY);
  }

  /**
   * This method allows "custom" triggering of a symbol action from anywhere
   *
   * @param ai              action
   * @param symbol          symbol to perform action on
   * @param productType     product type
   * @param positionType    position type
   * @param relatedAccount  related account (trades usually happen in some account's context)
   * @param invoker         component that invokes action
   * @param popupX          X position of popup window - used for "add to watchlist" action
   * @param popupY          Y position of popup window - used for "add to watchlist" action
   */
  public static void performSymbolAction(ActionInfo ai, String symbol, BamlProductType productType, PositionType positionType, BamlAccountBaseItem relatedAccount, Component invoker, int popupX, int popupY) {
    if (ai != null && isSymbolActionEnabled(ai, symbol, productType)) {
      if (ai.padId != null) {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("symbol", symbol);
        LiveChartState.getInstance().getLcPadContainer().createPad(ai.padId, props, -1, null, null, true);
      } else if (ai == ActionInfo.symLink) {
        LiveChartState.getInstance().linkSymbol(symbol, LinkGroup.linkall);
      } else if (ai == ActionInfo.addQuoteAlert) {
        AlertManager.getInstance().promptQuoteAlert(symbol, StandardActiveFields.last);
      } else if (ai == ActionInfo.addNewsAlert) {
        AlertManager.getInstance().promptNewsAlert(symbol);
      } else if (ai == ActionInfo.addToWatchlist && invoker != null) {
        AddToListSymbolAction act =
            new AddToListSymbolAction(new SymbolActionSourceProvider() {
              public final SymbolActionSource getSymbolActionSource() {
                return new SymbolActionSource(symbol);
              }
            });
        act.setParentComponent(invoker);
        act.setPopupPoint(popupX, popupY);
        act.execute();
      } else if (ai == ActionInfo.buy || ai == ActionInfo.sell) {
        BamlAccount account;
        // "Category" entries are not real accounts, so the ticket gets no account. Otherwise the
        // account is looked up again by index in the account manager.
        if (relatedAccount != null && !"Category".equals(relatedAccount.
            getType())) {
          account = BamlAccountManager.getInstance()
              .getAccount(relatedAccount.getIndex());
        } else {
          account = null;
        }

        if (ai == ActionInfo.buy) {
          // A missing product type is resolved from the symbol's category before choosing the
          // ticket action.
          if (productType == null) {
            productType = getProductTypeForSymbol(symbol);
          }

          if (isProductTradable(symbol, productType)) {
            BamlTradeTicketPad stp = BamlTradeTicketPad.getExistingInstance();
            if (stp != null) {
              // Buy mapping: equity short gives buytocover; option or multi-leg short gives
              // buytoclose and long gives buytoopen; every other case, including a null position
              // type or a mutual fund, stays plain buy.
              BamlTradeActionType tat = BamlTradeActionType.buy;
              if (productType == BamlProductType.EQUITY) {
                if (positionType == PositionType.SHORT) {
                  tat = BamlTradeActionType.buytocover;
                }
              } else if (productType == BamlProductType.OPTION ||
                         productType == BamlProductType.OPTIONS_MULTI_LEG) {
                if (positionType == PositionType.SHORT) {
                  tat = BamlTradeActionType.buytoclose;
                } else if (positionType == PositionType.LONG) {
                  tat = BamlTradeActionType.buytoopen;
                }
              }
              stp.prepareTradeForProduct(account, symbol, tat, productType);
            }
          }
        } else {
          if (productType == null) {
            productType = getProductTypeForSymbol(symbol);
          }

          if (isProductTradable(symbol, productType)) {
            BamlTradeTicketPad stp2 = BamlTradeTicketPad.getExistingInstance();
            if (stp2 != null) {
              // Sell mapping mirrors buy: equity short gives sellshort; option or multi-leg short
              // gives selltoopen and long gives selltoclose; everything else stays plain sell.
              BamlTradeActionType tat = BamlTradeActionType.sell;
              if (productType == BamlProductType.EQUITY) {
                if (positionType == PositionType.SHORT) {
                  tat = BamlTradeActionType.sellshort;
                }
              } else if (productType == BamlProductType.OPTION ||
                         productType == BamlProductType.OPTIONS_MULTI_LEG) {
                if (positionType == PositionType.SHORT) {
                  tat = BamlTradeActionType.selltoopen;
                } else if (positionType == PositionType.LONG) {
                  tat = BamlTradeActionType.selltoclose;
                }
              }
              stp2.prepareTradeForProduct(account, symbol, tat, productType);
            }
          }
        }
      }
    }
  }

  /**
   * Adds "actions" into "popup menu" without product and position type.
   *
   * @param symbolMode     if true - menu is in symbol context
   * @param popupMenu      the menu object
   * @param actions        ActionInfo to put into the menu
   * @param relatedAccount related account - can be null
   * @param symbol         symbol to perform actions on
   */
  private static void populateMenu(boolean symbolMode, LCPopupMenu popupMenu, Collection actions, BamlAccountBaseItem relatedAccount, String symbol) {
    populateMenu(symbolMode, popupMenu, actions, relatedAccount, symbol, null, null);
  }

  /**
   * Adds "actions" into "popup menu" (and handles their bucketing, separation, enabled/disabled status, "add to portfolio menu.." rules - and puts icons).
   *
   * @param symbolMode    if true - menu is in symbol context - account param can be null
   * @param popupMenu     the menu object
   * @param actions       ActionInfo to put into the menu
   * @param relatedAccount related account - can be null
   * @param symbol        symbol to perform actions on (can be null - if not null - symbolMode is needed)
   * @param productType   in symbol mode - product type of symbol
   * @param positionType  in symbol mode - position type of symbol
   */
  private static void populateMenu(final boolean symbolMode, LCPopupMenu popupMenu, Collection actions, BamlAccountBaseItem relatedAccount, final String symbol, final BamlProductType productType, final PositionType positionType) {
    Collection col = actions;
    Map actionsByType = null;
    if (actions != null && actions.size() > 0) {
      // bucket the actions
      final ArrayList tradeActions = new ArrayList();
      final ArrayList linkActions = new ArrayList();
      final ArrayList commonActions = new ArrayList();
      final ArrayList alertActions = new ArrayList();

      for (Iterator i = actions.iterator(); i.hasNext();) {
        final ActionInfo ai = (ActionInfo) i.next();
        // decide the slot
        if (ai.actionType == ActionInfoType.TRADE) {
          if (tradeActions.contains(ai) == false) {
            tradeActions.add(ai);
          }
        } else if (ai.actionType == ActionInfoType.LINK) {
          if (linkActions.contains(ai) == false) {
            linkActions.add(ai);
          }
        } else if (ai.actionType == ActionInfoType.COMMON) {
          if (commonActions.contains(ai) == false) {
            commonActions.add(ai);
          }
        } else if (ai.actionType == ActionInfoType.ALERT) {
          if (alertActions.contains(ai) == false) {
            alertActions.add(ai);
          }
        }
      }
      actionsByType = new HashMap();
      if (tradeActions.size() > 0) {
        actionsByType.put(ActionInfoType.TRADE, tradeActions);
      }

      if (linkActions.size() > 0) {
        actionsByType.put(ActionInfoType.LINK, linkActions);
      }
      if (commonActions.size() > 0) {
        // correct position of "Add to Watchlist" action
        if (commonActions.contains(ActionInfo.addToWatchlist)) {
          // move to last
          commonActions.remove(ActionInfo.addToWatchlist);
          commonActions.add(ActionInfo.addToWatchlist);
        }
        actionsByType.put(ActionInfoType.COMMON, commonActions);
      }
      if (alertActions.size() > 0) {
        actionsByType.put(ActionInfoType.ALERT, alertActions);
      }
    }
    if (actionsByType != null && actionsByType.size() > 0) {
      LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
      boolean includeIcons = false;
      // Icons are shown unless the container's initial properties explicitly set "showpopupicons"
      // to false; missing properties mean icons are shown.
      LCSessionProperties gproperties = lcPadContainer.getInitialProperties();
      if (gproperties == null || gproperties.getBoolean("showpopupicons", true)) {
        includeIcons = true;
      }

      // add actions - in place
      ActionInfoType[] actionTypes =
        new ActionInfoType[]{ActionInfoType.TRADE,
                             ActionInfoType.LINK,
                             ActionInfoType.COMMON,
                             ActionInfoType.ALERT};
      for (int i = 0; i < actionTypes.length; i++) {
        final ActionInfoType ait = actionTypes[i];
        col = (Collection) actionsByType.get(ait);
        if (col != null && col.size() > 0) {
          popupMenu.addSeparator();
          if (ait != ActionInfoType.ALERT) {
            for (Iterator it = col.iterator(); it.hasNext();) {
              final ActionInfo ai = (ActionInfo) it.next();
              if (ai == ActionInfo.addToWatchlist) {
                // this is a good place to add to watchlist
                popupMenu.addSeparator();
                popupMenu.addToPortfolioMenu(symbol);
                popupMenu.addSeparator();
              } else {
                // Disallowed actions are still added, but disabled rather than hidden. Unsupported
                // actions are not removed here, so callers wanting that must pass the list through
                // filterSupported first.
                boolean enabled = symbolMode ? isSymbolActionEnabled(ai, symbol, productType) : isAccountActionAllowed(ai, relatedAccount);
                Command cmd = symbolMode ? ai.createSymbolCommand(symbol, productType, positionType, relatedAccount) : ai.createAccountCommand(relatedAccount);
                JMenuItem mitem = popupMenu.addMenuItem(ai.toString(), includeIcons ? ai.getIcon() : null, -1, cmd);
                mitem.setEnabled(enabled);
              }
            }
          } else {
            // ALERTS - build "sub-menu"
            if (col.size() > 0) {
              popupMenu.addSubmenu("alerts", languageManager.getText("comp.lcpopmen.alerts"), includeIcons ? ResourceManager.alertsStateIcon.getIcon() : null);

              for (Iterator it = col.iterator(); it.hasNext();) {
                final ActionInfo ai = (ActionInfo) it.next();

                JMenuItem mitem = popupMenu.addSubmenuItem("alerts", ai.toString(), null, -1, ai.createSymbolCommand(symbol, productType, null, null));
                mitem.setEnabled(isSymbolActionEnabled(ai, symbol, productType));
              }
              // view alerts and alert logs commands of the pad container
              popupMenu.addSubmenuActionItem("alerts", com.lanvofen.livecharts.runtime.actions.ActionInfo.GENERAL_VIEWALERTS, null, lcPadContainer.getCommand(com.lanvofen.livecharts.runtime.actions.ActionInfo.GENERAL_VIEWALERTS));
              popupMenu.addSubmenuActionItem("alerts", com.lanvofen.livecharts.runtime.actions.ActionInfo.GENERAL_VIEWALERTLOGS, null, lcPadContainer.getCommand(com.lanvofen.livecharts.runtime.actions.ActionInfo.GENERAL_VIEWALERTLOGS));
            }
          }
        }
        popupMenu.addSeparator();
      }
    }
  }

  /**
   * Adds "actions" for an account into "popup menu".
   *
   * @param popupMenu menu to add to
   * @param item      account
   * @param actions   actions list
   */
  public static void addAccountMenuItems(LCPopupMenu popupMenu, BamlAccountBaseItem item, Collection actions) {
    populateMenu(false, popupMenu, actions, item, null);
  }

  /**
   * Adds "actions" for a symbol into "popup menu".
   *
   * @param popupMenu   popup menu to append
   * @param symbol      symbol to perform the actions on
   * @param relAccount  related account - where trades happen
   * @param actions     list of actions to include
   * @param productType product type
   * @param position    position type
   */
  public static void addSymbolMenuItems(LCPopupMenu popupMenu, String symbol, BamlAccountBaseItem relAccount, Collection actions, BamlProductType productType, PositionType position) {
    populateMenu(true, popupMenu, actions, relAccount, symbol, productType, position);
  }

  /**
   * Adds "actions" for a symbol into "popup menu".
   *
   * @param popupMenu popup menu to append
   * @param symbol    symbol to perform the actions on
   * @param actions   list of actions to include
   */
  public static void addSymbolMenuItems(LCPopupMenu popupMenu, String symbol, Collection actions) {
    populateMenu(true, popupMenu, actions, null, symbol);
  }

  /**
   * Returns true if Trading is enabled (pad that represents "Trading" is installed).
   *
   * @return true if trading is enabled
   */
  public static boolean isTradingEnabled() {
    // Trading counts as enabled whenever the trade pad is registered in the container; enrollment
    // is checked per product in isProductTradable.
    LCPadInfo pi = LiveChartState.getInstance().getLcPadContainer().getPadInfo(LCPadType.bamltrade.getType());
    if (pi != null) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the product of given symbol can be traded.
   *
   * @param symbol      symbol
   * @param productType product type - resolved from symbol if null
   * @return true if tradable
   */
  private static boolean isProductTradable(String symbol, BamlProductType productType) {
    if (productType == null) {
      productType = getProductTypeForSymbol(symbol);
    }
    // NONE is never tradable. Without enrollment data from the account manager, nothing is
    // tradable either.
    if (productType != BamlProductType.NONE) {
      TradeIndicators ti = BamlAccountManager.getInstance().getCommonElements();
      if (ti != null) {
        return ti.isEnrolled(productType);
      }
    }
    return false;
  }

  /**
   * Passes equity and option order status to the open trade ticket; does nothing if no ticket is open.
   *
   * @param status order status
   */
  public static void updateOrderStatus(BamlOrderStatus status) {
    BamlProductType type = null;
    // status must be non-null. Only equity and option statuses reach the ticket; multi-leg, mutual
    // fund and unknown types are ignored.
    String productType = status.getProductType();
    BamlTradeTicketPad stp = BamlTradeTicketPad.getExistingInstance();
    if (stp != null) {
      if ((type = BamlProductType.fromStatusValue(productType)) == BamlProductType.EQUITY ||
          type == BamlProductType.OPTION) {
        stp.loadOrderForAmend(status);
      }
    }
  }

  /**
   * Converts security type to trading specific product code.
   *
   * @param t security type
   * @return BamlProductType corresponding to SecurityType
   */
  public static BamlProductType toProductType(SecurityType t) {
    // ETFs are traded as equities; null and any other security type map to NONE.
    if (t == SecurityType.EQUITY || t == SecurityType.ETF) {
      return BamlProductType.EQUITY;
    } else if (t == SecurityType.MUTUAL_FUND) {
      return BamlProductType.MUTUAL_FUND;
    } else if (t == SecurityType.DERIVATIVE) {
      return BamlProductType.OPTION;
    } else {
      return BamlProductType.NONE;
    }
  }

  /**
   * This implementation uses "category codes".
   *
   * @param categoryCode category code
   * @return product type
   */
  public static BamlProductType getProductTypeFromCategory(int categoryCode) {
    // The stock-based check runs first, so it decides any code it accepts before the explicit
    // codes below are tested.
    if (StandardActiveFields.isStockBasedCategory(categoryCode)) {
      return BamlProductType.EQUITY;
    } else if (categoryCode == 5 ||
               categoryCode == 3) { // option categories
      return BamlProductType.OPTION;
    } else if (categoryCode == 7) { // mutual fund category
      return BamlProductType.MUTUAL_FUND;
    } else {
      return BamlProductType.NONE;
    }
  }

  /**
   * Resolves product type for symbol using symbol categories.
   *
   * @param symbol symbol
   * @return product type
   */
  private static BamlProductType getProductTypeForSymbol(String symbol) {
    // A symbol with an unrecognized category resolves to NONE, which makes it untradable.
    return getProductTypeFromCategory(LiveChartState.getInstance().getSymbolCategory(symbol));
  }

  // bucket
  enum ActionInfoType {
    LINK, TRADE, COMMON, ALERT
  }

  /**
   * Nested class that models all possible symbol and account actions - in all pads.
   * It specifies actions related to Holdings, Activity, and Orders pads.
   */
  public static class ActionInfo {

    /////// static and dynamic actions that can be used in "symactions"

    /**
     * SendToLW
     */
    public static ActionInfo symLink = new ActionInfo("symlink", ActionInfoType.LINK) {
      public final boolean isSymbolContextAction() {
        return true;
      }

      public final boolean isSupported() {
        return true;
      }

      public final String toString() {
        return languageManager.getText("common.sendtolw");
      }
    };
    /**
     * Buy Ticket Opening
     */
    public static ActionInfo buy = new ActionInfo("buy", ActionInfoType.TRADE) {
      public final boolean isSymbolContextAction() {
        return true;
      }

      public final boolean isSupported() {
        return true;
      }

      public final Icon getIcon() {
        return ResourceManager.getIconByKey(LCPadType.bamltrade.getType());
      }

      public final String toString() {
        return languageManager.getText("common.buy");
      }
    };
    /**
     * Sell Ticket Opening
     */
    public static ActionInfo sell = new ActionInfo("sell", ActionInfoType.TRADE) {
      public final boolean isSymbolContextAction() {
        return true;
      }

      public final boolean isSupported() {
        return true;
      }

      public final Icon getIcon() {
        return ResourceManager.getIconByKey(LCPadType.bamltrade.getType());
      }

      public final String toString() {
        return languageManager.getText("common.sell");
      }
    };

    /**
     * Add to Watchlist
     */
    public static ActionInfo addToWatchlist = new ActionInfo("addtowl", ActionInfoType.COMMON) {
      public final boolean isSymbolContextAction() {
        return true;
      }

      public final boolean isSupported() {
        return PadUtils.hasPadInfo(LCPadType.quotes.getType());
      }

      public final String toString() {
        return languageManager.getText("common.addtolist");
      }
    };
    /**
     * Add Quote Alert
     */
    public static ActionInfo addQuoteAlert = new ActionInfo("addquotealert", ActionInfoType.ALERT) {
      public final boolean isSymbolContextAction() {
        return true;
      }

      public final boolean isSupported() {
        return AlertManager.getInstance().isQuoteAlertEnabled();
      }

      public final String toString() {
        return languageManager.getText("comp.lcpopmen.addquotealert");
      }
    };

    /**
     * Add News Alert
     */
    public static ActionInfo addNewsAlert = new ActionInfo("addnewsalert", ActionInfoType.ALERT) {
      public final boolean isSymbolContextAction() {
        return true;
      }

      public final boolean isSupported() {
        return AlertManager.getInstance().isNewsAlertEnabled();
      }

      public final String toString() {
        return languageManager.getText("comp.lcpopmen.addnewsalert");
      }
    };

    /**
     * Trade (in account context)
     */
    public static ActionInfo trade = new ActionInfo("trade", ActionInfoType.COMMON) {
      public final boolean isSymbolContextAction() {
        return false;
      }

      public final boolean isSupported() {
        return true;
      }

      public final String toString() {
        return languageManager.getText("common.trade");
      }
    };
    /**
     * SendToLW link from an account's context.
     */
    public static ActionInfo accountLink = new ActionInfo("acclink", ActionInfoType.LINK) {
      public final boolean isSymbolContextAction() {
        return false;
      }

      public final boolean isSupported() {
        return true;
      }

      public final String toString() {
        return languageManager.getText("common.sendtolw");
      }
    };

    /**
     * Opens Holdings pad
     */
    public static ActionInfo bamlHolding = new ActionInfo("bamlholding", ActionInfoType.COMMON, false);
    /**
     * Opens Activity pad
     */
    public static ActionInfo bamlActivity = new ActionInfo("bamlactivity", ActionInfoType.COMMON, false);
    /**
     * Opens Orders pad
     */
    public static ActionInfo bamlOrders = new ActionInfo("bamlorders", ActionInfoType.COMMON, false);
    /**
     * Opens Portfolio Detail pad
     */
    public static ActionInfo bamlPortfolioDetail = new ActionInfo("bamlportfoliodetail", ActionInfoType.COMMON, false);
    /**
     * Opens Balances pad; supported only where the server defines a "bamlbalances" pad
     */
    public static ActionInfo bamlBalances = new ActionInfo("bamlbalances", ActionInfoType.COMMON, false);

    private String padId;
    private String actionId;
    private boolean symbolContext;
    private ActionInfoType actionType;

    /**
     * Leaves padId null, so the base methods report an action with no symbol context, not
     * supported, with no icon; subclasses override these as needed.
     */
    ActionInfo(String id, ActionInfoType actionType) {
      this.actionId = id;
      this.actionType = actionType;
    }

    /**
     * The id doubles as the pad id to open, so it must be non-null. symbolContext decides whether
     * the pad is opened with a "symbol" or an "account" property.
     */
    ActionInfo(String id, ActionInfoType actionType, boolean symbolContext) {
      Debug.requireTrue(id != null);
      this.actionId = id;
      this.padId = id;
      this.actionType = actionType;
      this.symbolContext = symbolContext;
    }

    public String getId() {
      return actionId;
    }

    public boolean isSymbolContextAction() {
      return padId != null ? symbolContext : false;
    }

    public boolean isSupported() {
      return padId != null ? PadUtils.hasPadInfo(padId) : false;
    }

    public String toString() {
      LCPadInfo pi = null;
      if (padId != null) {
        pi = LiveChartState.getInstance().getLcPadContainer().getPadInfo(padId);
      }
      // When the pad is not registered, the label falls back to Object.toString inside the
      // "common.viewx" text.
      return languageManager.format3("common.viewx", new Object[]{(pi != null ? pi.getLabel() : super.toString())});
    }

    public Icon getIcon() {
      return padId != null ? ResourceManager.getIconByKey(padId) : null;
    }

    /**
     * Creates Command for this action in symbol context.
     *
     * @param symbol      symbol to act on
     * @param productType product type
     * @param pType       position type
     * @param account     related account
     * @return Command that implements and calls {@link #performSymbolAction(ActionInfo, String, BamlProductType, PositionType, BamlAccountBaseItem, java.awt.Component, int, int)}
     */
    public final Command createSymbolCommand(final String symbol, final BamlProductType productType, final PositionType pType, final BamlAccountBaseItem account) {
      // The arguments are captured when the menu is built, but enablement is checked again when
      // the command runs. The null invoker and -1 popup point make Add to Watchlist do nothing
      // through this path.
      return new Command() {
        public void execute() {
          performSymbolAction(ActionInfo.this, symbol, productType, pType, account, null, -1, -1);
        }
      };
    }

    /**
     * Creates Command for this action.
     *
     * @param account account
     * @return Command that implements and calls {@link #performAccountAction(ActionInfo, BamlAccountBaseItem)}
     */
    public final Command createAccountCommand(final BamlAccountBaseItem account) {
      return new Command() {
        public void execute() {
          performAccountAction(ActionInfo.this, account);
        }
      };
    }
  }

}
