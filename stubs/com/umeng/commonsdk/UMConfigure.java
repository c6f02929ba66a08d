package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's UMConfigure (not served here): does nothing.
 */
public class UMConfigure {

    /**
     * Does nothing; Umeng's SDK initialises itself here.
     */
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
