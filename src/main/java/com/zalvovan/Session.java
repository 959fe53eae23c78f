package com.zalvovan;

import com.zalvovan.core.SessionImpl;

/**
 * The public face of the platform session.
 */
public class Session {

    private static class SessionHolder {
        static final Session instance = new Session();
    }

    /**
     * The player of the session, null until the session is initialized.
     */
    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }

    private Session() {}

    public static Session getInstance() {
        return SessionHolder.instance;
    }
}
