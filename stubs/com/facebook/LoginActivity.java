// Stand-in for the Facebook SDK 3.x LoginActivity, which the manifest names; sign-in never opens it.
package com.facebook;

import android.app.Activity;

public class LoginActivity extends Activity {
}
