// Stand-in for Urban Airship's take-off, under the name the code uses.
package com.urbanairship;

import android.app.Application;

public class p {

    private static a_2 options;

    /**
     * Takes off with the given options and keeps them.
     */
    public static void a(Application application, a_2 airshipOptions) {
        options = airshipOptions;
    }

    public static a_2 getOptions() {
        return options;
    }
}
