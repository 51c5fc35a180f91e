/*
 * Builds a string resource name from an entry in the class list and resolves it at run time, so
 * each activity's title can come from resources without a compile-time id.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in activity_000_classes, from its "<class>_activity_title"
     * string; the app's label when there is none.
     */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        // An out-of-range index, negative ones included, skips the lookup and falls through to the
        // label.
        if (index >= 0 && index < classes.length) {
            // getIdentifier gives 0 when no string has that name; e.g. entry "Main" looks up
            // "Main_activity_title".
            int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0)
                return res.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
