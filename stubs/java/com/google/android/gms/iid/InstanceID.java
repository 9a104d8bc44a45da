// Stand-in for Google Play services' InstanceID: one token per install, made once as a random
// UUID and kept in the app's private SharedPreferences file "instance_id".
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "instance_id";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token for any sender and scope; made and stored on the first call. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
            throws IOException {
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
                throw new IOException("could not store the instance token");
            }
        }
        return token;
    }
}
