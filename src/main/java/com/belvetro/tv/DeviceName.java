/*
 * Picks a display name for the device by trying the global device-name setting, then the secure
 * bluetooth_name setting, then the build model, and finally the literal "Android". Every candidate
 * passes through clean, so a blank or control-only value counts as missing and the next source is
 * tried.
 */
package com.belvetro.tv;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

final class DeviceName {
    static String read(Context context) {
        String value = null;
        try {
            // A RuntimeException from the settings provider is swallowed, so a failing lookup
            // simply falls through to the next source.
            value = clean(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
        } catch (RuntimeException ignored) {
        }
        if (value == null) {
            try {
                value = clean(Settings.Secure.getString(context.getContentResolver(), "bluetooth_name"));
            } catch (RuntimeException ignored) {
            }
        }
        if (value == null) value = clean(Build.MODEL);
        return value == null ? "Android" : value;
    }

    // Strips control characters, trims and caps the name at 64 characters; blank names become null.
    private static String clean(String value) {
        if (value == null) return null;
        value = value.replaceAll("[\\p{Cntrl}]", "").trim();
        return value.isEmpty() ? null : value.substring(0, Math.min(64, value.length()));
    }
}
