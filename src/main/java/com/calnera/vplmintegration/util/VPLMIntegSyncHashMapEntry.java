/*
 * Holds one entry of a synchronization map, in one of two forms. The timestamp form carries a
 * mapping relationship id, two modified stamps and a VPLM object id, sets updateSyncTS to true and
 * leaves relName and entity null. The entity form carries a relationship name, an entity and
 * either a rel-to-rel flag or an attribute name and value. It leaves updateSyncTS false, relID and
 * the stamps null, and starts the matrix id as "". setMatrixOID is the only way to change a field
 * after construction.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

import matrix.db.BusinessObject;

public class VPLMIntegSyncHashMapEntry {

    private final String relName;

    private final PLMxEntityDef entity;

    private final boolean isRelToRel;

    private final String attrName;

    private final String attrValue;

    private String m1OID = null;

    private String relID = null;

    private boolean updateSyncTS = false;

    private String mapRelModified = null;

    private String vplmBOModified = null;

    private String vplmBOID = null;

    public VPLMIntegSyncHashMapEntry(String relID, String mapRelModified, String vplmBOModified,
            String vplmBOID) {

        super();
        this.relName = null;
        this.entity = null;
        this.isRelToRel = false;
        this.m1OID = null;
        this.relID = relID;
        this.mapRelModified = mapRelModified;
        this.vplmBOModified = vplmBOModified;
        this.attrName = "";
        this.attrValue = "";
        this.updateSyncTS = true;
        this.vplmBOID = vplmBOID;
    }

    public VPLMIntegSyncHashMapEntry(String relID, String mapRelModified, String vplmBOModified,
            BusinessObject vplmBO) {

        super();
        this.relName = null;
        this.entity = null;
        this.isRelToRel = false;
        this.m1OID = null;
        this.relID = relID;
        this.mapRelModified = mapRelModified;
        this.vplmBOModified = vplmBOModified;
        this.attrName = "";
        this.attrValue = "";
        this.updateSyncTS = true;
        // The id is taken from the object itself, with no context, and a null object gives a null
        // id.
        this.vplmBOID = vplmBO == null ? null : vplmBO.getObjectId();
    }

    public VPLMIntegSyncHashMapEntry(String relName, PLMxEntityDef entity, boolean isRelToRel) {

        super();
        this.relName = relName;
        this.entity = entity;
        this.isRelToRel = isRelToRel;
        // The entity forms start the matrix id as "" rather than null, and callers fill it in
        // later through setMatrixOID.
        this.m1OID = "";
        this.attrName = "";
        this.attrValue = "";
    }

    public VPLMIntegSyncHashMapEntry(String relName, PLMxEntityDef entity, String attrName,
            String attrValue) {

        super();
        this.relName = relName;
        this.entity = entity;
        this.isRelToRel = false;
        this.m1OID = "";
        this.attrName = attrName;
        this.attrValue = attrValue;
    }

    public String getMatrixOID() {

        return this.m1OID;
    }

    public void setMatrixOID(String m1OID) {

        this.m1OID = m1OID;
    }

    public String getMapRelType() {

        return this.relName;
    }

    public PLMxEntityDef getEntity() {

        return this.entity;
    }

    public boolean isRelToRel() {

        return this.isRelToRel;
    }

    public String getAttributeName() {

        return this.attrName;
    }

    public String getAttributeValue() {

        return this.attrValue;
    }

    public boolean updateSyncTS() {

        return this.updateSyncTS;
    }

    public String getMappingRelOID() {

        return this.relID;
    }

    public String getMappingRelModified() {

        return this.mapRelModified;
    }

    public String getVPMBOModified() {

        return this.vplmBOModified;
    }

    public String getVPMBOID() {

        return this.vplmBOID;
    }

}
