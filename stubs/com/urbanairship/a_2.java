// Stand-in for Urban Airship's config options, under the name the code uses.
package com.urbanairship;

import android.content.Context;

/**
 * Fields: a, b production app key and secret; c, d development app key and secret; g_2 GCM
 * sender; i whether the production credentials are used.
 */
public class a_2 {

    public String a;
    public String b;
    public String c;
    public String d;
    public String g_2;
    public boolean i;

    /**
     * The default options: no credentials, development mode. The app fills in the fields.
     */
    public static a_2 a(Context context) {
        return new a_2();
    }
}
