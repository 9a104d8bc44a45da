// Stand-in for the Cast framework's SessionManager: as no receiver is ever found there is never a
// current session, and no listener is ever called.
package com.google.android.gms.cast.framework;

public class SessionManager {

    SessionManager() {
    }

    /** Always null: no receiver, so no session. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    }
}
