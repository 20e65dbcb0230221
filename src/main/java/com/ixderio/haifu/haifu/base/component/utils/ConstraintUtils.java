/*
 * Shows short toasts in the middle of the screen rather than at Android's default position near
 * the bottom.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ConstraintUtils {

    /**
     * 居中显示提示信息
     */
    public static void showMessageCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
