/*
 * Looks up localized SDK strings from the "com.wiyun.offer.sdk" resource bundle. The bundle is
 * cached and reloaded when the default locale's country changes. A key missing from the bundle
 * makes getString throw MissingResourceException.
 */
package com.wiyun.offer;

import java.util.Locale;
import java.util.ResourceBundle;

public class SdkStrings {
    private static String country;

    private static ResourceBundle bundle;

    static {
        country = Locale.getDefault().getCountry();
    }

    public static String getString(String key) {
        ResourceBundle b = loadBundle();
        return b.getString(key);
    }

    /**
     * Also stores the new country, so each change reports true once.
     */
    private static boolean countryChanged() {
        String c = Locale.getDefault().getCountry();
        if (!country.equals(c)) {
            country = c;
            return true;
        }

        return false;
    }

    private static ResourceBundle loadBundle() {
        // getBundle resolves against the current default locale.
        if (bundle == null || countryChanged())
            bundle = ResourceBundle.getBundle("com.wiyun.offer.sdk");

        return bundle;
    }
}
