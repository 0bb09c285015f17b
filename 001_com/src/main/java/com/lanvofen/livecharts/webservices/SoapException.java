/*
 * Exception for SOAP calls that can carry the raw response text, the parsed SoapDocument, or
 * neither, depending on the constructor used; WebServices logs the response text when it is
 * present.
 */
package com.lanvofen.livecharts.webservices;

import com.lanvofen.util.XMLUtil;

import org.w3c.dom.Document;

public class SoapException extends Exception {
    private SoapDocument soapDocument;
    private String webServiceResponse;

    protected SoapException(String message) {
        super(message);
    }

    /**
     * Keeps the serialized document as response text so a caller can log the document that failed
     * to validate.
     */
    protected SoapException(String message, Document document) {
        super(message);
        try {
            webServiceResponse = XMLUtil.documentToString(document, true);
        } catch (Exception e) {
            // the response text stays unset when the document cannot be serialized
        }
    }

    protected SoapException(Throwable cause) {
        super(cause);
    }

    protected SoapException(Throwable cause, String webServiceResponse) {
        super(cause);
        this.webServiceResponse = webServiceResponse;
    }

    protected SoapException(String message, Throwable cause) {
        super(message, cause);
    }

    protected SoapException(String message, SoapDocument soapDocument) {
        super(message);
        this.soapDocument = soapDocument;
    }

    /**
     * Sets no message, so getMessage returns null unless a subclass overrides it, as SoapFault
     * does.
     */
    protected SoapException(SoapDocument soapDocument) {
        this.soapDocument = soapDocument;
    }

    public SoapDocument getSoapDocument() {
        return soapDocument;
    }

    public String getWebServiceResponse() {
        return webServiceResponse;
    }
}
