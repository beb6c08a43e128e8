// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;

/** Framework helpers on the store: types of objects, symbolic names, automatic names, suites. */
public final class FrameworkUtil {

    private FrameworkUtil() {
    }

    /** @return the type of the object */
    public static String getType(Context context, BusinessObject object) throws FrameworkException {
        return object(object).type;
    }

    /**
     * @return the symbolic name of an admin item (e.g. {@code type_Part} for the type Part): the
     *         one registered for it in the store's environment, else the admin type, "_" and the
     *         name without blanks
     */
    public static String getAliasForAdmin(Context context, String adminType, String name, boolean cached)
            throws FrameworkException {
        if (adminType == null || name == null || name.isEmpty()) {
            throw new FrameworkException("admin type and name are required");
        }
        String prefix = adminType.toLowerCase() + "_";
        for (Map.Entry<String, String> entry : HostStore.get().environment().entrySet()) {
            if (entry.getKey().startsWith(prefix) && name.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return prefix + name.replace(" ", "");
    }

    /**
     * Creates an object with the next free name of a name series: the series followed by a number
     * one above the highest number already used after that series by objects of the type.
     *
     * @param typeAlias the symbolic name of the type
     * @param series the name series (the prefix of the names)
     * @param policyAlias the symbolic name of the policy
     * @param vault the vault of the new object
     * @param revision the revision of the new object
     * @param uniqueNameOnly whether the name alone must be unique (it always is here)
     * @param asSuperUser whether the object is created as the super user (same store here)
     * @return the id of the new object
     */
    public static String autoName(Context context, String typeAlias, String series, String policyAlias, String vault,
            String revision, boolean uniqueNameOnly, boolean asSuperUser) throws FrameworkException {
        HostStore store = HostStore.get();
        String type = PropertyUtil.getSchemaProperty(typeAlias);
        String policy = policyAlias == null || policyAlias.isEmpty() ? "" : PropertyUtil.getSchemaProperty(policyAlias);
        if (!store.types().isEmpty() && !store.hasType(type)) {
            throw new FrameworkException("Type '" + type + "' does not exist");
        }
        String prefix = series == null ? "" : series;
        Pattern numbered = Pattern.compile(Pattern.quote(prefix) + "(\\d+)");
        long highest = 0;
        for (HostStore.Obj obj : store.objects()) {
            if (obj.type.equals(type)) {
                Matcher m = numbered.matcher(obj.name);
                if (m.matches()) {
                    highest = Math.max(highest, Long.parseLong(m.group(1)));
                }
            }
        }
        String name = prefix + String.format("%07d", highest + 1);
        HostStore.Obj created = store.createObject(type, name, revision == null ? "" : revision, policy, vault);
        return created.id;
    }

    /**
     * @return whether a suite (application or feature version) is registered: it is when the
     *         store's environment has a value for it
     */
    public static boolean isSuiteRegistered(Context context, String suiteKey, boolean cached, String appName,
            String version) {
        String value = HostStore.get().environment().get(suiteKey);
        return value != null && !value.trim().isEmpty();
    }

    private static HostStore.Obj object(BusinessObject object) throws FrameworkException {
        if (object == null) {
            throw new FrameworkException("no business object given");
        }
        HostStore store = HostStore.get();
        String id = null;
        try {
            id = object.getObjectId();
        } catch (Exception e) {
            id = null;
        }
        HostStore.Item item = id == null || id.isEmpty() ? null : store.find(id);
        if (item == null) {
            HostStore.Obj byName = store.find(object.getTypeName(), object.getName(), object.getRevision());
            if (byName == null) {
                throw new FrameworkException("Business object '" + object.getTypeName() + " " + object.getName()
                        + " " + object.getRevision() + "' does not exist");
            }
            return byName;
        }
        if (item.isConnection()) {
            throw new FrameworkException("'" + id + "' is a connection, not a business object");
        }
        return (HostStore.Obj) item;
    }
}
