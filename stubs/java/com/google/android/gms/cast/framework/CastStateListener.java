// Stand-in for the Cast framework's CastStateListener: told of CastState changes (the stand-in
// CastContext never changes state, so it is never called).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
