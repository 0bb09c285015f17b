package com.peltalor.stas;

/**
 * A client asks for the password rules that apply to a user.
 */
public class PasswordConfigRequest extends StasMessage {

    public static final StasMessageHandler<PasswordConfigRequest> MESSAGE_HANDLER = new StasMessageHandler<PasswordConfigRequest>(PasswordConfigRequest.class);

    private String userName;

    private PasswordConfigRequest() {
    }

    public PasswordConfigRequest(String userName) {
        this.userName = userName;
    }
}
