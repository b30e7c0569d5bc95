// Stand-in for an unnamed SDK's start call (com.c.a.a.a(Activity)): starting it does nothing.
package com.c.a;

import android.app.Activity;

public class a {

    public static void a(Activity activity) {
    }
}
