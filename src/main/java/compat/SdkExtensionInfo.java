package compat;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkExtensionInfo {
    private SdkExtensionInfo() {}

    /** The platform's version of SDK extension {@code extension}; 0 where the platform has none. */
    public static int getVersion(int extension) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? SdkExtensions.getExtensionVersion(extension) : 0;
    }
}
