package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.authoring.factory.ConfigurationAuthoringFactory;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IConfiguredEntityAuthoringModeler;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MessageUtil;
import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngine;
import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngineFactory;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.SynchronizeHistory;
import com.calnera.vplmintegration.util.VPLMIntegSyncHashMapEntry;
import com.calnera.vplmintegration.util.VPLMSyncMappingUtility;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.factory.VPLMSyncFactories;
import com.calnera.vplmintegrationitf.impl.PLMActionIdentifierEntityAdapter;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.itf.VPLMSyncEntityMapping;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

/**
 * 
 * Synchronizes a Matrix {@code Change} object to VPM, together with its affected items,
 * its effectivity and its operations.
 * 
 */
public class VPLMIntegMatrixChangeSynchronizer extends VPLMIntegGenericMatrixSynchronizer implements IVPLMIntegSynchronizer {

    /**
     * The class is resolved by name each time it is called, so a missing or non-instantiable class
     * only shows up when a getter runs. Each checked reflection failure becomes a MatrixException
     * naming the class.
     */
    private static Object newInstance(final String className) throws MatrixException {
        Object object = null;
        try {
            final Class<?> theClass = Class.forName(className);
            object = theClass.newInstance();
        } catch (final ClassNotFoundException e) {
            throw new MatrixException("cannot find class " + className);
        } catch (final InstantiationException e) {
            throw new MatrixException("cannot instantiate object of class " + className);
        } catch (final IllegalAccessException e) {
            throw new MatrixException("cannot access class " + className);
        }
        return object;
    }

    /**
     * A new instance is created on every call. The class needs an accessible no-argument
     * constructor.
     */
    public static IVPLMCollabEffectivity getIVPLMCollabEffectivityForMatrix() throws MatrixException {
        return (IVPLMCollabEffectivity) newInstance("com.calnera.apps.unresolvedebom.ECCSynchronization");
    }

    public static IVPLMCollabEffectivity getIVPLMCollabEffectivityForVPLM() throws MatrixException {
        return (IVPLMCollabEffectivity) newInstance("com.lanvebex.vplm.modeler.chg.implementation.VPLMIntegCollabEffectivity");
    }

    /**
     * This method never returns normally. The message is the exception text, followed by each
     * reporter error on its own line.
     */
    private static void throwMatrixExceptionWithMessages(final SyncReporter reporter, final Exception e) throws MatrixException {
        // collect errors
        final StringBuilder errors = new StringBuilder(null != e.getMessage() ? e.getMessage() : "");
        for (String error : (List<String>) (List) reporter.getErrorMessages()) {
            errors.append('\n').append(error);
        }
        // merge errors in message
        throw new MatrixException(errors.toString());
    }

    /**
     * The message is both recorded in the reporter and returned, so the caller can throw it.
     */
    private static String logInvalidEffectivity(final Context context, final SyncReporter reporter, final BusinessObject change) throws MatrixException {
        try {
            // LogMessage
            final String message = MessageUtil.getMessage(context, "emxVPLMSynchro.Error.ChangeObjectSync.InvalidEffectivity",
                    new String[] { "change_details" },
                    new String[] { SyncReporter.getTranslatedTypeName(context, change) }, null, "emxVPLMSynchroStringResource");
            reporter.addErrorMessage(message);
            return message;
        } catch (Exception e) {
            throw new MatrixException(e);
        }
    }

    /**
     * The message is both recorded in the reporter and returned, so the caller can throw it.
     */
    private static String logVPLMControlled(final Context context, final SyncReporter reporter, final BusinessObject change) throws MatrixException {
        try {
            // LogMessage
            final String message = MessageUtil.getMessage(context, "emxVPLMSynchro.Error.ChangeObjectSync.VPMControlled",
                    new String[] { "change_details" },
                    new String[] { SyncReporter.getTranslatedTypeName(context, change) }, null, "emxVPLMSynchroStringResource");
            reporter.addErrorMessage(message);
            return message;
        } catch (Exception e) {
            throw new MatrixException(e);
        }
    }

    /**
     * Synchronize parts one by one.
     * 
     * @param context
     * @param vplmContext
     * @param partIds
     * @param reporter
     * @param resultHash
     * @throws MatrixException
     */
    private static void synchronizeParts(final Context context, final String vplmContext, final Set<String> partIds,
            final SyncReporter reporter, final Map<?, ?> resultHash) throws MatrixException {
        // save customData
        String previousCustomData = context.getCustomData("SYNC_SOURCE");
        // Both custom data values are saved before the loop and restored in the finally block
        // after each part. Every part starts from the caller's values, and a failing part still
        // leaves the context as it was.
        String previousIsInSyncCustomData = context.getCustomData("IS_IN_SYNC");
        // prepare arguments for constructor
        final Hashtable<String, String> ht = new Hashtable<String, String>(5);
        ht.put("SYNC_DEPTH", "0");
        ht.put("vplmContext", vplmContext);
        ht.put("EMBEDDED", "true");
        ht.put("SYNC_AND_TRANSFER", "give");
        // create synchronizer
        final VPLMIntegSynchronizeEngine productSync = VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine(context,
                "MATRIX");
        // Parts run in HashSet order. The first part whose OPERATION_STATUS is not "true" throws
        // and stops the remaining parts. That part's reporter and messages have already been
        // merged by then.
        for (final String partId : partIds) {
            // The same table is reused, so only ROOTID changes between parts.
            ht.put("ROOTID", partId);
            final String[] args;
            try {
                args = JPO.packArgs(ht);
            } catch (Exception e) {
                throw new MatrixException(e);
            }
            // One engine instance is re-initialized for each part and always finalized in the
            // finally block, even when execute throws.
            productSync.initialize(context, args);
            try {
                // synchronize and report
                final Map<?, ?> result = productSync.execute();
                reporter.merge((SyncReporter) result.get("REPORTER"));
                final List<?> messageList = (List<?>) result.get("Report_Message");
                if (null != messageList) {
                    for (String message : (List<String>) messageList) {
                        SyncReporter.addMessageToReport(message, resultHash);
                    }
                }
                // A missing OPERATION_STATUS parses as false and is treated as a failure.
                if (!Boolean.parseBoolean((String) result.get("OPERATION_STATUS"))) {
                    throw new MatrixException((String) result.get("ERROR_MESSAGE"));
                }
            } finally {
                // cleanup
                productSync.finalizeSync();
                // restore customData
                context.setCustomData("SYNC_SOURCE", previousCustomData);
                context.setCustomData("IS_IN_SYNC", previousIsInSyncCustomData);
            }
        }
    }

    /**
     * The engines' form: synchronizes the change as the form below does.
     */
    @Override
    public boolean synchronize(final VPLMBusObject change) throws VPLMIntegException {
        try {
            return synchronize(change.getIdForADK());
        } catch (VPLMIntegException e) {
            throw e;
        } catch (MatrixException e) {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Synchronizes the change object, then its inputs, effectivity and operations.
     */
    @Override
    public boolean synchronize(final String changeId) throws MatrixException {
        // Instantiate
        final DomainObject change = DomainObject.newInstance(context, changeId);
        // The timestamp is read before anything is synchronized, so synchronizeOperations extracts
        // only the events since the previous successful run. The update at the end must stay after
        // every step.
        final Date lastSyncDate = SynchronizeHistory.getSynchronizationTimestamp(context, change, false);
        // cannot sync change that is vpm controlled
        if (MappingUtil.isVPLMControlled(context, change)) {
            final String message = logVPLMControlled(context, reporter, change);
            throw new MatrixException(message);
        }
        // Create mapping utility for change synchronization
        final IVPLMSyncMappingUtility mapUtil = new VPLMSyncMappingUtility(IVPLMSyncMappingUtility.Realm.MATRIX,
                IVPLMSyncMappingUtility.Realm.VPLM, paramObject, utilityModeler);
        // Synchronize and capture affected items coming from the input part (Matrix)
        List<String> inputIds = null;
        // Inputs are synchronized before the change itself. throwMatrixExceptionWithMessages
        // always throws, so inputIds is never null past this block.
        try {
            inputIds = synchronizeSourceInputs(change, mapUtil);
        } catch (MatrixException e) {
            throwMatrixExceptionWithMessages(reporter, e);
        }
        // synchronize basic change
        final boolean result = super.synchronize(new VPLMBusObject(context, changeId));
        // Locate the Change Object in VPM
        PLMxReferenceEntity target = null;
        // No mapping means super.synchronize has just created the VPM change. The session is
        // committed first so the new entity can be used. Its entry is then removed from resultHash
        // and the Matrix change is connected to it.
        final BusinessObject mapped = mapUtil.getMappedObject(context, change);
        if (null != mapped) {
            final String plmId = mapUtil.getPLMID(mapped);
            target = (PLMxReferenceEntity) VPMUtil.loadVPLMEntityFromPLMID(context, session, plmId, new String[0][]);
        } else {
            // Synchronization have just created a vplm instance.
            // Commit to make it available for use
            VPLMxIntegrationUtilities.manageCommitSession(context, session, resultHash);
            // Retrieve from the synchronization data
            final VPLMIntegSyncHashMapEntry hashMapEntry = MatrixUtil.removeSyncHashMapEntryObjectFromTable(resultHash, changeId);
            target = (PLMxReferenceEntity) hashMapEntry.getEntity();
            // Connect the Matrix change to the newly created VPM entity
            VPLMxIntegrationUtilities.addRelationship(context, hashMapEntry.getMapRelType(), changeId,
                    VPMUtil.getUIDfromPLMID(target.getPLMIdentifier()));
        }
        // sync effectivities of change object
        try {
            // The order is effectivity, then inputs, then operations. A missing effectivity throws
            // before inputs or operations are touched, and the timestamp is not updated.
            synchronizeChangeObjectsEffectivities(change, target);
            // Add inputs to the change
            attachInputsToTarget(change, target, inputIds);
            // sync Change operations
            synchronizeOperations(change, lastSyncDate, mapUtil);
        } catch (MatrixException e) {
            throwMatrixExceptionWithMessages(reporter, e);
        }
        // update sync history
        SynchronizeHistory.updateSynchronizationTimestamp(context, change);
        // returns global success
        return result;
    }

    /**
     * Locate input of the {@code Change} in VPM.
     * Synchronize the {@code Part} and get the VPM id or map it
     * 
     * @param change
     *            the {@code Change} to check
     * @param mapUtil
     *            mapping utility for synchronization
     * @return the list of inputs in VPM
     */
    private List<String> synchronizeSourceInputs(final BusinessObject change, final IVPLMSyncMappingUtility mapUtil) throws MatrixException {
        // empty by default
        List<String> ids = Collections.emptyList();
        // read the root affected items of the change
        final Set<String> affectedItemList = new HashSet<String>(VPLMSyncFactories.getIVPLMChgOperations(IVPLMSyncMappingUtility.Realm.MATRIX)
                .getRootAffectedItems(context, change.getObjectId()));
        if ((null != affectedItemList) && !affectedItemList.isEmpty()) {
            ids = new ArrayList<String>(affectedItemList.size());
            final List<BusinessObject> newlyCreatedPart = new LinkedList<BusinessObject>();
            final IVPLMSyncECCModelerAbstraction abstraction = ECCSyncAbstractionFactory.getECCSyncAbstraction();
            // Only parts hidden from the other realm are removed from affectedItemList. Mapped
            // parts stay in the set and are synchronized again; their mapped ids are also
            // collected here.
            for (Iterator<String> iParts = affectedItemList.iterator(); iParts.hasNext();) {
                final String id = iParts.next();
                // retrieve the associated domain object
                final DomainObject part = DomainObject.newInstance(context, id);
                // not linked with the session project
                if (!mapUtil.isObjectVisibleInOtherRealm(context, part)) {
                    // part should not be used
                    iParts.remove();
                    continue;
                }
                // if part is mapped, add it directly
                final BusinessObject mappedPart = mapUtil.getMappedObject(context, part);
                final boolean isConfigured = abstraction.isPartConfigured(context, part);
                if (null != mappedPart) {
                    ids.add(mappedPart.getObjectId());
                    continue;
                }
                // keep unmapped configured parts to process them after synchronization
                if (isConfigured) {
                    newlyCreatedPart.add(part);
                }
            }
            // synchronize the remaining visible parts
            if (!affectedItemList.isEmpty()) {
                // synchronize parts, map it and return the mapped BO object id
                synchronizeParts(context, (String) inputArgs.get("vplmContext"), affectedItemList, reporter, resultHash);
                // process newly created parts after synchronization
                if (!newlyCreatedPart.isEmpty()) {
                    final List<String> partIds = new ArrayList<String>(newlyCreatedPart.size());
                    for (BusinessObject object : newlyCreatedPart) {
                        // Precondition: synchronizeParts must have created a mapping for every
                        // configured part kept here. The ids are read only after the
                        // synchronization, not before.
                        final BusinessObject mappedPart = mapUtil.getMappedObject(context, object);
                        ids.add(mappedPart.getObjectId());
                        partIds.add(mappedPart.getObjectId());
                    }
                    // V_AuthorityControl and V_ChangeHistory are set to true only on configured
                    // parts that had no mapping before this run.
                    for (String plmId : utilityModeler.M1IDtoPLMID(partIds)) {
                        final PLMxEntityDef object = VPMUtil.loadVPLMEntityFromPLMID(context, session, plmId,
                                new String[0][]);
                        // enable authority control
                        utilityModeler.updateAttribute(object, "V_AuthorityControl", "true");
                        // enable change history
                        utilityModeler.updateAttribute(object, "V_ChangeHistory", "true");
                    }
                }
            }
        }
        // When the change has no root affected items, the result is an immutable empty list, and
        // attachInputsToTarget then returns at once.
        return ids;
    }

    /**
     * Synchronize Effectivity from the Matrix change object to the VPM change
     * 
     * @param changeObject
     * @param vplmObject
     * @throws MatrixException
     */
    private void synchronizeChangeObjectsEffectivities(final BusinessObject changeObject, final PLMxReferenceEntity vplmObject)
            throws MatrixException {
        // building the results
        final String effectivity = getIVPLMCollabEffectivityForMatrix().getEffectivity(context, changeObject.getObjectId());
        // A null or empty effectivity is treated as invalid. The specific reason goes to the
        // reporter, while the exception carries only the generic localized message.
        if ((null != effectivity) && (0 != effectivity.length())) {
            getIVPLMCollabEffectivityForVPLM().setEffectivity(context, effectivity, vplmObject.getPLMIdentifier(), new Hashtable<String, Object>());
        } else {
            // LogMessage
            logInvalidEffectivity(context, reporter, changeObject);
            throw new MatrixException(MessageUtil.getString("emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ChangeObjectSync.GeneralException",
                    null, context.getLocale()));
        }
    }

    /**
     * Attach and enable the inputs of a change in VPM.
     * 
     * @param targetChange
     *            the change in Matrix
     * @param target
     *            the change in VPM
     * @param inputIds
     *            identifiers of inputs in Matrix
     */
    private void attachInputsToTarget(final BusinessObject targetChange, final PLMxReferenceEntity target, final List<String> inputIds) throws MatrixException {
        // no inputs to connect
        if (inputIds.isEmpty()) {
            // Returning here also skips setRootAffectedItem, so an empty input list leaves the VPM
            // affected items as they were.
            return;
        }
        // get the attached model for the associated targetChange
        try {
            // The same list of attached models is applied to every input.
            final List<String> attachedModelIds = getIVPLMCollabEffectivityForMatrix().getAttachedModelIds(context, targetChange.getObjectId());
            // run in context of the synchronizer to update some data
            session.setChangeAction(new PLMActionIdentifierEntityAdapter(target), "for Authority Control and Change History parameters update");
            final IConfiguredEntityAuthoringModeler configured = new ConfigurationAuthoringFactory()
                    .getConfiguredEntityAuthoringModeler(session);
            for (String userId : inputIds) {
                // attach the models of the change
                configured.attachModels(context, userId, attachedModelIds);
                // enable the units criteria
                configured.enableCriteria(context, userId, ConfigurationConstants.Criteria.UNITS);
            }
        } catch (Exception e) {
            // Any failure from the authoring calls is wrapped in a MatrixException, which the
            // caller then merges with the reporter errors.
            throw new MatrixException(e);
        }
        // transform UIDs in PLMID and set it to the AffectedItems interface
        final String[] newPLMIds = utilityModeler.M1IDtoPLMID(inputIds);
        VPLMSyncFactories.getIVPLMChgOperations(IVPLMSyncMappingUtility.Realm.VPLM)
                .setRootAffectedItem(context, target.getPLMIdentifier(), Arrays.asList(newPLMIds));
    }

    /**
     * sync Operations (ActionPlans)
     * 
     * @param changeObject
     *            Change Object Mx
     * @param lastSyncDate
     *            last synchronization date
     * @param mapUtil
     *            Mapping utility
     * 
     * @throws MatrixException
     */
    private void synchronizeOperations(final BusinessObject changeObject, final Date lastSyncDate, final IVPLMSyncMappingUtility mapUtil) throws MatrixException {
        // Read change events since the last synchronization
        final List events = VPLMSyncFactories.getIVPLMSyncChangeEventsReader(IVPLMSyncMappingUtility.Realm.MATRIX)
                .extract(context, session, mapUtil, changeObject.getObjectId(), lastSyncDate);
        // process all change in one shot
        if (!events.isEmpty()) {
            // All events are processed in one call. The session is committed before the mappings'
            // relationships are opened and read.
            final List<VPLMSyncEntityMapping> mappings = VPLMSyncFactories.getIVPLMSyncChangeEventsProcessor(IVPLMSyncMappingUtility.Realm.VPLM)
                    .process(context, session, mapUtil, events);
            // Commit to synchronize with current status
            VPLMxIntegrationUtilities.manageCommitSession(context, session);
            // mark newly created instances as VPM controlled
            if (!mappings.isEmpty()) {
                // The attribute list is built once and reused for every newly created mapping.
                final String isVPMControlled = "TRUE";
                final AttributeList attList = new AttributeList(1);
                final Attribute att = new Attribute(new AttributeType(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED), isVPMControlled);
                attList.addElement(att);
                // first retrieve current message log, and add every new messages of instance creation
                List<String> messages = (List<String>) resultHash.get("Report_Message");
                // prepare message list
                if (null == messages) {
                    messages = new ArrayList<String>();
                }
                for (VPLMSyncEntityMapping mapping : mappings) {
                    // Only what this iteration opened is closed, so relationships that were
                    // already open stay open for their owner.
                    boolean closeVpm = false;
                    boolean closeMatrix = false;
                    try {
                        // open source and target if necessary
                        if (!mapping.getSource().isOpen()) {
                            mapping.getSource().open(context);
                            closeVpm = true;
                        }
                        if (!mapping.getTarget().isOpen()) {
                            mapping.getTarget().open(context);
                            closeMatrix = true;
                        }
                        // get PLM External id to update message
                        String plmID = (String) VPMUtil.loadVPLMInstanceFromRelationship(context, session, mapping.getTarget())
                                .getAttributes().get("PLM_ExternalID");
                        String message;
                        // case of instance created
                        if (mapping.isTargetNewlyCreated()) {
                            // create relationship and set attributes
                            MappingUtil.createProjectionConnectionIfNecessary(context, paramObject, mapping.getSource(), mapping.getTarget());
                            mapping.getTarget().setAttributeValues(context, attList);
                            // get log message
                            message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstCreated",
                                    new String[] { plmID });
                        } else {
                            // update
                            message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstAttrUpdate",
                                    new String[] { plmID });
                        }
                        // Attribute synchronization
                        VPMUtil.updateMappedRelAttributesToVPLM(context, session, mapping.getSource(), mapping.getTarget(), paramObject,
                                new Hashtable<String, String>(), new HashMap<String, String>());
                        // add message to the list
                        messages.add(message);
                    } finally {
                        if (closeVpm) {
                            mapping.getSource().close(context);
                        }
                        if (closeMatrix) {
                            mapping.getTarget().close(context);
                        }
                    }
                }
                // put the updated message list in the hash map
                resultHash.put("Report_Message", messages);
            }
        }
    }
}
