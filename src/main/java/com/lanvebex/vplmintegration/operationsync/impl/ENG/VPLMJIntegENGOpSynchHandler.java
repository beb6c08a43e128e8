/*
 * Carries out collaboration operations whose sources are parts and their EBOM connections,
 * building and updating design objects and design instances through the shared steps of the base
 * handler. The overrides set the mapping direction to part-to-design, record a clone's original in
 * its derived-from attribute, and pick the design-side report messages. A part connection's
 * quantity is carried as a count of design instances: adding a connection and changing its
 * quantity both go through createInstances, which maps the connection type to an instance type and
 * reports each new instance. syncPostProcessingLWC is static and uses no handler state; it only
 * needs the part-to-design pairs and the configuration data table.
 */
package com.lanvebex.vplmintegration.operationsync.impl.ENG;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJIntegOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Operations whose sources are on the enterprise side (parts and their EBOM connections): the
 * counterparts are design objects and instances. A part connection with a quantity stands for as
 * many design instances.
 */
public class VPLMJIntegENGOpSynchHandler extends VPLMJIntegOpSynchHandler
{
    public VPLMJIntegENGOpSynchHandler(Context context, MDCollabParamObject paramObject,
            VPLMIntegrationReporter reporter)
    {
        super(context, paramObject, reporter);
    }

    /**
     * After the configuration is processed, pushes the mapped attributes of each part onto its
     * design object once more, so the design side ends with the part's final values.
     *
     * @param partToDesign part to the design object it is collaborated with
     * @param operatnSyncDataTable configuration data of the collaboration; it also receives the
     *            report messages
     */
    public static void syncPostProcessingLWC(Context context, MDCollabParamObject paramObject,
            Map<INavBusCollabObject, INavBusCollabObject> partToDesign, Map<Object, Object> operatnSyncDataTable)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJIntegENGOpSynchHandler.syncPostProcessingLWC");
        // The method is static, so the reporter comes from the factory rather than from the
        // handler's field.
        VPLMIntegrationReporter reporter = MdNavBusCollabFactory.getReporter(context);
        for (Map.Entry<INavBusCollabObject, INavBusCollabObject> pair : partToDesign.entrySet())
        {
            // A pair missing either the part or the design object is skipped silently, with no
            // trace and no report.
            if (null == pair.getKey() || null == pair.getValue())
            {
                continue;
            }
            // Sets the report root first, so the attribute message is filed under the part's first
            // tree root when the structure cache is ready.
            setCurrentRoot(context, reporter, pair.getKey());
            VPLMBusObject part = new VPLMBusObject(context, pair.getKey().getOxid().getPhysicalid());
            VPLMBusObject design = new VPLMBusObject(context, pair.getValue().getOxid().getPhysicalid());
            // Passes true as the side flag, so the part is read as the source, matching
            // isSourceWeb. The returned list holds the changed attribute names; an empty list
            // means nothing is reported.
            List<String> updated = MDCollabMatrixUtil.synchronizeAttributes(context, paramObject, part, null, design,
                    true);
            if (!updated.isEmpty())
            {
                // Passes the configuration data table instead of null, unlike report(), so the
                // message lands in that table.
                reporter.addMessageToReport(context, operatnSyncDataTable, RESOURCE,
                        "emxVPLMSynchro.Success.VPLMAttrUpdate", new Object[] { design, updated.toString() });
            }
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMJIntegENGOpSynchHandler.syncPostProcessingLWC");
    }

    @Override
    protected boolean isSourceWeb()
    {
        // Returning true makes the base class link each part to its design object and read the
        // type and attribute mappings from the part side.
        return true;
    }

    /**
     * A design clone names its original in its derived-from attribute.
     */
    @Override
    protected void recordCloneOrigin(VPLMBusObject clone, VPLMBusObject original) throws VPLMIntegException
    {
        // The base class calls this on the new clone before linking it to its source, passing the
        // original's design counterpart.
        clone.setAttributeValue(IRPCNaming.ATTRIB_V_DERIVED_FROM, original.getIdPhysical());
    }

    @Override
    protected String getObjectCreatedMessage()
    {
        return "emxVPLMSynchro.Success.VPLMRefCreated";
    }

    @Override
    protected String getRevisionCreatedMessage()
    {
        return "emxVPLMSynchro.Success.VPLMRevisionCreated";
    }

    @Override
    protected String getCloneCreatedMessage()
    {
        return "emxVPLMSynchro.Success.VPLMCloneCreated";
    }

    @Override
    protected String getAttributesUpdatedMessage()
    {
        return "emxVPLMSynchro.Success.VPLMAttrUpdate";
    }

    @Override
    protected String getConnectionCreatedMessage()
    {
        return "emxVPLMSynchro.Success.VPLMInstCreated";
    }

    @Override
    protected String getConnectionUpdatedMessage()
    {
        return "emxVPLMSynchro.Success.VPLMInstAttrUpdate";
    }

    /**
     * Creates the design instances of the part connection: one per missing occurrence, and, for a
     * connection not yet collaborated, as many as its quantity.
     */
    @Override
    protected List<VPLMBusConnection> addCounterpartConnections(VPLMBusConnection source,
            INavBusCollabConnection sourceCollab, VPLMBusObject parentCounterpart, VPLMBusObject childCounterpart,
            int occurrences) throws VPLMIntegException
    {
        // Example: ADD_REL lists a connection once (occurrences 1) and its quantity is 3. With no
        // target rels yet, toCreate is max(1, 3) = 3; if target rels already exist, only 1
        // instance is created.
        int toCreate = occurrences;
        if (null == sourceCollab.getTargetRels() || sourceCollab.getTargetRels().isEmpty())
        {
            toCreate = Math.max(occurrences, VPLMJOperationSyncUtil.getInstanceCount(context, source));
        }
        return createInstances(source, parentCounterpart, childCounterpart, toCreate);
    }

    private List<VPLMBusConnection> createInstances(VPLMBusConnection source, VPLMBusObject parentCounterpart,
            VPLMBusObject childCounterpart, int count) throws VPLMIntegException
    {
        // Resolving the instance type before the loop means an unmapped type throws before any
        // instance is created.
        String instanceType = getInstanceType(source);
        // A count of zero yields an empty list, and nothing is connected or reported.
        List<VPLMBusConnection> created = new ArrayList<VPLMBusConnection>(count);
        for (int i = 0; i < count; i++)
        {
            VPLMBusConnection instance = VPLMJOperationSyncUtil.connect(context, instanceType, parentCounterpart,
                    childCounterpart);
            created.add(instance);
            report(getConnectionCreatedMessage(), instance);
            // Each instance is counted on its own, so the counters add up to count.
            reporter.setSyncCounters("Relationship created", instanceType, 1);
        }
        return created;
    }

    private String getInstanceType(VPLMBusConnection source) throws VPLMIntegException
    {
        // A null or empty mapped type is treated as an unmapped type and throws TypeNotMapped.
        String instanceType = paramObject.getMappedTypeForRel(context, source.getBasicTypeName(), true);
        if (null == instanceType || instanceType.isEmpty())
        {
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, RESOURCE,
                    "emxVPLMSynchro.Failed.TypeNotMapped", new Object[] { source.getBasicTypeName() }));
        }
        return instanceType;
    }

    /**
     * The design instances of a part connection number its quantity: missing ones are created
     * under the counterpart of the parent, surplus ones are deleted.
     */
    @Override
    protected void updateMultiplicity(VPLMBusConnection source, INavBusCollabConnection sourceCollab)
            throws VPLMIntegException
    {
        int wanted = VPLMJOperationSyncUtil.getInstanceCount(context, source);
        // Copies the filtered target rels into a list, so the index-based removal below walks a
        // fixed snapshot.
        List<INavBusCollabConnection> current = new ArrayList<INavBusCollabConnection>(
                sourceCollab.getFilteredTargetRels(context));
        if (wanted > current.size())
        {
            // Only the first counterpart of each end is used; if either end has none, the counts
            // stay as they are.
            INavBusCollabObject parentCounterpart = VPLMJOperationSyncUtil.getFirstCounterpart(collabEnd(sourceCollab, true));
            INavBusCollabObject childCounterpart = VPLMJOperationSyncUtil.getFirstCounterpart(collabEnd(sourceCollab, false));
            if (null == parentCounterpart || null == childCounterpart)
            {
                VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: ends of " + sourceCollab
                        + " have no counterpart, quantity not synchronized");
                return;
            }
            // Example: quantity 4 with 2 current instances creates 2 more. Each new instance goes
            // through linkConnections, so it gets the mapping relationship, its attributes and its
            // cache entry.
            for (VPLMBusConnection instance : createInstances(source, toBusObject(parentCounterpart),
                    toBusObject(childCounterpart), wanted - current.size()))
            {
                linkConnections(source, sourceCollab, instance);
            }
        }
        else if (wanted < current.size())
        {
            // Example: quantity 1 with 3 current instances removes indices 2 and then 1, keeping
            // the first instance. The loop walks down from the end of the list.
            for (int i = current.size() - 1; i >= wanted; i--)
            {
                // removeConnection takes the instance out of the collaboration tree, or out of its
                // partners' target rels, before deleting it and reporting.
                removeConnection(context, reporter, current.get(i).getOxid().getPhysicalid());
            }
        }
    }

}
