package com.norrotia.instantdownloader.util;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * A file name stamp to the second, so calls within the same second give the same name.
     */
    public static String getCurrentTimeStamp() {
        // Locale.US keeps the digits ASCII whatever the device locale. Names are always 15
        // characters before the extension.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * True when an installed activity of com.instagram.android handles the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // The check runs on a copy, so the caller's intent gets no package from it.
        Intent instagram = new Intent(intent).setPackage("com.instagram.android");
        return !context.getPackageManager().queryIntentActivities(instagram, 0).isEmpty();
    }
}
