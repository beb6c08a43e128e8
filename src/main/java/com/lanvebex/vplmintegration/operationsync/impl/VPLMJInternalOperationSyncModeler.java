/*
 * Routes synchronisation calls for objects and relationships, given by id, to one of two handlers,
 * choosing per id from the collaboration direction reported for that object or connection. Object
 * and relationship operations share one path: resolve the parameter object and reporter, sort ids
 * into a map keyed by the direction flag, then call the operation's handler method once per side
 * with that side's ids. Replace works entry by entry, and removal skips the split and calls a
 * static handler method for each id. Trace lines mark where each operation starts and ends.
 */
package com.lanvebex.vplmintegration.operationsync.impl;

import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Splits the ids of each operation by the side their sources are on and hands them to the handler
 * of that side: sources on the enterprise side to the ENG handler, sources on the design side to
 * the VPM handler.
 */
public class VPLMJInternalOperationSyncModeler implements IVPLMJInternalOperationSyncModeler
{
    /**
     * Type and name of the parameter object that is looked up when a caller passes no parameter
     * object; see getParamObject.
     */
    private static final String PARAM_OBJECT_TYPE = "VPLMInteg-SynchParameters";
    private static final String PARAM_OBJECT_NAME = "vplm";

    /**
     * One operation applied by a handler to the ids of its side.
     */
    private interface Operation
    {
        /**
         * Receives the handler built for one side and only the ids sorted to that side, so each
         * public method supplies just its handler call while runOnObjects and runOnConnections
         * share the grouping code.
         */
        void apply(VPLMJIntegOpSynchHandler handler, List<String> physicalIds) throws VPLMIntegException;
    }

    @Override
    public void operationSynchObjectCreate(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        // Object operations take their side from the object's direction; the operation name is
        // used only in the trace lines.
        runOnObjects(context, "CREATE_OBJECT", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.createObjects(ids);
            }
        });
    }

    @Override
    public void operationSynchObjectClone(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        runOnObjects(context, "CLONE_OBJECT", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.cloneObjects(ids);
            }
        });
    }

    @Override
    public void operationSynchObjectMinorRevise(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        // The minor revise entry point maps to the handler's moveToBestSoFarMinor rather than to a
        // revise method.
        runOnObjects(context, "MOVE_TO_BSF_MINOR_OPERATION", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.moveToBestSoFarMinor(ids);
            }
        });
    }

    @Override
    public void operationSynchObjectRevise(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        runOnObjects(context, "REVISE_OBJECT", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.reviseObjects(ids);
            }
        });
    }

    @Override
    public void operationSynchObjectGenericModifyObject(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        runOnObjects(context, "MODIFY_OBJECT", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.modifyObjects(ids);
            }
        });
    }

    @Override
    public void operationSynchNavRelAdd(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        // Relationship operations take their side from the connection's direction through
        // isConnectionSourceWeb.
        runOnConnections(context, "ADD_REL", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.addConnections(ids);
            }
        });
    }

    @Override
    public void operationSynchNavRelGenericModify(Context context, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        runOnConnections(context, "MODIFY_REL", physicalIds, paramObject, reporter, new Operation() {
            @Override
            public void apply(VPLMJIntegOpSynchHandler handler, List<String> ids) throws VPLMIntegException
            {
                handler.modifyConnections(ids);
            }
        });
    }

    @Override
    public void operationSynchNavRelReplace(Context context, Map<String, String> relationshipIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJInternalOperationSyncModeler REPLACE_REL " + relationshipIds);
        // Parameters and reporter are resolved once and shared by every entry's handler.
        MDCollabParamObject params = getParamObject(context, paramObject);
        VPLMIntegrationReporter report = getReporter(context, reporter);
        for (Map.Entry<String, String> entry : relationshipIds.entrySet())
        {
            // The map key is the relationship whose direction decides the handler; the value is
            // only passed on as the second argument.
            boolean sourceWeb = isConnectionSourceWeb(context, params, entry.getKey());
            // Unlike the grouped operations, a new handler is built for each entry and called with
            // one pair, so N entries give N handler instances; a null value is passed as an empty
            // string.
            getHandler(context, params, report, sourceWeb).replaceConnections(entry.getKey(),
                    null == entry.getValue() ? "" : entry.getValue());
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMJInternalOperationSyncModeler REPLACE_REL");
    }

    @Override
    public void operationSynchNavRelsRemove(Context context, Map<String, List<String>> relationshipIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJInternalOperationSyncModeler DEL_REL " + relationshipIds);
        // No parameter object is resolved here, because removal does not look at direction and
        // needs only the reporter.
        VPLMIntegrationReporter report = getReporter(context, reporter);
        // The map keys are ignored; every id in every value list is removed one at a time, in the
        // map's iteration order, with no splitting by side.
        for (List<String> ids : relationshipIds.values())
        {
            for (String id : ids)
            {
                VPLMJIntegOpSynchHandler.removeConnection(context, report, id);
            }
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMJInternalOperationSyncModeler DEL_REL");
    }

    // ------------------------------------------------------------------------------------------

    private void runOnObjects(Context context, String operationName, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter, Operation operation)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJInternalOperationSyncModeler " + operationName + " " + physicalIds);
        // Resolved before the loop because the direction lookup for each id needs it.
        MDCollabParamObject params = getParamObject(context, paramObject);
        // A LinkedHashMap keeps sides in the order they first appear, so for ids a (true), b
        // (false), c (true) the map is {true=[a, c], false=[b]} and the ENG handler runs on [a, c]
        // before the VPM handler runs on [b]; ids keep their input order within a side.
        Map<Boolean, List<String>> idsBySide = new LinkedHashMap<Boolean, List<String>>();
        for (String physicalId : physicalIds)
        {
            // Each id is wrapped as a bus object and converted to its collaboration object only to
            // ask its direction; the operation itself later receives the plain id strings.
            INavBusCollabObject object = VPLMJOperationSyncUtil.getCollabObject(context,
                    new VPLMBusObject(context, physicalId));
            boolean sourceWeb = MdStructuralCollaborationUtility.getDirectionforBO(context, params, object);
            addBySide(idsBySide, sourceWeb, physicalId);
        }
        // On an empty id list the map stays empty and no handler is created, so only the trace
        // lines are written, though the parameter object has already been resolved.
        apply(context, params, getReporter(context, reporter), idsBySide, operation);
        VPLMIntegTraceUtil.trace(context, "<< VPLMJInternalOperationSyncModeler " + operationName);
    }

    private void runOnConnections(Context context, String operationName, List<String> physicalIds,
            MDCollabParamObject paramObject, VPLMIntegrationReporter reporter, Operation operation)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJInternalOperationSyncModeler " + operationName + " " + physicalIds);
        MDCollabParamObject params = getParamObject(context, paramObject);
        Map<Boolean, List<String>> idsBySide = new LinkedHashMap<Boolean, List<String>>();
        for (String physicalId : physicalIds)
        {
            // Same grouping as runOnObjects, but the direction comes from the connection view of
            // the id.
            addBySide(idsBySide, isConnectionSourceWeb(context, params, physicalId), physicalId);
        }
        apply(context, params, getReporter(context, reporter), idsBySide, operation);
        VPLMIntegTraceUtil.trace(context, "<< VPLMJInternalOperationSyncModeler " + operationName);
    }

    /**
     * Looks the id up as a connection and returns its direction flag; in getHandler true selects
     * the ENG handler and false the VPM handler.
     */
    private boolean isConnectionSourceWeb(Context context, MDCollabParamObject params, String physicalId)
            throws VPLMIntegException
    {
        INavBusCollabConnection connection = VPLMJOperationSyncUtil.getCollabConnection(context,
                new VPLMBusConnection(context, physicalId));
        return MdStructuralCollaborationUtility.getDirectionforRel(context, params, connection);
    }

    private static void addBySide(Map<Boolean, List<String>> idsBySide, boolean sourceWeb, String physicalId)
    {
        // Boolean keys limit the map to at most two entries, one per side.
        List<String> ids = idsBySide.get(Boolean.valueOf(sourceWeb));
        if (null == ids)
        {
            ids = new ArrayList<String>();
            // The list is created lazily, so a side with no ids never gets an entry and its
            // handler is never built.
            idsBySide.put(Boolean.valueOf(sourceWeb), ids);
        }
        ids.add(physicalId);
    }

    private void apply(Context context, MDCollabParamObject params, VPLMIntegrationReporter reporter,
            Map<Boolean, List<String>> idsBySide, Operation operation) throws VPLMIntegException
    {
        // At most two iterations; if the operation throws on the first side, the second side is
        // not processed and the exception propagates to the caller.
        for (Map.Entry<Boolean, List<String>> entry : idsBySide.entrySet())
        {
            // A fresh handler is built for each side on every call; no handler is kept between
            // calls.
            operation.apply(getHandler(context, params, reporter, entry.getKey().booleanValue()), entry.getValue());
        }
    }

    private static VPLMJIntegOpSynchHandler getHandler(Context context, MDCollabParamObject params,
            VPLMIntegrationReporter reporter, boolean sourceWeb)
    {
        // Both handler types take the same context, parameters and reporter; only the flag decides
        // which one is built.
        if (sourceWeb)
        {
            return new VPLMJIntegENGOpSynchHandler(context, params, reporter);
        }
        return new VPLMJIntegVPMOpSynchHandler(context, params, reporter);
    }

    private static MDCollabParamObject getParamObject(Context context, MDCollabParamObject paramObject)
            throws VPLMIntegException
    {
        // A caller-supplied parameter object wins; otherwise the instance with the fixed type and
        // name above is fetched again on every call.
        return null != paramObject ? paramObject
                : MDCollabParamObject.getInstance(context, PARAM_OBJECT_TYPE, PARAM_OBJECT_NAME);
    }

    private static VPLMIntegrationReporter getReporter(Context context, VPLMIntegrationReporter reporter)
    {
        // Falls back to the reporter obtained from the collaboration factory for this context when
        // none is passed.
        return null != reporter ? reporter : MdNavBusCollabFactory.getReporter(context);
    }
}
