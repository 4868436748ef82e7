package com.mivorio.dev137436.app448507;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of the screen at an index of activity_000_classes, as its manifest label gives it;
 * the app's label for an index that names none.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    public static CharSequence get(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm);
    }
}
