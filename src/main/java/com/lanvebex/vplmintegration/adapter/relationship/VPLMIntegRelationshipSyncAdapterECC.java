/*
 * For configured parts, records which models must be attached to or detached from the part's PLM
 * entity and from each configured storage entity, instead of changing relationships. The
 * per-parent synchronize chooses between a first publish, when there is no mapped counterpart, and
 * an update that compares the referenced models with those already attached. Results are written
 * as sets of model ids under two keys of the shared modified-relationship map, and the map that is
 * returned is always empty.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * VPLMIntegRelationshipSyncAdapterECC
 *
 * Sync for ECC objects
 *
 *
 */
public class VPLMIntegRelationshipSyncAdapterECC extends VPLMIntegRelationshipSyncAdapterENG implements VPLMIntegRelationshipSyncAdapterItf
{

	public VPLMIntegRelationshipSyncAdapterECC()
	{
		super();
	}

	/**
	 * paramRep decides the branch. The trace call is repeated at the end with the same label to
	 * mark the exit.
	 */
	@Override
	public Map synchronize(Context paramContext, PLMCoreModelerSession session,
							PLMxIntegUtilityModeler paramModeler,
							SyncReporter paramReporter,
							BusinessObject paramChild,
							BusinessObject paramRep,
							PLMxReferenceEntity paramCompEntity,
							Map<BusinessObject, String> storagePUIDs,
							Map aModifiedRelMap) throws MatrixException {
		VPLMIntegTraceUtil.trace(paramContext, "VPLMIntegRelationshipSyncAdapterECC.synchronize");
		Map retTable = null;
		if(null == paramRep)
		{
			retTable = publish(paramContext, paramModeler, paramChild, paramCompEntity, storagePUIDs, aModifiedRelMap);
		}
		else {
			// Resolves to the private static overload below, which takes no reporter.
			retTable = synchronize(paramContext, session, paramModeler, paramChild, paramCompEntity, storagePUIDs, aModifiedRelMap);
		}

		VPLMIntegTraceUtil.trace(paramContext, "VPLMIntegRelationshipSyncAdapterECC.synchronize");
		return retTable;
	}


	/**
	 * With no attached models to compare against, every referenced model is queued for attachment,
	 * both to the entity and to each configured storage.
	 */
	private static Map publish(Context paramContext, PLMxIntegUtilityModeler paramModeler, BusinessObject paramChild,  PLMxReferenceEntity paramCompEntity, Map<BusinessObject, String> storagePUIDs, Map aAttachMap) throws MatrixException {

		VPLMIntegTraceUtil.trace(paramContext, "VPLMIntegRelationshipSyncAdapterECC.synchronize.publish");
		Map table = new Hashtable();

		/* Get the reference ids of the attached models */
		Set refModelIdSet = VPLMIntegConfigEntityServicesUtil.getReferencedModels(paramContext, paramModeler, paramChild);
		String plmEntityId = paramCompEntity.getPLMIdentifier();
		// An empty reference set adds no entry for the entity itself.
		if(!refModelIdSet.isEmpty())
		{
			addModelIdsToAttach(plmEntityId, refModelIdSet, aAttachMap);
		}

		Iterator itrStorage = storagePUIDs.entrySet().iterator();
		while(itrStorage.hasNext())
		{
			 Map.Entry pairs = (Map.Entry)itrStorage.next();
			 BusinessObject storage_bo = (BusinessObject)pairs.getKey();
			 /* Attachment is required only for configured parts */
			 if(isPartConfigured(paramContext, storage_bo))
			 {
				 String storageId = (String)pairs.getValue();
				 addModelIdsToAttach(storageId, refModelIdSet, aAttachMap);
			 }
		}

		VPLMIntegTraceUtil.trace(paramContext, "VPLMIntegRelationshipSyncAdapterECC.synchronize.publish");
		return table;
	}

	private static Map synchronize(Context paramContext, PLMCoreModelerSession session, PLMxIntegUtilityModeler paramModeler,
			                       BusinessObject paramChild,  PLMxReferenceEntity paramCompEntity, Map<BusinessObject, String> storagePUIDs, Map aAttachMap) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(paramContext, "VPLMIntegRelationshipSyncAdapterECC.synchronize.synchronize");
		Map table = new Hashtable();

		String plmEntityId =  paramCompEntity.getPLMIdentifier();

		/* Get the reference ids of the attached models */
		Set refModelIdSet =  VPLMIntegConfigEntityServicesUtil.getReferencedModels(paramContext, paramModeler, paramChild);

		Set attachedModelSet = VPLMIntegConfigEntityServicesUtil.getAttachedModelIds(paramContext, session, plmEntityId);
		Set<String> refDetachedModelSet = new HashSet<String>(attachedModelSet.size());
		Iterator attachedModelIter = attachedModelSet.iterator();
		while (attachedModelIter.hasNext()) {
			String model=(String)attachedModelIter.next();
			// remove both tests and consumes, so the set returned by getReferencedModels is
			// changed in place. Afterwards it holds the referenced models that are not yet
			// attached, and refDetachedModelSet holds the attached models that are no longer
			// referenced. Example: referenced {A,B} and attached {B,C} give attach {A} and detach
			// {C}.
			boolean removeRef=refModelIdSet.remove(model);
			if(removeRef==false) {
				refDetachedModelSet.add(model);
			}
		}


		String plmId = paramCompEntity.getPLMIdentifier();
		// Unlike publish, this visits the storages only when there is something to attach.
		if(!refModelIdSet.isEmpty())
		{
			addModelIdsToAttach(plmId, refModelIdSet, aAttachMap);
			Iterator itrStorage = storagePUIDs.entrySet().iterator();
			while(itrStorage.hasNext())
			{
				 Map.Entry pairs = (Map.Entry)itrStorage.next();
				 BusinessObject storage_bo = (BusinessObject)pairs.getKey();
				 /* Attachment is required only for configured parts */
				 if(isPartConfigured(paramContext, storage_bo))
				 {
					 String storageId = (String)pairs.getValue();
					 addModelIdsToAttach(storageId, refModelIdSet, aAttachMap);
				 }
			}
		}

		/*Update Detach Map*/
		if(!refDetachedModelSet.isEmpty())
		{
			// The detach set is copied into a list because addModelIdsToDetach takes a List.
			List<String> listModels = new ArrayList<String>();
			listModels.addAll(refDetachedModelSet);
			addModelIdsToDetach(plmId, listModels, aAttachMap);
			Iterator itrStorage = storagePUIDs.entrySet().iterator();
			while(itrStorage.hasNext())
			{
				 Map.Entry pairs = (Map.Entry)itrStorage.next();
				 BusinessObject storage_bo = (BusinessObject)pairs.getKey();
				 /* Detachment is required only for configured parts */
				 if(isPartConfigured(paramContext, storage_bo))
				 {
					 String storageId = (String)pairs.getValue();
					 addModelIdsToDetach(storageId, listModels, aAttachMap);
				 }
			}
		}


		VPLMIntegTraceUtil.trace(paramContext, "VPLMIntegRelationshipSyncAdapterECC.synchronize.synchronize");
		return table;
	}

	private static void addModelIdsToAttach(String plmEntityId, Set refModelIdSet, Map aAttachMap)
	{
		// The MODEL_IDS_TO_ATTACH_MAP entry and the per-entity set are created on first use. Later
		// calls for the same identifier merge into that set, so a model queued twice appears once.
		Map modelIdsToAttachMap = (Map)aAttachMap.get("MODEL_IDS_TO_ATTACH_MAP");
		if(null == modelIdsToAttachMap)
		{
			modelIdsToAttachMap = new HashMap();
			aAttachMap.put("MODEL_IDS_TO_ATTACH_MAP", modelIdsToAttachMap);
		}

		Set modelIdSet = (Set)modelIdsToAttachMap.get(plmEntityId);
		if(null == modelIdSet)
		{
			modelIdSet = new HashSet();
			modelIdsToAttachMap.put(plmEntityId, modelIdSet);
		}

		// addAll copies the ids, so later changes to refModelIdSet do not reach the stored set.
		modelIdSet.addAll(refModelIdSet);
	}

	private static void addModelIdsToDetach(String plmEntityId, List refModelIds, Map aAttachMap)
	{
		// Mirrors addModelIdsToAttach under MODEL_IDS_TO_DETACH_MAP; the list's ids go into a set,
		// so duplicates collapse.
		Map modelIdsToDetachMap = (Map)aAttachMap.get("MODEL_IDS_TO_DETACH_MAP");
		if(null == modelIdsToDetachMap)
		{
			modelIdsToDetachMap = new HashMap();
			aAttachMap.put("MODEL_IDS_TO_DETACH_MAP", modelIdsToDetachMap);
		}

		Set modelIdSet = (Set)modelIdsToDetachMap.get(plmEntityId);
		if(null == modelIdSet)
		{
			modelIdSet = new HashSet();
			modelIdsToDetachMap.put(plmEntityId, modelIdSet);
		}

		modelIdSet.addAll(refModelIds);
	}
}
