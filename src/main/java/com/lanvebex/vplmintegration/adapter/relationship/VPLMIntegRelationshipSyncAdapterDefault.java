/*
 * Fallback adapter that the factory returns for objects matching none of its part, core-reference,
 * logical-structure or product tests. Both synchronize variants return null and deleteInstances
 * does nothing. This adapter therefore changes no relationship itself, while the base class still
 * expands mapped parents during a navigation walk.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegRelationshipSyncAdapterDefault extends VPLMIntegRelationshipSyncAdapter implements VPLMIntegRelationshipSyncAdapterItf {

	@Override
	public Map synchronize(Context paramContext, PLMCoreModelerSession session,
			VPLMIntegParamObject paramObject,
			SyncReporter paramReporter,
			PLMxIntegUtilityModeler paramModeler,
			BusinessObject paramChild,
			BusinessObject paramRep,
			List<Relationship> paramBOMRels,
			List<Map.Entry<Integer,  List<Relationship>>> paramBOMRelsInst,
			BusinessObject paramUserBOMBO,
			BusinessObject paramStorage_chil,
			PLMxReferenceEntity paramCompEntity,
			PLMxReferenceEntity paramStorageEntity,
			Map<String, List<String>> paramMapOfRelAttrValues,
			int paramInt,
			Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> structureGraph,
			Map paramMap)
					throws MatrixException {
		// The base class's navigation walk ignores this return value, so null has no effect there.
		return null;
	}

	@Override
	public void deleteInstances(Context context, PLMCoreModelerSession session, PLMxIntegUtilityModeler paramModeler, SyncReporter reporter, BusinessObject syncObject, List<String> instancesToRemove, Map paramMap) throws MatrixException {
		// No delete instance
	}

	@Override
	public Map synchronize(Context context, PLMCoreModelerSession session,
			PLMxIntegUtilityModeler modeler, SyncReporter reporter,
			BusinessObject connectionSyncObject,
			BusinessObject connectionParent, PLMxReferenceEntity relationEntity,
			Map<BusinessObject, String> storagePUIDs, Map aModifiedRelMap)
			throws MatrixException {
		// The session-level synchronize in the base class returns this null straight to its
		// caller.
		return null;
	}
}
