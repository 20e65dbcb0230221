/*
 * Works like MyInfoUtils on the separate "common" preferences file, so clearing one file leaves
 * the other intact; each getInstance call makes a new wrapper.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;

/**
 * The common data that comes with a login ("componentList") and the last order detail
 * ("orderDetail"); the login page clears it when a step fails.
 */
public class CommonUtils extends MyInfoUtils {

    private CommonUtils(Context context) {
        super(context, "common");
    }

    public static CommonUtils getInstance(Context context) {
        return new CommonUtils(context);
    }
}
