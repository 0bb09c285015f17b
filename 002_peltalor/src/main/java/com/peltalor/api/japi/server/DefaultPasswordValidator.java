/*
 * Adds no checks of its own to PasswordValidator. Its static method lets callers format error
 * messages without an instance.
 */
package com.peltalor.api.japi.server;

/**
 * The validator a session applies to a new password: the rules the server sent, checked by
 * {@link PasswordValidator}.
 */
public class DefaultPasswordValidator extends PasswordValidator {

    public DefaultPasswordValidator(PasswordConfigurations configurations) {
        super(configurations);
    }

    /**
     * One text for all the rule failures: the "not accepted" lead followed by each message, which
     * carries its own leading space.
     */
    public static String formatErrors(String[] errors) {
        return combineMessages(errors);
    }
}
