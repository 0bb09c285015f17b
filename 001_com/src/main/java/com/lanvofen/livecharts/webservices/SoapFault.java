/*
 * Exception raised for a response whose body element is a SOAP Fault; it reads the faultcode,
 * faultstring and detail text from that element once, at construction.
 */
package com.lanvofen.livecharts.webservices;

import com.lanvofen.util.XMLUtil;

import org.w3c.dom.Element;

public final class SoapFault extends SoapException {
    private String faultCode;
    private String faultString;
    private String detail;

    protected SoapFault(SoapDocument soapDocument) {
        super(soapDocument);

        Element body = soapDocument.getInnerElement();
        faultCode = XMLUtil.getElementText(body, "faultcode");
        faultString = XMLUtil.getElementText(body, "faultstring");
        detail = XMLUtil.getElementText(body, "detail");
    }

    @Override
    public final String getMessage() {
        return faultString;
    }

    public final String getFaultCode() {
        return faultCode;
    }

    public final String getFaultString() {
        return faultString;
    }

    public final String getDetail() {
        return detail;
    }
}
