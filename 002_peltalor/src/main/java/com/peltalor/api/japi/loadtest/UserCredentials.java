/*
 * Mutable holder for one load-test login; both values are null until set.
 */
package com.peltalor.api.japi.loadtest;

/**
 * The user name and password of one load-test session.
 */
public class UserCredentials {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
