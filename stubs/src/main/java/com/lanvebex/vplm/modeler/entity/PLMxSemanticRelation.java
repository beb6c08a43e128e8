// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

/**
 * A semantic relation of a connection: a link of the store from the connection object to the
 * pointed item. The semantic is the end of the link's type name; the path holds the pointed item.
 */
public class PLMxSemanticRelation {

    final String connectionId;
    private final String semantic;
    private final PLMxEntityDef[] path;

    PLMxSemanticRelation(String connectionId, String semantic, PLMxEntityDef[] path) {
        this.connectionId = connectionId;
        this.semantic = semantic;
        this.path = path;
    }

    public String getSemantic() {
        return semantic;
    }

    public PLMxEntityDef[] getPath() {
        return path.clone();
    }
}
