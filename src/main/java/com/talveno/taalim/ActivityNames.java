/*
 * Looks up a screen's display label: the index picks a class name from a string array resource,
 * that name is joined to the package name to form a component, and the package manager loads that
 * activity's manifest label.
 */
package com.talveno.taalim;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's screens by their index in activity_000_classes.
 */
public class ActivityNames {
    /**
     * The screen's label from the manifest, or the app's label when the index names no screen.
     */
    public static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // A negative or out-of-range index skips the lookup and falls through to the app label;
        // with a three-entry array, index 2 takes the last class name and index 3 gives the app
        // label.
        if (index >= 0 && index < classNames.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
