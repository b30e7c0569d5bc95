// Stand-in for Urban Airship's config options.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String productionAppKey;
    public String productionAppSecret;
    public String developmentAppKey;
    public String developmentAppSecret;
    public String gcmSender;
    public boolean inProduction;

    /**
     * The default options: no credentials, development mode. The app fills in the fields.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
