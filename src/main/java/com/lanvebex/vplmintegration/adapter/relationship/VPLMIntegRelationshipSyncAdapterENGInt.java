/*
 * The factory picks this engineering variant for unconfigured parts when the default key is
 * requested. Here an integrity analysis decides, for each list of navigation relations, whether it
 * is published directly or handed to the generic navigation-relation synchronizer. publish
 * analyzes the direct navigation relations first and then each indexed phantom chain, giving each
 * its own instance number. When any analysis returns true, the maps passed to the analyses are
 * given to the generic synchronizer and then to postProcessInstances. postProcessInstances drops
 * instances already handled as web navigation relations before it delegates to the parent class.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegRelationshipSyncAdapterENGInt extends VPLMIntegRelationshipSyncAdapterENG {

	@Override
	protected Map publish(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject params, PLMxIntegUtilityModeler modeler, SyncReporter reporter, int aInstanceNumber, BusinessObject aPublishedObject, BusinessObject aPublishedObjectsPart,
			List<Relationship> aNavigationRelationships, List<Map.Entry<Integer, List<Relationship>>> aConnectionRelationships, BusinessObject aConnectionMasterObject, BusinessObject aConnectionObject, PLMxReferenceEntity aConnectionEntity, PLMxReferenceEntity relationshipEntity, List<String> excludedDetachIds, Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> structureGraphPart, Map createdDetachRelInstanceTable) throws MatrixException {


		// Set when any analysis returns true (for direct relations, only if the object is a
		// production part); it triggers the generic synchronizer at the end.
		boolean isIntegScaleResponded = false;
		// Incremented before each analysis. Example: with aInstanceNumber 4 and no direct
		// relations, two chain entries get 5 and 6. After a direct publish, the counter continues
		// from the MAX_INST_NUM that publish returned.
		int instNumForInt = aInstanceNumber;
		String eco = null;
		List<String> instId = new ArrayList<String>();
		Map instMap = new HashMap();
		Hashtable navRelMap = new Hashtable();

		/* Copy of the excluded detach ids */
		List list = null;
		// The copy is null when no ids are excluded, and the analyses and post-processing receive
		// this copy, not the caller's list.
		if(null!=excludedDetachIds && !excludedDetachIds.isEmpty())
		{
			list = new ArrayList(excludedDetachIds.size());
			Iterator it = excludedDetachIds.iterator();
			while(it.hasNext())
			{
				String fileId = (String)it.next();
				list.add(fileId);
			}
		}


		// A direct publish happens only for production parts.
		boolean isChild = MatrixUtil.isProductionPart(context, aPublishedObject);

		/*
		 * Process the navigation relationships analyze for integrity
		 */
		if(null != aNavigationRelationships && !aNavigationRelationships.isEmpty())
		{

			Relationship rel = aNavigationRelationships.get(0);
			// The type of the first direct relation names the relationship for the whole call,
			// including the generic synchronizer below.
			eco = rel.getTypeName();
			String dynAttrName = params.getRelMappingRelation(context, eco, true);

			instNumForInt++;
			// Direct relations are always analyzed under index 1.
			boolean isJob = analyzeNavigationRelationships(context, session, params, modeler, reporter, aNavigationRelationships, 1, aConnectionMasterObject, aConnectionObject, relationshipEntity, dynAttrName, instNumForInt, list, structureGraphPart, instMap, navRelMap, instId, createdDetachRelInstanceTable);
			if(isJob == false && isChild)
			{
				m_retTable = publish(context, session, params, reporter, eco, aPublishedObject, aPublishedObjectsPart, aNavigationRelationships, 1, aConnectionEntity, relationshipEntity, null, instNumForInt, createdDetachRelInstanceTable);
				// The counter takes the instance number that publish reports back.
				instNumForInt = (Integer)m_retTable.get("MAX_INST_NUM");
			}
			else if(isJob == true && isChild)
			{
				isIntegScaleResponded = true;
			}
			else
			{
				isIntegScaleResponded = false;
			}
		}
		/*
		 * Process the integrity relationships analyze for integrity
		 */
		if(null !=aConnectionRelationships && !aConnectionRelationships.isEmpty())
		{
			Iterator itr = aConnectionRelationships.iterator();
			while(itr.hasNext())
			{
				Map.Entry<Integer, List<Relationship>> entry = (Map.Entry<Integer, List<Relationship>>)itr.next();

				Integer index = entry.getKey();
				List navRelsList = entry.getValue();
				String dynAttrName = null;
				// eco is taken from a chain only when there were no direct relations to set it.
				if(eco == null)
				{
					Relationship rel = (Relationship)navRelsList.get(0);
					eco = rel.getTypeName();
					dynAttrName = params.getRelMappingRelation(context, eco, true);
				}

				instNumForInt++;
				boolean isJob = analyzeNavigationRelationships(context, session, params, modeler, reporter, navRelsList, index, aConnectionMasterObject, aConnectionObject, relationshipEntity, dynAttrName, instNumForInt, list, structureGraphPart, instMap, navRelMap, instId, createdDetachRelInstanceTable);
				if(isJob == false)
				{
					m_retTable = publish(context, session, params, reporter, eco, aPublishedObject, aPublishedObjectsPart, navRelsList, index, aConnectionEntity, relationshipEntity, null, instNumForInt, createdDetachRelInstanceTable);
				}
				else
				{
					isIntegScaleResponded = true;
				}
			}
		}

		// When every analysis returned false, nothing goes to the generic synchronizer, and
		// m_retTable is returned as the publish calls left it.
		if(isIntegScaleResponded)
		{
			/* Need to call the generic navigation relationship synchronizer since publish method was bypassed */
			new VPLMIntegNavRelSynchronizerFactory().getNavRelSynchronizer(context, params, eco, aPublishedObject, false)
					.synchronize(context, session, params, reporter, navRelMap, createdDetachRelInstanceTable);

			// Runs after the generic synchronizer, with the final instance counter and the same
			// maps the analyses received.
			postProcessInstances(context, session, params, reporter, modeler, aPublishedObject, aPublishedObjectsPart, eco, list, instMap, instId, aConnectionMasterObject, aConnectionEntity,  relationshipEntity, instNumForInt, createdDetachRelInstanceTable);
		}

		return m_retTable;
	}

	@Override
	protected Map postProcessInstances(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject params,
			SyncReporter reporter,
			PLMxIntegUtilityModeler modeler,
			BusinessObject aChild,
			BusinessObject connectionSyncObject,
			String aRelName,
			List<String> usrLst,
			Map<Relationship, Integer> aInstMap,
			List<String> aInstanceIds,
			BusinessObject connectionParent,
			PLMxReferenceEntity paramEntity,
			PLMxReferenceEntity relationshipEntity,
			int paramInt, Map modifiedMap)
			throws MatrixException
	{
		/*For ENG Int we don't need to handle already synced wrt web nav rels*/
      	List processedNavRelIds = (List)modifiedMap.get("PROCESSESSED_WEB_NAV_RELS");
        // Each instance whose relationship name appears in the PROCESSESSED_WEB_NAV_RELS list is
        // removed from the caller's aInstMap in place. Removing through the iterator avoids a
        // ConcurrentModificationException.
        if(null!=processedNavRelIds && !processedNavRelIds.isEmpty()){
        	for(Iterator itrProcessedNavRels = aInstMap.entrySet().iterator(); itrProcessedNavRels.hasNext();)
        	{
        		Map.Entry<Relationship, Integer> entry = (Map.Entry<Relationship, Integer>)itrProcessedNavRels.next();
        		Relationship rel = entry.getKey();
        		String navRelId = rel.getName();
        		if(processedNavRelIds.contains(navRelId)){
                	itrProcessedNavRels.remove();
        		}
        	}
        }

		// The parent's return value is discarded; m_retTable is returned instead.
		super.postProcessInstances(context, session, params, reporter, modeler, aChild, connectionSyncObject, aRelName, usrLst, aInstMap, aInstanceIds, connectionParent, paramEntity,  relationshipEntity, paramInt, modifiedMap);
		return m_retTable;
	}
}
