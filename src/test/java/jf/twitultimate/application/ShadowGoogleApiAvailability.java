/*
 * Robolectric shadow for GoogleApiAvailability: isGooglePlayServicesAvailable returns
 * ConnectionResult.SUCCESS for any context, so the app never takes its path for missing or
 * outdated services in tests.
 */
package jf.twitultimate.application;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: Google Play services are present.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
