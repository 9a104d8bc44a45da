// Stand-in for the Cast framework's CastContext: one shared instance, no receiver is ever found
// (state NO_DEVICES_AVAILABLE) and its SessionManager never has a session. Cast state listeners
// are never called, as the state never changes.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
    }

    public void removeCastStateListener(CastStateListener listener) {
    }

    /** Nothing to do: activity lifecycle tracking only matters with a receiver. */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity,
            Bundle savedInstanceState) {
    }
}
