package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegObjectSyncAdapterItf;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Factory choosing the synchronization adapter (<B>ENG</B> or <B>VPLM</B>
 * controlled) for the specified object.<br/>
 * 
 */
public class VPLMIntegObjectSyncAdapterFactory extends
		VPLMIntegSynchronizerObject {

	// Mapping information of the object being expanded
	private final Map<String, String> m_mappingData = new Hashtable<String, String>();

	/**
	 * Keyed by mapped object id. Entries are never cleared, so they accumulate over calls on the
	 * same factory, and a repeated id keeps its last value.
	 */
	private final Map<String, String> m_mapRelIdTable = new Hashtable<String, String>();

	/**
	 * Same keys as m_mapRelIdTable, holding the modified value of each row.
	 */
	private final Map<String, String> m_mapRelsModifiedTable = new Hashtable<String, String>();

	/**
	 * Created lazily. It stays null unless non-production parts were set aside next to a
	 * production part of the same type.
	 */
	private List<String> m_relatedNonSyncMatrixBOs = null;

	/**
	 * find the adapter used to synchronize the object, according the rules
	 * defined in the dynamic dictionary.<br/>
	 * 
	 * The algorithm retrieves the object mapped to the given object and builds
	 * the matching adapter.
	 * 
	 * 
	 * @param context
	 * @param param
	 * @param vplmObject
	 * @param filter
	 * @return the adapter Or null if the type is not handled.
	 * @throws MatrixException
	 */
	public VPLMIntegObjectSyncAdapterItf getObjectSyncAdapter(
			Context context, VPLMIntegParamObject param,
			BusinessObject vplmObject, BusinessObject filter)
			throws MatrixException {

		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");

		// Initialize
		VPLMIntegObjectSyncAdapter adapter = null;

		// Branch on the type (IMPORTANT the order of processing is important)
		if (MatrixUtil.isPartType(context, vplmObject)) {
			// SPECIAL case => Part Application Type
			BusinessObject matrixObject = null;
			// Expanded as a PLM rep with V_isVPLMControlled selected, which adds that flag as the
			// fifth field of each row.
			String rels = getMappingExpandResult(context, param, vplmObject,
					filter, VPLMIntegrationConstants
							.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED),
					"modified", true);

			// Parse the expand result
			StringTokenizer stToken = new StringTokenizer(rels, "\n");
			String linkToObjectId = null;
			String linkToIsVPLMControlled = "";

			// Browse the expand result
			if (stToken.hasMoreTokens()) {
				// retrieve the information
				// For near side connection, we have 7 parameters
				// String id, String name, String type, String mappedObjectId,
				// String linkToIsVPLMControlled, String mappedRelId, String
				// relationship
				String frag = stToken.nextToken();
				// StringTokenizer merges adjacent "|" separators, so every field must be
				// non-empty. An empty field shifts the later ones, and a short row throws
				// NoSuchElementException. Only the first row is read.
				StringTokenizer stOneLine = new StringTokenizer(frag, "|");

				// Id
				stOneLine.nextToken();

				// Name
				stOneLine.nextToken();

				// Type
				stOneLine.nextToken();

				// linkToObjectId
				linkToObjectId = stOneLine.nextToken();

				// linkToIsVPLMControlled
				linkToIsVPLMControlled = stOneLine.nextToken();

				// mappedRelId
				stOneLine.nextToken();

				// Relationship
				stOneLine.nextToken();
			}

			// get the linked object
			if (null != linkToObjectId) {
				matrixObject = new BusinessObject(linkToObjectId);
				matrixObject.open(context);
			}

			// Empty by default, so when the expand returns no row the Part falls to the ENG branch
			// with a null matrixObject.
			if (linkToIsVPLMControlled.equalsIgnoreCase("true")) {
				// Check whether this part is a clone produced previously
				boolean isClone = false;
				String cloneInformation = MatrixUtil.getCloneInformation(
						context, vplmObject);
				// Any non-empty clone information marks the Part as a clone. A clone stays ENG
				// synchronized even when its link is VPLM controlled.
				if (cloneInformation != null && !cloneInformation.isEmpty()) {
					isClone = true;
				}

				if (isClone) {
					boolean isPhantomSubNode = VPLMIntegSynchronizerObject
							.isPhantomInENG(context, vplmObject);

					adapter = new VPLMIntegObjectSyncAdapterENG(vplmObject,
							matrixObject, filter, isPhantomSubNode);
				} else {
					// Expand from the linked object to record its related data
					String rels_bis = getMappingExpandResult(context, param,
							matrixObject, filter, "", "modified", false);
					StringTokenizer stToken_bis = new StringTokenizer(rels_bis, "\n");
					// This is called only for its side effects. It fills m_mapRelIdTable,
					// m_mapRelsModifiedTable and possibly m_relatedNonSyncMatrixBOs for the linked
					// object; the returned list is not used here.
					getRelatedENGObjectData(context, stToken_bis);
					boolean isPhantomSubNode = VPLMIntegSynchronizerObject
							.isPhantomInVPLM(context, matrixObject);
					adapter = new VPLMIntegObjectSyncAdapterVPLM(matrixObject,
							vplmObject, filter, isPhantomSubNode);
				}
			} else {
				boolean isPhantomSubNode = VPLMIntegSynchronizerObject
						.isPhantomInENG(context, vplmObject);
				adapter = new VPLMIntegObjectSyncAdapterENG(vplmObject,
						matrixObject, filter, isPhantomSubNode);
			}
		} else if (VPLMxIntegDictionaryUtilities.isKindOf(context, vplmObject,
				IRPCNaming.TYPE_PLMCOREREFERENCE)) {
			List<String> matrixObjectsList = null;

			// No extra attribute is selected, so each row carries six fields: id, name, type,
			// mapped id, rel id, modified.
			String rels = getMappingExpandResult(context, param, vplmObject,
					filter, "", "modified", false);

			// get the linked object
			if (null != rels) {
				matrixObjectsList = getRelatedENGObjectData(context,
						new StringTokenizer(rels, "\n"));
			}

			BusinessObject matrixObject = null;
			if (null != matrixObjectsList && !matrixObjectsList.isEmpty()) {
				// Only the first related object is used as the mapped matrix object.
				String bo = matrixObjectsList.get(0);
				if (null != bo && !bo.isEmpty()) {
					matrixObject = new BusinessObject(bo);
					matrixObject.open(context);
				}
			}

			if (MappingUtil.isVPLMControlled(context, vplmObject)) {
				boolean isPhantomSubNode = VPLMIntegSynchronizerObject
						.isPhantomInVPLM(context, vplmObject);
				adapter = new VPLMIntegObjectSyncAdapterVPLM(vplmObject,
						matrixObject, filter, isPhantomSubNode);
			} else {
				// An ENG-controlled reference must already have a mapped matrix object; without
				// one the product is reported as corrupted.
				if (null == matrixObject)
					throw new MatrixException(
							"VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer - Corrupted VPLM Product. Please inform support.");

				boolean isPhantomSubNode = VPLMIntegSynchronizerObject
						.isPhantomInENG(context, matrixObject);
				// As in every branch, the adapter's first argument is the object on the
				// controlling side. For ENG control that is the mapped matrix object, so the order
				// is swapped relative to the VPLM call above.
				adapter = new VPLMIntegObjectSyncAdapterENG(matrixObject,
						vplmObject, filter, isPhantomSubNode);
			}
		}

		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");

		// Null when the object is neither a Part type nor a kind of PLMCoreReference. The Part
		// test runs first, so a Part never reaches the reference branch.
		return adapter;
	}

	/**
	 * Use the slim expand to retrieve the connect object and set the
	 * parameters. Near side relations.
	 * 
	 * @param context
	 * @param param
	 * @param vplmObject
	 * @param filter
	 * @param attributes
	 * @param modifiedEdge
	 * @param isPLMRep
	 * @return
	 * @throws MatrixException
	 */
	private String getMappingExpandResult(Context context,
			VPLMIntegParamObject param, BusinessObject vplmObject,
			BusinessObject filter, String attributes, String modifiedEdge,
			boolean isPLMRep) throws MatrixException {

		String vplmObjectId = vplmObject.getObjectId(context);

		// Cleared on every call, so the mapping data always belongs to the latest expand.
		// getRelatedENGObjectData reads TYPE_NAME from it, so it must run right after the expand
		// it decodes.
		m_mappingData.clear();
		Map mapData = param.getMappedTypeRelationAndPolicyInfo(context,
				isPLMRep, vplmObject, filter, null);
		m_mappingData.putAll(mapData);

		// Retrieve expand arguments
		String typeNames = m_mappingData.get("TYPE_NAME");
		// PLM rep expands go "from" the object, with types converted to matrix types; all other
		// expands go "to".
		if (isPLMRep)
			typeNames = VPLMxIntegDictionaryUtilities
					.convertPLMTypeToMatrixType(typeNames);
		String relNames = m_mappingData.get("RELATIONSHIP_NAME");
		String direction = "to";
		if (isPLMRep) {
			direction = "from";
		}
		String posAttrs = "";

		String rels = "";
		// If Filter we will expand from filter object
		// So tests again on filter Object are put here
		if (null != filter) {
			String filterId = (String) filter.getObjectId(context);

			// When the filter is another object (a revision), the expand starts from the filter
			// instead of the object.
			if (!vplmObjectId.equals(filterId)) {
				rels = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(
						context, filterId, relNames, direction, attributes,
						modifiedEdge, typeNames);
			} else
				rels = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(
						context, vplmObjectId, relNames, direction, attributes,
						modifiedEdge, typeNames);
		} else
			rels = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(
					context, vplmObjectId, relNames, direction, attributes,
					modifiedEdge, typeNames);

		return rels;
	}

	/**
	 * 
	 * @param context
	 * @param stToken
	 * @return
	 */
	private List<String> getRelatedENGObjectData(Context context,
			StringTokenizer stToken) throws MatrixException {

		boolean typeBase = false;
		// Part only - And only if VPLM product is > 1
		Map<String, List<String>> perTypeRelIds = null;

		// Define the list returned
		List<String> relatedObjects = new ArrayList<String>();

		// Decode the expand info
		int numTokens = stToken.countTokens();

		// With a single row there is no clone filtering and no per-type grouping; the row is taken
		// as is. Grouping also needs isKindOf to hold between Part and the mapped TYPE_NAME.
		if (numTokens > 1) {
			String vplmToMatrixType = m_mappingData.get("TYPE_NAME");
			// Part only
			if (VPLMxIntegDictionaryUtilities.isKindOf(context,
					DomainConstants.TYPE_PART, vplmToMatrixType))
				typeBase = true;
		}
		while (stToken.hasMoreTokens()) {
			// String id, String name, String type, String mappedObjectId,
			// String mappedRelId, String modified
			String frag = stToken.nextToken();
			StringTokenizer stOneLine = new StringTokenizer(frag, "|");

			// Id
			stOneLine.nextToken();

			// Name
			stOneLine.nextToken();

			// Type
			stOneLine.nextToken();

			// Mapped id
			String busId = stOneLine.nextToken();

			// Mapped rel id
			String relId = stOneLine.nextToken();

			// Modified
			String sModifiedValue = stOneLine.nextToken();

			if (numTokens > 1) {
				BusinessObject bo = new BusinessObject(busId);
				bo.open(context);

				// Do not take the clone as related object
				String cloneInfo = MatrixUtil.getCloneInformation(context, bo);
				// Only rows whose clone information is null are kept; an empty string counts as
				// clone information here.
				if (null == cloneInfo) {
					// Store for later phase
					m_mapRelIdTable.put(busId, relId);
					m_mapRelsModifiedTable.put(busId, sModifiedValue);

					if (typeBase) {
						List<String> lst = null;
						// Init
						if (null == perTypeRelIds) {
							perTypeRelIds = new Hashtable<String, List<String>>();
						} else {
							lst = perTypeRelIds.get(bo
									.getTypeName());
						}
						// Trap
						if (null == lst)
							lst = new ArrayList<String>();

						lst.add(busId);
						perTypeRelIds.put(bo.getTypeName(), lst);
					} else
						relatedObjects.add(busId);
				}
			} else {
				// Store for later phase
				m_mapRelIdTable.put(busId, relId);
				m_mapRelsModifiedTable.put(busId, sModifiedValue);

				relatedObjects.add(busId);
			}
		}

		// Among several candidates of one type, production parts are kept and the others go to
		// m_relatedNonSyncMatrixBOs; if none is a production part, all are kept. Example: type A
		// {p1 production, p2} and type B {p3} give [p1, p3], with non-sync [p2]. Hashtable gives
		// no order across types.
		if (typeBase && null != perTypeRelIds && !perTypeRelIds.isEmpty()) {
			for (List<String> martixObjects : perTypeRelIds.values()) {
				if (martixObjects.size() > 1) {
					// If PP exist
					boolean hasPP = false;
					List<String> nonProdRelIds = null;

					for (String partId : martixObjects) {
						boolean isPP = MatrixUtil.isProductionPart(context,
								partId);
						if (isPP) {
							relatedObjects.add(partId);
							hasPP = true;
						} else {
							if (null == nonProdRelIds)
								nonProdRelIds = new ArrayList<String>();
							nonProdRelIds.add(partId);
						}
					}

					if (!hasPP) {
						relatedObjects.addAll(martixObjects);
					} else if (null != nonProdRelIds) {
						if (null == m_relatedNonSyncMatrixBOs)
							m_relatedNonSyncMatrixBOs = new ArrayList<String>();

						m_relatedNonSyncMatrixBOs.addAll(nonProdRelIds);
					}
				} else {
					relatedObjects.add(martixObjects.get(0));
				}
			}
		}
		return relatedObjects;
	}
}
