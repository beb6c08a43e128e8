// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import java.util.Locale;

import matrix.db.Context;

/**
 * Messages of the string resource bundles (see {@link i18nNow}) with their token markers
 * replaced: {@code {0}}, {@code {1}} ... by the positional arguments, {@code ${name}} by the
 * value given for that name. A missing bundle or key gives the key itself.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /** @return the locale of the context's user, the default locale when the context has none */
    public static Locale getLocale(Context context) {
        Locale locale = context == null ? null : context.getLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
     * @param objectId the object the message is about (not used to format it)
     * @param args the values of the markers, by position, or by name when {@code argNames} is given
     * @param argNames the names of the markers that {@code args} fill, or null
     */
    public static String getMessage(Context context, String objectId, String key, String[] args, String[] argNames,
            Locale locale, String bundle) throws FrameworkException {
        if (key == null) {
            throw new FrameworkException("no message key given");
        }
        String text = lookup(bundle, key, locale == null ? getLocale(context) : locale);
        return argNames == null ? applyPositional(text, args) : applyNamed(text, argNames, args);
    }

    /**
     * @param names the names of the markers
     * @param values their values
     * @param objectId the object the message is about (not used to format it)
     */
    public static String getMessage(Context context, String key, String[] names, String[] values, String objectId,
            String bundle) throws FrameworkException {
        if (key == null) {
            throw new FrameworkException("no message key given");
        }
        return applyNamed(lookup(bundle, key, getLocale(context)), names, values);
    }

    /** @return the message of the key with its positional markers replaced by the arguments */
    public static String getString(String bundle, String key, String[] args, Locale locale) {
        if (key == null) {
            return null;
        }
        return applyPositional(lookup(bundle, key, locale), args);
    }

    private static String lookup(String bundle, String key, Locale locale) {
        return i18nNow.getI18nString(key, bundle, locale == null ? null : locale.getLanguage());
    }

    private static String applyPositional(String text, String[] args) {
        if (args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", args[i] == null ? "" : args[i]);
        }
        return result;
    }

    private static String applyNamed(String text, String[] names, String[] values) {
        if (names == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < names.length; i++) {
            String value = values != null && i < values.length && values[i] != null ? values[i] : "";
            result = result.replace("${" + names[i] + "}", value);
        }
        return result;
    }
}
