/*
 * Gives a display name for the app. A string resource is used when its id is given, and the
 * application's label from the package manager is used when the id is -1.
 */
package com.mivorio.dev540217.app737912;

import android.content.Context;

/**
 * Names the app in texts such as a share subject.
 */
public class AppInfo {

    /** The string of nameResId, or with -1 the app's label. */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId != -1)
            return context.getString(nameResId);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
