// Stand-in for Urban Airship's take-off.
package com.urbanairship;

import android.app.Application;

public class UAirship {

    private static AirshipConfigOptions options;

    /**
     * Takes off with the given options and keeps them.
     */
    public static void takeOff(Application application, AirshipConfigOptions airshipOptions) {
        options = airshipOptions;
    }

    public static AirshipConfigOptions getOptions() {
        return options;
    }
}
