package com.lanvebex.vplmintegration.operationsync.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Carries out, on the other side of the mapping, the operations planned by the collaboration
 * analyzers. Every operation takes the physical ids of the source-side objects or connections.
 * The mapping parameters and the reporter may be null: the default parameter object
 * (VPLMInteg-SynchParameters / vplm) and the reporter of the collaboration are then used.
 */
public interface IVPLMJInternalOperationSyncModeler
{
    /**
     * Creates the counterpart of each object, links it through the mapping relationship and
     * synchronizes the mapped attributes.
     */
    public void operationSynchObjectCreate(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Creates the counterpart of each clone as a clone of the counterpart of its original.
     */
    public void operationSynchObjectClone(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Moves the mapping link of each object from its collaborated minor revision to its best so
     * far minor revision.
     */
    public void operationSynchObjectMinorRevise(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Creates the counterpart of each revision as the next revision of the counterpart of its
     * previous revision.
     */
    public void operationSynchObjectRevise(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Pushes the mapped attributes of each object onto its counterparts; an object without
     * counterpart is linked to the one its collaborated children point to.
     */
    public void operationSynchObjectGenericModifyObject(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Creates the counterpart of each connection between the counterparts of its ends.
     */
    public void operationSynchNavRelAdd(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Pushes the mapped attributes and the quantity of each connection onto its counterparts.
     */
    public void operationSynchNavRelGenericModify(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Reconnects, for each connection (key), the listed connections (comma-separated physical
     * ids; the key itself stands for its own counterparts) to the counterpart of its child.
     */
    public void operationSynchNavRelReplace(Context context, Map<String, String> relationshipIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;

    /**
     * Deletes the listed connections (physical ids grouped by operation name).
     */
    public void operationSynchNavRelsRemove(Context context, Map<String, List<String>> relationshipIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException;
}
