// Stand-in for the AppLovin SDK (not served here): there is no ad service to start.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    /**
     * The context is ignored, while the real call begins SDK initialization with it.
     */
    public static void initializeSdk(Context context) {
    }
}
