/*
 * Pushes an engineering business object and its mapped counterpart into the VPLM modeler session,
 * choosing among three paths. A phantom part loses its counterpart: the mapping relationship is
 * removed, or the mapped object is deleted. A part with no counterpart is published. A part that
 * already has one is synchronized through clone, revision or in-place object sync. The constructor
 * sets the inherited fields, and every method reads them. synchronizePreviousRevision wraps
 * synchronize, then creates pending mapping relations and changes status from the returned map.
 */
package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegObjectSyncAdapterItf;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Holds the source object, its mapped counterpart, a filter object and a phantom flag in inherited
 * fields, so one instance serves a single object to synchronize.
 */
public class VPLMIntegObjectSyncAdapterENG extends VPLMIntegObjectSyncAdapter implements VPLMIntegObjectSyncAdapterItf {
	
	/**
	 * A null p_mappedObjToSync means the object has no counterpart yet, which later sends
	 * synchronize down the publish path instead of the update path.
	 */
	public VPLMIntegObjectSyncAdapterENG(BusinessObject p_objToSync, BusinessObject p_mappedObjToSync, BusinessObject p_filetrOnObjToSync,
			boolean p_isPhantom) {
		super();
		m_objToSync = p_objToSync;
		m_filetrOnObjToSync = p_filetrOnObjToSync;
		m_mappedObjToSync = p_mappedObjToSync;
		m_isPhantom = p_isPhantom;
	}

	/**
	 * Returns the negation of the transfer-control check: in "ENG" mode with verification on, a
	 * released and configured part gives false, and sReason[0] carries the message.
	 */
	@Override
	public boolean isObjectSynchronizable(Context ctx, boolean verifyTransferControl, String sMode, String[] sReason) throws MatrixException {		
		boolean retour=true;
		if(isTransferControlOfConfigReleasedPart(ctx, verifyTransferControl,sMode,sReason))retour=false;
		return retour;
	}
	/**
	 * Returns a Hashtable with the mapped reference and business object under
	 * "MAPPED_REFERENCE_OBJECT" and "MAPPED_BUSINESS_OBJECT". The phantom branch returns the map
	 * empty, since it only removes or deletes the counterpart.
	 */
	@Override
	public Map synchronize(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, SyncReporter report, BusinessObject ownerObjToSync, Relationship specRel, Map<String, List<BusinessObject>> typeSelectables, Map rptMap) throws MatrixException {
		VPLMIntegTraceUtil.trace(ctx, ">>VPLMIntegObjectSyncAdapterENG.synchronize");
		Map retour=new Hashtable();
		BusinessObject objToSync = m_objToSync;
		BusinessObject mappedObjToSync = m_mappedObjToSync;
		// A configured child under an unconfigured owner is reported in rptMap and aborts the call
		// before anything is published or updated.
		if(!checkParentChildConfigurationStatus(ctx,objToSync,ownerObjToSync)) {
			String sMsg=SyncReporter.addMessageToReport(ctx, rptMap, "emxVPLMSynchroStringResource","emxVPLMSynchro.Error.ConfigChildUnderUnconfigParent",  SyncReporter.getBOTNRString(objToSync),SyncReporter.getBOTNRString(ownerObjToSync));
			throw new MatrixException(sMsg);
		}
		if (m_isPhantom){
			new VPLMIntegENGPhantomSyncHelperAdapter().synchronize(ctx, plmCoreModelerSession, paramObject, report, rptMap);
		}else{
			// The mapping lookup for this type and filter gives the relationship name, which both
			// publish and update use as the spec link name.
			Map typeSelectable = paramObject.getMappedTypeRelationAndPolicyInfo(ctx, true, objToSync, m_filetrOnObjToSync,null);
			String sVPMSpecLinkName = (String) typeSelectable.get("RELATIONSHIP_NAME");
			final PLMxIntegUtilityModeler vplmUtilityModeler;
			try {
				// The utility modeler is fetched by class name, and any failure, a bad cast
				// included, is rethrown as MatrixException.
				vplmUtilityModeler = (PLMxIntegUtilityModeler)plmCoreModelerSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			} catch (Exception plmEx) {
				throw new MatrixException(plmEx);
			}
			if(null==mappedObjToSync){
				// The multi-collab-space check runs only on first publication, and only when the
				// utilities report that check as enabled.
				if (VPLMxIntegrationUtilities.doCheckMultiCollabSpaceSync(ctx))	{
					VPLMxIntegrationUtilities.checkMultiCollabSpaceSync(ctx, objToSync,rptMap);
				}
				retour=publish(ctx, plmCoreModelerSession, paramObject, report, vplmUtilityModeler,sVPMSpecLinkName, typeSelectables,rptMap);
			}else{
				retour=synchronize(ctx, plmCoreModelerSession, paramObject, report, vplmUtilityModeler,sVPMSpecLinkName,rptMap);
			}
			// Marks the result as not VPLM controlled. changeStateAndCreateMappingRelationship
			// reads this flag to act on the reference entity rather than a business object.
			retour.put("VPLM_CONTROLLED_OBJECT",Boolean.FALSE);
		}
		VPLMIntegTraceUtil.trace(ctx, "<<VPLMIntegObjectSyncAdapterENG.synchronize");
		return retour;
	}	
	
	/**
	 * When the previous revision is skipped, no sync runs. The given reference, if any, is
	 * returned as a non-controlled mapped reference, and a null reference leaves the map empty.
	 * The mapping and status step runs in every case.
	 */
	@Override	 
	public Map synchronizePreviousRevision(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, SyncReporter report, BusinessObject ownerObjToSync, Relationship specRel, Map<String, List<BusinessObject>> typeSelectables, Map rptMap, boolean isPreviousRevSkipped, PLMxReferenceEntity mappedObjRef) throws MatrixException {
		Map retour=new Hashtable();
		if (isPreviousRevSkipped) {
			if(mappedObjRef!=null){
				retour.put("MAPPED_REFERENCE_OBJECT",mappedObjRef);
				retour.put("VPLM_CONTROLLED_OBJECT",Boolean.FALSE);
			}
		}else{
			retour=this.synchronize(ctx, plmCoreModelerSession, paramObject, report, ownerObjToSync, specRel, typeSelectables, rptMap);
		}
		changeStateAndCreateMappingRelationship(ctx,plmCoreModelerSession,paramObject,rptMap,retour);
		return retour;
	}
		
	/**
	 * Reads the pending mapping entries from the report map under "StringHashMapKey".
	 */
	private static void changeStateAndCreateMappingRelationship(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, Map paramMap, Map retour) throws MatrixException {
		Map mapMapping = (Map)paramMap.get("StringHashMapKey");
		// The session is committed before the mapping relations are created. The map is then read
		// again and cleared afterwards, so the same relations are not created twice on a later
		// call.
		if (mapMapping !=null && MappingUtil.needToCreateMappingRelations(mapMapping)) {
			VPLMxIntegrationUtilities.manageCommitSession(ctx, plmCoreModelerSession);
			mapMapping = (Map)paramMap.get("StringHashMapKey");
			MappingUtil.createMappingRelations(ctx, mapMapping);
			mapMapping.clear();		
		}
		BusinessObject matrixObj = null;
		PLMxReferenceEntity refObj = null;
		// Any value other than Boolean.TRUE, including a missing key, selects the reference
		// entity. The non-phantom path of synchronize stores FALSE here, so it leads to the
		// reference entity.
		if (!Boolean.TRUE.equals(retour.get("VPLM_CONTROLLED_OBJECT"))){
			refObj=(PLMxReferenceEntity)retour.get("MAPPED_REFERENCE_OBJECT");
		}else{
			matrixObj = (BusinessObject)retour.get("MAPPED_BUSINESS_OBJECT");
		}
		boolean done = VPLMxIntegrationUtilities.manageChangeStatus(ctx, plmCoreModelerSession, paramObject, matrixObj, refObj);
		
		// A second commit happens only when the status change reports it did not complete.
		if (!done)
			VPLMxIntegrationUtilities.manageCommitSession(ctx, plmCoreModelerSession);
	}
	
	/**
	 * Tries publishing the object's revision chain first. Only when that gives an empty list is
	 * the single object published on its own.
	 */
	private Map publish(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, SyncReporter report, PLMxIntegUtilityModeler vplmUtilityModeler,
			String sVPMSpecLinkName, Map<String, List<BusinessObject>> typeSelectables, Map rptMap) throws MatrixException {
		Hashtable retour = new Hashtable();
		BusinessObject objToClone = m_objToSync;
		BusinessObject obj = m_filetrOnObjToSync;
		List<Map.Entry<BusinessObject, PLMxEntityDef>> mapRevisions = publishRevisions(ctx,plmCoreModelerSession,paramObject,vplmUtilityModeler,report,"MATRIX",objToClone,typeSelectables,sVPMSpecLinkName,rptMap);
		if (mapRevisions.isEmpty()) {
			Map mapObject = publishObject(ctx,plmCoreModelerSession,paramObject,objToClone,obj,sVPMSpecLinkName,rptMap, report);
			mapObject.get("MAPPED_REFERENCE_OBJECT");
			retour.putAll(mapObject);
		}else{
			// When revisions were published, the first entry's pair is taken as this object's
			// mapped business object and reference.
			retour.put("MAPPED_BUSINESS_OBJECT",mapRevisions.get(0).getKey());
			retour.put("MAPPED_REFERENCE_OBJECT",mapRevisions.get(0).getValue());
		}
		return retour;
	}
 	
	/**
	 * Tries three updates in order and stops at the first that applies: clone sync, then revision
	 * sync, then in-place sync of the existing reference. "CLONE_OR_REVISION" is set only when a
	 * clone or revision supplied a new pair. For example, a null clone result plus an empty
	 * revision list gives an in-place update with no flag.
	 */
	private Map synchronize(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, SyncReporter report, PLMxIntegUtilityModeler vplmUtilityModeler, String sVPMSpecLinkName, Map rptMap) throws MatrixException {
		Map retour=new Hashtable();
		BusinessObject objToSync = m_objToSync;
		BusinessObject obj = m_filetrOnObjToSync;
		BusinessObject mappedObjBO = m_mappedObjToSync;
		Map.Entry<BusinessObject, PLMxEntityDef> mapToSynchronize=VPLMIntegCloneSyncHelperAdapter.synchClone(ctx,plmCoreModelerSession,paramObject,vplmUtilityModeler,objToSync,mappedObjBO,sVPMSpecLinkName,rptMap);
		PLMxReferenceEntity mappedObjRef =null;
		if (mapToSynchronize==null) {
			List<Map.Entry<BusinessObject, PLMxEntityDef>> mapRevisions = synchronizeRevisions(ctx,plmCoreModelerSession,paramObject,vplmUtilityModeler,report,"MATRIX",objToSync,mappedObjBO,sVPMSpecLinkName,rptMap);
			if (mapRevisions.isEmpty()) {
				// The existing counterpart is loaded as a reference entity, so the in-place sync
				// and the returned map use the same reference.
				mappedObjRef = VPMUtil.loadVPLMReference(ctx, plmCoreModelerSession, mappedObjBO);
				synchronizeObject(ctx,plmCoreModelerSession,paramObject,objToSync,obj,mappedObjBO,mappedObjRef,sVPMSpecLinkName,rptMap, report);
			}else{
				mappedObjRef = (PLMxReferenceEntity) mapRevisions.get(0).getValue();
				mappedObjBO = mapRevisions.get(0).getKey();		
				retour.put("CLONE_OR_REVISION",Boolean.TRUE);
			}
		}else {
			mappedObjBO = mapToSynchronize.getKey();
			mappedObjRef = (PLMxReferenceEntity) mapToSynchronize.getValue();		
			retour.put("CLONE_OR_REVISION",Boolean.TRUE);
		}
		retour.put("MAPPED_REFERENCE_OBJECT",mappedObjRef);
		retour.put("MAPPED_BUSINESS_OBJECT",mappedObjBO);
		return retour;
	}
		
	/**
	 * True only when verification is requested, sMode equals "ENG" ignoring case, and the part is
	 * both released and configured. Any other combination returns false and leaves sReason
	 * untouched.
	 */
	private boolean isTransferControlOfConfigReleasedPart(Context ctx,boolean verifyTransfer, String sMode, String[] sReason) throws MatrixException
	{
		boolean retour = false;
		if(verifyTransfer && "ENG".equalsIgnoreCase(sMode)){
			// Because && short-circuits, the configuration check runs only for released parts.
			if ((isReleased(ctx)) && (isConfigured(ctx,m_objToSync))){
				retour = true;
				// The reason is written only into a non-null, non-empty array, so a caller passing
				// null or a zero-length array just gets the boolean.
				if(null!=sReason && sReason.length>0) {
					sReason[0] = SyncReporter.getMessage(ctx, "emxVPLMSynchroStringResource","emxVPLMSynchro.Error.ControlTrfOfReleasedConfigPart", SyncReporter.getBOTNRString(m_objToSync));
				}				
			} 
		}
		return retour;
	}
 	
 	
	/**
	 * Delegates to the static part-configuration check for the object passed in, not for
	 * m_objToSync.
	 */
	@Override
	protected boolean isConfigured(Context ctx, BusinessObject xCADViewable) throws MatrixException {
		int dummy = 0;
		return VPLMIntegObjectSyncAdapter.isPartConfigured(ctx, xCADViewable);
	}
	
	/**
	 * Compares the "current" state of m_objToSync, ignoring case, with the part release state
	 * name. Any other state, such as a work-in-progress state, gives false.
	 */
	@Override
	protected boolean isReleased(Context ctx) throws MatrixException {
		boolean bRet=false;
		DomainObject dObj=new DomainObject(m_objToSync);
		String currentState=dObj.getInfo(ctx, "current");
		if(currentState.equalsIgnoreCase(DomainConstants.STATE_PART_RELEASE)) bRet = true;
		return bRet;
	}
	
	/**
	 * Chooses a path by whether the mapped object is VPLM controlled. Each path traces and then
	 * calls MatrixUtil.synchClone with the same arguments. A null result tells the caller no clone
	 * sync took place.
	 */
	private static class VPLMIntegCloneSyncHelperAdapter {
		static Map.Entry<BusinessObject,PLMxEntityDef> synchClone(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler vplmUtilityModeler, BusinessObject objToClone, BusinessObject mappedObjBO,String sVPMSpecLinkName, Map rptMap) throws MatrixException {
			Map.Entry<BusinessObject, PLMxEntityDef> retour=null;
			if (MappingUtil.isVPLMControlled(ctx, mappedObjBO)) {
				retour = synchCloneOfVPMControlledBO(ctx,plmCoreModelerSession,paramObject,vplmUtilityModeler,objToClone,mappedObjBO,sVPMSpecLinkName,rptMap);
			}else{
				retour = synchCloneOfMatrixControlledBO(ctx,plmCoreModelerSession,paramObject,vplmUtilityModeler,objToClone,mappedObjBO,sVPMSpecLinkName,rptMap);
			}
			return retour;
		}
		private static Map.Entry<BusinessObject,PLMxEntityDef>  synchCloneOfMatrixControlledBO(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler vplmUtilityModeler, BusinessObject objToClone, BusinessObject mappedObjBO,String sVPMSpecLinkName, Map rptMap) throws MatrixException {
			VPLMIntegTraceUtil.trace(ctx, "VPLMIntegMatrixSynchronizerBase.synchCloneMatrixControlledBO");
			Map.Entry<BusinessObject, PLMxEntityDef> retour= MatrixUtil.synchClone(ctx,objToClone,mappedObjBO,sVPMSpecLinkName, plmCoreModelerSession,paramObject,vplmUtilityModeler, rptMap);
			VPLMIntegTraceUtil.trace(ctx, "VPLMIntegMatrixSynchronizerBase.synchCloneMatrixControlledBO");
			return retour;
		}
		private static Map.Entry<BusinessObject, PLMxEntityDef> synchCloneOfVPMControlledBO(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler vplmUtilityModeler, BusinessObject objToClone, BusinessObject mappedObjBO,String sVPMSpecLinkName, Map rptMap) throws MatrixException {
			VPLMIntegTraceUtil.trace(ctx, "VPLMIntegMatrixSynchronizerBase.synchCloneVPMControlledBO");
			Map.Entry<BusinessObject, PLMxEntityDef> retour=MatrixUtil.synchClone(ctx,objToClone,mappedObjBO,sVPMSpecLinkName, plmCoreModelerSession,paramObject,vplmUtilityModeler, rptMap);
			VPLMIntegTraceUtil.trace(ctx, "VPLMIntegMatrixSynchronizerBase.synchCloneVPMControlledBO");
			return retour;
		}
	}
	/**
	 * Non-static inner class, so it reads the enclosing adapter's source and mapped objects
	 * directly.
	 */
	private class VPLMIntegENGPhantomSyncHelperAdapter {
		VPLMIntegENGPhantomSyncHelperAdapter() {}
			void synchronize(Context ctx, PLMCoreModelerSession plmCoreModelerSession, VPLMIntegParamObject paramObject, SyncReporter report,  Map rptMap) throws MatrixException {
				// There are three outcomes: a VPLM-controlled counterpart has only its mapping
				// link removed, and any other counterpart is deleted. Without a counterpart, only
				// a success message is reported.
				if (null != m_mappedObjToSync){
					if (MappingUtil.isVPLMControlled(ctx, m_mappedObjToSync)){
						removeRelationship(ctx, paramObject, report,rptMap);
					}else{
						deleteMappedObject(ctx, plmCoreModelerSession, report,rptMap);
					}
				}else {
					String sMsg=SyncReporter.getMessage(ctx, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.PartNotVPMVisible", new String[] {m_objToSync.getTypeName(),	m_objToSync.getName(), m_objToSync.getRevision()});
					SyncReporter.addMessageToReport(sMsg,rptMap);
				}	
			}
			/**
			 * The relationship type comes from the mapping configured for the source object's type
			 * name. It is removed between the source and the counterpart's id and counted as
			 * processed, not deleted.
			 */
			private void removeRelationship(Context ctx, VPLMIntegParamObject paramObject, SyncReporter report, Map rptMap) throws MatrixException {
				String mappingRelationship = paramObject.getMappingRelation(ctx, m_objToSync.getTypeName());
				VPLMxIntegrationUtilities.removeRelationship(ctx,mappingRelationship,m_objToSync,m_mappedObjToSync.getObjectId());
				String sMsg=SyncReporter.getMessage(ctx,"emxVPLMSynchroStringResource","emxVPLMSynchro.Success.SpecLinkRemoved", new String[] {m_objToSync.getTypeName(),	m_objToSync.getName(), m_objToSync.getRevision(), m_mappedObjToSync.getTypeName(),	m_mappedObjToSync.getName(), m_mappedObjToSync.getRevision()});
				SyncReporter.addMessageToReport(sMsg,rptMap);
				report.incrNumProcessed();			
			}				
			/**
			 * Control of the loaded reference is updated before it is deleted. The session is then
			 * committed right away, and the report counts a deletion.
			 */
			private void deleteMappedObject(Context ctx, PLMCoreModelerSession plmCoreModelerSession, SyncReporter report, Map rptMap) throws MatrixException {

				PLMxReferenceEntity vplmEntityRef = VPMUtil.loadVPLMReference(ctx, plmCoreModelerSession, m_mappedObjToSync);
				final PLMxIntegUtilityModeler vplmUtilityModeler;
				try {
					vplmUtilityModeler = (PLMxIntegUtilityModeler)plmCoreModelerSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");	            
				} catch (Exception plmEx) {
					throw new MatrixException(plmEx);
				}
				vplmUtilityModeler.updateVPLMControl(vplmEntityRef,rptMap);
				vplmUtilityModeler.delete(ctx, vplmEntityRef,rptMap);
				VPLMxIntegrationUtilities.manageCommitSession(ctx, plmCoreModelerSession);
				report.incrNumDeleted();		
			}
	}
}
