/*
 * Holds a user's name and SMISRights level, which the read and write authorization checks consult.
 */
package com.elbelio.jserver.soma;

/**
 * Contains information about the user (username and access level).
 */
public class SMISUserContextData {

    private final String mUsername;
    private final int mRights;

    public SMISUserContextData(String user, Integer rights) {
        mUsername = user;
        mRights = rights;
    }

    /**
     * WRITE implies READ; NONE or any other value grants neither.
     */
    public boolean canRead() {
        return ((SMISRights.READ == mRights) || (SMISRights.WRITE == mRights));
    }

    public boolean canWrite() {
        return (SMISRights.WRITE == mRights);
    }

    public String getUsername() {
        return mUsername;
    }
}
