// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translated strings: read from {@code <bundle>.properties} (and {@code <bundle>_<language>.properties})
 * on the classpath. A missing bundle or key gives the key itself.
 */
public class i18nNow {

    private static final String FRAMEWORK_BUNDLE = "emxFrameworkStringResource";

    /** @return the text of the key in the bundle for the language, the key when there is none */
    public static String getI18nString(String key, String bundle, String language) {
        if (key == null) {
            return null;
        }
        if (bundle == null || bundle.isEmpty()) {
            return key;
        }
        Locale locale = language == null ? Locale.ROOT : new Locale(language);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = i18nNow.class.getClassLoader();
        }
        try {
            ResourceBundle resources = ResourceBundle.getBundle(bundle, locale, loader,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            return resources.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** @return the translated name of a type, the type name itself when it has none */
    public static String getTypeI18NString(String type, String language) {
        if (type == null) {
            return null;
        }
        String key = "emxFramework.Type." + type.replace(' ', '_');
        String text = getI18nString(key, FRAMEWORK_BUNDLE, language);
        return key.equals(text) ? type : text;
    }
}
