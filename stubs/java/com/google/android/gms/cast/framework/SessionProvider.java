// Stand-in for the Cast framework's SessionProvider: only named as a type by OptionsProvider.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
