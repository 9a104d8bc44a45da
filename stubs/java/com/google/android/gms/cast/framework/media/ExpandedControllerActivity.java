// Stand-in for the Cast framework's ExpandedControllerActivity (the full-screen remote player).
// With no receiver there is nothing to control, so it is a plain AppCompatActivity.
package com.google.android.gms.cast.framework.media;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
