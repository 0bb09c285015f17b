/*
 * Login lifecycle states, each with label text and an error flag. Three are errors:
 * AUTHENTICATION_ERROR, INITPARAMS_ERROR and KICKEDOUT. MQWidget shows the text when no explicit
 * message comes with a change, and uses the flag to decide when creating or disposing is allowed.
 */
package com.lanvofen.imaf;

public enum IMAFStatus {
    READY("", false),
    NOTLOGGED("Not logged", false),
    AUTHENTICATING("Authenticating...", false),
    DOWNLOADING_INITPARAMS("Downloading Initial Settings...", false),
    AUTHENTICATION_ERROR("Authentication Error!", true),
    INITPARAMS_ERROR("Error Downloading Initial Parameters!", true),
    LOGGEDOUT("Logged Out!", false),
    KICKEDOUT("Kicked Out!", true);

    private String message = null;
    private boolean errorStatus = false;

    IMAFStatus(String status, boolean errorStatus) {
        this.message = status;
        this.errorStatus = errorStatus;
    }

    public final String getMessage() {
        return message;
    }

    public final boolean isErrorStatus() {
        return errorStatus;
    }
}
