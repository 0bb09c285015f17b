/*
 * Holds the outcome of a request to extend an order: when the extension applies and the as-of
 * time, an acknowledgement flag, a net outcome, response messages and a map of extra properties.
 * It inherits the error-carrying state of BamlSoapResponseBean. The same type can therefore
 * describe either a filled-in result or a failure built through the two-argument constructor.
 */
package com.lanvofen.jmaf.baml.orderstatus;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.tradingcommon.BamlNetOutcomeType;
import com.lanvofen.jmaf.util.DateTime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BamlExtendOrderResult extends BamlSoapResponseBean {

    private DateTime extendDateTime;
	private DateTime asOfDateTime;
	private boolean requiresSimilarOrderAckn;
	private BamlNetOutcomeType netOutcomeType;
	private List responseMessages;
	/**
	 * Starts as an empty LinkedHashMap, so getExtendedProperties gives a non-null map with keys in
	 * insertion order until setExtendedProperties replaces it.
	 */
	private Map extendedProperties = new LinkedHashMap();

    public BamlExtendOrderResult() {
    }

    /**
     * Builds a failure result by handing the message and cause to the base bean. The other fields
     * stay null or false, apart from the empty property map.
     */
    public BamlExtendOrderResult(String errorMessage, Exception rootException) {
        super(errorMessage, rootException);
    }

    public DateTime getExtendDateTime() {
        return extendDateTime;
    }

    public void setExtendDateTime(DateTime extendDateTime) {
        this.extendDateTime = extendDateTime;
    }

    public DateTime getAsOfDateTime() {
        return asOfDateTime;
    }

    public void setAsOfDateTime(DateTime asOfDateTime) {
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

    public List getResponseMessages() {
        return responseMessages;
    }

    public void setResponseMessages(List responseMessages) {
        this.responseMessages = responseMessages;
    }

    public Map getExtendedProperties() {
        return extendedProperties;
    }

    public void setExtendedProperties(Map extendedProperties) {
        this.extendedProperties = extendedProperties;
    }

}
