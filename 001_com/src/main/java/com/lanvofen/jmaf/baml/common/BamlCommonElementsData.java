/*
 * Response bean for the common elements fetch. Besides the inherited error fields and operation
 * status, it carries a token, branding keys, a functional map, account groups, trade indicators
 * and three lists of trade-eligible account groups. Every field stays null until its setter runs.
 * TradeIndicators first checks the inherited isErrorResponse and reads these fields only when the
 * answer is false.
 */
package com.lanvofen.jmaf.baml.common;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

/**
 * Contains common elements data: account groups, branding keys, the functional map
 * and trade eligibility information.
 */
public class BamlCommonElementsData extends BamlSoapResponseBean {

    /**
     * A non-null message or cause passed here makes isErrorResponse return true.
     */
    public BamlCommonElementsData(String errorMessage, Exception cause) {
        super(errorMessage, cause);
    }

    public BamlCommonElementsData(String errorMessage) {
        super(errorMessage);
    }

    public BamlCommonElementsData(Exception cause) {
        super(cause);
    }

    public BamlCommonElementsData() {
    }

    public String getUfidToken() {
        return ufidToken;
    }

    public void setUfidToken(String ufidToken) {
        this.ufidToken = ufidToken;
    }

    public void setHasBBIAccounts(boolean hasBBIAccounts) {
    }

    public void setHasOLAccounts(boolean hasOLAccounts) {
    }

    public CustomBrandingKeys getCustomBrandingKeys() {
        return customBrandingKeys;
    }

    public void setCustomBrandingKeys(CustomBrandingKeys customBrandingKeys) {
        this.customBrandingKeys = customBrandingKeys;
    }

    public FunctionalMap getGlobalFunctionalMap() {
        return globalFunctionalMap;
    }

    public void setGlobalFunctionalMap(FunctionalMap globalFunctionalMap) {
        this.globalFunctionalMap = globalFunctionalMap;
    }

    /**
     * A raw list, so nothing checks the element type when it is set.
     */
    public List getAccountGroups() {
        return accountGroups;
    }

    public void setAccountGroups(List accountGroups) {
        this.accountGroups = accountGroups;
    }

    /**
     * TradeIndicators.isEnrolled reads its per-product eligibility from this nested object, not
     * from the instance it is called on.
     */
    public TradeIndicators getTradeIndicators() {
        return tradeIndicators;
    }

    public void setTradeIndicators(TradeIndicators tradeIndicators) {
        this.tradeIndicators = tradeIndicators;
    }

    /**
     * TradeIndicators.collectAccounts casts each element to BamlAccountGroup and flattens the
     * groups into one set of accounts. The mutual fund and option lists below are read the same
     * way.
     */
    public List getEquityTradeEligibleAccounts() {
        return equityTradeEligibleAccounts;
    }

    public void setEquityTradeEligibleAccounts(List equityTradeEligibleAccounts) {
        this.equityTradeEligibleAccounts = equityTradeEligibleAccounts;
    }

    public List getMFTradeEligibleAccounts() {
        return mfTradeEligibleAccounts;
    }

    public void setMFTradeEligibleAccounts(List mfTradeEligibleAccounts) {
        this.mfTradeEligibleAccounts = mfTradeEligibleAccounts;
    }

    public List getOptionTradeEligibleAccounts() {
        return optionTradeEligibleAccounts;
    }

    public void setOptionTradeEligibleAccounts(List optionTradeEligibleAccounts) {
        this.optionTradeEligibleAccounts = optionTradeEligibleAccounts;
    }


    private String ufidToken;

    private CustomBrandingKeys customBrandingKeys;

    private FunctionalMap globalFunctionalMap;

    private List accountGroups;

    private TradeIndicators tradeIndicators;

    private List equityTradeEligibleAccounts;
    private List mfTradeEligibleAccounts;
    private List optionTradeEligibleAccounts;

}
