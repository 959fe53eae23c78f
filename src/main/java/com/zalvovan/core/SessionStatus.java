package com.zalvovan.core;

/**
 * The steps of the session, in order: NONE, then INITIALIZING while the GMC2 request is out,
 * then INITIALIZED once its answer is kept.
 */
public enum SessionStatus {
    NONE,
    INITIALIZING,
    INITIALIZED;

    /**
     * Negative when this step comes before other, zero when they are the same, positive when it
     * comes after. For example INITIALIZING.compare(INITIALIZED) is negative.
     */
    public int compare(SessionStatus other) {
        return Integer.compare(this.ordinal(), other.ordinal());
    }
}
