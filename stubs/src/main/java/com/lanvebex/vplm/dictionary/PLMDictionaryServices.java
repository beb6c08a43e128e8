// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.dictionary;

import java.util.List;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryEnum;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryEnumerator;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;

/** Names and values of enumerated attributes. */
public final class PLMDictionaryServices {

    /**
     * Finds an enumerated attribute's enumerators through the core dictionary, looking on the type
     * first and then on an extension of that name. It maps an enumerator's name to its trimmed
     * integer value and back. A missing attribute, a non-enumeration or an absent value throws
     * IllegalArgumentException.
     */
    private PLMDictionaryServices() {
    }

    private static List<IVPLMCoreDictionaryEnumerator> enumerators(String type, String attribute) {
        IVPLMCoreDictionaryType dicoType = VPLMCoreDictionaryFactory.createInstance().getDictionary().getType(type);
        IVPLMCoreDictionaryAttribute dicoAttribute = dicoType == null ? null : dicoType.getAttribute(attribute);
        if (dicoAttribute == null) {
            IVPLMCoreDictionaryExtensionType extension = VPLMCoreDictionaryFactory.createInstance().getDictionary()
                    .getExtensionType(type);
            dicoAttribute = extension == null ? null : extension.getAttribute(attribute);
        }
        IVPLMCoreDictionaryEnum enumeration = dicoAttribute == null ? null : dicoAttribute.getEnum(null);
        if (enumeration == null) {
            throw new IllegalArgumentException("Attribute " + attribute + " of " + type + " is not an enumeration");
        }
        return enumeration.getEnumerators();
    }

    /** @return the name of an enumerated attribute's value */
    public static String getEnumValue(String type, String attribute, int value) {
        for (IVPLMCoreDictionaryEnumerator enumerator : enumerators(type, attribute)) {
            if (enumerator.getValue().trim().equals(String.valueOf(value))) {
                return enumerator.getName(null);
            }
        }
        throw new IllegalArgumentException(value + " is no value of " + attribute + " of " + type);
    }

    /** @return the value of an enumerated attribute's name */
    public static int getEnumValue(String type, String attribute, String name) {
        for (IVPLMCoreDictionaryEnumerator enumerator : enumerators(type, attribute)) {
            if (enumerator.getName(null).equals(name)) {
                return Integer.parseInt(enumerator.getValue().trim());
            }
        }
        throw new IllegalArgumentException(name + " is no value of " + attribute + " of " + type);
    }
}
