/*
 * Specializes the base operation synchronization handler for design-side sources. It supplies the
 * message keys, records how a part clone links to its original, and creates part connections whose
 * Quantity tracks the design instances. The context, parameter object and reporter come from the
 * base class and are shared by every overridden method. addCounterpartConnections adds quantity
 * for new occurrences, while updateMultiplicity recomputes it from the collaboration edges; both
 * scale by getMultiplier and write through setQuantity. The static syncPostProcessingLWC works
 * without an instance and copies differing mapped attributes from each design object onto its
 * part.
 */
package com.lanvebex.vplmintegration.operationsync.impl.VPM;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.operationsync.impl.VPLMJIntegOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Operations whose sources are on the design side (VPM references and instances): the
 * counterparts are parts and EBOM connections. The instances of one child under one parent share
 * one part connection whose quantity counts them, unless the unconfigured BOM mode keeps one part
 * connection per instance.
 */
public class VPLMJIntegVPMOpSynchHandler extends VPLMJIntegOpSynchHandler
{
    /**
     * Relationship type linking an original part to its clone; connect uses it with the original
     * as the from side.
     */
    private static final String RELATIONSHIP_DERIVED = "Derived";

    public VPLMJIntegVPMOpSynchHandler(Context context, MDCollabParamObject paramObject,
            VPLMIntegrationReporter reporter)
    {
        super(context, paramObject, reporter);
    }

    /**
     * After the configuration is processed, brings each part in line with the design object it is
     * collaborated with: the mapped attributes whose values differ are written on the part.
     *
     * @param partToDesign part to the design object it is collaborated with
     * @param operatnSyncDataTable configuration data of the collaboration; it also receives the
     *            report messages
     */
    public static void syncPostProcessingLWC(Context context, MDCollabParamObject paramObject,
            Map<INavBusCollabObject, INavBusCollabObject> partToDesign, Map<Object, Object> operatnSyncDataTable)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJIntegVPMOpSynchHandler.syncPostProcessingLWC");
        VPLMIntegrationReporter reporter = MdNavBusCollabFactory.getReporter(context);
        for (Map.Entry<INavBusCollabObject, INavBusCollabObject> pair : partToDesign.entrySet())
        {
            // A pair with a missing part or design object is skipped rather than stopping the
            // whole pass.
            if (null == pair.getKey() || null == pair.getValue())
            {
                continue;
            }
            // Marks the design object as the current root on the reporter before this pair's
            // attributes are compared.
            setCurrentRoot(context, reporter, pair.getValue());
            // Both sides are reopened from their physical ids, so attributes are read and written
            // on the database objects rather than on the collaboration nodes.
            VPLMBusObject part = new VPLMBusObject(context, pair.getKey().getOxid().getPhysicalid());
            VPLMBusObject design = new VPLMBusObject(context, pair.getValue().getOxid().getPhysicalid());

            Set<String> interfacesToApply = new HashSet<String>();
            Map<String, String> toUpdate = MdCollabVPMUtil.getAllAttributesToUpdateAndValuesLWC(context, paramObject,
                    design, part.getBasicTypeName(), part, interfacesToApply);
            // Sorting the names gives a fixed write order and a fixed list in the report, e.g.
            // [Description, Weight].
            List<String> updated = new ArrayList<String>(toUpdate.keySet());
            Collections.sort(updated);
            for (String attribute : updated)
            {
                String value = toUpdate.get(attribute);
                // Names starting with $$ denote system attributes, which are written through the
                // mapping helper instead of a plain attribute write.
                if (attribute.startsWith("$$"))
                {
                    MdCollabAttributeMapInfo.setSystemAttributeValue(context, part, attribute, value);
                }
                else
                {
                    part.setAttributeValue(attribute, value);
                }
            }
            // A message is added only when at least one attribute changed, and it names the part
            // and the sorted list.
            if (!updated.isEmpty())
            {
                reporter.addMessageToReport(context, operatnSyncDataTable, RESOURCE,
                        "emxVPLMSynchro.Success.M1AttrUpdate", new Object[] { part, updated.toString() });
            }
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMJIntegVPMOpSynchHandler.syncPostProcessingLWC");
    }

    @Override
    protected boolean isSourceWeb()
    {
        return false;
    }

    /**
     * A part clone hangs under its original through a Derived connection.
     */
    @Override
    protected void recordCloneOrigin(VPLMBusObject clone, VPLMBusObject original) throws VPLMIntegException
    {
        // With the original as the from side, the original's outgoing Derived connections lead to
        // its clones.
        VPLMJOperationSyncUtil.connect(context, RELATIONSHIP_DERIVED, original, clone);
    }

    @Override
    protected String getObjectCreatedMessage()
    {
        return "emxVPLMSynchro.Success.M1BOCreated";
    }

    @Override
    protected String getRevisionCreatedMessage()
    {
        return "emxVPLMSynchro.Success.M1RevisionCreated";
    }

    @Override
    protected String getCloneCreatedMessage()
    {
        // A clone is reported with the same message as a plain object creation.
        return "emxVPLMSynchro.Success.M1BOCreated";
    }

    @Override
    protected String getAttributesUpdatedMessage()
    {
        return "emxVPLMSynchro.Success.M1AttrUpdate";
    }

    @Override
    protected String getConnectionCreatedMessage()
    {
        return "emxVPLMSynchro.Success.M1BOMAdd";
    }

    @Override
    protected String getConnectionUpdatedMessage()
    {
        return "emxVPLMSynchro.Success.BOMNavRelAttrUpdate";
    }

    /**
     * In unconfigured BOM mode, one new part connection per occurrence. Otherwise the part
     * connection already going from the parent to the child is reused (or one is created) and its
     * quantity grows by the occurrences, each counted with the multiplier of the phantoms between.
     */
    @Override
    protected List<VPLMBusConnection> addCounterpartConnections(VPLMBusConnection source,
            INavBusCollabConnection sourceCollab, VPLMBusObject parentCounterpart, VPLMBusObject childCounterpart,
            int occurrences) throws VPLMIntegException
    {
        // The part relationship type is the mapping of the design connection's type. An unmapped
        // type stops the operation with a TypeNotMapped message.
        String partRelType = paramObject.getMappedTypeForRel(context, source.getBasicTypeName(), false);
        if (null == partRelType || partRelType.isEmpty())
        {
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, RESOURCE,
                    "emxVPLMSynchro.Failed.TypeNotMapped", new Object[] { source.getBasicTypeName() }));
        }
        // Computed once and applied to every occurrence in both modes.
        int multiplier = getMultiplier(sourceCollab, parentCounterpart);
        List<VPLMBusConnection> result = new ArrayList<VPLMBusConnection>();

        // Each occurrence gets its own connection whose Quantity is the multiplier alone. For
        // example, 3 occurrences under a phantom with multiplier 2 give three connections of
        // Quantity 2.0, each counted once as created.
        if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context))
        {
            for (int i = 0; i < occurrences; i++)
            {
                VPLMBusConnection partConnection = VPLMJOperationSyncUtil.connect(context, partRelType,
                        parentCounterpart, childCounterpart);
                setQuantity(partConnection, multiplier);
                report(getConnectionCreatedMessage(), childCounterpart);
                reporter.setSyncCounters("Relationship created", partRelType, 1);
                result.add(partConnection);
            }
            return result;
        }

        // When several connections already link this parent and child, only the first one is used.
        List<VPLMBusConnection> existing = getConnections(partRelType, parentCounterpart, childCounterpart);
        if (existing.isEmpty())
        {
            VPLMBusConnection partConnection = VPLMJOperationSyncUtil.connect(context, partRelType, parentCounterpart,
                    childCounterpart);
            // A new connection starts at occurrences times multiplier, e.g. 2 occurrences with
            // multiplier 3 give Quantity 6.0.
            setQuantity(partConnection, occurrences * multiplier);
            report(getConnectionCreatedMessage(), childCounterpart);
            reporter.setSyncCounters("Relationship created", partRelType, 1);
            result.add(partConnection);
        }
        else
        {
            VPLMBusConnection partConnection = existing.get(0);
            INavBusCollabConnection partConnectionCollab = VPLMJOperationSyncUtil.getCollabConnection(context,
                    partConnection);
            // If this design connection's edge already targets the part connection, the quantity
            // is left as it is, so repeating the operation does not count the instance twice.
            if (null != sourceCollab.getTargetRels() && sourceCollab.getTargetRels().contains(partConnectionCollab))
            {
                // already counted for this instance
                result.add(partConnection);
                return result;
            }
            // The stored quantity is rounded and then increased, e.g. 4.0 with 1 occurrence and
            // multiplier 2 becomes 6.0. No created-relationship counter is bumped on this path.
            int quantity = readQuantity(partConnection);
            setQuantity(partConnection, quantity + occurrences * multiplier);
            report("emxVPLMSynchro.Success.M1QtyUpdate", partConnection, Integer.valueOf(quantity + occurrences * multiplier));
            result.add(partConnection);
        }
        return result;
    }

    /**
     * Outside unconfigured BOM mode, the quantity of each part connection is the number of design
     * instances it stands for (with the phantom multiplier when the parent is a phantom).
     */
    @Override
    protected void updateMultiplicity(VPLMBusConnection source, INavBusCollabConnection sourceCollab)
            throws VPLMIntegException
    {
        // Nothing is recomputed in unconfigured mode, where each part connection stands for one
        // occurrence, nor when the design connection has no part connections.
        if (VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context) || null == sourceCollab.getTargetRels())
        {
            return;
        }
        for (INavBusCollabConnection partConnectionCollab : new ArrayList<INavBusCollabConnection>(
                sourceCollab.getTargetRels()))
        {
            VPLMBusConnection partConnection = toBusConnection(partConnectionCollab);
            int wanted;
            if (sourceCollab.getNonPhantomParentMultiplierInfo().isEmpty())
            {
                // The wanted quantity is the number of design edges the part connection's edge
                // points to, or 1 when that list is null. For example, three instances sharing one
                // part connection give 3.
                wanted = null == partConnectionCollab.getTargetRels() ? 1 : partConnectionCollab.getTargetRels().size();
            }
            else
            {
                // With phantom parents, that count is scaled by the multiplier matched against the
                // part connection's backside object, e.g. 3 instances with multiplier 2 give 6.
                wanted = (null == partConnectionCollab.getTargetRels() ? 1 : partConnectionCollab.getTargetRels().size())
                        * getMultiplier(sourceCollab, partConnection.getBacksideObject());
            }
            String current = partConnection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
            // The comparison is textual, against the form setQuantity writes: 6 becomes "6.0", so
            // a stored "6" counts as different and is rewritten.
            if (!Double.toString(wanted).equals(current))
            {
                setQuantity(partConnection, wanted);
                report("emxVPLMSynchro.Success.M1QtyUpdate", partConnection, Integer.valueOf(wanted));
            }
        }
    }

    /**
     * How many times the instance counts under the parent counterpart: the multiplier of the
     * non-phantom parent whose counterpart it is, 1 when the instance hangs directly under it.
     */
    private int getMultiplier(INavBusCollabConnection sourceCollab, VPLMBusObject parentCounterpart)
            throws VPLMIntegException
    {
        // Looks through each non-phantom parent's counterparts for one whose physical id matches
        // the parent counterpart; the first match decides.
        for (Map.Entry<INavBusCollabObject, Integer> entry : sourceCollab.getNonPhantomParentMultiplierInfo().entrySet())
        {
            for (INavBusCollabObject counterpart : VPLMJOperationSyncUtil.getCounterparts(entry.getKey()))
            {
                if (parentCounterpart.getIdPhysical().equals(counterpart.getOxid().getPhysicalid()))
                {
                    // A stored multiplier of zero or below counts as 1, so a quantity never drops
                    // to zero through this factor.
                    return Math.max(1, entry.getValue().intValue());
                }
            }
        }
        // No matching non-phantom parent means the instance hangs directly under the parent
        // counterpart.
        return 1;
    }

    /**
     * Reads Quantity as a decimal and rounds it, e.g. "2.6" gives 3. A missing or blank value
     * counts as 0, and unparsable text is rethrown wrapped in a VPLMIntegException.
     */
    private int readQuantity(VPLMBusConnection partConnection) throws VPLMIntegException
    {
        String quantity = partConnection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
        if (null == quantity || quantity.trim().isEmpty())
        {
            return 0;
        }
        try
        {
            return (int) Math.round(Double.parseDouble(quantity.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    private void setQuantity(VPLMBusConnection partConnection, int quantity) throws VPLMIntegException
    {
        // Writing through Double.toString stores 4 as "4.0", which is the form updateMultiplicity
        // compares against.
        partConnection.setAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY, Double.toString(quantity));
    }
}
