/*
 * Builds the mapping lists that link buses and relationships to their configuration targets, sends
 * them to the configuration synchronization service, and turns the statuses it reports into report
 * messages or exceptions. All methods share the caller's parameters table: the update reads
 * FROM_TO_IDS_LIST_BO, FROM_TO_IDS_LIST_REL and DELETED_INSTANCES from it, while the model and
 * effectivity steps read MODEL_IDS_TO_ATTACH_MAP, MODEL_IDS_TO_DETACH_MAP and
 * EFFECTIVITY_TO_UPDATE_MAP and remove each map once it has been applied. The session overload
 * commits the modeler session before running the update, because the configuration service works
 * on the database.
 */
package com.lanvebex.vplmintegration.util.config;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncCfgReport;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncCfgReport.SyncMapCfgStatus;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncMapCfgData;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncMapCfgDataBus;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncMapCfgDataRel;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServicesFactory;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.impl.VPLMSyncEffectivityForVPLMrel_VPMInstance;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Utility class to encapsulate MDCAD VPM integration specificity
 *
 */
@SuppressWarnings("nls")
public class MDCollabConfigurationUtilities {

    /**
     * Update configuration : link between parts, CAD dataset.
     * 
     * @throws VPLMIntegException
     */
    public static void processUpdateOfConfiguration(Context context, Hashtable parameters,
            VPLMIntegrationReporter reporter) throws VPLMIntegException {

        // Retrieve root IDs
        List<SyncMapCfgDataBus> bus2busMap = (List<SyncMapCfgDataBus>) parameters.get("FROM_TO_IDS_LIST_BO");
        List<SyncMapCfgDataRel> bus2relMap = (List<SyncMapCfgDataRel>) parameters.get("FROM_TO_IDS_LIST_REL");
        // A missing list becomes an empty one, so the service always gets non-null lists; the
        // empty list is not written back into parameters.
        bus2busMap = bus2busMap == null ? new ArrayList<>() : bus2busMap;
        bus2relMap = bus2relMap == null ? new ArrayList<>() : bus2relMap;

        // Skip connection if connection is deleted
        Set deletedRel = (Set) parameters.get("DELETED_INSTANCES");
        // Filtering only runs when there are relationship mappings and at least one deleted
        // instance.
        if (null != bus2relMap && !bus2relMap.isEmpty() && null != deletedRel && !deletedRel.isEmpty()) {
            String sourceIdentifier;
            for (final Iterator<SyncMapCfgDataRel> relIterator = bus2relMap.iterator(); relIterator.hasNext();) {
                final SyncMapCfgDataRel thisMap = relIterator.next();

                sourceIdentifier = thisMap.getSourceIdentifier();
                // Wraps the source identifier as a connection so it can be looked up in the set of
                // deleted instances.
                VPLMBusConnection vplmBsfObject = new VPLMBusConnection(context, sourceIdentifier);
                if (deletedRel != null && deletedRel.contains(vplmBsfObject)) {
                    // Removal goes through the iterator so the loop can continue. It changes the
                    // list stored in parameters whenever that list was present, so later readers
                    // of the entry also lose the mapping.
                    relIterator.remove();
                }
            }
        }

        // Buses without targets get the targets of their non-phantom parents
        if (!VPLMIntegrationEnvVariable.isPhantomConfig(context)) {
            // Target filling is skipped entirely under a phantom configuration.
            if (null != bus2busMap && !bus2busMap.isEmpty()) {
                String sourceIdentifier;
                for (final SyncMapCfgDataBus thisMap : bus2busMap) {
                    List<String> list = thisMap.getTargetIdentifiers();
                    sourceIdentifier = thisMap.getSourceIdentifier();
                    // Only buses with no targets are filled; buses that already have targets keep
                    // them unchanged.
                    if (list == null || list.isEmpty()) {
                        VPLMBusObject vplmBsfObject = new VPLMBusObject(context, sourceIdentifier);
                        List<VPLMBusObject> targetParnts = new ArrayList<VPLMBusObject>();
                        // Fills targetParnts with the non-phantom parents of the source object,
                        // which are then searched one by one for targets.
                        MdCollabVPMUtil.getNonPhantomParent(context, vplmBsfObject, targetParnts);
                        for (VPLMBusObject targetObject : targetParnts) {
                            // The lookup reads FROM_TO_IDS_LIST_BO from parameters, so a parent's
                            // targets are found only if that parent is itself one of the mapped
                            // buses.
                            List<String> targetParentIds = getTargetsNonPhantomParent(targetObject, parameters);
                            // A parent that is not mapped, or that has no targets, contributes
                            // nothing.
                            if (targetParentIds == null) {
                                continue;
                            }
                            for (String targetId : targetParentIds) {
                                // Targets from every matching parent are appended to this bus, so
                                // a bus with two mapped parents receives the targets of both.
                                thisMap.addTargetIdentifier(targetId);
                            }
                        }

                    }
                }
            }
        }

        // Send data to Config
        IConfigSynchronizeServices synchroService;
        try {
            // Any reflection failure while obtaining the service is wrapped in a
            // VPLMIntegException.
            synchroService = IConfigSynchronizeServicesFactory.getSynchronizationServices();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException
                | NoSuchMethodException | SecurityException | InstantiationException e) {
            throw new VPLMIntegException(e);
        }
        // With no service available, nothing is sent and the method returns without error.
        if (synchroService != null) {
            try {
                VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegConfigurationUtilities.processUpdateOfConfiguration", //$NON-NLS-1$ 
                        synchroService.getClass().getName() + ".SynchronizeConfiguration", //$NON-NLS-1$ 
                        new Object[] {
                                context, bus2relMap, bus2busMap
                        });
                // The relationship list and bus list go out after deleted-instance filtering and
                // parent target filling; the last argument is passed as null.
                final SyncCfgReport synchCfgReport = synchroService.synchronizeConfigurationWithoutPendingCA(context,
                        bus2relMap, bus2busMap, null);
                VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegConfigurationUtilities.processUpdateOfConfiguration", //$NON-NLS-1$ 
                        synchroService.getClass().getName() + ".SynchronizeConfiguration"); //$NON-NLS-1$ 
                // A null report means no status is checked and no message is written.
                if (synchCfgReport != null) {
                    // The entries are cast through a raw List so they can be read as
                    // SyncMapCfgStatus.
                    for (SyncMapCfgStatus mapCfgStatus : (List<SyncMapCfgStatus>) (List) synchCfgReport.getAllSyncNodeData()) {
                        final SyncMapCfgData mapCfgData = mapCfgStatus.getSyncMapCfgData();
                        List<String> targetIds = mapCfgData.getTargetIdentifiers();
                        // Entries without target identifiers are skipped, whatever their status.
                        if (targetIds != null && !targetIds.isEmpty()) {
                            final String status = mapCfgStatus.getStatus();
                            // For relationship entries, OK adds a success message and KO throws.
                            // For bus entries, only KO is acted on, by throwing.
                            if (mapCfgData.isRelationship()) {
                            	// When the struct cache is ready, the reporter's current root is
                            	// set to the first root of the tree that holds the link's backside
                            	// object, before any message is added.
                            	if (MdNavBusCollabFactory.isStructCacheReady(context) == true) {
                    				String sourceIdentifier;
                                 	sourceIdentifier = mapCfgData.getSourceIdentifier();
                                    final VPLMBusConnection bsfLink = new VPLMBusConnection(context, sourceIdentifier);
                                    final INavBusCollabObject mMinorModel = MdNavBusCollabFactory
                                            .getINavBusCollabObjectFromPhysicalID(context,
                                                    bsfLink.getBacksideObject().getBasicTypeName(),
                                                    bsfLink.getBacksideObject().getIdPhysical());                        	
                    				// An empty root set makes get() throw; the catch below wraps
                    				// that exception in a VPLMIntegException.
                    				final INavBusCollabObject root = mMinorModel.getTreeRootSet().stream()
                    						.findFirst().get();
                    				final VPLMBusObject rootBO = new VPLMBusObject(context, root);                    				
                    	            reporter.setCurrentRootID(rootBO.getIdForADK());   	
                            	}
                                if (status.equals("OK")) {
                                    reporter.addMessageToReport(context, parameters, "emxVPLMSynchroStringResource", //$NON-NLS-1$
                                            "emxVPLMSynchro.Success.EffectivityUpdate", new Object[0]); //$NON-NLS-1$
                                }
                                if (status.equals("KO")) {
                                    // The error message names the first target identifier as a
                                    // connection and includes the message returned by the service.
                                    final String error = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", //$NON-NLS-1$                 
                                            "emxVPLMSynchro.Error.EffectivityUpdate", //$NON-NLS-1$
                                            new Object[] {
                                                    new VPLMBusConnection(context, targetIds.get(0)), mapCfgStatus.getMessage()
                                            });
                                    // The first KO status ends processing, so the entries after it
                                    // are not examined.
                                    throw new VPLMIntegException(error);
                                }
                            } else if (status.equals("KO")) {
                            	// For a failed bus, the current root is looked up from the source
                            	// bus object itself and not from a link's backside.
                            	if (MdNavBusCollabFactory.isStructCacheReady(context) == true) {
                    				String sourceIdentifier;
                            		sourceIdentifier = mapCfgData.getSourceIdentifier();
                            		final VPLMBusObject bsfLink = new VPLMBusObject(context, sourceIdentifier);
                                    final INavBusCollabObject mBSFModel = MdNavBusCollabFactory
                                            .getINavBusCollabObjectFromPhysicalID(context,
                                                    bsfLink.getBasicTypeName(), bsfLink.getIdPhysical());                        	
                    				final INavBusCollabObject root = mBSFModel.getTreeRootSet().stream().findFirst().get();
                    				final VPLMBusObject rootBO = new VPLMBusObject(context, root);                    				
                    	            reporter.setCurrentRootID(rootBO.getIdForADK());  
                            	}
                            	// The error message names the first target identifier as a bus
                            	// object and includes the message returned by the service.
                            	final String error = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", //$NON-NLS-1$
                                        "emxVPLMSynchro.Error.ModelUpdate", new Object[] { //$NON-NLS-1$
                                                new VPLMBusObject(context, targetIds.get(0)), mapCfgStatus.getMessage()
                                        });

                                throw new VPLMIntegException(error);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catches every exception from the block, including the VPLMIntegException thrown
                // for a KO status, and wraps it in a new VPLMIntegException.
                throw new VPLMIntegException(e);
            }
        }
    }
    
    /**
     * Returns the target identifiers of the bus whose source equals the ADK id of sourceBO, or
     * null when FROM_TO_IDS_LIST_BO is absent or empty or holds no such bus.
     */
    public static final List<String> getTargetsNonPhantomParent(VPLMBusObject sourceBO, Hashtable parameters) throws VPLMIntegException {
        // Starts as an empty string so the first loop test never ends the search before a bus has
        // been read.
        String sourceIdentifier = "";
        String identifier = sourceBO.getIdForADK();
    	List<SyncMapCfgDataBus> bus2busMap = (List<SyncMapCfgDataBus>) parameters.get("FROM_TO_IDS_LIST_BO");
    	int i = 0;
    	SyncMapCfgDataBus thisMap = null;
        List<String> list = null;
    	// A missing or empty list skips the search and returns null.
    	if(null != bus2busMap && !bus2busMap.isEmpty()) {
	        // Stops on the bus whose source matches, or on the last one
	        while (!identifier.equals(sourceIdentifier)  && !(i >= bus2busMap.size())) {
	            // Example: with identifier B and sources A, B, C, the first pass reads A, the
	            // second reads B, and the loop stops with i=2 and thisMap set to B's mapping.
	            thisMap = bus2busMap.get(i);	            
	                sourceIdentifier = thisMap.getSourceIdentifier();
	                ++i;	            
	        }
	        // When no source matches, the loop ends on the last bus with a different source
	        // identifier, and this check makes the method return null instead of that bus's
	        // targets.
	        if(null != thisMap && identifier.equals(sourceIdentifier)) {
	        	list = thisMap.getTargetIdentifiers();
	        }
    	}		
        return list;
    }  

    /**
     * Update configuration : link between parts, CAD dataset. The configuration service works on
     * the database, so the changes of the modeler session are committed first.
     * 
     * @throws VPLMIntegException
     */
    public static void processUpdateOfConfiguration(Context context, PLMCoreModelerSession session, Hashtable parameters,
            VPLMIntegrationReporter reporter) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, ">> MDCollabConfigurationUtilities.processUpdateOfConfiguration");
        try {
            // The commit must finish before the update runs; if the commit fails, the error is
            // wrapped and no configuration update is sent.
            VPLMxIntegrationUtilities.manageCommitSession(context, session);
        } catch (MatrixException e) {
            throw new VPLMIntegException(e);
        }
        processUpdateOfConfiguration(context, parameters, reporter);
        VPLMIntegTraceUtil.trace(context, "<< MDCollabConfigurationUtilities.processUpdateOfConfiguration");
    }

    /**
     * Compares the models referenced by each object (REFERENCED_MODEL_IDS) with the models attached
     * to it, and records in the parameters the models to attach (MODEL_IDS_TO_ATTACH_MAP) and to
     * detach (MODEL_IDS_TO_DETACH_MAP).
     * 
     * @throws VPLMIntegException
     */
    public static void manageModelInformation(VPLMIntegCollaborationSession collabSession, Hashtable parameters)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> MDCollabConfigurationUtilities.manageModelInformation");
        try {
            // The comparison itself is delegated; a MatrixException from it is wrapped in a
            // VPLMIntegException.
            new VPLMSyncEffectivityForVPLMrel_VPMInstance().manageModelInformation(collabSession.getContext(), parameters);
        } catch (MatrixException e) {
            throw new VPLMIntegException(e);
        }
        VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< MDCollabConfigurationUtilities.manageModelInformation");
    }

    /**
     * Attaches the models recorded in MODEL_IDS_TO_ATTACH_MAP (PLM identifier of the entity to the
     * ids of its models) to their entities in the modeler session, then removes the record.
     * 
     * @throws VPLMIntegException
     */
    public static void processModelsToAttach(VPLMIntegCollaborationSession collabSession, Map parameters)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> MDCollabConfigurationUtilities.processModelsToAttach");
        Map<String, Set<String>> modelIdsToAttach = (Map<String, Set<String>>) parameters
                .get(VPLMIntegSynchronizerObject.MODEL_IDS_TO_ATTACH_MAP);
        // When no attach map has been recorded, nothing is attached and parameters is left
        // unchanged.
        if (null != modelIdsToAttach) {
            try {
                // Each key is the PLM identifier of an entity and each value is the set of model
                // ids to attach to it.
                for (Map.Entry<String, Set<String>> entity : modelIdsToAttach.entrySet()) {
                    VPLMIntegConfigEntityServicesUtil.attachContextModels(collabSession.getContext(),
                            collabSession.getCoreModelerSession(), entity.getValue(), entity.getKey());
                }
            } catch (MatrixException e) {
                throw new VPLMIntegException(e);
            }
            // The record is removed only after every entity has been processed; a MatrixException
            // leaves it in parameters, so a later call would try the same attachments again.
            parameters.remove(VPLMIntegSynchronizerObject.MODEL_IDS_TO_ATTACH_MAP);
        }
        VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< MDCollabConfigurationUtilities.processModelsToAttach");
    }

    /**
     * Sets on the instances the effectivity expressions recorded in EFFECTIVITY_TO_UPDATE_MAP (PLM
     * identifier of the instance to the expression; an empty expression removes the effectivity),
     * then removes the record.
     * 
     * @throws VPLMIntegException
     */
    public static void processUpdateOfEffectivity(VPLMIntegCollaborationSession collabSession, Map parameters)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> MDCollabConfigurationUtilities.processUpdateOfEffectivity");
        Map<String, String> effectivityToUpdate = (Map<String, String>) parameters
                .get(VPLMIntegSynchronizerObject.EFFECTIVITY_TO_UPDATE_MAP);
        // When no effectivity map has been recorded, no instance is changed and parameters is left
        // unchanged.
        if (null != effectivityToUpdate) {
            try {
                for (Map.Entry<String, String> instance : effectivityToUpdate.entrySet()) {
                    String expression = instance.getValue();
                    // A null or empty expression removes the instance's effectivity instead of
                    // setting a blank expression.
                    if (null == expression || expression.isEmpty()) {
                        VPLMIntegConfigEntityServicesUtil.unsetEffectivityExpressionOnInstance(collabSession.getContext(),
                                collabSession.getCoreModelerSession(), instance.getKey());
                    } else {
                        VPLMIntegConfigEntityServicesUtil.setEffectivityExpressionOnInstance(collabSession.getContext(),
                                collabSession.getCoreModelerSession(), instance.getKey(), expression);
                    }
                }
            } catch (MatrixException e) {
                throw new VPLMIntegException(e);
            }
            // As with the attach step, the map is removed only after all instances have been
            // updated without error.
            parameters.remove(VPLMIntegSynchronizerObject.EFFECTIVITY_TO_UPDATE_MAP);
        }
        VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< MDCollabConfigurationUtilities.processUpdateOfEffectivity");
    }

    /**
     * Detaches the models recorded in MODEL_IDS_TO_DETACH_MAP (PLM identifier of the entity to the
     * ids of its models) from their entities in the modeler session, then removes the record.
     * 
     * @throws VPLMIntegException
     */
    public static void processModelsToDetach(VPLMIntegCollaborationSession collabSession, Map parameters)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> MDCollabConfigurationUtilities.processModelsToDetach");
        Map<String, Set<String>> modelIdsToDetach = (Map<String, Set<String>>) parameters
                .get(VPLMIntegSynchronizerObject.MODEL_IDS_TO_DETACH_MAP);
        // When no detach map has been recorded, nothing is detached and parameters is left
        // unchanged.
        if (null != modelIdsToDetach) {
            try {
                // Each key is the PLM identifier of an entity and each value is the set of model
                // ids to detach from it.
                for (Map.Entry<String, Set<String>> entity : modelIdsToDetach.entrySet()) {
                    VPLMIntegConfigEntityServicesUtil.detachContextModels(collabSession.getContext(),
                            collabSession.getCoreModelerSession(), entity.getValue(), entity.getKey());
                }
            } catch (MatrixException e) {
                throw new VPLMIntegException(e);
            }
            // The map is removed only after every detach has succeeded, so a failure keeps the
            // record in parameters.
            parameters.remove(VPLMIntegSynchronizerObject.MODEL_IDS_TO_DETACH_MAP);
        }
        VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< MDCollabConfigurationUtilities.processModelsToDetach");
    }
}
