// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;

/** Creates and copies store objects for the kernel classes (owner = the session user). */
final class Creation {

    private Creation() {
    }

    static HostStore.Obj create(Context context, String type, String name, String revision, String policy, String vault)
            throws MatrixException {
        if (Kernel.find(type, name, revision) != null) {
            throw new MatrixException("Business Object '" + type + " " + name + " " + revision + "' already exists");
        }
        HostStore.Obj obj = Kernel.store().createObject(type, name, revision, policy, vault);
        if (context != null) {
            obj.owner = context.getUser();
        }
        Kernel.addHistory(context, obj, "create", "");
        return obj;
    }

    /** @return a new object with the policy, description, attributes and interfaces of the source */
    static HostStore.Obj copy(Context context, HostStore.Obj source, String type, String name, String revision,
            String vault) throws MatrixException {
        HostStore.Obj obj = create(context, type, name, revision, source.policy, vault);
        obj.description = source.description;
        obj.organization = source.organization;
        obj.project = source.project;
        obj.attributes.putAll(source.attributes);
        obj.interfaces.addAll(source.interfaces);
        Kernel.store().touch(obj, "copied from " + source.id);
        return obj;
    }

    /** Sets description, attributes and interfaces given at creation (null or empty: unchanged). */
    static void fill(HostStore.Obj obj, String description, AttributeList attributes, BusinessInterfaceList interfaces) {
        if (description != null) {
            obj.description = description;
        }
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                obj.attributes.put(attribute.getName(), attribute.getValue() == null ? "" : attribute.getValue());
            }
        }
        if (interfaces != null) {
            for (BusinessInterface bi : interfaces) {
                obj.interfaces.add(bi.getName());
            }
        }
        Kernel.store().touch(obj, "set at creation");
    }

}
