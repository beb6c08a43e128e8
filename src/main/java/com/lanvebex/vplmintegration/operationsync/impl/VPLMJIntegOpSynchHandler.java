package com.lanvebex.vplmintegration.operationsync.impl;

import com.lanvebex.i3dxcollaboration.navbuscollab.MdCollabNavBusTree;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.revision.MDCollabRevisionSyncAdapterVPMOnOff;
import com.calnera.vplmintegration.util.MDCollabIntegrationUtilities;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.util.MatrixException;

/**
 * Carries out the collaboration operations for the sources of one side of the mapping, on the
 * other side. The enterprise (parts) side and the design (VPM) side differ only where the
 * subclasses say so: the direction of the mapping links, the way a clone records its original,
 * how connection multiplicity is carried, and the messages reported.
 *
 * Every object created or linked is also recorded in the collaboration cache (target nodes and
 * target relationships), which the post-processing reads.
 */
public abstract class VPLMJIntegOpSynchHandler
{
    protected static final String RESOURCE = "emxVPLMSynchroStringResource";

    protected final Context                 context;
    protected final MDCollabParamObject     paramObject;
    protected final VPLMIntegrationReporter reporter;

    protected VPLMJIntegOpSynchHandler(Context context, MDCollabParamObject paramObject,
            VPLMIntegrationReporter reporter)
    {
        this.context = context;
        this.paramObject = paramObject;
        this.reporter = reporter;
    }

    // ------------------------------------------------------------------------------------------
    // What differs between the two sides
    // ------------------------------------------------------------------------------------------

    /**
     * True when the sources are on the enterprise side (parts, EBOM), false on the design side.
     */
    protected abstract boolean isSourceWeb();

    /**
     * Records on the new clone which object it was cloned from (the counterpart of the original).
     */
    protected abstract void recordCloneOrigin(VPLMBusObject clone, VPLMBusObject original) throws VPLMIntegException;

    /**
     * Message key reported for a created counterpart.
     */
    protected abstract String getObjectCreatedMessage();

    /**
     * Message key reported for a created revision.
     */
    protected abstract String getRevisionCreatedMessage();

    /**
     * Message key reported for a created clone.
     */
    protected abstract String getCloneCreatedMessage();

    /**
     * Message key reported when attributes of a counterpart are updated.
     */
    protected abstract String getAttributesUpdatedMessage();

    /**
     * Message key reported for a created counterpart connection.
     */
    protected abstract String getConnectionCreatedMessage();

    /**
     * Message key reported when attributes of a counterpart connection are updated.
     */
    protected abstract String getConnectionUpdatedMessage();

    /**
     * Adds what a new source connection stands for on the other side under one parent
     * counterpart. Returns the counterpart connections it created or reused.
     */
    protected abstract List<VPLMBusConnection> addCounterpartConnections(VPLMBusConnection source,
            INavBusCollabConnection sourceCollab, VPLMBusObject parentCounterpart, VPLMBusObject childCounterpart,
            int occurrences) throws VPLMIntegException;

    /**
     * Brings the multiplicity of the counterparts of a connection in line with the source.
     */
    protected abstract void updateMultiplicity(VPLMBusConnection source, INavBusCollabConnection sourceCollab)
            throws VPLMIntegException;

    // ------------------------------------------------------------------------------------------
    // Objects
    // ------------------------------------------------------------------------------------------

    /**
     * CREATE_OBJECT: a new counterpart per source, linked and with the mapped attributes.
     */
    public void createObjects(List<String> physicalIds) throws VPLMIntegException
    {
        for (String physicalId : physicalIds)
        {
            VPLMBusObject source = new VPLMBusObject(context, physicalId);
            INavBusCollabObject sourceCollab = VPLMJOperationSyncUtil.getCollabObject(context, source);
            setCurrentRoot(context, reporter, sourceCollab);
            if (!VPLMJOperationSyncUtil.getCounterparts(sourceCollab).isEmpty())
            {
                VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: " + source + " already has a counterpart, not created again");
                continue;
            }
            VPLMBusObject target = createCounterpart(source, null);
            linkCounterpart(source, sourceCollab, target);
            report(getObjectCreatedMessage(), target);
            reporter.setSyncCounters("Object created", target.getBasicTypeName(), 1);
            reporter.incrNumCreated();
        }
    }

    /**
     * CLONE_OBJECT: the counterpart of each clone is a clone of the counterpart of its original.
     * A clone whose original has no counterpart gets a plain new counterpart.
     */
    public void cloneObjects(List<String> physicalIds) throws VPLMIntegException
    {
        for (String physicalId : physicalIds)
        {
            VPLMBusObject source = new VPLMBusObject(context, physicalId);
            INavBusCollabObject sourceCollab = VPLMJOperationSyncUtil.getCollabObject(context, source);
            setCurrentRoot(context, reporter, sourceCollab);
            INavBusCollabObject original = sourceCollab.getDerivedFrom();
            INavBusCollabObject originalCounterpart = null == original ? null
                    : VPLMJOperationSyncUtil.getFirstCounterpart(original);

            VPLMBusObject target;
            if (null == originalCounterpart)
            {
                target = createCounterpart(source, null);
                linkCounterpart(source, sourceCollab, target);
                report(getObjectCreatedMessage(), target);
            }
            else
            {
                VPLMBusObject originalTarget = toBusObject(originalCounterpart);
                target = createCounterpart(source, originalTarget);
                recordCloneOrigin(target, originalTarget);
                linkCounterpart(source, sourceCollab, target);
                VPLMJOperationSyncUtil.getCollabObject(context, target).setDerivedFrom(originalCounterpart);
                report(getCloneCreatedMessage(), target);
            }
            reporter.setSyncCounters("Object cloned", target.getBasicTypeName(), 1);
            reporter.incrNumCreated();
        }
    }

    /**
     * REVISE_OBJECT: the counterpart of each revision is the next revision of the counterpart of
     * its previous revision (an existing next revision is reused).
     */
    public void reviseObjects(List<String> physicalIds) throws VPLMIntegException
    {
        for (String physicalId : physicalIds)
        {
            VPLMBusObject source = new VPLMBusObject(context, physicalId);
            INavBusCollabObject sourceCollab = VPLMJOperationSyncUtil.getCollabObject(context, source);
            setCurrentRoot(context, reporter, sourceCollab);
            INavBusCollabObject previous = sourceCollab.getPrevRevisionBO();
            INavBusCollabObject previousCounterpart = null == previous ? null
                    : VPLMJOperationSyncUtil.getFirstCounterpart(previous);
            if (null == previousCounterpart)
            {
                throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, RESOURCE,
                        "emxVPLMSynchro.Error.ReviseObject", new Object[] { source }));
            }

            VPLMBusObject previousTarget = toBusObject(previousCounterpart);
            VPLMBusObject target;
            boolean existing;
            try
            {
                BusinessObject previousBO = new BusinessObject(previousTarget.getIdPhysical());
                String nextRevision = previousBO.getNextSequence(context);
                BusinessObject nextBO = new BusinessObject(previousTarget.getSelectableValue("type"),
                        previousTarget.getSelectableValue("name"), nextRevision, previousTarget.getSelectableValue("vault"));
                existing = nextBO.exists(context);
                if (!existing)
                {
                    nextBO = previousBO.revise(context, nextRevision, previousBO.getVault());
                }
                target = new VPLMBusObject(context, nextBO.getObjectId(context));
            }
            catch (MatrixException e)
            {
                throw new VPLMIntegException(e);
            }

            linkCounterpart(source, sourceCollab, target);
            INavBusCollabObject targetCollab = VPLMJOperationSyncUtil.getCollabObject(context, target);
            targetCollab.setPrevRevBO(previousCounterpart);
            previousCounterpart.setNextRevBO(targetCollab);

            if (existing)
            {
                report("emxVPLMSynchro.Success.ExistingBOConnected", target, source);
            }
            else
            {
                report(getRevisionCreatedMessage(), target, target.getSelectableValue("revision"));
                reporter.setSyncCounters("Object revised", target.getBasicTypeName(), 1);
                reporter.incrNumCreated();
            }
        }
    }

    /**
     * MOVE_TO_BSF_MINOR_OPERATION: the mapping link of a design object moves from its
     * collaborated minor revision to its best so far minor revision.
     */
    public void moveToBestSoFarMinor(List<String> physicalIds) throws VPLMIntegException
    {
        for (String physicalId : physicalIds)
        {
            VPLMBusObject object = new VPLMBusObject(context, physicalId);
            setCurrentRoot(context, reporter, VPLMJOperationSyncUtil.getCollabObject(context, object));
            VPLMBusObject partConnected = MDCollabRevisionSyncAdapterVPMOnOff.connectExistingMatrixBOwithBSFVpmMinor(
                    context, null, paramObject, reporter, object);
            VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: minor revision of " + object + " linked to " + partConnected);
        }
    }

    /**
     * MODIFY_OBJECT: the mapped attributes of each source are pushed onto its counterparts. A
     * source without counterpart is linked to the counterpart its collaborated children already
     * hang under, or gets a new one when there is none.
     */
    public void modifyObjects(List<String> physicalIds) throws VPLMIntegException
    {
        for (String physicalId : physicalIds)
        {
            VPLMBusObject source = new VPLMBusObject(context, physicalId);
            INavBusCollabObject sourceCollab = VPLMJOperationSyncUtil.getCollabObject(context, source);
            setCurrentRoot(context, reporter, sourceCollab);
            List<INavBusCollabObject> counterparts = VPLMJOperationSyncUtil.getCounterparts(sourceCollab);

            if (counterparts.isEmpty())
            {
                INavBusCollabObject parentOfChildren = findCounterpartThroughChildren(sourceCollab);
                if (null != parentOfChildren)
                {
                    VPLMBusObject target = toBusObject(parentOfChildren);
                    linkCounterpart(source, sourceCollab, target);
                    report("emxVPLMSynchro.Success.ExistingBOConnected", target, source);
                }
                else
                {
                    VPLMBusObject target = createCounterpart(source, null);
                    linkCounterpart(source, sourceCollab, target);
                    report(getObjectCreatedMessage(), target);
                    reporter.setSyncCounters("Object created", target.getBasicTypeName(), 1);
                    reporter.incrNumCreated();
                }
                continue;
            }

            for (INavBusCollabObject counterpart : counterparts)
            {
                VPLMBusObject target = toBusObject(counterpart);
                List<String> updated = MDCollabMatrixUtil.synchronizeAttributes(context, paramObject, source, null,
                        target, isSourceWeb());
                if (!updated.isEmpty())
                {
                    report(getAttributesUpdatedMessage(), target, updated.toString());
                    reporter.setSyncCounters("Object updated", target.getBasicTypeName(), 1);
                    reporter.incrNumUpdated();
                }
            }
        }
    }

    /**
     * The single object of the other side that the counterpart connections of the source's
     * children start from, or null when there is none or several.
     */
    private INavBusCollabObject findCounterpartThroughChildren(INavBusCollabObject sourceCollab) throws VPLMIntegException
    {
        Set<INavBusCollabObject> candidates = new LinkedHashSet<INavBusCollabObject>();
        try
        {
            for (INavBusConnection child : sourceCollab.listChildren())
            {
                INavBusCollabConnection childCollab = MdNavBusCollabFactory.createNavBusCollabConnection(context, child);
                for (INavBusCollabConnection targetRel : childCollab.getFilteredTargetRels(context))
                {
                    candidates.add(MdNavBusCollabFactory.createNavBusCollabObject(context, targetRel.getFrom()));
                }
            }
        }
        catch (CommonWebException e)
        {
            throw new VPLMIntegException(e);
        }
        if (candidates.size() != 1)
        {
            VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: " + candidates.size()
                    + " parent(s) found through the children of " + sourceCollab);
            return null;
        }
        return candidates.iterator().next();
    }

    /**
     * Creates the counterpart of the source. With a template, the counterpart is a clone of the
     * template (same type and policy); otherwise the mapped type and policy are used. The name is
     * the mapped name ($$Name$$ mapping) or the source's name; the revision is the first of the
     * policy.
     */
    protected VPLMBusObject createCounterpart(VPLMBusObject source, VPLMBusObject template) throws VPLMIntegException
    {
        String sourceType = source.getBasicTypeName();
        String name = getMappedName(source);
        try
        {
            BusinessObject created;
            if (null != template)
            {
                BusinessObject templateBO = new BusinessObject(template.getIdPhysical());
                String firstRevision = new Policy(template.getSelectableValue("policy")).getFirstInSequence(context);
                created = templateBO.clone(context, name, firstRevision, templateBO.getVault());
            }
            else
            {
                Map<String, String> typeInfo = paramObject.getMappedTypeRelationAndPolicy(context, sourceType,
                        isSourceWeb(), source, "");
                String type = typeInfo.get("TYPE_NAME");
                String policy = typeInfo.get("POLICY_NAME");
                if (null == type || type.isEmpty() || null == policy || policy.isEmpty())
                {
                    throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, RESOURCE,
                            "emxVPLMSynchro.Failed.TypeNotMapped", new Object[] { sourceType }));
                }
                String firstRevision = new Policy(policy).getFirstInSequence(context);
                created = new BusinessObject(type, name, firstRevision, source.getSelectableValue("vault"));
                if (created.exists(context))
                {
                    throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, RESOURCE,
                            "emxVPLMSynchro.Failed.VPLMRefExistsInMatrix", new Object[] { type, name, firstRevision }));
                }
                created.create(context, policy);
            }
            VPLMBusObject target = new VPLMBusObject(context, created.getObjectId(context));
            VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: created " + target + " for " + source);
            return target;
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * The name the counterpart of the source gets: the value of the $$Name$$ attribute mapping
     * when there is one, the source's own name otherwise.
     */
    private String getMappedName(VPLMBusObject source) throws VPLMIntegException
    {
        for (MdCollabAttributeMapInfo mapInfo : paramObject.getAttributeMappingForBus(context,
                source.getBasicTypeName(), isSourceWeb()))
        {
            if ("$$Name$$".equals(mapInfo.getToAttributeName()))
            {
                String mappedName = mapInfo.getMappedValue(context, source);
                if (null != mappedName && !mappedName.isEmpty())
                {
                    return mappedName;
                }
            }
        }
        return source.getSelectableValue("name");
    }

    /**
     * Links the source and its counterpart with the mapping relationship (always from the part to
     * the design object), pushes the mapped attributes and records the pair in the cache.
     */
    protected void linkCounterpart(VPLMBusObject source, INavBusCollabObject sourceCollab, VPLMBusObject target)
            throws VPLMIntegException
    {
        String mappingRelationship = paramObject.getMappingRelationForBus(context, source.getBasicTypeName());
        if (null == mappingRelationship || mappingRelationship.isEmpty())
        {
            mappingRelationship = paramObject.getMappedTypeRelationAndPolicy(context, source.getBasicTypeName(),
                    isSourceWeb(), source, "").get("RELATIONSHIP_NAME");
        }
        if (null == mappingRelationship || mappingRelationship.isEmpty())
        {
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, RESOURCE,
                    "emxVPLMSynchro.Failed.TypeNotMapped", new Object[] { source.getBasicTypeName() }));
        }
        if (isSourceWeb())
        {
            MDCollabIntegrationUtilities.addRelationship(context, mappingRelationship, source, target);
        }
        else
        {
            MDCollabIntegrationUtilities.addRelationship(context, mappingRelationship, target, source);
        }

        MDCollabMatrixUtil.synchronizeAttributes(context, paramObject, source, null, target, isSourceWeb());

        INavBusCollabObject targetCollab = VPLMJOperationSyncUtil.getCollabObject(context, target);
        targetCollab.setVisibleToOtherSide(true);
        sourceCollab.setTargetNodes(targetCollab);
    }

    // ------------------------------------------------------------------------------------------
    // Connections
    // ------------------------------------------------------------------------------------------

    /**
     * ADD_REL: the counterpart of each connection between the counterparts of its ends. An id
     * listed several times stands for that many missing instances.
     */
    public void addConnections(List<String> physicalIds) throws VPLMIntegException
    {
        Map<String, Integer> occurrences = new LinkedHashMap<String, Integer>();
        for (String physicalId : physicalIds)
        {
            Integer count = occurrences.get(physicalId);
            occurrences.put(physicalId, null == count ? 1 : count + 1);
        }

        for (Map.Entry<String, Integer> entry : occurrences.entrySet())
        {
            VPLMBusConnection source = new VPLMBusConnection(context, entry.getKey());
            INavBusCollabConnection sourceCollab = VPLMJOperationSyncUtil.getCollabConnection(context, source);
            setCurrentRoot(context, reporter, collabEnd(sourceCollab, true));

            INavBusCollabObject child = collabEnd(sourceCollab, false);
            INavBusCollabObject childCounterpart = VPLMJOperationSyncUtil.getFirstCounterpart(child);
            if (null == childCounterpart)
            {
                VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: child of " + sourceCollab
                        + " has no counterpart, connection not added");
                continue;
            }
            VPLMBusObject childTarget = toBusObject(childCounterpart);

            for (INavBusCollabObject parentCounterpart : getParentCounterparts(sourceCollab))
            {
                List<VPLMBusConnection> targets = addCounterpartConnections(source, sourceCollab,
                        toBusObject(parentCounterpart), childTarget, entry.getValue().intValue());
                for (VPLMBusConnection target : targets)
                {
                    linkConnections(source, sourceCollab, target);
                }
            }
        }
    }

    /**
     * The parents on the other side for a connection: the counterparts of its parent, or, for a
     * parent that has none (a phantom), those of its non-phantom parents.
     */
    private Set<INavBusCollabObject> getParentCounterparts(INavBusCollabConnection sourceCollab) throws VPLMIntegException
    {
        Set<INavBusCollabObject> parents = new LinkedHashSet<INavBusCollabObject>();
        INavBusCollabObject parent = collabEnd(sourceCollab, true);
        INavBusCollabObject direct = VPLMJOperationSyncUtil.getFirstCounterpart(parent);
        if (null != direct)
        {
            parents.add(direct);
        }
        else
        {
            for (INavBusCollabObject nonPhantomParent : sourceCollab.getNonPhantomParentMultiplierInfo().keySet())
            {
                INavBusCollabObject counterpart = VPLMJOperationSyncUtil.getFirstCounterpart(nonPhantomParent);
                if (null != counterpart)
                {
                    parents.add(counterpart);
                }
            }
        }
        if (parents.isEmpty())
        {
            VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: parent of " + sourceCollab + " has no counterpart");
        }
        return parents;
    }

    /**
     * Records a source connection and a counterpart connection as a pair: the relationship that
     * maps connections (from the EBOM side to the design side), the mapped attributes and the
     * cache.
     */
    protected void linkConnections(VPLMBusConnection source, INavBusCollabConnection sourceCollab,
            VPLMBusConnection target) throws VPLMIntegException
    {
        INavBusCollabConnection targetCollab = VPLMJOperationSyncUtil.getCollabConnection(context, target);
        Set<INavBusCollabConnection> alreadyLinked = sourceCollab.getTargetRels();
        if (null == alreadyLinked || !alreadyLinked.contains(targetCollab))
        {
            String mappingRelationship = paramObject.getMappingRelationForRel(context, source.getBasicTypeName(),
                    isSourceWeb());
            if (null != mappingRelationship && !mappingRelationship.isEmpty())
            {
                if (isSourceWeb())
                {
                    MDCollabIntegrationUtilities.addRelToRelasSuperUser(context, mappingRelationship, source, target);
                }
                else
                {
                    MDCollabIntegrationUtilities.addRelToRelasSuperUser(context, mappingRelationship, target, source);
                }
            }
            targetCollab.setIsVisibleToOtherSide(true);
            sourceCollab.setTargetRels(targetCollab);
        }
        synchronizeConnectionAttributes(source, target);
    }

    /**
     * MODIFY_REL: the mapped attributes of each connection are pushed onto its counterparts, and
     * their multiplicity is brought in line with the source.
     */
    public void modifyConnections(List<String> physicalIds) throws VPLMIntegException
    {
        for (String physicalId : new LinkedHashSet<String>(physicalIds))
        {
            VPLMBusConnection source = new VPLMBusConnection(context, physicalId);
            INavBusCollabConnection sourceCollab = VPLMJOperationSyncUtil.getCollabConnection(context, source);
            setCurrentRoot(context, reporter, collabEnd(sourceCollab, true));
            Set<INavBusCollabConnection> targets = sourceCollab.getTargetRels();
            if (null != targets)
            {
                for (INavBusCollabConnection targetCollab : new ArrayList<INavBusCollabConnection>(targets))
                {
                    synchronizeConnectionAttributes(source, toBusConnection(targetCollab));
                }
            }
            if (sourceCollab.isVisibleToOtherSide())
            {
                updateMultiplicity(source, sourceCollab);
            }
        }
    }

    /**
     * Pushes the mapped attributes of the source connection onto the target connection.
     */
    protected void synchronizeConnectionAttributes(VPLMBusConnection source, VPLMBusConnection target)
            throws VPLMIntegException
    {
        List<String> updated = new ArrayList<String>();
        for (MdCollabAttributeMapInfo mapInfo : paramObject.getAttributeMappingForRel(context,
                source.getBasicTypeName(), isSourceWeb()))
        {
            if (mapInfo.updateAttribute(context, source, target))
            {
                updated.add(mapInfo.getToAttributeName());
            }
        }
        if (!updated.isEmpty())
        {
            report(getConnectionUpdatedMessage(), target, updated.toString());
        }
    }

    /**
     * REPLACE_REL: the listed counterpart connections of each source connection are reconnected to
     * the counterpart of the source's child (the one of the same revision when there are several).
     * A listed id equal to the source stands for all its counterpart connections.
     */
    public void replaceConnections(String sourcePhysicalId, String listedIds) throws VPLMIntegException
    {
        VPLMBusConnection source = new VPLMBusConnection(context, sourcePhysicalId);
        INavBusCollabConnection sourceCollab = VPLMJOperationSyncUtil.getCollabConnection(context, source);
        setCurrentRoot(context, reporter, collabEnd(sourceCollab, true));

        Set<INavBusCollabConnection> toReconnect = new LinkedHashSet<INavBusCollabConnection>();
        for (String listedId : listedIds.split(","))
        {
            String id = listedId.trim();
            if (id.isEmpty())
            {
                continue;
            }
            if (id.equals(sourcePhysicalId))
            {
                if (null != sourceCollab.getTargetRels())
                {
                    toReconnect.addAll(sourceCollab.getTargetRels());
                }
            }
            else
            {
                toReconnect.add(VPLMJOperationSyncUtil.getCollabConnection(context, new VPLMBusConnection(context, id)));
            }
        }

        INavBusCollabObject child = collabEnd(sourceCollab, false);
        List<INavBusCollabObject> childCounterparts = VPLMJOperationSyncUtil.getCounterparts(child);
        if (childCounterparts.isEmpty())
        {
            VPLMIntegTraceUtil.trace(context, "OPERATION SYNC: child of " + sourceCollab + " has no counterpart, not replaced");
            return;
        }
        INavBusCollabObject newChild = childCounterparts.get(0);
        for (INavBusCollabObject candidate : childCounterparts)
        {
            if (null != child.getRevisionSequenceNumber()
                    && child.getRevisionSequenceNumber().equals(candidate.getRevisionSequenceNumber()))
            {
                newChild = candidate;
                break;
            }
        }

        VPLMBusObject newChildBus = toBusObject(newChild);
        for (INavBusCollabConnection targetCollab : toReconnect)
        {
            VPLMBusConnection target = toBusConnection(targetCollab);
            if (!newChildBus.equals(target.getForesideObject()))
            {
                target.setForesideEntity(newChildBus);
                try
                {
                    ((INavBusConnectionModeler) targetCollab).setTo(newChild);
                }
                catch (ClassCastException e)
                {
                    throw new VPLMIntegException(e);
                }
                report(getConnectionUpdatedMessage(), target, newChildBus.toString());
                reporter.setSyncCounters("Relationship replaced", target.getBasicTypeName(), 1);
            }
        }
    }

    /**
     * DEL_REL: deletes the connection, after taking it out of the collaboration tree.
     */
    public static void removeConnection(Context context, VPLMIntegrationReporter reporter, String physicalId)
            throws VPLMIntegException
    {
        VPLMBusConnection connection = new VPLMBusConnection(context, physicalId);
        String type = connection.getBasicTypeName();
        String description = connection.toString();

        INavBusCollabConnection collab = VPLMJOperationSyncUtil.getCollabConnection(context, connection);
        setCurrentRoot(context, reporter, MdNavBusCollabFactory.createNavBusCollabObject(context, collab.getFrom()));
        INavBusCollabTree tree = MdNavBusCollabFactory.getNavBusCollabTree(context);
        if (tree instanceof MdCollabNavBusTree && null != tree.getAllEdges()
                && tree.getAllEdges().containsKey(physicalId))
        {
            ((MdCollabNavBusTree) tree).removeEdge(collab);
        }
        else if (null != collab.getTargetRels())
        {
            for (INavBusCollabConnection partner : new HashSet<INavBusCollabConnection>(collab.getTargetRels()))
            {
                partner.getTargetRels().remove(collab);
            }
        }

        VPLMJOperationSyncUtil.deleteConnection(context, connection);
        reporter.addMessageToReport(context, null, RESOURCE,
                isDesignType(context, type) ? "emxVPLMSynchro.Success.VPLMInstDelete" : "emxVPLMSynchro.Success.M1BOMDelete",
                new Object[] { description });
        reporter.setSyncCounters("Relationship deleted", type, 1);
    }

    private static boolean isDesignType(Context context, String relationshipType) throws VPLMIntegException
    {
        return IRPCNaming.isRelVPLMType(context, relationshipType);
    }

    // ------------------------------------------------------------------------------------------
    // Common helpers
    // ------------------------------------------------------------------------------------------

    /**
     * The collaboration node at one end of a connection.
     */
    protected INavBusCollabObject collabEnd(INavBusCollabConnection connection, boolean from) throws VPLMIntegException
    {
        return MdNavBusCollabFactory.createNavBusCollabObject(context, from ? connection.getFrom() : connection.getTo());
    }

    protected VPLMBusObject toBusObject(INavBusCollabObject object) throws VPLMIntegException
    {
        return new VPLMBusObject(context, object.getOxid().getPhysicalid());
    }

    protected VPLMBusConnection toBusConnection(INavBusCollabConnection connection) throws VPLMIntegException
    {
        return new VPLMBusConnection(context, connection.getOxid().getPhysicalid());
    }

    /**
     * The connections of the given type from the parent to the child.
     */
    protected List<VPLMBusConnection> getConnections(String relationshipType, VPLMBusObject parent, VPLMBusObject child)
            throws VPLMIntegException
    {
        List<VPLMBusConnection> connections = new ArrayList<VPLMBusConnection>();
        for (VPLMBusConnection connection : parent.getOutgoingConnections(relationshipType, null))
        {
            if (child.equals(connection.getForesideObject()))
            {
                connections.add(connection);
            }
        }
        return connections;
    }

    /**
     * Once the structure cache is ready, what follows is reported on the first tree root of the
     * object, as the collaboration engine does.
     */
    protected static void setCurrentRoot(Context context, VPLMIntegrationReporter reporter, INavBusCollabObject object)
            throws VPLMIntegException
    {
        if (MdNavBusCollabFactory.isStructCacheReady(context))
        {
            INavBusCollabObject firstRoot = object.getTreeRootSet().stream().findFirst().get();
            reporter.setCurrentRootID(new VPLMBusObject(context, firstRoot.getOxid().getPhysicalid()).getIdForADK());
        }
    }

    protected void report(String messageKey, Object... arguments) throws VPLMIntegException
    {
        reporter.addMessageToReport(context, null, RESOURCE, messageKey, arguments);
    }
}
