/*
 * Base response bean for order requests. It stores order identity, quantities, prices, durations,
 * fee estimates and flags as plain properties, and keeps a list of response messages that three
 * methods render as HTML. getWarningsHtml and getSuccessHtml filter that list by output type,
 * while getHtmlErrorMessage, which returns text only when the superclass reports an error, filters
 * it by display type and puts the superclass error message first. getNonZeroFee picks between the
 * two fee estimates.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeDurationType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;
import com.lanvofen.util.common.CommonUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This bean is the base for order responses returned by a soap response message.
 */
public class BamlBaseOrderResponse extends BamlSoapResponseBean {

  /**
   * Primitive fields below read as 0 or false until set, so a zero can mean either not supplied or
   * a real zero.
   */
  private int                  accountIndex;
  private String               accountType;
  private String               asOfDateTime;
  private boolean              requiresSimilarOrderAckn;
  private BamlNetOutcomeType   netOutcomeType;
  private String               disclaimer;
  /**
   * Expected to hold BamlResponseMessage objects: the HTML methods cast every element and would
   * throw ClassCastException on anything else.
   */
  @SuppressWarnings("unchecked")
  private List                 responseMessages;
  /**
   * Backs both the executionContextId and the executionContextIndex accessor pairs.
   */
  private String               executionContextId;
  private int                  orderIndex;
  private BamlOrderStatusType  orderStatus;
  private String               orderKey;
  /**
   * Quantities and prices are doubles, so fractional amounts are held without rounding here.
   */
  private double               quantity;
  /**
   * The previous fields pair with quantity, order type, price and duration; this class stores both
   * sides but never compares them.
   */
  private double               previousQuantity;
  private double               executedQuantity;
  private String               companyName;
  private BamlTradeOrderType   orderType;
  private BamlTradeOrderType   previousOrderType;
  private double               price;
  private double               previousPrice;
  private double               remainingQuantity;
  private BamlTradeDurationType duration;
  private BamlTradeDurationType previousDuration;
  /**
   * Fee, commission and amount estimates are stored separately; no method here sums them into
   * estimatedTotalAmount.
   */
  private double               estimatedFees;
  private double               estimatedCommission;
  private double               estimatedOrderAmount;
  private double               estimatedTotalAmount;
  private double               estimatedSECFee;
  private double               handlingCharges;
  private String               fulfillmentDate;
  private String               version;
  /**
   * Separate from orderStatus and of a different type; setting one leaves the other unchanged.
   */
  private BamlStatusType       status;
  private boolean              estimatedValuesNotCalculable;
  /**
   * Kept apart from requiresSimilarOrderAckn; nothing here ties the acknowledgement to the
   * requirement.
   */
  private boolean              similarOrderAcknowledged;
  private String               fcWireCall;
  private long                 sequenceNumber;
  private String               revisionNumber;
  private boolean              professional;
  private boolean              hasOrderConfirmationBeenViewed;
  private String               orderExecutionNumber;
  private String               orderId;
  private String               symbolId;
  private String               userSubmissionDate;
  private double               fulfillmentTotal;
  private boolean              tradeEnabled;
  /**
   * Created empty and given no setter, so getExtendedProperties never returns null; callers add
   * entries to the returned map directly.
   */
  @SuppressWarnings("unchecked")
  private Map                  extendedProperties = new LinkedHashMap();

  public BamlBaseOrderResponse() {
  }

  /**
   * Error variant: message and cause go to the superclass; no order field is set.
   */
  public BamlBaseOrderResponse(String errorMessageText, Exception e)
  {
    super(errorMessageText, e);
  }

  public int getAccountIndex() {
    return accountIndex;
  }

  public void setAccountIndex(int accountIndex) {
    this.accountIndex = accountIndex;
  }

  public String getAccountType() {
    return accountType;
  }

  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  public String getAsOfDateTime() {
    return asOfDateTime;
  }

  public void setAsOfDateTime(String asOfDateTime) {
    this.asOfDateTime = asOfDateTime;
  }

  public boolean isRequiresSimilarOrderAckn() {
    return requiresSimilarOrderAckn;
  }

  public void setRequiresSimilarOrderAckn(boolean requiresSimilarOrderAckn) {
    this.requiresSimilarOrderAckn = requiresSimilarOrderAckn;
  }

  public BamlNetOutcomeType getNetOutcomeType() {
    return netOutcomeType;
  }

  public void setNetOutcomeType(BamlNetOutcomeType netOutcomeType) {
    this.netOutcomeType = netOutcomeType;
  }

  public String getDisclaimer() {
    return disclaimer;
  }

  public void setDisclaimer(String disclaimer) {
    this.disclaimer = disclaimer;
  }

  public List getResponseMessages() {
    return responseMessages;
  }

  /**
   * The list is kept by reference, so later changes to it show in HTML built afterwards.
   */
  public void setResponseMessages(List responseMessages) {
    this.responseMessages = responseMessages;
  }

  /**
   * Joins the text of every WARNING message, in list order, with <br> between them, and wraps the
   * result in html and body tags. Example: messages warning A, success C, warning B give
   * <html><body>A<br>B</body></html>; a null or warning-free list gives the empty wrapper, not
   * null.
   */
  public String getWarningsHtml() {
    StringBuffer buf = new StringBuffer();
    if (responseMessages != null) {
      for (Iterator iter= responseMessages.iterator(); iter.hasNext();) {
        BamlResponseMessage rm = (BamlResponseMessage) iter.next();
        if (rm.getOutputType()==BamlOutputType.WARNING) {
          // The separator is added only when text already exists, so a leading warning with empty
          // text gets no <br> after it.
          if (buf.length()!=0) {
            buf.append("<br>");
          }
          // Message text is inserted as is, with no HTML escaping.
          buf.append(rm.getMessageText());
        }
      }
    }
    return "<html><body>"+buf.toString()+"</body></html>";
  }

  /**
   * Same join as getWarningsHtml but keeping SUCCESS messages; with the example list above the
   * result is <html><body>C</body></html>.
   */
  public String getSuccessHtml() {
    StringBuffer buf = new StringBuffer();
    if (responseMessages != null) {
      for (Iterator iter= responseMessages.iterator(); iter.hasNext();) {
        BamlResponseMessage rm = (BamlResponseMessage) iter.next();
        if (rm.getOutputType()==BamlOutputType.SUCCESS) {
          if (buf.length()!=0) {
            buf.append("<br>");
          }
          buf.append(rm.getMessageText());
        }
      }
    }
    return "<html><body>"+buf.toString()+"</body></html>";
  }
  /**
   * Alias for getExecutionContextId; both read the same field.
   */
  public String getExecutionContextIndex() {
    return executionContextId;
  }

  /**
   * Writes the same field as setExecutionContextId, so the last call of either setter wins.
   */
  public void setExecutionContextIndex(String executionContextId)
  {
    this.executionContextId = executionContextId;
  }

  public String getExecutionContextId() {
    return executionContextId;
  }

  public void setExecutionContextId(String executionContextId)
  {
    this.executionContextId = executionContextId;
  }



  public int getOrderIndex() {
    return orderIndex;
  }


  public void setOrderIndex(int orderIndex)
  {
    this.orderIndex = orderIndex;
  }

  public BamlOrderStatusType getOrderStatus() {
    return orderStatus;
  }


  public void setOrderStatus(BamlOrderStatusType orderStatus)
  {
    this.orderStatus = orderStatus;
  }

  public String getOrderKey() {
    return orderKey;
  }

  public void setOrderKey(String orderKey)
  {
    this.orderKey = orderKey;
  }

  public double getQuantity() {
    return quantity;
  }

  public void setQuantity(double quantity)
  {
    this.quantity = quantity;
  }

  public double getPreviousQuantity() {
    return previousQuantity;
  }

  public void setPreviousQuantity(double previousQuantity)
  {
    this.previousQuantity = previousQuantity;
  }

  public double getExecutedQuantity() {
    return executedQuantity;
  }

  public void setExecutedQuantity(double executedQuantity)
  {
    this.executedQuantity = executedQuantity;
  }



  public String getCompanyName() {
    return companyName;
  }

  public void setCompanyName(String companyName)
  {
    this.companyName = companyName;
  }

  public BamlTradeOrderType getOrderType() {
    return orderType;
  }


  public void setOrderType(BamlTradeOrderType orderType)
  {
    this.orderType = orderType;
  }

  public BamlTradeOrderType getPreviousOrderType() {
    return previousOrderType;
  }

  public void setPreviousOrderType(BamlTradeOrderType previousOrderType)
  {
    this.previousOrderType = previousOrderType;
  }
  public double getPrice() {
    return price;
  }

  public void setPrice(double price)
  {
    this.price = price;
  }

  public double getPreviousPrice() {
    return previousPrice;
  }

  public void setPreviousPrice(double previousPrice)
  {
    this.previousPrice = previousPrice;
  }

  public double getRemainingQuantity() {
    return remainingQuantity;
  }

  public void setRemainingQuantity(double remainingQuantity)
  {
    this.remainingQuantity = remainingQuantity;
  }



  public BamlTradeDurationType getDuration() {
    return duration;
  }

  public void setDuration(BamlTradeDurationType duration)
  {
    this.duration = duration;
  }

  public BamlTradeDurationType getPreviousDuration() {
    return previousDuration;
  }

  public void setPreviousDuration(BamlTradeDurationType previousDuration)
  {
    this.previousDuration = previousDuration;
  }

  /**
   * Also the fallback read by getNonZeroFee.
   */
  public double getEstimatedFees() {
    return estimatedFees;
  }
  /**
   * Returns the SEC fee when it is a positive number, otherwise the general estimated fee. The
   * isNaN test is needed because NaN fails the <=0 check. Example: SEC fee 0 and estimated fees
   * 4.95 give 4.95; SEC fee 0.02 gives 0.02. The fallback itself is not checked, so it may be zero
   * or NaN.
   */
  public double getNonZeroFee() {
    double fee = getEstimatedSECFee();
    if (fee<=0 || Double.isNaN(fee)) {
      fee = getEstimatedFees();
    }
    return fee;
  }

  public void setEstimatedFees(double estimatedFees)
  {
    this.estimatedFees = estimatedFees;
  }

  public double getEstimatedCommission() {
    return estimatedCommission;
  }

  public void setEstimatedCommission(double estimatedCommission)
  {
    this.estimatedCommission = estimatedCommission;
  }

  public double getEstimatedOrderAmount() {
    return estimatedOrderAmount;
  }

  public void setEstimatedOrderAmount(double estimatedOrderAmount)
  {
    this.estimatedOrderAmount = estimatedOrderAmount;
  }

  public double getEstimatedTotalAmount() {
    return estimatedTotalAmount;
  }

  public void setEstimatedTotalAmount(double estimatedTotalAmount)
  {
    this.estimatedTotalAmount = estimatedTotalAmount;
  }

  /**
   * Checked first by getNonZeroFee, so a positive value here hides getEstimatedFees there.
   */
  public double getEstimatedSECFee() {
    return estimatedSECFee;
  }

  public void setEstimatedSECFee(double estimatedSECFee)
  {
    this.estimatedSECFee = estimatedSECFee;
  }
  public double getHandlingCharges() {
    return handlingCharges;
  }

  public void setHandlingCharges(double handlingCharges)
  {
    this.handlingCharges = handlingCharges;
  }



  public String getFulfillmentDate() {
    return fulfillmentDate;
  }


  /**
   * Stores the date string as received; no parsing happens here.
   */
  public void setFulfillmentDate(String fullfillmentDate)
  {
    this.fulfillmentDate = fullfillmentDate;
  }




  public String getVersion() {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }


  public BamlStatusType getStatus() {
    return status;
  }


  public void setStatus(BamlStatusType status)
  {
    this.status = status;
  }


  /**
   * Set independently of the estimate fields; setting it does not clear or change them.
   */
  public boolean isEstimatedValuesNotCalculable() {
    return estimatedValuesNotCalculable;
  }

  public void setEstimatedValuesNotCalculable(boolean estimatedValuesNotCalculable)
  {
    this.estimatedValuesNotCalculable = estimatedValuesNotCalculable;
  }

  public boolean isSimilarOrderAcknowledged() {
    return similarOrderAcknowledged;
  }


  public void setSimilarOrderAcknowledged(boolean similarOrderAcknowledged)
  {
    this.similarOrderAcknowledged = similarOrderAcknowledged;
  }


  public String getFcWireCall() {
    return fcWireCall;
  }


  public void setFcWireCall(String fcWireCall)
  {
    this.fcWireCall = fcWireCall;
  }

  public long getSequenceNumber() {
    return sequenceNumber;
  }


  public void setSequenceNumber(long sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }

  public String getRevisionNumber() {
    return revisionNumber;
  }

  public void setRevisionNumber(String revisionNumber)
  {
    this.revisionNumber = revisionNumber;
  }

  public boolean isProfessional() {
    return professional;
  }

  public void setProfessional(boolean professional)
  {
    this.professional = professional;
  }


  public boolean isHasOrderConfirmationBeenViewed() {
    return hasOrderConfirmationBeenViewed;
  }

  public void setHasOrderConfirmationBeenViewed(boolean hasOrderConfirmationBeenViewed)
  {
    this.hasOrderConfirmationBeenViewed = hasOrderConfirmationBeenViewed;
  }

  public String getOrderExecutionNumber() {
    return orderExecutionNumber;
  }


  public void setOrderExecutionNumber(String orderExecutionNumber)
  {
    this.orderExecutionNumber = orderExecutionNumber;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId)
  {
    this.orderId = orderId;
  }



  public String getSymbolId() {
    return symbolId;
  }

  public void setSymbolId(String symbolId)
  {
    this.symbolId = symbolId;
  }

  public String getUserSubmissionDate() {
    return userSubmissionDate;
  }

  public void setUserSubmissionDate(String userSubmissionDate)
  {
    this.userSubmissionDate = userSubmissionDate;
  }

  public double getFulfillmentTotal() {
    return fulfillmentTotal;
  }


  public void setFulfillmentTotal(double fulfillmentTotal)
  {
    this.fulfillmentTotal = fulfillmentTotal;
  }

  public boolean isTradeEnabled() {
    return tradeEnabled;
  }

  public void setTradeEnabled(boolean tradeEnabled)
  {
    this.tradeEnabled = tradeEnabled;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map getExtendedProperties() {
    return extendedProperties;
  }

  /**
   * Returns null unless the superclass reports an error. Otherwise it bolds the superclass error
   * message and appends each response message whose display type is ERROR on its own <br> line;
   * this filters by display type, unlike the warning and success methods, which use output type.
   */
  @Override
  public String getHtmlErrorMessage(){

    if (isErrorResponse()) {
      StringBuffer buf = new StringBuffer();
      buf.append("<html><body>");
      // getErrorMessage is appended as is, so a null message shows as the text null inside the
      // bold tags.
      buf.append("<b>").append(getErrorMessage()).append("</b>");
      List rmList  = getResponseMessages();
      // A null list still yields the bold error message alone.
      if (rmList!=null) {
        for (Iterator iter = rmList.iterator(); iter.hasNext();) {
          BamlResponseMessage rm = (BamlResponseMessage) iter.next();
          if (rm.getMessageDisplayType()== BamlMessageDisplayType.ERROR) {
            buf.append("<br>").append(CommonUtils.stringOrDefault(rm.getMessageText(), ""));
          }
        }
      }
      // Closing tags are added whether or not any error messages matched.
      buf.append("</body></html>");
      return buf.toString();
    } else {
      return null;
    }
  }



}
