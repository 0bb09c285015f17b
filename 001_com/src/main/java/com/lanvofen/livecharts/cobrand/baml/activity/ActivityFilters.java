/*
 * Defines the fixed choices for the activity pad's two filter combo boxes: a timeframe list and a
 * transaction-type list, with each entry a FilterDisplay built from three strings. The two public
 * arrays set the order the combos show. The find methods map a saved identifier back to its entry,
 * so the pad can restore a selection from session properties. Only the two default entries,
 * pending and all types, are exposed singly, because the pad passes them to the combos as their
 * initial selections.
 */
package com.lanvofen.livecharts.cobrand.baml.activity;

import com.lanvofen.livecharts.utils.FilterDisplay;

public final class ActivityFilters {
  private static FilterDisplay last30Filter =
       new FilterDisplay("Last30", "activityfilter.timeframe.last30", "Last30Days");

  private static FilterDisplay currentMonthFilter =
       new FilterDisplay("CurrentMonth", "activityfilter.timeframe.currentmonth", "CurrentMonth");

  private static FilterDisplay priorMonthFilter =
       new FilterDisplay("PriorMonth", "activityfilter.timeframe.prior1", "PriorMonth");

  private static FilterDisplay prior3Filter =
       new FilterDisplay("Prior3", "activityfilter.timeframe.prior3", "Prior3Months");

  private static FilterDisplay prior6Filter =
       new FilterDisplay("Prior6", "activityfilter.timeframe.prior6", "Prior6Months");

  private static FilterDisplay prior9Filter =
       new FilterDisplay("Prior9", "activityfilter.timeframe.prior9", "Prior9Months");

  private static FilterDisplay prior12Filter =
       new FilterDisplay("Prior12", "activityfilter.timeframe.prior12", "Prior12Months");

  private static FilterDisplay allTimeFrameFilter =
       new FilterDisplay("AllTimeFrame", "activityfilter.timeframe.all", "AllAvailable");

  /**
   * Public because the pad selects it by default in the type combo; its message key is a shared
   * one rather than one under activityfilter.
   */
  public static final FilterDisplay allTypesFilter =
       new FilterDisplay("AllTypes", "common.all", "All");

  private static FilterDisplay atmFilter =
       new FilterDisplay("ATM", "activityfilter.types.atm", "ATM");

  private static FilterDisplay atmRefundFilter =
       new FilterDisplay("ATMRefund", "activityfilter.types.atmrefund", "ATMRefund");

  private static FilterDisplay billPayFilter =
       new FilterDisplay("BillPay", "activityfilter.types.billpay", "BillPay");

  private static FilterDisplay checkingFilter =
       new FilterDisplay("Checking", "activityfilter.types.checking", "Checking");

  private static FilterDisplay dividendsFilter =
       new FilterDisplay("Dividends", "activityfilter.types.dividends", "Dividends");

  private static FilterDisplay fundsReceiptsFilter =
       new FilterDisplay("FundsRec", "activityfilter.types.fundsreceipts", "FundsReceipts");

  private static FilterDisplay fundsTransfersFilter =
       new FilterDisplay("FundsTrans", "activityfilter.types.fundstransfers", "FundsTransfers");

  private static FilterDisplay securityTransFilter =
       new FilterDisplay("SecurityTrans", "activityfilter.types.securitytrans", "SecurityTransactions");

  private static FilterDisplay visaDeferredFilter =
       new FilterDisplay("VisaDef", "activityfilter.types.visadef", "VisaDeferredDebits");

  private static FilterDisplay visaTransFilter =
       new FilterDisplay("VisaTrans", "activityfilter.types.visatrans", "VisaTransactions");

  private static FilterDisplay otherFilter =
       new FilterDisplay("Other", "activityfilter.types.other", "Other");

  /**
   * It is listed with the timeframes and is public so the pad can make it the timeframe combo's
   * default selection.
   */
  public static final FilterDisplay pendingFilter =
       new FilterDisplay("Pending", "activityfilter.timeframe.pending", "PendingOnly");



  /**
   * Array order is the order shown in the timeframe combo, with pending first as the default;
   * findTimeframe searches only this array.
   */
  public static final FilterDisplay[] timeframeFilters = new FilterDisplay[] {
    pendingFilter,
    last30Filter,
    currentMonthFilter,
    priorMonthFilter,
    prior3Filter,
    prior6Filter,
    prior9Filter,
    prior12Filter,
    allTimeFrameFilter
  };

  /**
   * Type combo entries in display order; all types comes first and is the default, and findType
   * searches only this array.
   */
  public static final FilterDisplay[] typeFilters = new FilterDisplay[] {
    allTypesFilter,
    atmFilter,
    atmRefundFilter,
    billPayFilter,
    checkingFilter,
    dividendsFilter,
    fundsReceiptsFilter,
    fundsTransfersFilter,
    securityTransFilter,
    visaDeferredFilter,
    visaTransFilter,
    otherFilter
  };


  /**
   * Looks up a timeframe by the identifier the pad saved with getId(); the pad treats a null
   * result as no match and leaves the combo unchanged.
   */
  public static FilterDisplay findTimeframe(String identifier) {
    return FilterDisplay.findById(timeframeFilters, identifier);
  }

  public static FilterDisplay findType(String identifier) {
    return FilterDisplay.findById(typeFilters, identifier);
  }
}
