/*
 * Holder of an Account2 and two strings set by the package-private constructor; only the Account2
 * can be read back.
 */
package app.session;

import app.account.Account2;

public final class SessionHolder {
    private final Account2 owner;
    private final String fileName;
    private final String owner2;

    SessionHolder(Account2 owner, String param, String value) {
        this.owner = owner;
        this.fileName = param;
        this.owner2 = value;
    }

    public Account2 getOwner() {
        return owner;
    }
}
