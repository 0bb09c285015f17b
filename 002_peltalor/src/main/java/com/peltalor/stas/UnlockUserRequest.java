/*
 * Carries an unlock request out and the host's verdict back in the same object: the constructor
 * fills the request fields, and answer() turns the object into the reply.
 */
package com.peltalor.stas;

import com.peltalor.api.CryptoException;

/**
 * Asks the host to unlock a user's locked session with the user's password. The password travels
 * as given: with {@link EncryptionType#SSL} the link itself is encrypted. The host answers with the
 * request, without the password, holding the reason of a refusal (none when unlocked) and the
 * failed attempts so far.
 */
public class UnlockUserRequest extends StasMessage {

    public static final StasMessageHandler<UnlockUserRequest> MESSAGE_HANDLER = new StasMessageHandler<UnlockUserRequest>(UnlockUserRequest.class);

    private String userName;
    private String password;
    private String clientName;
    private EncryptionType encryptionType;
    private String reason;
    private int failedAttempts;

    /**
     * Leaves every field null or zero, including encryptionType, which the public constructor
     * refuses to leave null.
     */
    private UnlockUserRequest() {
    }

    /**
     * @throws CryptoException when no encryption type is given, so it is unknown how the password
     *             may travel
     */
    public UnlockUserRequest(String userName, String password, String clientName, EncryptionType encryptionType)
            throws CryptoException, java.io.IOException {
        // The check comes before any field is set, so a refused call never produces a partly
        // filled request.
        if (encryptionType == null) {
            throw new CryptoException("no encryption type for the unlock request");
        }
        this.userName = userName;
        this.password = password;
        this.clientName = clientName;
        this.encryptionType = encryptionType;
    }

    public String getPassword() {
        return password;
    }

    /** Makes the request the host's answer. */
    public void answer(String refusal, int failed) {
        // Clearing the password first means the reply, if it is sent on, no longer holds it; a
        // null refusal with, say, failed set to 0 reads as an unlocked session.
        password = null;
        reason = refusal;
        failedAttempts = failed;
    }

    public String getReason() {
        return reason;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }
}
