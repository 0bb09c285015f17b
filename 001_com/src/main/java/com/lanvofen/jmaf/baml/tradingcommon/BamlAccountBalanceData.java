/*
 * Response bean for an account balance request: a trade balance, three lists of actions split into
 * equity, mutual fund and options, and an open-ended property map.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This bean encapsulates the account balance data returned by a
 * soap response message.
 */
public final class BamlAccountBalanceData extends BamlSoapResponseBean {

  private BamlTradeBalance      tradeBalance;
  /**
   * Raw lists with no declared element type; each stays null until its setter runs.
   */
  @SuppressWarnings("unchecked")
  private List                  equityActions;
  @SuppressWarnings("unchecked")
  private List                  mfActions;
  @SuppressWarnings("unchecked")
  private List optionsActions;
  /**
   * Created empty at construction and given no setter, so getExtendedProperties never returns null
   * and callers add entries to the live map.
   */
  @SuppressWarnings("unchecked")
  private Map                   extendedProperties = new LinkedHashMap();

  public BamlAccountBalanceData() {
  }

  /**
   * Error variant: message and cause go to the superclass, and the balance and action lists stay
   * null.
   */
  public BamlAccountBalanceData(String errorMessageText, Exception e)
  {
    super(errorMessageText, e);
  }


  public final BamlTradeBalance getTradeBalance() {
    return tradeBalance;
  }

  public final void setTradeBalance(BamlTradeBalance tradeBalance) {
    this.tradeBalance = tradeBalance;
  }

  public final List getEquityActions() {
    return equityActions;
  }

  public final void setEquityActions(List equityActions) {
    this.equityActions = equityActions;
  }

  public final List getMFActions() {
    return mfActions;
  }

  public final void setMFActions(List MFActions) {
    this.mfActions = MFActions;
  }

  public final List getOptionsActions() {
    return optionsActions;
  }

  public final void setOptionActions(List optionsActions) {
    this.optionsActions = optionsActions;
  }


  public final Map getExtendedProperties() {
    return extendedProperties;
  }

}
