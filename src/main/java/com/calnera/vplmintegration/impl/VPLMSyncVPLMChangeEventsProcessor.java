/*
 * Turns structure change events into mappings between an enterprise connection and a design
 * instance, and creates the instance when no mapping exists yet. For each event, the mapping
 * utility is first asked for an existing mapped connection. Failing that, both ends of the
 * connection are resolved to mapped objects, and their design references are loaded in the modeler
 * session and instantiated one under the other. The synchronization parameter object is read at
 * most once per call and shared by every instantiation in that call.
 */
package com.calnera.vplmintegration.impl;

import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncChangeEventsProcessor;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.itf.VPLMSyncEntityMapping;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Applies enterprise change events on the design side: a structure connection that already has
 * its design instance is mapped to it; one that has none gets a new instance of the design
 * reference of its child in the design reference of its parent. Connections whose ends have no
 * design reference are left out (their parts are synchronized first).
 */
public class VPLMSyncVPLMChangeEventsProcessor implements IVPLMSyncChangeEventsProcessor {

    @Override
    public List<VPLMSyncEntityMapping> process(Context context, PLMCoreModelerSession session,
            IVPLMSyncMappingUtility mappingUtility, List events) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncVPLMChangeEventsProcessor.process");
        List<VPLMSyncEntityMapping> mappings = new ArrayList<VPLMSyncEntityMapping>();
        VPLMIntegParamObject paramObject = null;
        for (Object eventObject : events) {
            // Entries of any other class in the raw list are skipped silently, so a list with no
            // change events yields an empty result.
            if (!(eventObject instanceof VPLMSyncChangeEvent)) {
                continue;
            }
            Relationship source = ((VPLMSyncChangeEvent) eventObject).getRelationship();
            Relationship mapped = mappingUtility.getMappedRelationship(context, source);
            if (mapped != null) {
                // The false flag marks a reused connection; instances created further down are
                // recorded with true.
                mappings.add(new VPLMSyncEntityMapping(source, mapped, false));
                continue;
            }
            // The connection is opened only to read its ends, and the finally block closes it even
            // when a mapping lookup throws.
            source.open(context);
            BusinessObject parent;
            BusinessObject child;
            try {
                parent = mappingUtility.getMappedObject(context, source.getFrom());
                child = mappingUtility.getMappedObject(context, source.getTo());
            } finally {
                source.close(context);
            }
            // When either end has no mapped object, no mapping is recorded for this event.
            if (parent == null || child == null) {
                VPLMIntegTraceUtil.trace(context, "VPLMSyncVPLMChangeEventsProcessor.process: no design reference at an end of "
                        + source.getName() + ", left out");
                continue;
            }
            // Loaded lazily, so a call where every event is already mapped or left out never reads
            // the parameters.
            if (paramObject == null) {
                paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
            }
            PLMxReferenceEntity parentReference = VPMUtil.loadVPLMReference(context, session, parent);
            PLMxReferenceEntity childReference = VPMUtil.loadVPLMReference(context, session, child);
            PLMxRefInstanceEntity instance = VPMUtil.instantiateVPLMReference(context, session, paramObject, source,
                    parentReference, childReference, "", new Hashtable<String, String>(), new Hashtable());
            // The new instance is wrapped as a Relationship through the UID of its entity.
            mappings.add(new VPLMSyncEntityMapping(source, new Relationship(VPMUtil.getUIDfromEntity(instance)), true));
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncVPLMChangeEventsProcessor.process " + mappings.size() + " mapping(s)");
        return mappings;
    }
}
