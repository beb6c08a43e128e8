// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;

/**
 * The base of the modelers a session hands out. A modeler works only with a security token; the
 * session it was obtained from is set when the session creates it.
 */
public abstract class PLMCoreAbstractModeler implements IPLMCoreAbstractModeler {

    private PLMCoreModelerSession session;

    void attach(PLMCoreModelerSession owner) {
        this.session = owner;
    }

    protected abstract IPLMSecurityToken getSecurityToken();

    public abstract String getModelerPackageName();

    public abstract String getModelerName();

    /** @return the session this modeler was obtained from */
    protected PLMCoreModelerSession getSession() throws PLMxModelerException {
        if (session == null) {
            throw new PLMxModelerException("Modeler " + getModelerName() + " was not obtained from a session");
        }
        return session;
    }

    /** @return the context of the session this modeler was obtained from */
    protected Context getContext() throws PLMxModelerException {
        return getSession().getContext();
    }

    private void checkToken() throws PLMxModelerException {
        if (getSecurityToken() == null) {
            throw new PLMxModelerException("Modeler " + getModelerName() + " has no security token");
        }
    }

    /**
     * @param plmIds PLM identifiers (ids and physical ids are taken too)
     * @param attributes the attributes to read; every attribute is read
     * @return one row per identifier of an existing entity
     */
    public PLMxJResultSet getProperties(String[] plmIds, String[] attributes) throws PLMxModelerException {
        checkToken();
        return PLMCoreModelerSession.load(plmIds);
    }

    /** @return the reference, whose connections are those of the given types */
    protected PLMxReferenceEntity getConnections(PLMxReferenceEntity reference, String[] types)
            throws PLMxModelerException {
        checkToken();
        if (PLMxEntityStore.kindOf(PLMxEntityStore.existingItemOf(reference)) != PLMxEntityStore.Kind.REFERENCE) {
            throw new PLMxModelerException(reference.getPLMIdentifier() + " is not a reference");
        }
        return PLMxEntityStore.withConnectionTypes(reference, types);
    }

    /** Deletes semantic relations of a connection. */
    protected void deleteRelationsOnExistingConnection(String connectionPLMId, PLMxSemanticRelation[] relations)
            throws PLMxModelerException {
        checkToken();
        Item connection = PLMxEntityStore.itemOfId(connectionPLMId);
        if (PLMxEntityStore.kindOf(connection) != PLMxEntityStore.Kind.CONNECTION) {
            throw new PLMxModelerException(connectionPLMId + " is not a connection");
        }
        if (relations == null) {
            return;
        }
        for (PLMxSemanticRelation relation : relations) {
            Item link = HostStore.get().find(PLMxEntityStore.connectionOf(relation));
            if (link == null) {
                continue;
            }
            if (!link.isConnection() || !((Conn) link).fromId.equals(connection.id)) {
                throw new PLMxModelerException("The relation " + relation.getSemantic() + " is not one of "
                        + connectionPLMId);
            }
            HostStore.get().delete(link.id);
        }
    }
}
