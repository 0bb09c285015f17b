package com.lanvofen.jmaf.baml;

import com.lanvofen.jmafkit.baml.util.BamlBeanUtils;

/**
 * This class is used to represent data from a Thin SOAP request. Generic
 * Thin SOAP responses may just return results, or may return a BamlOperationStatus containing errors.
 */
public class BamlSoapResponseBean {

    public BamlSoapResponseBean(String errorMessage, Exception cause) {
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    public BamlSoapResponseBean(String errorMessage) {
        this(errorMessage, (Exception) null);
    }

    public BamlSoapResponseBean(Exception cause) {
        this((String) null, cause);
    }

    public BamlSoapResponseBean() {
    }

    /**
     * Answers if this is an error response or not. The response is an error if an error
     * message or cause is set, or if the operationStatus is set and its return value is -1.
     */
    public boolean isErrorResponse() {
        // A status only counts as an error when its return value is exactly -1. Any other value,
        // negative or not, leaves the response a non-error if no message or cause is set.
        return
                (errorMessage != null
                        || cause != null
                        || (operationStatus != null && operationStatus.getReturnValue() == -1));
    }

    /**
     * Returns an error message for this response, whether it's coming directly from this
     * classes errorMessage field, from the caught exception, or from the operationStatus.
     */
    public String getErrorMessage() {
        // The order of precedence is the explicit message, then the cause, then the status. The
        // status branch accepts any negative return value, so a value of -2 yields text here while
        // isErrorResponse still returns false.
        if (errorMessage != null) {
            return errorMessage;
        } else if (cause != null) {
            // This can return null even for an error response, because an exception's message may
            // be null.
            return cause.getMessage();
        } else if (operationStatus != null && operationStatus.getReturnValue() < 0) {
            return operationStatus.toString();
        } else {
            return null;
        }
    }


    public String getHtmlErrorMessage() {
        String result;

        // Any non-null status takes this branch, even a successful one, and the errorMessage and
        // cause are then ignored.
        if (operationStatus != null) {
            result = "<html><body>" +
                    BamlBeanUtils.formatErrors(operationStatus) +
                    "</body></html>";
        } else {
            result = getErrorMessage();
        }

        return result;
    }

    /**
     * Returns the actual exception that was caught, or null if there wasn't one.
     */
    public Exception getCause() {
        return cause;
    }

    public BamlOperationStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(BamlOperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    /**
     * An error message associated with this response.
     */
    private String errorMessage = null;

    /**
     * If there is an exception associated with this response, it is saved here.
     */
    private Exception cause = null;

    /**
     * The operation status of the response, if it contains one.
     */
    private BamlOperationStatus operationStatus;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setCause(Exception cause) {
        this.cause = cause;
    }
}
