/*
 * Response bean for an equity quote: symbol and description, last price, change and percent
 * change, bid, ask, an as-of time string, and a free-form property map, all set and read through
 * final accessors with no derived values.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This bean encapsulates the equity quote data returned by a
 * soap response message.
 */
public final class BamlEquityQuoteData extends BamlSoapResponseBean {

  private String                      description;
  private String                      symbol;
  /**
   * Price fields read 0.0 until set, which cannot be told apart from a real zero quote.
   */
  private double                      lastPrice;
  private double                      change;
  private double                      changePercent;
  private double                      bid;
  private double                      ask;
  /**
   * Kept as received text; nothing here parses it.
   */
  private String                      asOfDateTime;
  /**
   * Starts as an empty map; setExtendedProperties can replace it, including with null, after which
   * the getter returns null.
   */
  @SuppressWarnings("unchecked")
  private Map                         extendedProperties = new LinkedHashMap();

  public BamlEquityQuoteData() {
  }

  /**
   * Error variant: message and cause go to the superclass; quote fields stay at their defaults.
   */
  public BamlEquityQuoteData(String errorMessageText, Exception e)
  {
    super(errorMessageText, e);
  }


  public final String getDescription() {
    return description;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  public final String getSymbol() {
    return symbol;
  }

  public final void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public final double getLastPrice() {
    return lastPrice;
  }

  public final void setLastPrice(double lastPrice) {
    this.lastPrice = lastPrice;
  }


  public final double getChange() {
    return change;
  }

  public final void setChange(double change) {
    this.change = change;
  }

  /**
   * Stored as given and not derived from change and lastPrice.
   */
  public final double getChangePercent() {
    return changePercent;
  }

  public final void setChangePercent(double changePercent) {
    this.changePercent = changePercent;
  }

  public final double getBid() {
    return bid;
  }

  public final void setBid(double bid) {
    this.bid = bid;
  }


  public final double getAsk() {
    return ask;
  }

  public final void setAsk(double ask) {
    this.ask = ask;
  }

  public final String getAsOfDateTime() {
    return asOfDateTime;
  }

  public final void setAsOfDateTime(String asOfDateTime) {
    this.asOfDateTime = asOfDateTime;
  }

  public final Map getExtendedProperties() {
    return extendedProperties;
  }

  public final void setExtendedProperties(Map extendedProperties) {
    this.extendedProperties = extendedProperties;
  }

}
