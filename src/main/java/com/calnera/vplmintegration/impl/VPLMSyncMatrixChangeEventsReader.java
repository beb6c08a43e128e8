package com.calnera.vplmintegration.impl;

import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncChangeEventsReader;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Change events of an enterprise change: the structure connections below its root affected items
 * (the navigation relationship of each item's type in the mapping parameters) that are visible on
 * the design side and were created or modified since the last synchronization.
 */
public class VPLMSyncMatrixChangeEventsReader implements IVPLMSyncChangeEventsReader {

    @Override
    public List extract(Context context, PLMCoreModelerSession session, IVPLMSyncMappingUtility mappingUtility, String changeId,
            Date since) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncMatrixChangeEventsReader.extract " + changeId + " since " + since);
        VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        List<VPLMSyncChangeEvent> events = new ArrayList<VPLMSyncChangeEvent>();
        for (String itemId : new VPLMSyncMatrixChgOperations().getRootAffectedItems(context, changeId)) {
            BusinessObject item = new BusinessObject(itemId);
            item.open(context);
            try {
                String navigationRel = paramObject.getNavigationRelation(context, item.getTypeName());
                // An item type without a navigation relationship has no structure to follow.
                if (navigationRel == null) {
                    continue;
                }
                for (Relationship relationship : item.getFromRelationship(context)) {
                    if (!navigationRel.equals(relationship.getTypeName())
                            || !VPLMSyncChangeEventsSupport.isVisible(context, mappingUtility, relationship)) {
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
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncMatrixChangeEventsReader.extract " + events);
        return events;
    }
}
