/*
 * Carries research report details (analyst, category, report URL, date, file size, provider)
 * through plain accessors, and separately wraps one order status for display. The order-status
 * constructor classifies the product type and the order type once. After that, getFieldValue and
 * isQuantityWithDollarSign read the wrapped status on every call, so later changes to that object
 * show through. The research fields and the order fields do not feed each other.
 */
package com.lanvofen.jmaf.baml.research;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordFieldInterface;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;
import com.lanvofen.livecharts.cobrand.baml.trade.OptionTradeForm;
import com.lanvofen.util.common.CommonUtils;

/**
 * This bean encapsulates the research report information for a single security,
 * and exposes order status fields when built from an order status.
 */
public class BamlResearchReport implements BamlActiveRecordFieldInterface, OpinionInfoListener {

  /**
   * Leaves orderStatus null, so getFieldValue returns null for every field and
   * isQuantityWithDollarSign returns false.
   */
  public BamlResearchReport() {
  }
  public final String getResearchAnalyst() {
    return researchAnalyst;
  }

  public final void setResearchAnalyst(String researchAnalyst) {
    this.researchAnalyst = researchAnalyst;
  }

  public final String getResearchCategory() {
    return researchCategory;
  }

  public final void setResearchCategory(String researchCategory) {
    this.researchCategory = researchCategory;
  }

  public final String getResearchReportURL() {
    return researchReportURL;
  }

  public final void setResearchReportURL(String researchReportURL) {
    this.researchReportURL = researchReportURL;
  }

  /**
   * Date is the only non-string report field; the DateTime reference is stored and returned as
   * given.
   */
  public final DateTime getDate() {
    return date;
  }

  public final void setDate(DateTime date) {
    this.date = date;
  }

  public final String getFileSize() {
    return fileSize;
  }

  public final void setFileSize(String fileSize) {
    this.fileSize = fileSize;
  }

  public final String getProvider() {
    return provider;
  }

  public final void setProvider(String provider) {
    this.provider = provider;
  }


  private String researchAnalyst;
  private String researchCategory;
  private String researchReportURL;
  private DateTime date;
  private String fileSize;
  private String provider;

  public BamlResearchReport(OptionTradeForm form) {

  }

  /**
   * Product type text is tested against equity, then option, then mutual fund, and the first match
   * wins; if none matches, productType stays null. A null orderStatus skips both steps, leaving
   * productType and orderType null.
   */
  public BamlResearchReport(BamlOrderStatus orderStatus) {
    this.orderStatus = orderStatus;
    if (orderStatus!=null) {
      String orderProductTypeText = orderStatus.getProductType();
      if (BamlProductType.EQUITY.matchesStatusValue(orderProductTypeText)) {
        productType = BamlProductType.EQUITY;
      } else if (BamlProductType.OPTION.matchesStatusValue(orderProductTypeText)) {
        productType = BamlProductType.OPTION;
      } else if (BamlProductType.MUTUAL_FUND.matchesStatusValue(orderProductTypeText)) {
        productType = BamlProductType.MUTUAL_FUND;
      }
      // Computed once here, so changing the status's order type name later does not update
      // orderType.
      orderType = BamlTradeOrderType.fromValue(orderStatus.getOrderTypeName());
    }

  }
  public BamlOrderStatus orderStatus;
  public BamlOrderStatus getOrderStatus() {
    return orderStatus;
  }
  /**
   * Public and writable, so outside code can overwrite the value the constructor derived;
   * isQuantityWithDollarSign reads this field directly.
   */
  public BamlProductType productType;
  public BamlProductType getProductType() {
    return productType;
  }
  public BamlTradeOrderType orderType;

  public BamlTradeOrderType getOrderType() {
    return orderType;
  }

  /**
   * True for a mutual fund buy, or for a mutual fund sell whose quantity type is Dollars, with all
   * text compared ignoring case. Example: productType MUTUAL_FUND, action SELL and quantity type
   * dollars give true; the same order with quantity type Shares, or any equity order, gives false.
   */
  public boolean isQuantityWithDollarSign() {
    if (orderStatus!=null && productType==BamlProductType.MUTUAL_FUND) {
      String action = orderStatus.getAction();
      if ("buy".equalsIgnoreCase(action)) {
        return true;
      } else if ("sell".equalsIgnoreCase(action) &&
              "Dollars".equalsIgnoreCase(orderStatus.getMFQuantityType())) {
        return true;
      }
    }
    return false;
  }
  /**
   * Answers a display field from the wrapped order status; without a status, or for any field not
   * matched below, the result is null. Fields are compared by reference to the shared constants.
   */
  public Object getFieldValue(ActiveField field) {
    if (orderStatus!=null) {
      if (field== BamlStandardActiveFields.accountNumber) {
        return orderStatus.getAccountNumber();
      } else if (field== BamlStandardActiveFields.accountName) {
        // A nickname is used only when CommonUtils.isEmpty does not find it empty; otherwise the
        // account number is shown as the name.
        if (!CommonUtils.isEmpty(orderStatus.getAccountNickname())) {
          return orderStatus.getAccountNickname();
        } else {
          return orderStatus.getAccountNumber();
        }
      } else if (field== BamlStandardActiveFields.orderDate || field== BamlStandardActiveFields.orderTime) {
        return orderStatus.getOrderDateTime();
      } else if (field== BamlStandardActiveFields.orderNumber) {
        return orderStatus.getOrderExecutionNumber();
      } else if (field== BamlStandardActiveFields.orderAction) {
        // A multi-leg option order returns the fixed text Multi-leg instead of the status action.
        if (orderStatus.isMultiLegOptionsOrder()) {
          return "Multi-leg";
        }
        return orderStatus.getAction();
      } else if (field== BamlStandardActiveFields.commonSecurity) {
        // Symbol preference: the underlying symbol for multi-leg orders, else the market-data
        // symbol when non-empty, else the plain security symbol.
        if (orderStatus.isMultiLegOptionsOrder()) {
          return orderStatus.getUnderLyingSymbol();
        }
        if (CommonUtils.isEmpty(orderStatus.getMarketDataSecuritySymbol())) {
          return orderStatus.getSecuritySymbol();
        }
        return orderStatus.getMarketDataSecuritySymbol();
      } else if (field== BamlStandardActiveFields.orderProductType) {
        return orderStatus.getProductType();
      } else if (field== BamlStandardActiveFields.orderType) {
        return orderStatus.getOrderTypeName();
      } else if (field== BamlStandardActiveFields.orderDuration) {
        return orderStatus.getDuration();
      } else if (field== BamlStandardActiveFields.orderStatus) {
        return orderStatus.getStatusName();
      } else if (field== BamlStandardActiveFields.orderExpire) {
        // Expiry, cancel and amend flags come straight from the status.
        return orderStatus.isExpiry() ;
      } else if (field== BamlStandardActiveFields.orderCancel) {
        return orderStatus.isCancelEligible();
      } else if (field== BamlStandardActiveFields.orderAmend) {
        return orderStatus.isAmendEligible();
      } else if (field== BamlStandardActiveFields.commonQuantity) {
        return orderStatus.getOrderQuantity();
      } else if (field== BamlStandardActiveFields.orderFilledQuantity) {
        return orderStatus.getFilledQuantity();
      } else if (field== BamlStandardActiveFields.orderRemainingQuantity) {
        return orderStatus.getRemainingQuantity();
      } else if (field== BamlStandardActiveFields.orderLimitPrice) {
        return orderStatus.getLimitValue();
      } else if (field== BamlStandardActiveFields.orderStopPrice) {
        return orderStatus.getStopPrice();
      } else if (field== BamlStandardActiveFields.commonUpdateTime) {
        // The status's as-of date serves as the row's update time.
        return orderStatus.getAsofDate();
      } else if (field== BamlStandardActiveFields.orderTotalQuantity) {
        return orderStatus.getOriginalQuantity();
      } else if (field== BamlStandardActiveFields.orderExecutedQuantity) {
        return orderStatus.getExecutedQuantity();
      } else if (field==BamlStandardActiveFields.orderCanceledQuantity) {
        return orderStatus.getCancelQuantity();
      } else if (field==BamlStandardActiveFields.commonPrice) {
        return orderStatus.getOrderPrice();
      } else if (field==BamlStandardActiveFields.orderLimitPrice) {
        if (orderType==BamlTradeOrderType.limit || orderType==BamlTradeOrderType.stopLimit) {
          return orderStatus.getLimitValue();
        } else if (orderType==BamlTradeOrderType.credit || orderType==BamlTradeOrderType.debit) {
          return orderStatus.getOrderPrice();
        }
      } else if (field==BamlStandardActiveFields.orderStopPrice) {
        if (orderType==BamlTradeOrderType.stop || orderType==BamlTradeOrderType.stopLimit) {
          return orderStatus.getStopPrice();
        }
      }
    }
    return null;

  }

}
