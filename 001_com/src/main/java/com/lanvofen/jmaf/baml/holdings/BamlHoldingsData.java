/*
 * Response bean for a holdings request: an as-of date and a list of holding groups. Its error
 * constructor forwards the message and cause to the SOAP response base.
 */
package com.lanvofen.jmaf.baml.holdings;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.util.DateTime;

import java.util.List;

public class BamlHoldingsData extends BamlSoapResponseBean
{
    private DateTime asOfDate;
    /**
     * This is a raw List with no element type, so the compiler does not check what is stored, and
     * readers must cast each element they take out.
     */
    private List holdingGroups;

    public BamlHoldingsData()
    {
    }

    public BamlHoldingsData(final String message, final Exception cause)
    {
        super(message, cause);
    }

    public DateTime getAsOfDate()
    {
        return asOfDate;
    }

    public void setAsOfDate(final DateTime asOfDate)
    {
        this.asOfDate = asOfDate;
    }

    /**
     * @return the list of holding groups.
     */
    public List getHoldingGroups()
    {
        return holdingGroups;
    }

    public void setHoldingGroups(final List holdingGroups)
    {
        this.holdingGroups = holdingGroups;
    }
}
