// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.framework.ui;

import com.calnera.apps.domain.util.i18nNow;

/** User interface helpers: translated strings of the string resource bundles. */
public final class UINavigatorUtil {

    private UINavigatorUtil() {
    }

    /** @return the text of the key in the bundle for the language, the key when there is none */
    public static String getI18nString(String key, String bundle, String language) {
        return i18nNow.getI18nString(key, bundle, language);
    }
}
