package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class VPLMxIntegConfigUtilities {

	/**
	 * Returns false at once for an empty direction and true if the object itself is published.
	 * Otherwise it walks the related objects and stops at the first one reported as published.
	 */
	private static boolean checkFeaturePublishStatus(Context context, String busId, String checkCompletDirection, List<String> booList) throws MatrixException {
		boolean localIsPublished = false;

		if (checkCompletDirection.isEmpty()) {
			return localIsPublished;
		}
		if (isBOPublished(context, busId, booList, null, null)) {
			localIsPublished = true;
			return localIsPublished;
		}

		//Check upward from the reference 
		String featureRel = "";
		String busType = runMQLCommand(context, "print bus $1 select $2 dump;", busId, "type");
		// Matches by substring, so any type whose name contains "Feature" walks Feature List To or
		// From. A type matching neither branch leaves featureRel empty.
		if (busType.indexOf("Feature") >= 0) { // Feature List relationship exist only
			// between features
			featureRel = "Feature List wayUpDown";
			if ("UpToRoot".equals(checkCompletDirection)) {
				featureRel = featureRel.replaceAll("wayUpDown", "To");
			}
			if ("DownToLeaf".equals(checkCompletDirection)) {
				featureRel = featureRel.replaceAll("wayUpDown", "From");
			}
		}
		// Checked after the Feature case, so a type name containing both words uses "Products".
		// The product is published if its product line or that line's model is.
		if (busType.indexOf("Hardware Product") >= 0) {
			featureRel = "Products";
			// first of all, get the product line
			String PLBusId = runMQLCommand(context, "print bus $1 select $2 dump $3;", busId, "relationship[Products].from.id", "%");

			// If there's a Product Line
			if (!PLBusId.isEmpty()) {
				if (isBOPublished(context, PLBusId, booList, null, null)) {
					localIsPublished = true;
					return localIsPublished;
				}

				// Get the model of the product line
				String productLine = runMQLCommand(context, "print bus $1 select $2 dump $3;", PLBusId, "relationship[Product Line Models].from.id", "%");
				if (!productLine.isEmpty()) {
					if (isBOPublished(context, productLine, booList, null, null)) {
						localIsPublished = true;
						return localIsPublished;
					}
				}
			}
		}
		localIsPublished = false;
		// Get the connected feature
		String nextAsmId = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;", busId, featureRel, "%", "&&").replaceAll("%&&", "&&");

		if ((nextAsmId.length() > 0)) {
			StringTokenizer listChildAsmID = new StringTokenizer(nextAsmId, "&&");
			while (listChildAsmID.hasMoreElements()) {
				String childAsmID = listChildAsmID.nextToken();

				// The related object's id is the text after the last '%', which is the last dumped
				// field. A record with no '%' is kept whole, because lastIndexOf returns -1 and
				// the substring starts at 0.
				String childAsmPath = childAsmID.substring(childAsmID.lastIndexOf('%') + 1);
				if (checkFeatureListPublishStatus(context, childAsmPath, checkCompletDirection, booList)) {
					localIsPublished = true;
					break;
				}
			}
		}
		return localIsPublished;
	}

	/**
	 * Only mappings whose target type is among the target object's base types are applied. Only
	 * values that differ from the current attribute value are added to attribsToModify.
	 */
	private static void checkAttributesToModify(Context ctx, VPLMIntegParamObject theParams, BusinessObject theSource, BusinessObject theTarget, Map attribsToModify) throws MatrixException {
		List<VPLMIntegAttributeMapInfo> mappingInfo = (List<VPLMIntegAttributeMapInfo>) (List) theParams.getTypeAttributeMapping(ctx, theSource.getTypeName(), true);

		for (VPLMIntegAttributeMapInfo mapInfo : mappingInfo) {

			// check if target is a derived of the source mapped type
			List<String> targetBases = VPLMxIntegDictionaryUtilities.getBaseTypesList(ctx, theTarget.getTypeName());

			// Check if the current mapping targets the object type
			if (targetBases.contains(mapInfo.getToTypeName())) {

				String mapToAttribName = mapInfo.getToAttributeName();
				String calculatedMappingValue = mapInfo.getMappedValue(ctx, theSource);

				// compare old and new value
				String previousValue = theTarget.getAttributeValues(ctx, mapToAttribName, true).getValue();

				if (!calculatedMappingValue.equals(previousValue)) {
					if (!IRPCNaming.isNameMappingActive()) { // Using external names
						// Keys are short names. Example: "A/B" gives "B" here, "A.B" gives "B" in
						// the other branch, and a name without the separator is kept whole.
						attribsToModify.put(mapToAttribName.substring(mapToAttribName.lastIndexOf('/') + 1), calculatedMappingValue);
					} else { // Using internal names
						attribsToModify.put(mapToAttribName.substring(mapToAttribName.lastIndexOf('.') + 1), calculatedMappingValue);
					}
				}
			}

		}
	}

	private static void checkAttributesToModifyForVSContent(Context ctx, BusinessObject mainBO, BusinessObject theTarget, Map attribsToModify) throws MatrixException {
		Map map = null;
		// Get the attribute values of the main BO for the target type
		if (theTarget.getTypeName().indexOf("Serial") <= 0) {
			map = getAttributeValueMapForVSContent(ctx, mainBO, theTarget.getTypeName());
		} else {
			map = getAttributeValueSerialMapForVSContent(ctx, mainBO, theTarget.getTypeName());
		}
		map = expandSystemAttributes(map, true);

		// Add the List of attributes names to be updated in the main BO
		StringList attributesNamesList = new StringList();
		attributesNamesList.addAll(map.keySet());

		java.util.Iterator mainObjIte = theTarget.getAttributes(ctx, attributesNamesList, true).iterator();
		while (mainObjIte.hasNext()) {
			Attribute mainObjAttr = (Attribute) mainObjIte.next();
			String mainObjectAttribName = (String) map.get(mainObjAttr.getName());
			String name = mainObjAttr.getName();
			if (IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID.equals(name)) {
				if (theTarget.getTypeName().indexOf("Serial") <= 0) {
					// The external ID sent for a non-serial target is the value plus " - " plus
					// the main object's revision, e.g. "Opt1 - A". A serial target whose name
					// contains "_Build" after its first character gets "_Build" appended.
					mainObjectAttribName = mainObjectAttribName + " - " + mainBO.getRevision();
				}
				else if(theTarget.getName().indexOf("_Build") > 0) {
					mainObjectAttribName = mainObjectAttribName + "_Build";
				}
			}

			// Only changed values are queued. Unchanged attributes are removed from the fetched
			// list.
			if (!mainObjAttr.getValue().equals(mainObjectAttribName)) {
				// Set the new value if changed
				mainObjAttr.setValue(mainObjectAttribName);

				if (!IRPCNaming.isNameMappingActive()) { // Using external names
					attribsToModify.put(name.substring(name.lastIndexOf('/') + 1),
							mainObjectAttribName);
				} else { // Using internal names
					attribsToModify.put(name.substring(name.lastIndexOf('.') + 1),
							mainObjectAttribName);
				}
			} else {
				mainObjIte.remove();
			}

		}
	}

	/**
	 * The map must contain a "System Attributes" entry that is itself a Map, otherwise keySet
	 * fails on null. The given map is changed in place and also returned.
	 */
	private static Map expandSystemAttributes(Map attributesMap, boolean isInternalNameRequested) {
		Map systemAttrValue = (Map) attributesMap.get("System Attributes");
		attributesMap.remove("System Attributes");

		Set<String> keys = systemAttrValue.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();

			String oldkey = key;
			if (key.compareTo("$$Name$$") == 0) {
				if (isInternalNameRequested) { // Internal names
					key = "$$" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "$$";
				} else { // External names
					key = "$$PLM_ExternalID$$";
				}
			} else if (key.compareTo("$$Description$$") == 0) {
				if (isInternalNameRequested) { // Internal names
					key = "$$" + IRPCNaming.ATTRIB_V_DESCRIPTION + "$$";
				} else { // External names
					key = "$$V_description$$";
				}
			} else if (key.compareTo("$$Organization$$") == 0 || key.compareTo("$$Project$$") == 0) {
				key = null;
			}

			if (key != null) {
				// Every '$' becomes a space and the result is trimmed, so "$$CriterionStatus$$"
				// becomes "CriterionStatus". Organization and Project keys were set to null above
				// and are dropped.
				attributesMap.put(key.replace('$', ' ').trim(), systemAttrValue.get(oldkey));
			}
		}

		return attributesMap;
	}

	/**
	 * Returns internal attribute name to value. Names starting with "$$" are grouped under "System
	 * Attributes". The marketing-name flag selects which system value feeds the external ID.
	 * Criterion status is added only for specification value and option types, matched
	 * case-insensitively.
	 */
	private static Map getAttributeValueMapForVSContent(Context ctx, BusinessObject bo, String boTypeName) throws MatrixException {
		Map attribService = new Hashtable();
		Map attributeValue = new Hashtable();

		// create a map for the name/internal Name
		Map internalNameMap = new Hashtable();

		// check if activation flag for marketing name is positioned to active
		if (VPLMIntegrationEnvVariable.isMarketingNamePubActivate()) {
			internalNameMap.put("$$MarketingName$$", IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);
		} else {
			internalNameMap.put("$$Name$$", IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);
		}

		internalNameMap.put("$$Description$$", IRPCNaming.ATTRIB_V_DESCRIPTION);

		// criterion status for Specification Value and Option
		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_SECIFICATION_VALUE)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_V_CRITERION_STATUS);
		}

		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_OPTION)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_PLMCFG_OPTION_V_CRITERION_STATUS);
		}

		for (Iterator<Map.Entry<String, String>> it = internalNameMap.entrySet().iterator(); it.hasNext();) {

			Map.Entry<String, String> entry = it.next();
			String externalName = entry.getKey();
			String internalName = entry.getValue();
			String sCmdResult = "";
			try {
				// check if the name starts with the system attribute mark : $$
				if (externalName.startsWith("$$")) {
					// Retrieve the value of the system attributes among the sys version
					// of the Name, description
					sCmdResult = VPLMIntegAttributeMapInfo.getSystemAttributeValue(ctx, bo, externalName);
				} else {// Get the regular value
					sCmdResult = bo.getAttributeValues(ctx, externalName, true).getValue();
				}
			}

			catch (MatrixException e) {
				// Any read failure is replaced by one localized GetAttributeFailed message.
				throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.GetAttributeFailed", null));
			}

			if (internalName.startsWith("$$")) {// contain internal system attribute
				attribService.put(internalName, sCmdResult);
			} else {// attribute names
				attributeValue.put(internalName, sCmdResult);
			}
		}
		// This entry is added even when empty, which expandSystemAttributes requires.
		attributeValue.put("System Attributes", attribService);

		return attributeValue;
	}

	/**
	 * Same as the non-serial map, except the external ID always comes from $$Name$$ whatever the
	 * marketing-name flag says.
	 */
	private static Map getAttributeValueSerialMapForVSContent(Context ctx, BusinessObject bo, String boTypeName) throws MatrixException {
		Map attribService = new Hashtable();
		Map attributeValue = new Hashtable();

		// create a map for the name/internal Name
		Hashtable internalNameMap = new Hashtable();

		internalNameMap.put("$$Name$$", IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);

		internalNameMap.put("$$Description$$", IRPCNaming.ATTRIB_V_DESCRIPTION);

		// criterion status for Specification Value and Option
		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_SECIFICATION_VALUE)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_V_CRITERION_STATUS);
		}

		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_OPTION)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_PLMCFG_OPTION_V_CRITERION_STATUS);
		}

		for (Enumeration<String> enumer = internalNameMap.keys(); enumer.hasMoreElements();) {

			String externalName = enumer.nextElement();
			String internalName = (String) internalNameMap.get(externalName);
			String sCmdResult = "";
			try {
				// check if the name starts with the system attribute mark : $$
				if (externalName.startsWith("$$")) {
					// Retrieve the value of the system attributes among the sys version
					// of the Name, description
					sCmdResult = VPLMIntegAttributeMapInfo.getSystemAttributeValue(ctx, bo, externalName);
				} else {// Get the regular value
					sCmdResult = bo.getAttributeValues(ctx, externalName, true).getValue();
				}
			}

			catch (MatrixException e) {
				throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.GetAttributeFailed", null));
			}

			if (internalName.startsWith("$$")) {// contain internal system attribute
				attribService.put(internalName, sCmdResult);
			} else {// attribute names
				attributeValue.put(internalName, sCmdResult);
			}
		}
		attributeValue.put("System Attributes", attribService);

		return attributeValue;
	}

	/**
	 * Builds one quoted operand of a rule expression. The source is chosen in this order: a port
	 * pending in publishedEntities, then an already projected port, then the pending or projected
	 * reference of the parent Master Feature. Otherwise it throws NonPublishedContent.
	 */
	private static String createStringOperand(Context context, PLMCoreModelerSession session, String refBOId, Map publishedEntities) throws MatrixException {
		String stringOperand = "";
		PLMxPortEntity loadPort = null;
		PLMxReferenceEntity loadPart = null;
		boolean isPort = false;

		VPLMIntegSyncHashMapEntry vHMEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(publishedEntities, refBOId);

		// Check first if the reference is part of the ones that are published at the
		// same time
		if (vHMEntry != null) {
			Object loadedObj;
			try {
				loadedObj = vHMEntry.getEntity();
				// A pending entity that is not a port fails this cast, and the failure is rethrown
				// as a reference load error.
				loadPort = (PLMxPortEntity) loadedObj;
				isPort = true;
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
			}

		} // The reference can already be published
		else {
			// Expand it against a VPMRef
			List<String> refPublished = VPLMxIntegrationUtilities.getRelatedBusIds(context, refBOId, "VPLM Projection", "from", null);

			// If reference is already published
			if (!refPublished.isEmpty()) {

				// Only the first projected object is used when several are returned.
				String refId = refPublished.get(0);
				// Load the existing VPMRef
				try {
					loadPort = VPMUtil.loadVPLMPort(context, session, new BusinessObject(refId));
					isPort = true;
				} catch (Exception e) {
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}
			} // The reference is not yet published, might be also true for master feature
			else {
				// Check if the BO is part of the master features list to be published.
				String featureRelName = "Feature List To";
				// The parent list is reached through the Feature List To relationship's from side,
				// then its Feature List From relationship. Only a Master Feature parent lets an
				// unpublished reference continue.
				String parentListId = runMQLCommand(context, "print bus $1 select $2 dump;", refBOId, "relationship[" + featureRelName + "].from.relationship[" + "Feature List From" + "].from.id");
				String typeName = runMQLCommand(context, "print bus $1 select $2 dump", parentListId, "type");
				if (typeName.indexOf("Master Feature") < 0) {
					String refBOName = getBOName(context, refBOId);
					String[] args = { "Inclusion Rule on " + refBOName };
					throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.NonPublishedContent", args));
				}

				// Check if the master feature is pending to be published
				vHMEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(publishedEntities, parentListId);

				if (vHMEntry != null) {
					Object loadedObj;
					try {
						loadedObj = vHMEntry.getEntity();
						loadPart = (PLMxReferenceEntity) loadedObj;
					} catch (Exception e) {
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
					}

				} // The master feature can already be published
				else {
					// Expand it against a VPMRef
					List<String> refPublished1 = VPLMxIntegrationUtilities.getRelatedBusIds(context, parentListId, "VPLM Projection", "from", null);

					// If reference is already published
					if (!refPublished1.isEmpty()) {
						String refId = refPublished1.get(0);
						// Load the existing VPMRef
						try {
							loadPart = VPMUtil.loadVPLMReference(context, session, new BusinessObject(refId));
						} catch (Exception e) {
							throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
						}
					} else {
						// reference not yet published
						String refBOName = getBOName(context, refBOId);
						String[] args = { "Inclusion Rule on " + refBOName };
						throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.NonPublishedContent", args));
					}
				}
			}
		}

		if (isPort) {
			if (loadPort == null) {
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));

			} else {
				String strVPMRef_externalID = "";

				java.util.Map attributes = loadPort.getAttributes();
				String portName = (String) attributes.get("PLM_ExternalID");
				// Get the owner and check if it's part of the pending objects to be published.
				// Or query it from the spec or category

				// Look for the owner plmid in publishedEntities
				boolean found = false;
				String ownerPLMID = loadPort.getOwner();
				String ownerUUID = VPMUtil.getUIDfromPLMID(ownerPLMID);			
				String typeName = VPMUtil.getTypefromPLMID(ownerPLMID);
				// publishedEntities must hold, under "StringHashMapKey", a Map whose values are
				// VPLMIntegSyncHashMapEntry. The owner is found by a linear scan on the PLM
				// identifier.
				Map eHM = (Map) publishedEntities.get("StringHashMapKey");

				Collection values = eHM.values();

				for (VPLMIntegSyncHashMapEntry element : (Collection<VPLMIntegSyncHashMapEntry>) values) {
					PLMxEntityDef pLMEntity = element.getEntity();

					if (pLMEntity != null && pLMEntity.getPLMIdentifier().equals(ownerPLMID)) {
						attributes = pLMEntity.getAttributes();
						strVPMRef_externalID = (String) attributes.get("PLM_ExternalID");
						found = true;
						break;
					}
				}
				if (!found) {
					if ("PLMConfigOption/PLMCfgCategory".equals(typeName)) {
						typeName = IRPCNaming.TYPE_PLMCFG_CATEGORY;
					} else if ("PLMConfigSpecification/PLMCfgSpecification".equals(typeName)) {
						typeName = IRPCNaming.TYPE_PLMCFG_SPECIFICATION;
					}
					String strcondition = "attribute[VPLMsys/PHYSICALID]==" + ownerUUID;
					// By default the owner is matched on the PHYSICALID attribute. With native
					// PID/LID active, the physicalid selectable is used instead.
					if (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()) {
						VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!");
						strcondition = "physicalid==" + ownerUUID;
					}
					String cmdResult = runMQLCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6;", typeName, "*", "*", strcondition, "attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]", "%");

					if (cmdResult.isEmpty()) {
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
					} else {
						String[] tokens = cmdResult.split("%");
						// A dump with '%' prints type, name and revision before the selected
						// value, so tokens[3] is the PLM_ExternalID attribute. Example: "T%N%R%X"
						// gives "X". With several matches, this is the value from the first
						// record.
						strVPMRef_externalID = tokens[3];
					}
				}

				// typeName is either the PLMID type or the IRPCNaming constant set above, and it
				// is matched by substring. A category gives 'owner'.'port' and a specification
				// gives 'owner'{'port'}. Example: owner "Color" and port "Red" give 'Color'.'Red'.
				// Any other type leaves the operand empty.
				if (typeName.indexOf("PLMCfgCategory") >= 0) {
					stringOperand = "'" + strVPMRef_externalID + "'" + "." + "'" + portName + "'";
				}
				if (typeName.indexOf("PLMCfgSpecification") >= 0) {
					stringOperand = "'" + strVPMRef_externalID + "'" + "{" + "'" + portName + "'" + "}";
				}
			}
		} else {
			if (loadPart == null) {
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));

			} else {
				java.util.Map attributes = loadPart.getAttributes();
				String strVPMRef_externalID = (String) attributes.get("PLM_ExternalID");
				BusinessObject refVPMRelBO = new BusinessObject(refBOId);
				refVPMRelBO.open(context);
				// The revision is read from the configuration object refBOId, not from the loaded
				// VPLM reference. Example output: 'MF1'['A'].
				String revValue = VPLMxIntegrationUtilities.getRevisionNumber(context, refVPMRelBO);
				stringOperand = "'" + strVPMRef_externalID + "'" + "[" + "'" + revValue + "'" + "]";
			}
		}
		return stringOperand;
	}

	/**
	 * Maps AND to &, OR to | and NOT to !, and passes parentheses through. A missing or unknown
	 * token yields "".
	 */
	private static String createStringOperator(java.util.Map<String, String> refToken) {
		String stringOperator = "";
		String token = refToken.get("token");
		if ("AND".equals(token)) {
			stringOperator = "&";
		}
		if ("OR".equals(token)) {
			stringOperator = "|";
		}
		if ("NOT".equals(token)) {
			stringOperator = "!";
		}
		if ("(".equals(token)) {
			stringOperator = "(";
		}
		if (")".equals(token)) {
			stringOperator = ")";
		}
		return stringOperator;
	}

	/**
	 * Returns the attributes of the relationship reached through VPLM Projection torel, keyed by
	 * short name. System-managed names and empty values are left out. If the MQL command fails or
	 * finds no relationship, the map is empty.
	 */
	public static Map<String, String> getAttributesOnPublishedInstance(Context context, String aBusId) throws MatrixException {

		Map<String, String> mapInstanceAttributes = new Hashtable<>();
		MQLCommand mqlCmd = new MQLCommand();
		boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump $3;", new String[] { aBusId, "relationship[VPLM Projection].torel.id", "|" });

		if (ok) {
			// The trailing newline of the MQL output is removed before the id is tested for
			// emptiness.
			String relId = mqlCmd.getResult().replaceAll("\n", "");
			if (!relId.isEmpty()) {
				Relationship aRel = new Relationship(relId);
				aRel.open(context);

				for (Iterator ai = aRel.getAttributeValues(context, true).iterator(); ai.hasNext();) {
					Attribute anAtt = (Attribute) ai.next();
					String name = "";
					// Extract external name
					if (IRPCNaming.isNameMappingActive() && anAtt.getName().indexOf("/") <= -1) { // Using internal names
						// corresponding to objects
						name = anAtt.getName().contains(".") ? anAtt.getName().substring(anAtt.getName().lastIndexOf('.') + 1) : anAtt.getName();
					} else { // Using external names or internal names containing '/'
						name = anAtt.getName().substring(anAtt.getName().lastIndexOf('/') + 1);

					}

					if ("RepoPrivilege".equals(name) || "C_modified".equals(name) || "PHYSICALID".equals(name) || "LOGICALID".equals(name) || "V_EffectivityCompiledForm".equals(name) || "V_hasConfigEffectivity".equals(name) || "V_hasConfigStaticMapping".equals(name)
							|| "C_created".equals(name) || "V_hasPGPRep".equals(name) || "V_hasInstanciationValue".equals(name) || "V_usage".equals(name) || "V_discipline".equals(name) || "V_isUptodate".equals(name) || "C_updatestamp".equals(name) || "CESTAMP".equals(name)
							|| "V_nature".equals(name) || "StreamDescriptors".equals(name) || "V_Owner".equals(name) || "V_InstanceOf".equals(name)) {
						// these value managed internally by VPLM
						continue;
					}

					if (!anAtt.getValue().isEmpty()) {
						mapInstanceAttributes.put(name, anAtt.getValue());
					}
				}
				aRel.close(context);
			}
		}
		return mapInstanceAttributes;
	}

	/**
	 * For PreciseBOM, an existing VPLM Projection to a variability space is rejected. For any
	 * other level, including null, an existing Product Specification to a variability space is
	 * rejected. A failed MQL command skips the check.
	 */
	public static void checkProductPublicationCoherency(Context context, String aBusId, String aLevel) throws MatrixException {

		// Check if the product has former PLMConfigVariabilitySpace related
		// publication

		if ("PreciseBOM".equals(aLevel)) {

			// Look for a VPLM Projection related PLMConfigVariabilitySpace
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump;", new String[] { aBusId, "relationship[VPLM Projection].to[" + IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE + "].id" });

			if (ok) {
				String vsId = mqlCmd.getResult().replaceAll("\n", "");
				if (!vsId.isEmpty()) {
					// Raise an exception: the product was already published in another mode
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousProductDiversityPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		} else {

			// Look for a Product Specification related PLMConfigVariabilitySpace
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump;", new String[] { aBusId, "relationship[Product Specification].to[" + IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE + "].id" });

			if (ok) {
				String vsId = mqlCmd.getResult().replaceAll("\n", "");
				if (!vsId.isEmpty()) {
					// Raise an exception: the product was already published in another mode
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousProductPreciseBOMPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		}
	}

	/**
	 * LIN rejects a feature already linked by GBOM to VPLM, and PreciseBOM rejects one already
	 * linked by VPLM Projection. Other levels are not checked.
	 */
	public static void checkGBOMPublicationCoherency(Context context, String aBusId, String aLevel) throws MatrixException {
		// STEP 1 - Check if the feature is already published as GBOM and the publication mode is LIN
		if ("LIN".equals(aLevel)) {
			// Look for a GBOM to VPLM relationship 
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump;", new String[] { aBusId, "relationship[GBOM to VPLM].id" });

			if (ok) {
				String aRelId = mqlCmd.getResult().replaceAll("\n", "");
				if (!aRelId.isEmpty()) {
					// Raise an exception: GBOM was already published
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousGBOMPreciseBOMPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		}

		// STEP 2 - Check if the feature is already published as LIN and the publication
		// mode is PreciseBOM
		if ("PreciseBOM".equals(aLevel)) {
			// Look for a VPLM Projection relationship
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump", new String[] { aBusId, "relationship[VPLM Projection].id" });

			if (ok) {
				String aRelId = mqlCmd.getResult().replaceAll("\n", "");
				if (!aRelId.isEmpty()) {
					// Raise an exception : LIN was already published
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousGBOMLINPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		}
	}
}
