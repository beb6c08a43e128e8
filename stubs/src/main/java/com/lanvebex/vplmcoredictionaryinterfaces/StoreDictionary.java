// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.HostStore.Item;

/**
 * The dictionary as the store holds it (see {@link PLMxEntityStore}): its types are the store's
 * types and relationship types that derive from a core type, carry the VPLMtyp/ or VPLMrel/ prefix
 * or have a declared modeler, under their short names; its extension types are the interfaces that
 * entities carry. The attributes of a type are those present on the items of the type and of its
 * parents; those of an extension type the ones the items carrying it hold for it. Attribute types
 * come from the values present; enumerations from the VPLMDictionary.Enum declarations.
 */
final class StoreDictionary implements IVPLMCoreDictionary {

    private static HostStore store() {
        return HostStore.get();
    }

    private static boolean isDictionaryType(String storeType) {
        return PLMxEntityStore.coreType(storeType) != null || storeType.startsWith("VPLMtyp/")
                || storeType.startsWith("VPLMrel/")
                || store().environment().containsKey(PLMxEntityStore.ENV_MODELER + PLMxEntityStore.shortName(storeType));
    }

    private static List<String> dictionaryTypes() {
        Set<String> all = new LinkedHashSet<String>(store().types());
        all.addAll(store().relationshipTypes());
        List<String> result = new ArrayList<String>();
        for (String t : all) {
            if (isDictionaryType(t)) {
                result.add(t);
            }
        }
        return result;
    }

    /** @return the extension names the entities carry */
    private static Set<String> extensions() {
        Set<String> result = new LinkedHashSet<String>();
        List<Item> items = new ArrayList<Item>(store().objects());
        items.addAll(store().connections());
        for (Item item : items) {
            if (PLMxEntityStore.kindOf(item) != null) {
                for (String itf : item.interfaces) {
                    result.add(PLMxEntityStore.shortName(itf));
                }
            }
        }
        return result;
    }

    private static DicoType type(String name) {
        if (name == null) {
            return null;
        }
        String wanted = PLMxEntityStore.shortName(name);
        for (String t : dictionaryTypes()) {
            if (PLMxEntityStore.shortName(t).equals(wanted)) {
                return new DicoType(t);
            }
        }
        return null;
    }

    private static DicoExtension extension(String name) {
        if (name == null) {
            return null;
        }
        String wanted = PLMxEntityStore.shortName(name);
        return extensions().contains(wanted) ? new DicoExtension(wanted) : null;
    }

    private static Set<String> modelerNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (String t : dictionaryTypes()) {
            names.add(PLMxEntityStore.modelerOfType(t));
        }
        for (String e : extensions()) {
            names.add(PLMxEntityStore.modelerOfExtension(e));
        }
        for (String key : store().environment().keySet()) {
            if (key.startsWith(PLMxEntityStore.ENV_SUPER_MODELER)) {
                names.add(key.substring(PLMxEntityStore.ENV_SUPER_MODELER.length()));
                names.add(store().environment().get(key));
            }
        }
        return names;
    }

    @Override
    public IVPLMCoreDictionaryType getType(String name) {
        return type(name);
    }

    @Override
    public IVPLMCoreDictionaryType getType(Context context, String name) {
        return type(name);
    }

    @Override
    public IVPLMCoreDictionaryExtensionType getExtensionType(String name) {
        return extension(name);
    }

    @Override
    public IVPLMCoreDictionaryExtensionType getExtensionType(Context context, String name) {
        return extension(name);
    }

    @Override
    public IVPLMCoreDictionaryModeler getModeler(String name) {
        return name != null && modelerNames().contains(name) ? new DicoModeler(name) : null;
    }

    @Override
    public IVPLMCoreDictionaryModeler getModeler(Context context, String name) {
        return getModeler(name);
    }

    @Override
    public List<IVPLMCoreDictionaryModeler> getModelers() {
        List<IVPLMCoreDictionaryModeler> result = new ArrayList<IVPLMCoreDictionaryModeler>();
        for (String name : modelerNames()) {
            result.add(new DicoModeler(name));
        }
        return result;
    }

    // ---------------------------------------------------------------- modelers

    private static final class DicoModeler implements IVPLMCoreDictionaryModeler {
        private final String name;

        DicoModeler(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getName(Context context) {
            return name;
        }

        @Override
        public String getSuperModelerName() {
            return PLMxEntityStore.superModelerOf(name);
        }

        @Override
        public String getSuperModelerName(Context context) {
            return getSuperModelerName();
        }

        @Override
        public List<IVPLMCoreDictionaryType> getTypes() {
            List<IVPLMCoreDictionaryType> result = new ArrayList<IVPLMCoreDictionaryType>();
            for (String t : dictionaryTypes()) {
                if (name.equals(PLMxEntityStore.modelerOfType(t))) {
                    result.add(new DicoType(t));
                }
            }
            return result;
        }

        @Override
        public IVPLMCoreDictionaryExtensionType getExtensionType(String extension) {
            DicoExtension found = extension(extension);
            return found != null && name.equals(PLMxEntityStore.modelerOfExtension(found.name)) ? found : null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // ---------------------------------------------------------------- types

    private static final class DicoType implements IVPLMCoreDictionaryType {
        private final String storeType;

        DicoType(String storeType) {
            this.storeType = storeType;
        }

        @Override
        public String getName() {
            return PLMxEntityStore.shortName(storeType);
        }

        @Override
        public String getName(Context context) {
            return getName();
        }

        @Override
        public IVPLMCoreDictionaryModeler getModeler() {
            return new DicoModeler(PLMxEntityStore.modelerOfType(storeType));
        }

        @Override
        public IVPLMCoreDictionaryModeler getModeler(Context context) {
            return getModeler();
        }

        @Override
        public String getCoreType() {
            String core = PLMxEntityStore.coreType(storeType);
            return core != null ? core : PLMxEntityStore.rootType(storeType);
        }

        @Override
        public String getCoreType(Context context) {
            return getCoreType();
        }

        @Override
        public IVPLMCoreDictionaryAttribute getAttribute(String name) {
            if (name == null) {
                return null;
            }
            String wanted = PLMxEntityStore.shortName(name);
            List<String> values = new ArrayList<String>();
            boolean found = false;
            List<Item> items = new ArrayList<Item>(store().objects());
            items.addAll(store().connections());
            for (Item item : items) {
                if (store().isKindOf(storeType, item.type)) {
                    for (Map.Entry<String, Object> e : PLMxEntityStore.attributesOf(item).entrySet()) {
                        if (e.getKey().equals(wanted)) {
                            found = true;
                            values.add(String.valueOf(e.getValue()));
                        }
                    }
                }
            }
            return found ? new DicoAttribute(wanted, null, values) : null;
        }

        @Override
        public IVPLMCoreDictionaryAttribute getAttribute(Context context, String name) {
            return getAttribute(name);
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    // ---------------------------------------------------------------- extension types

    private static final class DicoExtension implements IVPLMCoreDictionaryExtensionType {
        private final String name;

        DicoExtension(String name) {
            this.name = name;
        }

        /** @return the values of the extension's attributes, by attribute name */
        private Map<String, List<String>> attributeValues() {
            Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
            String prefix = "Ext(" + PLMxEntityStore.modelerOfExtension(name) + "/" + name + ").";
            List<Item> items = new ArrayList<Item>(store().objects());
            items.addAll(store().connections());
            for (Item item : items) {
                for (String key : item.attributes.keySet()) {
                    String seen = PLMxEntityStore.attributeName(item, key);
                    if (seen.startsWith(prefix)) {
                        String attribute = seen.substring(prefix.length());
                        if (!result.containsKey(attribute)) {
                            result.put(attribute, new ArrayList<String>());
                        }
                        result.get(attribute).add(item.attributes.get(key));
                    }
                }
            }
            return result;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getName(Context context) {
            return name;
        }

        @Override
        public IVPLMCoreDictionaryModeler getModeler() {
            return new DicoModeler(PLMxEntityStore.modelerOfExtension(name));
        }

        @Override
        public IVPLMCoreDictionaryModeler getModeler(Context context) {
            return getModeler();
        }

        @Override
        public IVPLMCoreDictionaryAttribute getAttribute(String attribute) {
            if (attribute == null) {
                return null;
            }
            String wanted = PLMxEntityStore.shortName(attribute);
            List<String> values = attributeValues().get(wanted);
            return values == null ? null : new DicoAttribute(wanted, this, values);
        }

        @Override
        public IVPLMCoreDictionaryAttribute getAttribute(Context context, String attribute) {
            return getAttribute(attribute);
        }

        @Override
        public List<IVPLMCoreDictionaryAttribute> getAttributes() {
            List<IVPLMCoreDictionaryAttribute> result = new ArrayList<IVPLMCoreDictionaryAttribute>();
            for (Map.Entry<String, List<String>> e : attributeValues().entrySet()) {
                result.add(new DicoAttribute(e.getKey(), this, e.getValue()));
            }
            return result;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // ---------------------------------------------------------------- attributes

    /** @return the enumerators declared for an attribute, null when it is not enumerated */
    static List<IVPLMCoreDictionaryEnumerator> enumerators(String attribute) {
        String declared = store().environment().get(PLMxEntityStore.ENV_ENUM + attribute);
        if (declared == null || declared.trim().isEmpty()) {
            return null;
        }
        List<IVPLMCoreDictionaryEnumerator> result = new ArrayList<IVPLMCoreDictionaryEnumerator>();
        for (String pair : declared.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.add(new DicoEnumerator(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
            }
        }
        return result;
    }

    private static final class DicoAttribute implements IVPLMCoreDictionaryAttribute {
        private final String name;
        private final DicoExtension extension;
        private final List<String> values;

        DicoAttribute(String name, DicoExtension extension, List<String> values) {
            this.name = name;
            this.extension = extension;
            this.values = values;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAttributeType() {
            if (isEnumType()) {
                return "Integer";
            }
            boolean any = false;
            boolean bool = true;
            boolean integer = true;
            boolean real = true;
            for (String value : values) {
                String v = value == null ? "" : value.trim();
                if (v.isEmpty()) {
                    continue;
                }
                any = true;
                bool &= "TRUE".equalsIgnoreCase(v) || "FALSE".equalsIgnoreCase(v);
                integer &= v.matches("[-+]?\\d+");
                real &= v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
            }
            if (!any) {
                return "String";
            }
            return bool ? "Boolean" : integer ? "Integer" : real ? "Double" : "String";
        }

        @Override
        public String getAttributeType(Context context) {
            return getAttributeType();
        }

        @Override
        public String getMaxLength() {
            return "-1";
        }

        @Override
        public String getMaxLength(Context context) {
            return getMaxLength();
        }

        @Override
        public boolean isEnumType() {
            return enumerators(name) != null;
        }

        @Override
        public boolean isEnumType(Context context) {
            return isEnumType();
        }

        @Override
        public IVPLMCoreDictionaryEnum getEnum(Context context) {
            final List<IVPLMCoreDictionaryEnumerator> enumerators = enumerators(name);
            if (enumerators == null) {
                return null;
            }
            return new IVPLMCoreDictionaryEnum() {
                @Override
                public List<IVPLMCoreDictionaryEnumerator> getEnumerators() {
                    return enumerators;
                }
            };
        }

        @Override
        public IVPLMCoreDictionaryExtensionType getExtensionType(Context context) {
            return extension;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class DicoEnumerator implements IVPLMCoreDictionaryEnumerator {
        private final String name;
        private final String value;

        DicoEnumerator(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName(Context context) {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
