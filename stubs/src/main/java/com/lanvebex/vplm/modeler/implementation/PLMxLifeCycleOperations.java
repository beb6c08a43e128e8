// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.implementation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore.Kind;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;
import matrix.db.HostStore.Obj;

/**
 * The life cycle operations on the store (see {@link PLMxEntityStore} for how entities map to
 * items). An instance without PLM_ExternalID is named child.n; its type is the relationship type
 * deriving from PLMCoreInstance in the parent's modeler, else the first one. New versions and
 * duplicates copy the attributes and the aggregated instances of the source.
 */
public class PLMxLifeCycleOperations extends PLMCoreAbstractModeler implements ILifeCycleOperations {

    private static final IPLMSecurityToken TOKEN = new IPLMSecurityToken() {
    };
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(.*?)(\\d+)");

    @Override
    protected IPLMSecurityToken getSecurityToken() {
        return TOKEN;
    }

    @Override
    public String getModelerPackageName() {
        return "PLMxLifeCycle";
    }

    @Override
    public String getModelerName() {
        return "PLMxLifeCycleOperations";
    }

    private static HostStore store() {
        return HostStore.get();
    }

    @Override
    public void updatePublicAttributes(PLMxEntityDef entity) throws PLMxModelerException {
        PLMxEntityStore.persist(entity);
    }

    // ---------------------------------------------------------------- instantiation

    @Override
    public PLMxRefInstanceEntity createRefInstance(PLMxReferenceEntity parent, PLMxReferenceEntity child,
            Map<String, ?> attributes) throws PLMxModelerException {
        Item from = PLMxEntityStore.existingItemOf(parent);
        Item to = PLMxEntityStore.existingItemOf(child);
        if (PLMxEntityStore.kindOf(from) != Kind.REFERENCE || PLMxEntityStore.kindOf(to) != Kind.REFERENCE) {
            throw new PLMxModelerException("Only a reference can be instantiated under a reference");
        }
        String relType = instanceType(from.type);
        if (relType == null) {
            throw new PLMxModelerException("No relationship type derives from " + PLMxEntityStore.CORE_INSTANCE);
        }
        Conn conn = store().connect(relType, from.id, to.id);
        if (text(attributes, "PLM_ExternalID") == null) {
            int n = 0;
            for (Conn c : store().connectionsOf(from.id, true)) {
                if (c.toId.equals(to.id) && PLMxEntityStore.kindOf(c) == Kind.INSTANCE) {
                    n++;
                }
            }
            PLMxEntityStore.setAttribute(conn, "PLM_ExternalID",
                    PLMxEntityStore.attributesOf(to).get("PLM_ExternalID") + "." + n);
        }
        write(conn, attributes);
        return (PLMxRefInstanceEntity) PLMxEntityStore.entityOf(conn);
    }

    private static String instanceType(String parentType) {
        String modeler = PLMxEntityStore.modelerOfType(parentType);
        String first = null;
        for (String rel : store().relationshipTypes()) {
            if (PLMxEntityStore.CORE_INSTANCE.equals(PLMxEntityStore.coreType(rel))) {
                if (modeler.equals(PLMxEntityStore.modelerOfType(rel))) {
                    return rel;
                }
                if (first == null) {
                    first = rel;
                }
            }
        }
        return first;
    }

    private static String text(Map<String, ?> attributes, String name) {
        Object value = attributes == null ? null : attributes.get(name);
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    private static void write(Item item, Map<String, ?> attributes) {
        if (attributes != null) {
            for (Map.Entry<String, ?> e : attributes.entrySet()) {
                PLMxEntityStore.setAttribute(item, e.getKey(), e.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- versions and duplicates

    private static Obj versionable(PLMxEntityDef entity) throws PLMxModelerException {
        Item item = PLMxEntityStore.existingItemOf(entity);
        Kind kind = PLMxEntityStore.kindOf(item);
        if (kind != Kind.REFERENCE && kind != Kind.REP_REFERENCE) {
            throw new PLMxModelerException(entity.getPLMIdentifier() + " is not a reference or representation");
        }
        return (Obj) item;
    }

    @Override
    public String newVersion(PLMxEntityDef entity) throws PLMxModelerException {
        Obj source = versionable(entity);
        String revision = nextRevision(source.revision);
        while (store().find(source.type, source.name, revision) != null) {
            revision = nextRevision(revision);
        }
        Obj version = copy(source, source.name, revision);
        for (String key : new ArrayList<String>(version.attributes.keySet())) {
            if ("V_version".equals(PLMxEntityStore.shortName(key))) {
                version.attributes.put(key, revision);
            }
        }
        return PLMxEntityStore.plmId(version);
    }

    @Override
    public String duplicate(PLMxEntityDef entity, String name) throws PLMxModelerException {
        Obj source = versionable(entity);
        if (name == null || name.isEmpty()) {
            throw new PLMxModelerException("A duplicate of " + entity.getPLMIdentifier() + " needs a name");
        }
        if (store().find(source.type, name, source.revision) != null) {
            throw new PLMxModelerException(source.type + " " + name + " " + source.revision + " already exists");
        }
        Obj copy = copy(source, name, source.revision);
        for (String key : new ArrayList<String>(copy.attributes.keySet())) {
            String attribute = PLMxEntityStore.shortName(key);
            if ("PLM_ExternalID".equals(attribute)) {
                copy.attributes.put(key, name);
            } else if ("V_DerivedFrom".equals(attribute)) {
                copy.attributes.put(key, PLMxEntityStore.plmId(source));
            }
        }
        return PLMxEntityStore.plmId(copy);
    }

    /** @return a new object like source, with its attributes and aggregated instances */
    private static Obj copy(Obj source, String name, String revision) {
        Obj copy = store().createObject(source.type, name, revision, source.policy, source.vault);
        copy.attributes.putAll(source.attributes);
        copy.interfaces.addAll(source.interfaces);
        copy.description = source.description;
        copy.organization = source.organization;
        copy.project = source.project;
        store().touch(copy, "copied from " + source.id);
        for (Conn conn : store().connectionsOf(source.id, true)) {
            Kind kind = PLMxEntityStore.kindOf(conn);
            if (kind == Kind.INSTANCE || kind == Kind.REP_INSTANCE) {
                Conn instance = store().connect(conn.type, copy.id, conn.toId);
                instance.attributes.putAll(conn.attributes);
                instance.interfaces.addAll(conn.interfaces);
                store().touch(instance, "copied from " + conn.id);
            }
        }
        return copy;
    }

    /** @return the revision after this one: A gives B, 3 gives 4, Z gives ZA, other texts get .1 */
    private static String nextRevision(String revision) {
        if (revision == null || revision.isEmpty()) {
            return "A";
        }
        Matcher number = TRAILING_NUMBER.matcher(revision);
        if (number.matches()) {
            String digits = number.group(2);
            String next = String.valueOf(Long.parseLong(digits) + 1);
            while (next.length() < digits.length()) {
                next = "0" + next;
            }
            return number.group(1) + next;
        }
        char last = revision.charAt(revision.length() - 1);
        if ((last >= 'A' && last < 'Z') || (last >= 'a' && last < 'z')) {
            return revision.substring(0, revision.length() - 1) + (char) (last + 1);
        }
        if (last == 'Z' || last == 'z') {
            return revision + (last == 'Z' ? "A" : "a");
        }
        return revision + ".1";
    }

    // ---------------------------------------------------------------- deletion

    @Override
    public void delete(PLMxEntityDef entity) throws PLMxModelerException {
        delete(PLMxEntityStore.existingItemOf(entity));
    }

    private static void delete(Item item) {
        List<Item> owned = item.isConnection() ? new ArrayList<Item>() : PLMxEntityStore.ownedBy(item);
        store().delete(item.id);
        for (Item child : owned) {
            if (store().find(child.id) != null) {
                delete(child);
            }
        }
    }
}
