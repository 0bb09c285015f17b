package com.peltalor.api.japi.server;

/**
 * Interface for something which can check password rules.
 */
public interface PasswordRuleChecker {
    /**
     * Checks whether the given password meets the configured rules and returns an array of error messages ( String[] )
     * if not.
     *
     * @param password
     *            The password to check.
     *
     * @return the error messages or empty array if no errors.
     */
    public String[] validate(String password);
}
