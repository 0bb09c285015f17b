/*
 * Message that travels both ways. The client builds it with the user name, and the host's answer
 * fills the rules string. userName has no getter; only rules can be read or set through methods.
 */
package com.peltalor.stas;

/**
 * A client asks for the password rules that apply to a user; the host answers with the request
 * holding the rules (see PasswordConfigurations.PasswordConfigurationsBuilder).
 */
public class PasswordConfigRequest extends StasMessage {

    public static final StasMessageHandler<PasswordConfigRequest> MESSAGE_HANDLER = new StasMessageHandler<PasswordConfigRequest>(PasswordConfigRequest.class);

    private String userName;
    /**
     * Null on a request that has only been built by the client. setRules fills it with the host's
     * answer.
     */
    private String rules;

    private PasswordConfigRequest() {
    }

    public PasswordConfigRequest(String userName) {
        this.userName = userName;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }
}
