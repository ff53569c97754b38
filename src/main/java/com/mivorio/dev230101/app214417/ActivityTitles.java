package com.mivorio.dev230101.app214417;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in activity_000_classes, read from the string named
     * after its class with "_activity_title"; empty for an index outside the array.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classNames.length)) {
            return "";
        }
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
