package com.lanvofen.jmaf.baml.alert;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.util.DateTime;

/**
 * The object that provides access to Baml alerts.
 */
public interface BamlAlertSession extends BamlBaseSession {


    /**
     * Queries the alerts in the given time range.
     *
     * @param startTime       The time from which to start returning alerts.
     * @param endTime         The time beyond the last alerts to return.
     * @param numberToReturn  The maximum number of alerts to return.
     * @param securityType    The type of security for which to return alerts.
     * @param opinionInfoOnly Whether the return data is in opinion_info format.
     */
    public int countAlerts(DateTime startTime, DateTime endTime, int numberToReturn,
                           String securityType, boolean opinionInfoOnly);
}
