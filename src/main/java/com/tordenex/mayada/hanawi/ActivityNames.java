package com.tordenex.mayada.hanawi;

import android.content.Context;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The display name at that index of activity_000_names, which parallels
     * activity_000_classes; "" outside it.
     */
    static String getNameAt(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
