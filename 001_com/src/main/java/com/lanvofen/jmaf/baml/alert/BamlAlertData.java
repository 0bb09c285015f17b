/*
 * Response bean that carries a list of alert groups. It also keeps the error fields and operation
 * status inherited from BamlSoapResponseBean, and the list stays null until setAlertGroups is
 * called.
 */
package com.lanvofen.jmaf.baml.alert;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

/**
 * Class for accessing alert data.
 */
public class BamlAlertData extends BamlSoapResponseBean {

    public BamlAlertData(String errorMessage, Exception cause) {
        super(errorMessage, cause);
    }

    public BamlAlertData() {
    }

    public List getAlertGroups() {
        return alertGroups;
    }

    public void setAlertGroups(List alertGroups) {
        this.alertGroups = alertGroups;
    }

    private List alertGroups;
}
