/*
 * Keeps a product configuration business object in step with a query entity in the VPLM config
 * modeler, the two being linked by the "VPLM Projection" relationship. The sync method reads the
 * object's name, modified date and description through MQL, then creates a query when no
 * projection exists, or updates the query and removes the old projection relationship when the
 * object was modified after the projection. The unpublish method loads the projected connection
 * and calls the check method, which throws while static mappings, more than one context predicate
 * or any other predicate still point at the query; only then is the query deleted. Each created,
 * updated or deleted query adds a line to the synch report and increments the "_ProdConfSize"
 * counter in the shared syncHash map.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgQueryEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * This class manages the Config modeler in the VPLM integration environment along with method to its count in MQL level and stores
 * the appropriate action performed with its count into VPLMIntegSyncHashMapEntry
 * 
 *
 */
public class VPLMxIntegConfigProductConfigurationUtilities {
	/**
	 * This method will compare the modification date with the date of VPLM Projection and update the modified data to the 
	 * VPLM database
	 * @param environment - Config Environment
	 * @param busId - Business ID
	 * @param session - VPLM session
	 * @param context - the ematrix context object
	 * @param syncHash - VPLM SyncHash
	 * @throws MatrixException if the operation fails
	 */
	public static boolean synchProductConfigurationInProductLineModelTree(Context context,
			PLMCoreModelerSession session, String busId, PLMxCfgEnvironment environment, Map syncHash)
			throws MatrixException {
		// The modeler is looked up by class name; both a thrown exception and a null result end in
		// the same CFG_ERR_VPM_GET_MODELER error.
		IConfigOperations configModeler = null;
		try {
			configModeler = (IConfigOperations) session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (configModeler == null) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		// The dump uses % as separator, so a result such as "CFG1%modDate%Some text" splits into
		// name, modified date and description.
		String mqlResult = VPLMxIntegConfigUtilities.runMQLCommand(context,
				"print bus " + busId + " select name modified description dump %;");
		if (mqlResult.isEmpty()) 
		throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
				VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
		StringTokenizer stringTokenizer = new StringTokenizer(mqlResult, "%");
		// At least two tokens are required, otherwise nextToken throws NoSuchElementException;
		// StringTokenizer skips empty tokens, so an empty description leaves configDescription as
		// "".
		String configName = stringTokenizer.nextToken();
		String configModified = stringTokenizer.nextToken();
		String configDescription = "";
		if (stringTokenizer.hasMoreElements()) {
			configDescription = stringTokenizer.nextToken();
		}
		// An empty result means the object has no VPLM Projection relationship yet and selects the
		// create branch; otherwise the result is the projection's modified date, compared below.
		mqlResult = VPLMxIntegConfigUtilities.runMQLCommand(context,
				"print bus " + busId + " select relationship[VPLM Projection].modified dump;");
		if (mqlResult.isEmpty()) {
			// The new query takes its PLM_ExternalID and V_description from the configuration's
			// name and description.
			Hashtable attrValues = new Hashtable();
			attrValues.put("PLM_ExternalID", configName);
			attrValues.put("V_description", configDescription);
			String expression = VPLMxIntegConfigUtilities.createStringQryExpression(context, session, busId, syncHash);
			// An empty query expression is treated as an MQL query error rather than creating a
			// query with no expression.
			if (expression.isEmpty()) 
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_QUERY));
			Map cxtMap = VPLMxIntegConfigUtilities.createExpressionContextMapping(context, session, environment,
					syncHash, true);
			// The same trailing arguments 2 and 3 are passed to updateQuery in the update branch.
			PLMxCfgQueryEntity newQuery = configModeler.createQuery(session, environment, attrValues, cxtMap, expression,
					2, 3);
			if (newQuery == null) {
				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_QUERY));
			}
			// The new query entity is recorded against busId under "VPLM Projection" so the sync
			// map reflects the newly created projection.
			VPLMIntegSyncHashMapEntry entry = new VPLMIntegSyncHashMapEntry("VPLM Projection", newQuery.getEntity(),
					false);
			MatrixUtil.processSyncHashMapEntry(syncHash, busId, entry);
			VPLMxIntegConfigUtilities.fillSynchReport(context, syncHash, "emxVPLMSynchroCfgStringResource",
					"emxVPLMSynchroCfg.Info.QueryCreated", (String) newQuery.getEntity().getAttributes().get("PLM_ExternalID"));
			// The counter is shared with the update and unpublish paths: absent means this is the
			// first, so it becomes 1; an existing 3 becomes 4.
			Integer count = (Integer) syncHash.get("_ProdConfSize");
			if (count != null) {
				count = Integer.valueOf(count.intValue() + 1);
			} else {
				count = Integer.valueOf(1);
			}
			syncHash.put("_ProdConfSize", count);
		} else {
			Date configModifDate = null;
			Date projectionDate = null;
			// Both dates are parsed with the context's date format; any parse failure, including a
			// result holding more than one date, becomes a CFG_ERR_MQL_DATE_ERROR.
			SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(context);
			try {
				configModifDate = dateFormat.parse(configModified);
				projectionDate = dateFormat.parse(mqlResult);
			} catch (Exception e) {
				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
			}
			// Only a strictly later modification triggers an update; equal or earlier dates change
			// nothing, add no report line and leave the counter untouched.
			if (configModifDate.after(projectionDate)) {
				Hashtable attrValues = new Hashtable();
				attrValues.put("PLM_ExternalID", configName);
				attrValues.put("V_description", configDescription);
				String expression = VPLMxIntegConfigUtilities.createStringQryExpression(context, session, busId, syncHash);
				if (expression.isEmpty()) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_QUERY));
				}
				Map mapping = VPLMxIntegConfigUtilities.createExpressionContextMapping(context, session, environment,
						syncHash, true);
			
				// Only the first related id is used; get(0) throws if the list is empty.
				String projectionBusId = VPLMxIntegrationUtilities.getRelatedBusIds(context, busId,
						"VPLM Projection", "from", null).get(0);
				PLMxConnectionEntity proj = VPMUtil.loadVPLMConnection(context, session, projectionBusId);
				if (proj == null) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
				}
				// Wrapping the loaded connection lets updateQuery act on the existing query
				// instead of creating a second one.
				PLMxCfgQueryEntity query = new PLMxCfgQueryEntity(proj);
				PLMxCfgQueryEntity newQuery = configModeler.updateQuery(session, query, environment, attrValues, mapping,
						expression, 2, 3);
				if (newQuery == null) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_QUERY));
				}
				// The old projection relationship is removed only after updateQuery returned a
				// query, so a failed update leaves the existing link in place.
				BusinessObject oldObj = new BusinessObject(busId);
				oldObj.open(context);
				VPLMxIntegrationUtilities.removeRelationship(context, "VPLM Projection", oldObj, projectionBusId);
				VPLMIntegSyncHashMapEntry entry = new VPLMIntegSyncHashMapEntry("VPLM Projection", newQuery.getEntity(),
						false);
				MatrixUtil.processSyncHashMapEntry(syncHash, busId, entry);
				VPLMxIntegConfigUtilities.fillSynchReport(context, syncHash, "emxVPLMSynchroCfgStringResource",
						"emxVPLMSynchroCfg.Info.QueryUpdated", (String) newQuery.getEntity().getAttributes().get("PLM_ExternalID"));
				Integer count = (Integer) syncHash.get("_ProdConfSize");
				if (count != null) {
					count = Integer.valueOf(count.intValue() + 1);
				} else {
					count = Integer.valueOf(1);
				}
				syncHash.put("_ProdConfSize", count);
			}
		}
		// Every path that does not throw returns false, so callers cannot tell created, updated
		// and unchanged apart by the return value.
		return false;
	}

/**
 * 
 * This method will delete a Query VPLM object in the VPLM database and resets the VPLM ID in VPLM Projection relationship
 * @param environment - Config Environment
 * @param busId - Business ID
 * @param session - VPLM session
 * @param context - the ematrix context object
 * @param syncHash - VPLM SyncHash
 * @throws MatrixException if the operation fails
 */
	public static void unpublishProductConfigurationInProductLineModelTree(Context context,
			PLMCoreModelerSession session, PLMxCfgEnvironment environment, String busId, Map syncHash)
			throws MatrixException {
		// An empty result means nothing was published for this object, so there is no query to
		// delete and the counter and report stay unchanged.
		String mqlResult = VPLMxIntegConfigUtilities.runMQLCommand(context,
				"print bus " + busId + " select relationship[VPLM Projection].to.id dump;");
		if (mqlResult.isEmpty()) {
			return;
		}
		PLMxConnectionEntity proj = VPMUtil.loadVPLMConnection(context, session, mqlResult);
		if (proj == null) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
		}
		// This check runs before anything is counted or deleted; when it throws, the query and the
		// sync map are left as they were.
		checkConnectionsPointingOnQueryInProductLineModelTree(context, session, proj);
		VPLMxIntegConfigUtilities.fillSynchReport(context, syncHash, "emxVPLMSynchroCfgStringResource",
				"emxVPLMSynchroCfg.Info.QueryDeleted", (String) proj.getAttributes().get("PLM_ExternalID"));
		// The counter and the report line are updated before the modeler lookup and deleteQuery
		// are called.
		Integer count = (Integer) syncHash.get("_ProdConfSize");
		if (count != null) {
			count = Integer.valueOf(count.intValue() + 1);
		} else {
			count = Integer.valueOf(1);
		}
		syncHash.put("_ProdConfSize", count);
		IConfigOperations configModeler = null;
		try {
			configModeler = (IConfigOperations) session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		PLMxCfgQueryEntity query = new PLMxCfgQueryEntity(proj);
		configModeler.deleteQuery(session, query, environment);
		// Runs only after deleteQuery returns, passing busId with an empty value.
		MatrixUtil.syncBlankValueResultHash(busId, "", syncHash);
	}

/**
 * 
 * This method will check all the incoming connections of a query and let the user handle them
 * @param proj - connection from which the query is deleted
 * @param session - VPLM session
 * @param context - the ematrix context object
 * @throws MatrixException if the operation fails
 */
	public static void checkConnectionsPointingOnQueryInProductLineModelTree(Context context,
			PLMCoreModelerSession session, PLMxConnectionEntity proj) throws MatrixException {
		// The three lists collect the names of the referencing entities, one list per connection
		// type, for the error messages below.
		List staticMappingInfos = new ArrayList();
		List contextPredicates = new ArrayList();
		List otherPredicates = new ArrayList();
		IConfigLoadingServices configModeler = null;
		try {
			configModeler = (IConfigLoadingServices) session
					.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (configModeler == null) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		// Connections are found by the query's PLM identifier; null counts as a load failure,
		// while an empty array passes every check below.
		PLMxConnectionEntity[] connections = configModeler
				.retrieveConnectionsPointingOnQuery(proj.getPLMIdentifier());
		if (connections == null) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
		}
		for (int i = 0; i < connections.length; i++) {
			PLMxConnectionEntity conn = connections[i];
			String connectionType = conn.getPLMType();
			// For a static mapping, both the mapped instance's name and its owner product's name
			// are collected, giving for example "SM1 under product P1".
			if ("PLMBRIDGE_CfgStaticMapping/PLMCfgStaticMapping".equals(connectionType)) {
				PLMxRefInstanceEntity refInstance = configModeler
						.retrieveInstanceFromStaticMapping(conn.getPLMIdentifier());
				if (refInstance == null) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
				}
				String smName = (String) refInstance.getAttributes().get("PLM_ExternalID");
				PLMxEntityDef ownerProduct = VPMUtil.loadVPLMEntityFromPLMID(context, session,
						refInstance.getOwnerPLMIdentifier(), new String[0][]);
				if (ownerProduct == null) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}
				String productName = (String) ownerProduct.getAttributes().get("PLM_ExternalID");
				staticMappingInfos.add(smName + " under product " + productName);
				
			} else if ("PLMBRIDGE_CfgContext/PLMCfgContext".equals(connectionType)) {
				PLMxEntityDef context_predicate = VPMUtil.loadVPLMEntityFromPLMID(context, session, conn.getOwner(),
						new String[0][]);
				if (context_predicate == null) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}
				String contextName = (String) context_predicate.getAttributes().get("PLM_ExternalID");
				contextPredicates.add(contextName);
			} else {
				PLMxEntityDef productPredicate = VPMUtil.loadVPLMEntityFromPLMID(context, session, conn.getOwner(),
						new String[0][]);
				if (productPredicate == null) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
							VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}
				String productName = (String) productPredicate.getAttributes().get("PLM_ExternalID");
				otherPredicates.add(productName);
			}
		}
		// The checks run in a fixed order (static mappings, then context predicates, then others),
		// so only the first failing group is reported; each name is prefixed with "<br>", so two
		// names A and B give "<br>A<br>B".
		if (!staticMappingInfos.isEmpty()) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < staticMappingInfos.size(); i++) {
				buffer.append("<br>").append((String) staticMappingInfos.get(i));
			}
			String[] errorArgs = { buffer.toString() };
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					"emxVPLMSynchroCfg.ErrorUsr.ModifyStaticMappings", errorArgs));
		}
		
		// A single context predicate is allowed; only two or more of them block the deletion.
		if (contextPredicates.size() > 1) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < contextPredicates.size(); i++) {
				buffer.append("<br>").append((String) contextPredicates.get(i));
			}
			String[] errorArgs = { buffer.toString() };
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					"emxVPLMSynchroCfg.ErrorUsr.ModifyProducts", errorArgs));
		}
		
		// Any other predicate, even a single one, blocks the deletion.
		if (!otherPredicates.isEmpty()) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < otherPredicates.size(); i++) {
				buffer.append("<br>").append((String) otherPredicates.get(i));
			}
			String[] errorArgs = { buffer.toString() };
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
					"emxVPLMSynchroCfg.ErrorUsr.ModifyOthers", errorArgs));
		}
		
	}
}
