package com.calnera.vplmintegration.impl;

import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncChangeEventsReader;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Change events of a design (VPM) change: the instances below its root affected items that were
 * created or modified since the last synchronization. The change may be given by the id of its
 * design object or by the id of the enterprise change mapped to it.
 */
public class VPLMSyncVPLMChangeEventsReader implements IVPLMSyncChangeEventsReader {

    @Override
    public List extract(Context context, PLMCoreModelerSession session, IVPLMSyncMappingUtility mappingUtility, String changeId,
            Date since) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncVPLMChangeEventsReader.extract " + changeId + " since " + since);
        List<VPLMSyncChangeEvent> events = new ArrayList<VPLMSyncChangeEvent>();
        BusinessObject change = new BusinessObject(changeId);
        change.open(context);
        String changeType = change.getTypeName();
        change.close(context);
        // An enterprise change is read through the design change mapped to it.
        if (!IRPCNaming.isVPLMType(context, changeType)) {
            change = mappingUtility == null ? null : mappingUtility.getMappedObject(context, change);
            if (change == null) {
                VPLMIntegTraceUtil.trace(context, "<< VPLMSyncVPLMChangeEventsReader.extract: no design change");
                return events;
            }
        }
        for (String itemId : new VPLMSyncVPLMChgOperations().getRootAffectedItems(context, change.getObjectId(context))) {
            String id = itemId.startsWith("PLMIDv") ? VPMUtil.getUIDfromPLMID(itemId) : itemId;
            BusinessObject item = new BusinessObject(id);
            item.open(context);
            try {
                for (Relationship relationship : item.getFromRelationship(context)) {
                    if (!IRPCNaming.isRelVPLMType(context, relationship.getTypeName())) {
                        continue;
                    }
                    VPLMSyncChangeEvent event = VPLMSyncChangeEventsSupport.eventSince(context, relationship, since);
                    if (event != null) {
                        events.add(event);
                    }
                }
            } finally {
                item.close(context);
            }
        }
        VPLMSyncChangeEventsSupport.sort(events);
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncVPLMChangeEventsReader.extract " + events);
        return events;
    }
}
