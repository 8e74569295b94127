/*
 * Sets the status bar color to colorPrimaryDark or a given color resource on Android 5.0 and
 * later; older versions keep their default. The flag is required for setStatusBarColor to take
 * effect.
 */
package com.alvirex.miotconnect.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.alvirex.miotconnect.R;

public class Tools {

    public static void setSystemBarColor(Activity act) {
        setSystemBarColor(act, R.color.colorPrimaryDark);
    }

    public static void setSystemBarColor(Activity act, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(color));
        }
    }
}
