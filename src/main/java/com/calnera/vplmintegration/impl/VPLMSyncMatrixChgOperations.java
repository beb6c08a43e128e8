package com.calnera.vplmintegration.impl;

import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMChgOperations;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

/**
 * Root affected items of an enterprise change: the objects the change is connected to by the
 * affected item relationship.
 */
public class VPLMSyncMatrixChgOperations implements IVPLMChgOperations {

    /** @return the name of the affected item relationship in the schema */
    private static String getAffectedItemRelationship() {
        return PropertyUtil.getSchemaProperty("relationship_AffectedItem");
    }

    @Override
    public Collection<String> getRootAffectedItems(Context context, String changeId) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncMatrixChgOperations.getRootAffectedItems");
        String affectedItemRel = getAffectedItemRelationship();
        // A set, so an item connected twice is listed once; the connection order is kept.
        Set<String> itemIds = new LinkedHashSet<String>();
        BusinessObject change = new BusinessObject(changeId);
        change.open(context);
        try {
            RelationshipList relationships = change.getFromRelationship(context);
            for (Relationship relationship : relationships) {
                if (affectedItemRel.equals(relationship.getTypeName())) {
                    itemIds.add(relationship.getTo().getObjectId());
                }
            }
        } finally {
            change.close(context);
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncMatrixChgOperations.getRootAffectedItems " + itemIds);
        return itemIds;
    }

    /**
     * Connects the change to each item it is not connected to yet.
     */
    @Override
    public void setRootAffectedItem(Context context, String changeId, List<String> itemIds) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncMatrixChgOperations.setRootAffectedItem");
        Collection<String> existing = getRootAffectedItems(context, changeId);
        RelationshipType affectedItemRel = new RelationshipType(getAffectedItemRelationship());
        BusinessObject change = new BusinessObject(changeId);
        change.open(context);
        try {
            for (String itemId : itemIds) {
                BusinessObject item = new BusinessObject(itemId);
                if (!existing.contains(item.getObjectId(context))) {
                    change.connect(context, affectedItemRel, true, item);
                    existing.add(item.getObjectId(context));
                }
            }
        } finally {
            change.close(context);
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncMatrixChgOperations.setRootAffectedItem");
    }
}
