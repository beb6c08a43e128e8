package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.domain.util.i18nNow;
import com.calnera.vplmintegration.impl.VPLMSyncEffectivityForVPLMrel_VPMInstance;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegration.util.objects.VPLMIntegSyncObjectMatrix;
import com.calnera.vplmintegration.util.objects.VPLMIntegSyncObjectVPLM;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.IVPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static helpers that create, revise, clone, load and update VPLM entities for Matrix objects and
 * relationships. They write success lines to the synchronization report held in syncHashMap and
 * turn failures into MatrixException carrying report text. Several methods described as taking an
 * optional session still dereference it, or do nothing, when it is null.
 */
public class VPMUtil implements IVPMUtil {

	/**
	 * Builds the VPLM attribute name/value map used to create an entity of vplmMappedType from the
	 * attribute mapping of matrixObject's type. Only mappings whose target type is vplmMappedType
	 * or one of its base types are kept. Values longer than the dictionary maximum are truncated
	 * and end with the localized ellipsis. The result is a Hashtable, so it cannot hold a null
	 * value.
	 */
	private static Map<String, String> getMappedAttributesAndValues(Context context, VPLMIntegParamObject syncParamObj,
			BusinessObject matrixObject, String vplmMappedType) throws MatrixException {
		Map<String, String> attrMap = new Hashtable<String, String>();

		String vplmAttrName = null;
		String value = null;
		String matrixAttrName = null;
		List<VPLMIntegAttributeMapInfo> attrMapInfo = syncParamObj
				.getTypeAttributeMapping(context, matrixObject.getTypeName(), true);

		List<String> strBaseTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, vplmMappedType);
		int size = attrMapInfo.size();
		for (int i = 0; i < size; i++) {
			VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = attrMapInfo.get(i);
			// First we verify that the vplm m1 attribute matches an attribute
			// from the target vplm type or base type classes
			if (strBaseTypes.contains(vplmIntegAttributeMapInfo.getToTypeName())) {
				matrixAttrName = vplmIntegAttributeMapInfo.getToAttributeName();			
				value = vplmIntegAttributeMapInfo.getMappedValue(context, matrixObject);
				String truncationEllipsis = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Synchronization.TruncationEllipsis");
				vplmAttrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(matrixAttrName);
				//Check that the value does not exceed DB maximum size for that attribute
				String newType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, vplmMappedType);
				int maxLength = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(newType, vplmAttrName);
				// A maxLength of -1 means no limit. An over-long value is cut so that, with the
				// ellipsis appended, the result is one character shorter than maxLength. For
				// maxLength 10 and a three-character ellipsis, 6 characters are kept and the
				// result is 9 long. maxLength must be at least the ellipsis length plus one for
				// the cut to stay in bounds.
				if ( (maxLength > -1) && (value.length() > maxLength)) {
					String truncatedVal = value.substring(0, (maxLength - truncationEllipsis.length() - 1));
					value = truncatedVal + truncationEllipsis;
				}	
				attrMap.put(vplmAttrName, value);
			}
		}

		return attrMap;
	}
	
	/**
	 * Puts the mapped extension attributes of the object in the current
	 * attributes for the reference.
	 * 
	 * @param context           The user context.
	 * @param syncParamObj      A parameter-object specific to this server.
	 * @param matrixObject      The object being synchronized.
	 * @param currentAttributes The attributes of the reference, completed with
	 *                          the extension attributes.
	 * 
	 * @return List<String> The mapped extensions.
	 * 
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	private static List<String> getExtensionInfoAndSetAttributes(Context context, VPLMIntegParamObject syncParamObj,
			BusinessObject matrixObject, Map<String, String> currentAttributes) throws MatrixException {
		List<String> vplmTypeList = syncParamObj.readInterfaceMapping(matrixObject.getTypeName(), true);
		Iterator<String> vplmTypeIt = vplmTypeList.iterator();
		while (vplmTypeIt.hasNext()) {
			String vplmTypeExtension = vplmTypeIt.next();
			String vplmRefExtensionName = VPLMIntegParamObject.getPLMReferenceExtensionName(vplmTypeExtension);
			String vplmRefExtensionType = VPLMxIntegDictionaryUtilities
					.scanDictionaryForExtType(vplmRefExtensionName);
			// Attribute keys take the form Ext(<extension type>).<attribute>, for example Ext(T).A
			// for attribute A of extension type T.
			String vplmRefExtensionTypePrefix = "Ext(" + vplmRefExtensionType + ")";
			// Actual attribute values are set
			List<IVPLMCoreDictionaryAttribute> modelerbaseAttrs = VPLMxIntegDictionaryUtilities
					.scanDictionaryForExtTypeAttributes(vplmRefExtensionName);
			int size = modelerbaseAttrs.size();
			List<VPLMIntegAttributeMapInfo> attrMapInfo = syncParamObj.getExtensionTypeAttributeMapping(
					matrixObject.getTypeName(), true);
			int mapSize = attrMapInfo.size();
			if (!attrMapInfo.isEmpty()) {
				for (int i = 0; i < size; i++) {
					String baseAttrName = modelerbaseAttrs.get(i).getName();
					for (int j = 0; j < mapSize; j++) {
						VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = attrMapInfo
								.get(j);
						// An extension attribute is picked when its dictionary name occurs
						// anywhere in the mapped target attribute name, so one dictionary
						// attribute can match several mappings. A later match overwrites the same
						// key.
						if (vplmIntegAttributeMapInfo.getToAttributeName().indexOf(baseAttrName) > -1) {
							try {
								Attribute attrValues = matrixObject.getAttributeValues(context,
										vplmIntegAttributeMapInfo.getFromAttributeName(), true);
								String attrValue = attrValues.getValue();
								String attrName = vplmRefExtensionTypePrefix + "." + baseAttrName;
								// set attribute value to zero for blank values
								if (attrValue == null || attrValue.equals(""))
									attrValue = "0";
								currentAttributes.put(attrName, attrValue);
							} catch (MatrixException me) {
								String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Failed.VPLMRefCreateFailed");
								String finalMessage = baseMessage + me.getMessage();
								throw new MatrixException(SyncReporter.buildErrorReportMessage(context, finalMessage,
										matrixObject));

							}

						}
					}

				}
			}


		}
		// The returned list holds the mapped extension type names whether or not any attribute was
		// set. createVPLMReference uses it only to choose and fill the report message.
		return vplmTypeList;
	}

	/**
	 * 
	 * @param context        The user context.
	 * @param session        an (optional) session for the modeler.
	 * @param syncParamObj   A parameter object specific to this server.
	 * @param matrixObject   The Matrix object being synchronized.
	 * @param snapshotId     The identifier of the associated snapshot.
	 * @param syncHashMap    A map keeping a trace of the synchronization process.
	 * 
	 * @return PLMxReferenceEntity The created reference.
	 * 
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static PLMxReferenceEntity createVPLMReference(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObj, BusinessObject matrixObject, String snapshotId, Map syncHashMap)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.createVPLMReference");
		PLMxReferenceEntity vplmReference = null;
		// Read once so that the try block and the catch block agree on whether merge
		// (post-attachment) mode applies.
		boolean isMergeOperationActive = VPLMIntegParamObject.isPostAttachmentActive(context);
		try {
			// identify the target VPLM type
			String domainToCreate = syncParamObj.getMappedType(context, matrixObject.getTypeName(), true,
					matrixObject.getObjectId(context));
			VPLMIntegTraceUtil.trace(context, "VPLM domain to create:" + domainToCreate);

			// get the m1 name of the type
			String m1TypeName = VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(domainToCreate, 0);

			// fetch the map of created VPLM Attributes vs their values
			Map<String, String> vplmAttributes4Creation = getMappedAttributesAndValues(context, syncParamObj,
					matrixObject, m1TypeName);
			// Without a session nothing is created, vplmReference stays null and no report line is
			// written. The counters further down are still incremented.
			if (session != null) {
				IVPLMModelerAbstraction modeler = VPLMxIntegrationUtilities.getModelerAbstraction(context,
						m1TypeName);
				// creation of an extension list with their type and their values
				Hashtable<String, String> currentAttributes = new Hashtable<String, String>(vplmAttributes4Creation);
				List<String> vplmTypeList = getExtensionInfoAndSetAttributes(context, syncParamObj, matrixObject,
						currentAttributes);
				boolean isExistingBOMapped = false;
				if (isMergeOperationActive) {
					// Looks for an existing object in VPM matching the current Matrix BO, if found, the VPLM reference
					// of that object is connected instead of creating a new one
					String existingBOId = getExistingBOId(context, syncParamObj, m1TypeName, matrixObject, syncHashMap);
					if (null != existingBOId && !existingBOId. isEmpty()) {
						BusinessObject existingMatrixBO = new BusinessObject(existingBOId);
						// The existing VPLM reference is used as it is. currentAttributes,
						// including the extension values, are not applied to it.
						vplmReference = loadVPLMReference(context, session, existingMatrixBO);		
						// Update the VPM controlled attribute value to true so that VPM can control the object again
						VPLMIntegPostAttachmentUtil.updateRefAndInstVPMControlValue(context, vplmReference, existingMatrixBO);
						isExistingBOMapped = true;
					}
				}
				// Normal create reference call
				if (!isExistingBOMapped)
					vplmReference = modeler.createReference(session, domainToCreate, currentAttributes);
				// The entry is registered before any report is built, so it stays recorded even if
				// the reporting step fails. It is also registered when the reference came from an
				// existing object.
				MatrixUtil.processSyncHashMapEntry(syncHashMap, matrixObject.getObjectId(),
						new VPLMIntegSyncHashMapEntry(snapshotId, vplmReference, false));

				String m1ID = "";
				// m1ID stays "" when no reference was produced.
				if (vplmReference != null) {
					// a NULL V_Name falls back to the external id
					if (vplmReference.getAttributes().get("V_Name") instanceof PLMQLNULL)
						m1ID = (String) vplmReference.getAttributes().get("PLM_ExternalID");
					else if (null != vplmReference.getAttributes().get("V_Name")
							&& vplmReference.getAttributes().get("V_Name").toString().length() > 0) {
						m1ID = (String) vplmReference.getAttributes().get("V_Name");
					} else {
						m1ID = (String) vplmReference.getAttributes().get("PLM_ExternalID");
					}
				}

				String[] strMessageArgs = new String[2];
				strMessageArgs[0] = m1ID;
				String report = null;
				// The extension case is checked first. A merged object whose type maps extensions
				// therefore gets the "created with extensions" message rather than the
				// existing-object message.
				if (!vplmTypeList.isEmpty()) {
					StringBuffer sb = new StringBuffer(vplmTypeList.get(0));
					for (int i = 1; i < vplmTypeList.size(); i++) {
						sb.append(" , ").append(vplmTypeList.get(i));
					}
					strMessageArgs[1] = sb.toString();
					report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.VPLMRefCreatedWithExt", strMessageArgs);
				} else if (!isExistingBOMapped)
					report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.VPLMRefCreated", strMessageArgs);
				else {
					// Mapping connection shall display only if it was mapped with an existing Object
					BusinessObject bOforEntity = getBOforEntity(context, vplmReference);
					String firstBOName = bOforEntity.getName() + ' ' + bOforEntity.getRevision();
					String secondBOName = matrixObject.getName() + ' ' + matrixObject.getRevision();
				    strMessageArgs[0] =	firstBOName;
					strMessageArgs[1] =	secondBOName;
					report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ExistingBOConnected", strMessageArgs);
					bOforEntity.close(context);
				}
				SyncReporter.addMessageToReport(report, syncHashMap);
			}
		} catch (Exception ex) {
			String baseMessage = ""; // in merge mode only the VPM exception message is reported
			if(!isMergeOperationActive){
				baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Failed.VPLMRefCreateFailed");
			}
			String finalMessage = baseMessage + ex.getMessage();
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, finalMessage, matrixObject));
		}

		// set the application of the context back to VPLM
		context.setApplication("VPLM");
		VPLMIntegTraceUtil.trace(context, "VPMUtil.createVPLMReference");
		// count the Products/Logical Features/Parts created in the syncHashMap
		boolean is_LOGICAL_STRUCTURES = VPLMxIntegDictionaryUtilities.isKindOf(context, matrixObject,
				"LOGICAL STRUCTURES");
		boolean is_PRODUCTS = VPLMxIntegDictionaryUtilities.isKindOf(context, matrixObject, "Products");
		boolean is_PART = VPLMxIntegDictionaryUtilities.isKindOf(context, matrixObject, "Part");

		if (is_PRODUCTS) {
			String sCount = (String) syncHashMap.get("productSize");
			if (sCount == null) {
				sCount = "0";
			}
			int iCount = Integer.parseInt(sCount);
			iCount++;
			syncHashMap.put("productSize", String.valueOf(iCount));
		} else if (is_LOGICAL_STRUCTURES) {
			String sCount = (String) syncHashMap.get("logicalFeatureSize");
			if (sCount == null) {
				sCount = "0";
			}
			int iCount = Integer.parseInt(sCount);
			iCount++;
			syncHashMap.put("logicalFeatureSize", String.valueOf(iCount));
		} else if (is_PART) {
			String sCount = (String) syncHashMap.get("prtSize");
			if (sCount == null) {
				sCount = "0";
			}
			int iCount = Integer.parseInt(sCount);
			iCount++;
			syncHashMap.put("prtSize", String.valueOf(iCount));
		}

		return vplmReference;
	}

	/**
	 * In merge mode, looks for an existing object to attach instead of creating a new one. The
	 * revision is always passed as "", and the name is "" too when an auto name series is active.
	 * The caller treats null and "" alike as no match.
	 */
	private static String getExistingBOId(Context context, VPLMIntegParamObject syncParamObj, String vplmMappedType, BusinessObject matrixObject, Map syncHashMap)
			throws MatrixException {
		String existingBOIdStr = "";
		String name = matrixObject.getName();
		final String revision = "";
		if (syncParamObj.isAutoNameSeriesActive(true)) // with an auto name series the name is not searched
			name = "";
		existingBOIdStr = VPLMIntegPostAttachmentUtil.getExistingBOIdToConnect(context, vplmMappedType, name, revision,matrixObject, true, syncHashMap);
		return existingBOIdStr;
}

	/**
	 * Get the id of connected clone
	 * 
	 * @param context    The context.
	 * @param matrixObject The Matrix clone document to synchronize.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static  String  getVPLMCloneInformation(Context context, BusinessObject matrixObject) throws MatrixException {
		String cloneBusId = null;
		// The push is always matched by the pop in finally, so the caller's context is restored
		// even when reading the attribute throws.
		ContextUtil.pushContext(context);
		try {
			Attribute vplmDerivedFromAttrValues = matrixObject.getAttributeValues(context,
					IRPCNaming.ATTRIB_V_DERIVED_FROM, true);
			// Returns null when the object has no such attribute.
			if (vplmDerivedFromAttrValues != null)
				cloneBusId = vplmDerivedFromAttrValues.getValue();
		} finally {
			ContextUtil.popContext(context);
		}
		return cloneBusId;
	}

	/**
	 * Clone a VPLM object (same type and same name)
	 * 
	 * @param context    The context.
	 * @param session    An (optional) session for the Modeler.
	 * @param cloneId  The object being cloned.
	 * @param matrixClone The Matrix clone document to synchronize.
	 * @param docCloneName The name of the clone, or <code>null</code> to use the name of the Matrix clone.
	 * @param syncHashMap A map keeping a trace of the synchronization process.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static Map.Entry<BusinessObject, PLMxEntityDef> createVPLMClone(Context context, PLMCoreModelerSession session,
																	   BusinessObject cloneId, BusinessObject matrixClone,String docCloneName, Map syncHashMap) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPLMxIntegrationUtilities.createVPLMClone");
		try {
			// retrieve the VPLM Reference associated to the cloned object.
			PLMxReferenceEntity vplmReference = loadVPLMReference(context, session, cloneId);
			String documentCloneName = docCloneName;
			if (documentCloneName == null) {
				documentCloneName = matrixClone.getName();
			}
			String hashValue = "";
		    boolean isExistingBOMapped = false;
			VPLMIntegParamObject syncParamObj = VPLMIntegParamObject.getInstance(context,
					"VPLMInteg-SynchParameters", "vplm");
			if(VPLMIntegParamObject.isPostAttachmentActive(context)){
				// Looks for an existing object in VPM matching the Matrix clone, if found, that object is connected
				// to the Matrix clone, else a new clone is created
				hashValue = getExistingCloneId(context, syncParamObj, documentCloneName,  cloneId, matrixClone, syncHashMap);
				if (null != hashValue && !hashValue.isEmpty()) {
					isExistingBOMapped = true;
				}
			}

			PLMxIntegUtilityModeler modeler = (PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			boolean isEBOMReplaceVarActive = VPLMIntegrationEnvVariable.isEBOMReplaceVarActive();
			boolean isEBOMReplaceNewVarAvtive = VPLMIntegrationEnvVariable.isEBOMReplaceNewVarActive();
			String plmId = "";
			// Branch priority: an existing object found in merge mode wins. Otherwise, either EBOM
			// replace variable selects a logical clone. Otherwise a plain clone named
			// documentCloneName is made.
			if(!isExistingBOMapped && !isEBOMReplaceVarActive && !isEBOMReplaceNewVarAvtive){
				plmId = modeler.clone(vplmReference,  documentCloneName );
			}
			else if (isExistingBOMapped){
				BusinessObject cloneBO = new BusinessObject(hashValue);
				vplmReference = loadVPLMReference(context, session, cloneBO);
				VPLMIntegPostAttachmentUtil.updateRefAndInstVPMControlValue(context, vplmReference, cloneBO);
				plmId = vplmReference.getPLMIdentifier();
			}
			else if (isEBOMReplaceVarActive || isEBOMReplaceNewVarAvtive){
				// EBOM replace: logical clone of the reference
				PLMxEntityDef[] vpmReferences = new PLMxEntityDef[1];
				String[] cloneNames = new String[1];
				vpmReferences[0] = vplmReference;
				cloneNames[0] = documentCloneName;
				// cloneLogical works on arrays, and only the first identifier is read, which
				// matches the single reference passed in.
				plmId = modeler.cloneLogical(vpmReferences, cloneNames)[0];
			}
			// retrieve the Matrix clone document from the VPLM identifier
			BusinessObject matrixCloneDocument = new BusinessObject
			(getM1IDfromReference(context, plmId));
			matrixCloneDocument.open(context);
			String IOBID = matrixCloneDocument.getObjectId(context);
			//Create a history entry for the cloned object
			MQLCommand mqlCommand = new MQLCommand();
			String cloneHistoryComment = "cloned from: " + cloneId.getTypeName() + " " + cloneId.getName() + " " + cloneId.getRevision();
			String[] cloneArgs = {IOBID, cloneHistoryComment};
			// The values are passed as $1/$2 parameters rather than spliced into the command text.
			String mqlCommandString = "modify bus $1 add history clone comment $2";
			mqlCommand.executeCommand(context, mqlCommandString, cloneArgs);
			matrixCloneDocument.close(context);
			// loaded VPLM Clone from the Matrix clone document
			PLMxReferenceEntity clone = loadVPLMReference(context, session, matrixCloneDocument);
			// Result Synchro Report
			if(!isExistingBOMapped){
			SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.VPLMCloneCreated", (String) clone.getAttributes().get("PLM_ExternalID")),
					syncHashMap);
			} else {
				// Mapping connection shall display only if it was mapped with an existing Object
				BusinessObject bOforEntity = getBOforEntity(context, vplmReference);
				String firstBOName = bOforEntity.getName() + ' ' + bOforEntity.getRevision();
				String secondBOName = matrixClone.getName() + ' ' + matrixClone.getRevision();
				String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.ExistingBOConnected", firstBOName, secondBOName);
				SyncReporter.addMessageToReport(report, syncHashMap);
				bOforEntity.close(context);
			}
			

			return new AbstractMap.SimpleEntry<BusinessObject, PLMxEntityDef>(matrixCloneDocument, clone);
		} catch (Exception ex) {
			throw new MatrixException(
					SyncReporter.buildErrorReportMessage(context, SyncReporter.getMessage(context,
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.VPLMCloneFailed"), matrixClone));
		} finally {
			VPLMIntegTraceUtil.trace(context, "<<VPLMxIntegrationUtilities.createVPLMClone");
		}
	}

	/**
	 * The search uses the type of the object being cloned and the clone's name, with revision "".
	 * When an auto name series is active, the name is "" as well.
	 */
	private static String getExistingCloneId(Context context, VPLMIntegParamObject syncParamObj,
			String documentCloneName, BusinessObject cloneId, BusinessObject matrixClone, Map syncHashMap) throws MatrixException {
		String hashValue;
		String cloneName = documentCloneName;
		hashValue = "";
		String revision = "";
		if (syncParamObj.isAutoNameSeriesActive(true)) // with an auto name series the name is not searched
			cloneName = "";
		hashValue = VPLMIntegPostAttachmentUtil.getExistingBOIdToConnect(context, cloneId.getTypeName(), cloneName , revision ,matrixClone,true,syncHashMap);
		
		return hashValue;
	}

	/**
	 * Create a new revision of a VPLM object
	 * 
	 * @param context    The context.
	 * @param session    An (optional) session for the Modeler.
	 * @param sourceObject The object to revise.
	 * @param targetObject The Matrix revision, or <code>null</code> for no report.
	 * @param syncHashMap A map keeping a trace of the synchronization process.
	 * @param isPostSyncMIG Whether the new representation instances are given to VPLM control.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static List<Map.Entry<BusinessObject, PLMxEntityDef>> createNewVPLMRevision(Context context,
			PLMCoreModelerSession session, BusinessObject sourceObject, BusinessObject targetObject, Map syncHashMap, boolean isPostSyncMIG)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPLMxIntegrationUtilities.createNewRevision");
		VPLMIntegParamObject syncParamObj = VPLMIntegParamObject.getInstance(context,
				"VPLMInteg-SynchParameters", "vplm");
		boolean isExistingBOMapped = false;
		String hashValue = "";
		// This runs before the try block. A failure while looking for the next revision therefore
		// reaches the caller directly, not as the revision-failed report.
		if(VPLMIntegParamObject.isPostAttachmentActive(context)){
			// Looks for an existing object in VPM matching the next revision, if found, that version of the
			// VPLM reference is connected to the Matrix BO, else a new revision is created
			hashValue = getNextRevId(context, syncParamObj, sourceObject, targetObject, syncHashMap);
			if (null != hashValue && !hashValue.isEmpty()) {
				isExistingBOMapped = true;
			}
		}
		try {
			PLMxIntegUtilityModeler modeler = (PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");

			// retrieve the plm identifier of the VPM Reference which is being revised
			PLMxReferenceEntity vplmReference;
			String plmId;
			if(isExistingBOMapped){
				BusinessObject matrixObj = new BusinessObject(hashValue);
				vplmReference = loadVPLMReference(context, session, matrixObj);
				plmId = vplmReference.getPLMIdentifier();
				// Update the VPM controlled attribute value to true so that VPM can control the object again
				VPLMIntegPostAttachmentUtil.updateRefAndInstVPMControlValue(context, vplmReference, matrixObj);
			} else {
				vplmReference = loadVPLMReference(context, session, sourceObject);
				plmId = modeler.newVersion(vplmReference);
				
				//manage the previous instances
				VPLMxIntegrationUtilities.manageCommitSession(context, session);
			}

			// A null id from either path is turned into the revision-failed report by the catch
			// below.
			if (plmId == null) {
				throw new Exception("Failed to create new revision");
			}
			BusinessObject matrixRevisedObject = new BusinessObject(getM1IDfromReference(context, plmId));
			matrixRevisedObject.open(context);

			PLMxReferenceEntity revisedReference = loadVPLMReference(context, session, matrixRevisedObject);

			// Result Synchro Report
			if (null != targetObject && null != syncHashMap) {
				if(!isExistingBOMapped){
				String m1ID = (String) revisedReference.getAttributes().get("PLM_ExternalID");
				SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.VPLMRevisionCreated", m1ID, matrixRevisedObject.getRevision()),
						syncHashMap);
				} else {
					// Mapping connection shall display only if it was mapped with an existing Object
					BusinessObject bOforEntity = getBOforEntity(context, vplmReference);
					String firstBOName = bOforEntity.getName() + ' ' + bOforEntity.getRevision(); // display (DS) object name
					String secondBOName = targetObject.getName() + ' ' + targetObject.getRevision();// display (Matrix) revision object name
					String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ExistingBOConnected", firstBOName, secondBOName);
					SyncReporter.addMessageToReport(report, syncHashMap);
					bOforEntity.close(context);
				}
				
			}

			// if instances have also been revised, extract the revised representation
			// instances to revise
			PLMxReferenceEntity revisedVPLM;
			try {
				revisedVPLM = session.getVPLMAccess().getChildrenInstances(revisedReference, true);
			} catch (PLMxModelerException ex) {
				throw new MatrixException(ex);
			}
			PLMxRepInstanceEntity[] repInstances = revisedVPLM.getRepInstances();
			BusinessObject revisedRep = null;
			PLMxRepresentationEntity vplmNewRev = null;
			// Representation instances are not revised for 3D parts. matrixRevisedObject must
			// carry the usage attribute for this check.
			if (repInstances != null && !is3DPart(context, matrixRevisedObject)) {
				boolean hasDeletedRep = false;
				List<String> deletedRepIds = new ArrayList<String>(repInstances.length);
				// Old and new representation instances are paired by array index. Both arrays must
				// list the same representations in the same order, and the old array must be at
				// least as long.
				PLMxReferenceEntity refOfCurrentRev = loadInstancesForReference(context, session, vplmReference, true);
				PLMxRepInstanceEntity[] oldRepInst = refOfCurrentRev.getRepInstances();
				for (int i = 0; i < repInstances.length; i++) {
					PLMxRepInstanceEntity repInstance = repInstances[i];
					String oldRepId = getM1IDfromReference(context, oldRepInst[i].getRepPLMIdentifier());
					String currentRepId = getM1IDfromReference(context, repInstance.getRepPLMIdentifier());
					// if the instance has been synchronized from Matrix, we should synchronize the
					// related revision of the representation.
					if (oldRepId.equals(currentRepId) && !repInstance.isVPLMControlled()) {
						hasDeletedRep = true;
						modeler.delete(context, repInstance, syncHashMap);
						deletedRepIds.add(repInstance.getPLMIdentifier());
						Map.Entry<BusinessObject, PLMxRepresentationEntity> entry = createNewVPLMRepRevision(context,
								session, currentRepId, syncHashMap);
						revisedRep = entry.getKey();
						vplmNewRev = entry.getValue();
						if (revisedRep != null && vplmNewRev != null) {
							PLMxRepInstanceEntity newRepInstance = instantiateVPLMRepresentation(context, session,
									revisedVPLM, vplmNewRev, null);
							if (isPostSyncMIG && !newRepInstance.isVPLMControlled()) { // give the new instance to VPLM control
								modeler.updateVPLMControl(newRepInstance, null);
							}
							String m1ID = (String) newRepInstance.getAttributes().get("PLM_ExternalID");
							SyncReporter.addMessageToReport(SyncReporter.getMessage(context,
									"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMRepInstCreated", m1ID),
									syncHashMap);
						}
					}
				}
				// After deletions the new revision is reloaded by its PLM id, so revisedVPLM no
				// longer lists the deleted instances.
				if (hasDeletedRep) {
					// reload the instances of the new revision

					revisedVPLM = loadInstancesForReference(context, session,
							(PLMxReferenceEntity) loadVPLMEntityFromPLMID(context, session, plmId), true);
					if (!deletedRepIds.isEmpty()) {
						// DELETED_REP_INSTANCES accumulates in syncHashMap across calls. The first
						// call stores deletedRepIds itself, and later calls append to the stored
						// list.
						List<String> vDeletedRepInstances = (List<String>) syncHashMap.get("DELETED_REP_INSTANCES");
						if (vDeletedRepInstances == null) {
							syncHashMap.put("DELETED_REP_INSTANCES", deletedRepIds);
						} else {
							vDeletedRepInstances.addAll(deletedRepIds);
							syncHashMap.put("DELETED_REP_INSTANCES", vDeletedRepInstances);
						}
					}
				}
			}

			// The list always starts with the revised Matrix object and its reference. The
			// representation pair is appended only when a representation was revised. If several
			// were revised, only the last pair is returned.
			List<Map.Entry<BusinessObject, PLMxEntityDef>> result = new ArrayList<Map.Entry<BusinessObject, PLMxEntityDef>>(
					(revisedRep != null && vplmNewRev != null) ? 4 : 2);
			result.add(new AbstractMap.SimpleEntry<BusinessObject, PLMxEntityDef>(matrixRevisedObject, revisedVPLM));
			if (revisedRep != null && vplmNewRev != null) {
				result.add(new AbstractMap.SimpleEntry<BusinessObject, PLMxEntityDef>(revisedRep, vplmNewRev));
			}

			return result;
		} catch (Exception ex) {
			// The object is opened before its type, name and revision are read for the error
			// message.
			sourceObject.open(context);
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Error.VPLMRevisionFailed", sourceObject.getTypeName(), sourceObject.getName(),
					sourceObject.getRevision());
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, sourceObject));
		} finally {
			VPLMIntegTraceUtil.trace(context, "<<VPLMxIntegrationUtilities.createNewRevision");
		}
	}
	/**
	 * Returns the id of an existing object with the same type and name at the next major revision.
	 * Returns "" when an auto name series is active or no next revision string is produced. Opens
	 * sourceObject as a side effect.
	 */
	private static String getNextRevId(Context context, VPLMIntegParamObject syncParamObj, BusinessObject sourceObject,
			BusinessObject targetObject, Map syncHashMap) throws MatrixException {
		sourceObject.open(context);
		String name = sourceObject.getName();
		String hashValue = "";
		if (syncParamObj.isAutoNameSeriesActive(true)) {
			// with an auto name series no existing revision is searched
		} else {
			String nextRevId = VPLMIntegRevisionUtil.getNextMajorRevisionString(context, sourceObject);
			if(null !=  nextRevId && nextRevId.length() > 0 )
				hashValue = VPLMIntegPostAttachmentUtil.getExistingBOIdToConnect(context,
					sourceObject.getTypeName(), name, nextRevId, targetObject, true, syncHashMap);
			else
				hashValue = "";
		}
		return hashValue;
		
	}

	/**
	 * Connect the VPM Reference to the Matrix part (with the VPM Instance)
	 * 
	 * @param context                  The context.
	 * @param session                  An (optional) session for the Modeler.
	 * @param syncParamObj             A parameter-object specific to this server.
	 * @param instanceRel              The Matrix relationship being synchronized.
	 * @param parentVPLMReference      The VPM Reference being synchronized.
	 * @param childVPLMReference       The child VPM Reference being synchronized.
	 * @param appendChildPartPLMExtID  A suffix for the external id.
	 * @param additionalAttributes     Additional attributes for the VPM Instance.
	 * @param navRelNameToConMappedRel A map keeping a trace of the mapped relations
	 *                                 between the connections.
	 * 
	 * @return PLMxRefInstanceEntity - The created reference instance.
	 * 
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	@SuppressWarnings("unchecked")
	public static PLMxRefInstanceEntity instantiateVPLMReference(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObj, Relationship instanceRel, PLMxReferenceEntity parentVPLMReference,
			PLMxReferenceEntity childVPLMReference, String appendChildPartPLMExtID,
			Map<String, String> additionalAttributes, Map navRelNameToConMappedRel) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.instantiateVPLMReference");
		boolean isEffectivityAttrAvail = false;
		String childExtID = (String) childVPLMReference.getAttributes().get("PLM_ExternalID");
		// The external id is the child reference's PLM_ExternalID followed by the given suffix, so
		// "P" and ".2" give "P.2".
		childExtID += appendChildPartPLMExtID;

		// A map passed in by the caller is modified in place. PLM_ExternalID and every mapped
		// relationship attribute are written into it.
		if (additionalAttributes == null) {
			// create a HashMap and initialize with the childExtID
			additionalAttributes = new Hashtable();
		}
		additionalAttributes.put("PLM_ExternalID", childExtID);

		if (instanceRel != null) {
			instanceRel.open(context);
			BusinessObject bo = instanceRel.getTo();
			boolean isRelApp = false;
			try {
				isRelApp = VPLMxIntegDictionaryUtilities.isKindOf(context, bo,
						"Classification");
			} catch (MatrixException e) {
				// no action, handled as not a classification
			}
			if (isRelApp == true) {
				// children of a classification get an empty external id
				additionalAttributes.put("PLM_ExternalID", "");
			}

			// browse the list of relationship attributes to provide extra information to
			// the newly instantiated VPLM Instance
			List<VPLMIntegAttributeMapInfo> relAttrsMappingInfo = syncParamObj.getRelationAttributeMapping(context,
					instanceRel.getTypeName(), true);
			Iterator<VPLMIntegAttributeMapInfo> attrItr = relAttrsMappingInfo.iterator();
			while (attrItr.hasNext()) {
				// attribute name on the Product Structure side
				VPLMIntegAttributeMapInfo vplmIntegAttrMapInfo = attrItr.next();
				String vplmRelationshipAttrName = vplmIntegAttrMapInfo.getToAttributeName();
				String attrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(vplmRelationshipAttrName);
				// Effectivity is not stored as an attribute value. It is applied after the
				// instance exists, because the callback needs the instance's PLM id.
				if ("$$EFFECTIVITY$$".equals(attrName)) {
					isEffectivityAttrAvail = true;
					continue;
				}
				String attrVal = vplmIntegAttrMapInfo.getMappedValue(context, instanceRel);
				VPLMIntegTraceUtil.trace(context, "[attrName]: " + attrName + " [mappedValue]: " + attrVal);

				if ("V_TreeOrder".equals(attrName)) {
					// Set specific value for tree order
					double treeOrder = 0.0;
					try {
						treeOrder = Double.parseDouble(attrVal);
					} catch (NumberFormatException nfe) {
						VPLMIntegTraceUtil.trace(context, "WARNING: No value for order attribute.");
					}

					// The stored tree order is twice the mapped order plus the suffix fraction.
					// Mapped order 10 with suffix ".12" gives 20 + 0.912 = 20.912. A missing or
					// non-numeric order leaves treeOrder at 0, so only the fraction is stored. The
					// fraction stays below 1, so instances from different mapped orders never
					// overlap: 2n + f is always below 2(n+1).
					additionalAttributes.put(attrName,
							String.valueOf((((treeOrder * 2.0) + getUniqueDecimalNumber(appendChildPartPLMExtID)))));
				} else {
					additionalAttributes.put(attrName, attrVal);
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "CHILD VPLM TYPE: " + childVPLMReference.getPLMType());

		PLMxRefInstanceEntity vplmInstances = null;

		try {
			String hashCodeVal = "";
			// In merge mode an existing VPM instance behind instanceRel is reused and handed back
			// to VPLM control. The attributes collected above are then not applied.
			if (VPLMIntegParamObject.isPostAttachmentActive(context) && null != instanceRel) {
				hashCodeVal = VPLMIntegPostAttachmentUtil.getExistingVPMInstanceId(context, syncParamObj,
						instanceRel, parentVPLMReference, navRelNameToConMappedRel, true);
			}

			if (!hashCodeVal.isEmpty()) {
				vplmInstances = loadVPLMInstanceFromRelationship(context, session, new Relationship(hashCodeVal));
				// Update the VPM controlled attribute value to true so that VPM can control the object again
				List<PLMxRefInstanceEntity> refInstanceList = new ArrayList<PLMxRefInstanceEntity>();
				refInstanceList.add(vplmInstances);
				VPLMIntegPostAttachmentUtil.transferControlOfInstances(context, refInstanceList);
			} else {
				// Copied so the modeler gets its own table. A null key or value in
				// additionalAttributes makes the Hashtable copy throw.
				Hashtable currentAttributes = new Hashtable(additionalAttributes);

				String m1TypeName = VPLMxIntegDictionaryUtilities
						.convertPLMTypeToMatrixType(childVPLMReference.getPLMType());
				IVPLMModelerAbstraction modeler = VPLMxIntegrationUtilities.getModelerAbstraction(context,
						m1TypeName);
				vplmInstances = modeler.createRefInstance(session, parentVPLMReference, childVPLMReference,
						currentAttributes);
			}
			// Thrown without text. The catch below replaces it with the instantiation-failed
			// report.
			if (vplmInstances == null) {
				throw new MatrixException();
			}
			if (instanceRel != null) {
				// a mapped relationships hashtable is used in order to update
				// all instantiate relationships with the VPLM PLMInstance identifier

				addMappedRelationship(context, syncParamObj, instanceRel, vplmInstances, navRelNameToConMappedRel);
				if (isEffectivityAttrAvail) {
					// The callback works on a Hashtable copy and may change it. Its contents then
					// replace those of navRelNameToConMappedRel, so the caller keeps the same map
					// object.
					Hashtable currentAttributes = new Hashtable(navRelNameToConMappedRel);
					VPLMSyncEffectivityForVPLMrel_VPMInstance effQueueCB = new VPLMSyncEffectivityForVPLMrel_VPMInstance();
					effQueueCB.manageEffectivity(context, instanceRel.getName(),
							vplmInstances.getPLMIdentifier(), parentVPLMReference.getPLMIdentifier(),
							currentAttributes);
					navRelNameToConMappedRel.clear();
					navRelNameToConMappedRel.putAll(currentAttributes);
				}
			}

			if (instanceRel != null) {
				instanceRel.close(context);
			}
		} catch (Exception ex) {
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefUInstFailed");
			throw new MatrixException(
					SyncReporter.buildErrorReportMessage(context, baseMessage,
							instanceRel == null ? null : instanceRel.getTo()));
		}

		VPLMIntegTraceUtil.trace(context, "VPMUtil.instantiateVPLMReference");
		return vplmInstances;
	}

	/**
	 * Load files from Matrix and create representations on VPLM side
	 * 
	 * @param context        The context.
	 * @param session        An (optional) session for the Modeler.
	 * @param syncParamObj   A parameter-object specific to this server.
	 * @param repObject      The Matrix representation being synchronized.
	 * @param repFiles       List of file names to be added (previously transfered to
	 *                       tmp directory).
	 * @param syncHashMap    A map keeping a trace of the synchronization process.
	 * 
	 * @return The newly created PLMxRepresentationEntity or <code>null</code> if no
	 *         session was supplied to the method.
	 * 
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static PLMxRepresentationEntity createVPLMRepresentation(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObj, BusinessObject repObject, List<String> repFiles, Map syncHashMap)
			throws MatrixException, IOException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.createVPLMRepresentation");
		PLMxRepresentationEntity repEntity = null;

		// Files are read before the try block, so an IOException reaches the caller unchanged,
		// without the representation-failed report. Each file is held whole in memory in an array
		// sized by File.length().
		int nbfiles = repFiles.size();
		List<PLMxByteData> vDatas = new ArrayList<PLMxByteData>(nbfiles);
		for (int i = 0; i < repFiles.size(); i++) {
			File repFile = new File(repFiles.get(i));
			VPLMIntegTraceUtil.trace(context, "file url: " + repFiles.get(i) + " file.length() : " + repFile.length());
			FileInputStream fis = null;
			byte[] byteArray = new byte[(int) repFile.length()]; // [ !!! ] limited to Integer.MAX_VALUE Bytes
			try {
				fis = new FileInputStream(repFile);
				fis.read(byteArray); // read the byte array
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			vDatas.add(new PLMxByteData(2, byteArray));
		}

		try {
			// identify the target VPLM type
			String vplmTypeRep = syncParamObj.getMappedType(context, repObject.getTypeName(), true,
					repObject.getObjectId(context));
			VPLMIntegTraceUtil.trace(context, "VPLM domain to create:" + vplmTypeRep);

			// get the m1 name of the representation type
			String m1TypeName = VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(vplmTypeRep, 2);

			// fetch the map of created Attributes vs their values from synch data
			Map<String, String> vplmAttributes4Creation = getMappedAttributesAndValues(context, syncParamObj, repObject,
					m1TypeName);

			// map semantic to some fixed values in server side
			// disipline 'Design',
			// usage '3DShape',
			// nature 'Definition'
			vplmAttributes4Creation.put("V_discipline", "Design");
			vplmAttributes4Creation.put("V_usage", "3DShape");
			vplmAttributes4Creation.put("V_nature", "Definition");

			// With no session or no M1 type, nothing is created and null is returned.
			if (session != null && m1TypeName != null) {
				IVPLMModelerAbstraction modeler = VPLMxIntegrationUtilities.getModelerAbstraction(context,
						m1TypeName);
				repEntity = modeler.createRepReference(session, vDatas, vplmTypeRep,
						new Hashtable<String, String>(vplmAttributes4Creation));
				String m1ID = (String) repEntity.getAttributes().get("PLM_ExternalID");
				String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.VPLMRepCreated", m1ID);
				SyncReporter.addMessageToReport(report, syncHashMap);
			}
		} catch (Exception ex) {
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefCreateRepFailed");
			String finalMessage = baseMessage + ex.getMessage();
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, finalMessage, repObject));
		}

		VPLMIntegTraceUtil.trace(context, "VPMUtil.createVPLMRepresentation");
		return repEntity;
	}

	/**
	 * Load files from Matrix and update representation on VPLM side
	 * 
	 * @param context        The context.
	 * @param session        An (optional) session for the Modeler.
	 * @param syncParamObj   A parameter-object specific to this server.
	 * @param matrixObject   The Matrix representation being synchronized.
	 * @param plmId          The identifier of the existing representation in VPLM
	 *                       side.
	 * @param reps           List of file names to be added (previously transfered
	 *                       to tmp directory).
	 * 
	 * @return The updated PLMxRepresentationEntity or <code>null</code> if no
	 *         session was supplied to the method.
	 * 
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static PLMxRepresentationEntity updateVPLMRepresentation(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObj, BusinessObject matrixObject, String plmId, List<String> reps)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.updateVPLMRepresentation");
		PLMxRepresentationEntity vplmRep = null;

		try {
			// identify the target VPLM type
			String vplmRepType = syncParamObj.getMappedType(context, matrixObject.getTypeName(), true,
					matrixObject.getObjectId(context));
			VPLMIntegTraceUtil.trace(context, "VPLM domain to create:" + vplmRepType);

			// get the m1 name of the representation type
			String m1TypeName = VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(vplmRepType, 2);

			getMappedAttributesAndValues(context, syncParamObj, matrixObject, m1TypeName);

			// load files from tmp dir into vplm representation
			// representation files updates cannot exceed 2GB
			List<PLMxByteData> vDatas = new ArrayList<PLMxByteData>(reps.size());
			for (int i = 0; i < reps.size(); i++) {
				File repFile = new File(reps.get(i));
				VPLMIntegTraceUtil.trace(context, "file url: " + reps.get(i));
				VPLMIntegTraceUtil.trace(context, "f1.length() : " + repFile.length());
				FileInputStream fis = new FileInputStream(repFile);
				// This is checked before allocation because an array size is an int. The stream
				// opened just above is closed on this path too.
				if (repFile.length() > Integer.MAX_VALUE) {
					fis.close();
					throw new Exception(
							"File sizes greater than " + Integer.MAX_VALUE + " Bytes or not managed in this sample servlet.");
				}
				byte[] byteArray = new byte[(int) repFile.length()]; // [ !!! ] limited to Integer.MAX_VALUE Bytes
				try {
					fis.read(byteArray); // read the byte array
				} finally {
					fis.close();
				}
				vDatas.add(new PLMxByteData(2, byteArray));
			}

			if (session != null && m1TypeName != null) {
				IVPLMModelerAbstraction modeler = VPLMxIntegrationUtilities.getModelerAbstraction(context,
						m1TypeName);
				PLMxJResultSet objectSet = session.getVPLMAccess().getProperties(plmId);

				// Only the first row is used. An unknown plmId leaves vplmRep null, nothing is
				// updated and null is returned.
				if (objectSet.next()) {
					vplmRep = (PLMxRepresentationEntity) objectSet.extractEntityFromRow();
				}

				if (vplmRep != null) {
					modeler.updateRepStreams(session, vplmRep, vDatas);
				}
			}
		} catch (Exception ex) {
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefUpdateRepFailed");
			String finalMessage = baseMessage + ex.getMessage();
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, finalMessage, matrixObject));

		}

		VPLMIntegTraceUtil.trace(context, "VPMUtil.updateVPLMRepresentation");
		return vplmRep;
	}

	/**
	 * Create a new revision of a VPM representation document
	 * 
	 * @param context    The context.
	 * @param session    An (optional) session for the Modeler.
	 * @param repM1ID The identifier of the reference representation.
	 * @param syncHashMap    A map keeping a trace of the synchronization process.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static Map.Entry<BusinessObject, PLMxRepresentationEntity> createNewVPLMRepRevision(Context context,
			PLMCoreModelerSession session, String repM1ID, Map syncHashMap) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.createNewVPLMRepRevision");
		Map vplmPropertytable = null;
		PLMxRepresentationEntity vplmReference = null;
		try {
			vplmReference = loadVPLMRepReference(context, session, repM1ID);
			vplmPropertytable = vplmReference.getAttributes();
			PLMxIntegUtilityModeler modeler = (PLMxIntegUtilityModeler) session
					.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			String PLMID = modeler.newVersion(vplmReference);

			// load new entity
			PLMxRepresentationEntity vplmRepRevision = (PLMxRepresentationEntity) loadVPLMEntityFromPLMID(context,
					session, PLMID);
			BusinessObject matrixMap = new BusinessObject(getM1IDfromReference(context, PLMID));
			matrixMap.open(context);

			// retrieve latest m1id of new deliverable
			String m1Id[] = modeler.PLMIDtoM1ID(Arrays.asList(new String[] { PLMID }));
			// The new version is registered in syncHashMap under its Matrix id only when the id
			// lookup returns one.
			if (m1Id.length > 0 && m1Id[0] != null) {
				MatrixUtil.processSyncHashMapEntry(syncHashMap, m1Id[0],
						new VPLMIntegSyncHashMapEntry(null, vplmRepRevision, false));
			}

			// Result Synchro Report
			Hashtable vplmPropertyRepRevisiontable = vplmRepRevision.getAttributes();
			String m1ID = (String) vplmPropertyRepRevisiontable.get("PLM_ExternalID");
			String m1Name = (String) vplmPropertyRepRevisiontable.get("V_version");
			String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.VPLMRepRevisionCreated", m1ID, m1Name);
			SyncReporter.addMessageToReport(report, syncHashMap);

			return new AbstractMap.SimpleEntry<BusinessObject, PLMxRepresentationEntity>(matrixMap, vplmRepRevision);
		} catch (Exception e) {
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Error.VPLMEntityLoad");
			// vplmPropertytable is set only after the source representation was loaded, so only
			// then does the error name the object.
			if (vplmPropertytable != null) {
				baseMessage = SyncReporter.buildErrorReportMessage(context, baseMessage,
						getBOforEntity(context, vplmReference));
			}
			throw new MatrixException(baseMessage);
		} finally {
			VPLMIntegTraceUtil.trace(context, "VPMUtil.createNewVPLMRepRevision");
		}
	}

	/**
	 * Instantiate a VPLM representation document in a VPLM reference.
	 * 
	 * @param context       The context.
	 * @param session       An (optional) session for the Modeler.
	 * @param parentVPLMRef The reference which shall contain the
	 *                      representation.
	 * @param childRep      The representation document.
	 * @param additionalAttributes Additional attributes for the
	 *                      PLMxRepInstanceEntity.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static PLMxRepInstanceEntity instantiateVPLMRepresentation(Context context, PLMCoreModelerSession session,
			PLMxReferenceEntity parentVPLMRef, PLMxRepresentationEntity childRep, Map additionalAttributes)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.instantiateVPLMRepresentation");
		try {
			// Reference external ID is used for instances (0..n)
			String refExternalID = (String) parentVPLMRef.getAttributes().get("PLM_ExternalID");
			VPLMIntegTraceUtil.trace(context, "CHILD VPLM TYPE? " + childRep.getPLMType());
			IVPLMModelerAbstraction modeler = VPLMxIntegrationUtilities.getModelerAbstraction(context,
					VPLMxIntegDictionaryUtilities.convertPLMTypeToMatrixType(childRep.getPLMType()));

			Hashtable currentAttributes;
			if (additionalAttributes == null) {
				// create a HashMap and initialize with the refExternalID
				currentAttributes = new Hashtable();
			} else {
				// clone hash table to prevent side effects
				currentAttributes = new Hashtable(additionalAttributes);
			}
			// This is always the parent reference's external id, so any PLM_ExternalID given in
			// additionalAttributes is replaced.
			currentAttributes.put("PLM_ExternalID", refExternalID);
			return modeler.createRepInstance(session, parentVPLMRef, childRep, currentAttributes);
		} catch (Exception ex) {
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRepUInstFailed");
			throw new MatrixException(
					SyncReporter.buildErrorReportMessage(context, baseMessage, getBOforEntity(context, childRep)));
		} finally {
			VPLMIntegTraceUtil.trace(context, "VPMUtil.instantiateVPLMRepresentation");
		}
	}

	/**
	 * Get the list of published instances which can be re-mapped (no relationship
	 * of the given type points to them).
	 * 
	 * @param context      The context.
	 * @param relType      The relationship type to inspect.
	 * @param relatedRels  The list of instances to inspect.
	 * @param navRelToMap  The name of the navigation relationship which holds the
	 *                     mapped (accessible) instances.
	 * @return The list of instances which can be re-mapped.
	 * @throws MatrixException If an error occurs while scanning the instances.
	 */
	public static List<String> getReMappableInstanceRelIds(Context context, String relType, String relatedRels,
			String navRelToMap) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.getReMappableInstanceRelIds");
		// retrieve published instances relationship names
		StringTokenizer aggrMappedRels = new StringTokenizer(relatedRels, "\n");

		List<String> virtualizedInstanceIds = new ArrayList<String>(aggrMappedRels.countTokens());
		while (aggrMappedRels.hasMoreTokens()) {
			String aggrMappedRelAllData = aggrMappedRels.nextToken();

			// Each record needs at least seven "|"-separated fields. Only the 4th (navigation
			// relationship name), the 6th (mapped relationship id) and the 7th (unmapped flag) are
			// used, as in "a|b|c|NAV|e|ID|false". StringTokenizer skips empty fields, so an empty
			// field shifts every later position. A record with fewer than seven fields throws
			// NoSuchElementException.
			StringTokenizer aggrMappedRel = new StringTokenizer(aggrMappedRelAllData, "|");
			aggrMappedRel.nextToken();
			aggrMappedRel.nextToken();
			aggrMappedRel.nextToken();
			String navRelName = aggrMappedRel.nextToken();
			aggrMappedRel.nextToken();
			String mappedRelId = aggrMappedRel.nextToken();
			// Boolean.parseBoolean counts only "true", in any case, as unmapped. Any other text
			// means the instance is mapped.
			boolean isUnmappedVPLMInstance = Boolean.parseBoolean(aggrMappedRel.nextToken());
			if (!isUnmappedVPLMInstance) {
				if (navRelToMap.equals(navRelName)) {
					// retrieve the published instance relationship id
					String publishedInstanceRelId = mappedRelId;
					// This text is only traced. The command actually run is the parameterized one
					// below.
					StringBuffer mql = new StringBuffer(255).append("query connection type ");
					mql.append(relType);
					mql.append(" where torel.id==");
					mql.append(publishedInstanceRelId);
					mql.append(" select fromrel.id ");
					mql.append(" dump | recordsep $;");
					MQLCommand command = new MQLCommand();
					VPLMIntegTraceUtil.trace(context, "[MQL]:" + mql);
					if (command.executeCommand(context, "query connection type $1 where $2 select $3 dump $4 recordsep $5",
							new String[] { relType, "torel.id==" + publishedInstanceRelId, "fromrel.id", "|", "$" })) {
						String result = command.getResult();
						VPLMIntegTraceUtil.trace(context, "[RESULT]:" + result);
						StringTokenizer validChildrenIdsTokens = new StringTokenizer(result, "$");
						// An instance is re-mappable only when no connection of relType points to
						// it.
						if (validChildrenIdsTokens.countTokens() == 0) {
							// hence valid instance
							virtualizedInstanceIds.add(publishedInstanceRelId);
						}
					} else {
						// A failed query aborts the whole scan, carrying the MQL error text.
						MatrixException ex = new MatrixException("ERROR: Expand failed.");
						ex.addMessage(command.getError());
						throw ex;
					}
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.getReMappableInstanceRelIds");

		return virtualizedInstanceIds;
	}

	/**
	 * Get a BusinessObject given a PLMxEntityDef
	 * 
	 * @param context the Matrix context
	 * @param entity  entity to find the BO
	 * @return the corresponding BO or <code>null</code>.
	 */
	public static BusinessObject getBOforEntity(Context context, PLMxEntityDef entity) {
		// The returned object is open, and the caller closes it. Any MatrixException, an empty id,
		// or an entity that is neither an instance nor a reference/representation yields null.
		try {
			String m1ID = getM1IDfromEntity(context, entity);
			if (m1ID.isEmpty())
				return null;
			BusinessObject matrixObject = new BusinessObject(m1ID);
			matrixObject.open(context);
			return matrixObject;
		} catch (MatrixException e) {
			return null;
		}
	}

	/**
	 * Invert method (i.e., from M1 to PLM)
	 * 
	 * @param uid  the physical id
	 * @param type the M1 type
	 * @param vault
	 * @return the identifier
	 */
	public static String getPLMIdentifier(String uid, String type, String vault) {

		String plmId = null;
		// Example: uid "U", type "T" and vault "V" give "PLMIDv0(T,V,U,PLM1)". Any null or empty
		// part yields null.
		if (type != null && !type.equals("") && vault != null && !vault.equals("") && uid != null && !uid.equals("")) {
			plmId = (new StringBuilder()).append("PLMIDv0(").append(type).append(",").append(vault).append(",")
					.append(uid).append(",").append("PLM1").append(")").toString();
		}
		return plmId;
	}

	/**
	 * Get the type name from a PLM{Structure}Identifier
	 * 
	 * @param plmIdentifier an identifier of the form PLM{Structure}Identifier
	 * @return the type
	 */
	public static String getTypefromPLMID(String plmIdentifier) {
		return PLMIDService.convertToPLMID(plmIdentifier).getTypeName();
	}

	/**
	 * Fetch the PLM UID from a PLM{Structure}Identifier
	 * 
	 * @param plmIdentifier an identifier of the form PLM{Structure}Identifier
	 * @return the PLM UID
	 */
	public static String getUIDfromPLMID(String plmIdentifier) {
		return PLMIDService.convertToPLMID(plmIdentifier).getPid();
	}

	/**
	 * Find the PLM UID associated with the entity
	 * 
	 * @param entity the entity
	 * @return the unique identifier
	 */
	public static String getUIDfromEntity(PLMxEntityDef entity) {
		return getUIDfromPLMID(entity.getPLMIdentifier());
	}

	/**
	 * Get the M1 identifier from an entity
	 * 
	 * @param context the Matrix context
	 * @param entity  an entity provided by PLMCore.
	 * @return the identifier of the object in Matrix corresponding to the LID
	 *         provided as input. If no object was found, an empty string shall be
	 *         returned.
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static String getM1IDfromEntity(Context context, PLMxEntityDef entity) throws MatrixException {
		if (entity instanceof PLMxRefInstanceEntity || entity instanceof PLMxRepInstanceEntity) {
			return getM1IDfromInstance(context, entity);
		} else if (entity instanceof PLMxReferenceEntity || entity instanceof PLMxRepresentationEntity) {
			return getM1IDfromReference(context, entity);
		}
		// Any other entity kind gives "".
		return "";
	}

	/**
	 * Get the M1 identifier from a PLMxRef/RepInstanceEntity (CEStamp required)
	 * 
	 * @param context  the user context
	 * @param instance the instance used to identify the relationship
	 * @return the identifier of the relationship in Matrix corresponding to the LID
	 *         provided as input
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static String getM1IDfromInstance(Context context, PLMxEntityDef instance) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.getM1IDfromInstance");
		String resultStr = "";
		// Without a CEStamp no lookup is done and "" is returned. With one, a failed command or an
		// empty result throws. The physical uid is used directly as the connection identifier.
		if (instance.getCEStamp() != null) {
			String uid = getUIDfromPLMID(instance.getPLMIdentifier());
			MQLCommand command = new MQLCommand();
			String mql = "print connection " + uid + " select id dump;";
			VPLMIntegTraceUtil.trace(context, "[MQL]:" + mql);
			if (command.executeCommand(context, "print connection $1 select $2 dump",
					new String[] { uid, "id" })) {
				// connected relationship id with matching identifier
				resultStr = command.getResult().trim();
				VPLMIntegTraceUtil.trace(context, "[RESULT]:" + resultStr);
				if (resultStr.isEmpty()) {
					throw new MatrixException("Failed to find relation with matching identifier.");
				}
			} else {
				throw new MatrixException("Failed to find relation with matching identifier.");
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.getM1IDfromInstance");
		return resultStr;
	}

	public static Map<PLMxRefInstanceEntity, String> getInstanceVsM1IdMap(Context context,
			PLMxRefInstanceEntity[] virtualRels) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPMUtil.getInstanceVsM1IdMap");
		final Map<PLMxRefInstanceEntity, String> entity_to_m1id = new Hashtable<>();
		final Map<String, PLMxRefInstanceEntity> physicalid_to_entity = new Hashtable<>();
		final List<String> validPhysicalIds = new ArrayList<>();
		for (PLMxRefInstanceEntity virtualRel : virtualRels) {
			// Instances without a CEStamp are left out of the result. So are instances whose
			// physical id matches no connection or gives an empty id.
			if (virtualRel.getCEStamp() != null) {
				String uid = getUIDfromPLMID(virtualRel.getPLMIdentifier());
				validPhysicalIds.add(uid);
				physicalid_to_entity.put(uid, virtualRel);
			}
		}
		String[] physicalidScalars = new String[validPhysicalIds.size()];
		validPhysicalIds.toArray(physicalidScalars);

		StringList slSelects = new StringList();
		slSelects.addElement("id");
		slSelects.addElement("physicalid");

		RelationshipWithSelectList objectList = Relationship.getSelectRelationshipData(context, physicalidScalars,
				slSelects);
		RelationshipWithSelectItr objectItr = new RelationshipWithSelectItr(objectList);
		RelationshipWithSelect objectRWS;
		while (objectItr.next()) {
			objectRWS = objectItr.obj();
			String connectedRelId = objectRWS.getSelectData("id");
			String physicalid = objectRWS.getSelectData("physicalid");
			// Rows are matched back by physicalid rather than by position, so missing or reordered
			// rows do not shift the results.
			PLMxRefInstanceEntity entity = physicalid_to_entity.get(physicalid);
			if (connectedRelId != null && entity != null && !connectedRelId.equals(""))
				entity_to_m1id.put(entity, connectedRelId);
		}
		VPLMIntegTraceUtil.trace(context, "<<VPMUtil.getInstanceVsM1IdMap");
		return entity_to_m1id;
	}

	/**
	 * Get the M1 identifier from a PLMxReference/RepresentationEntity (via the
	 * PLM identifier, or a temp query on physicalid when no CEStamp is set)
	 * 
	 * @param context  the user context
	 * @param resource the associated resource
	 * @return the identifier of the resource in Matrix corresponding to the LID
	 *         provided as input
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static String getM1IDfromReference(Context context, PLMxEntityDef resource) throws MatrixException {
		String resultStr = "";

		// With a CEStamp the PLM id is resolved directly. Otherwise the object is searched by its
		// Matrix type and physicalid.
		if (resource.getCEStamp() != null) {
			return getM1IDfromReference(context, resource.getPLMIdentifier());
		} else {
			VPLMIntegTraceUtil.trace(context, "INFO: CEStamp is NULL...trying query");
			String resourceType = VPLMxIntegDictionaryUtilities.convertPLMTypeToMatrixType(resource.getPLMType());
			String uid = getUIDfromPLMID(resource.getPLMIdentifier());
			String mql = "temp query bus \"" + resourceType + "\" * * where \"physicalid== " + uid
					+ "\" select id dump | recordsep $;";
			MQLCommand command = new MQLCommand();
			VPLMIntegTraceUtil.trace(context, "[MQL]:" + mql);
			if (command.executeCommand(context,
					"temp query bus $1 $2 $3 where $4 select $5 dump $6 recordsep $7;", new String[] {
							resourceType, "*", "*", "physicalid==" + uid, "id", "|", "$" })) {
				String result = command.getResult();
				VPLMIntegTraceUtil.trace(context, "[RESULT]:" + result);
				StringTokenizer updatedBOIds = new StringTokenizer(result, "$");
				if (updatedBOIds.countTokens() > 0) {
					// Takes the text between the last '|' and the last '$', which is the id of the
					// last record: "T|N|R|ID$" gives "ID". When several objects match, the last
					// one wins. When the query command itself fails, "" is returned without an
					// exception.
					resultStr = result.substring(result.lastIndexOf('|') + 1, result.lastIndexOf('$'));
				} else {
					throw new MatrixException("Failed to find object with matching identifier.");
				}
			}
		}

		return resultStr;
	}

	/**
	 * Get the M1 identifier of the object with the given PLM identifier
	 * 
	 * @param context the user context
	 * @param plmid   the PLM id of the object
	 * @return the identifier of the object in Matrix corresponding to the LID
	 *         provided as input
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static String getM1IDfromReference(Context context, String plmid) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.getM1IDfromReference");
		String m1id = getUIDfromPLMID(plmid);
		String resultStr = "";

		MQLCommand command = new MQLCommand();
		// The physical uid taken from the PLM id serves directly as the object identifier. An
		// empty result throws, but a failed command returns "".
		if (command.executeCommand(context, "print bus $1 select $2 dump;",
				new String[] { m1id, "id" })) {
			resultStr = command.getResult().trim();
			VPLMIntegTraceUtil.trace(context, "[RESULT]:" + resultStr);
			if (resultStr.isEmpty()) {
				throw new MatrixException("Failed to find object with matching identifier.");
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPMUtil.getM1IDfromReference");
		return resultStr;
	}

	/**
	 * Returns null when the MQL command fails.
	 */
	public static String getVPLMInstanceInterfaceFromRel(Context context, String metadataProperty)
			throws MatrixException {
		String instanceType = null;
		// retrieve the list of connection interfaces and take ad-hoc decision
		MQLCommand query = new MQLCommand();
		if (query.executeCommand(context, "print connection $1 select $2 dump $3;", new String[] { metadataProperty, "interface.name", "|"})) {
			instanceType = getVPLMInstanceInterface(context, query.getResult());
		}
		return instanceType;
	}

	/**
	 * result holds "|"-separated interface names. Returns the last interface whose ancestry
	 * reaches VPLMitf/PLMCoreInstance. When none does, the whole raw result string is returned.
	 */
	private static String getVPLMInstanceInterface(Context context, String result) throws MatrixException {
		StringTokenizer st = new StringTokenizer(result, "|");
		String vplmInterface = result;
		while (st.hasMoreTokens()) {
			String currentInterface = st.nextToken().trim();
			BusinessInterface businessInterface = new BusinessInterface(currentInterface, new Vault(""));
			businessInterface.open(context);
			StringList parentInterfaces = businessInterface.getParents(context);
			// parentInterfaces grows while it is walked by index, so ancestors are visited level
			// by level until the marker is found or the list runs out. The break ends only this
			// interface's walk; later interfaces are still checked.
			for (int i = 0; i < parentInterfaces.size(); i++) {
				String token = (String) parentInterfaces.elementAt(i);
				if (token.indexOf("VPLMitf/PLMCoreInstance") != -1) {
					vplmInterface = currentInterface;
					break;
				}
				BusinessInterface grandParent = new BusinessInterface(token, new Vault(""));
				StringList grandParentInterfaces = grandParent.getParents(context);
				parentInterfaces.addAll(grandParentInterfaces);
			}
		}
		return vplmInterface;
	}

	/**
	 * Modify the attributes of the VPLM Instances mapped to the navigation
	 * relationships of the parent.
	 * 
	 * @param context        The user context.
	 * @param session        An (optional) session for the Modeler.
	 * @param syncParamObj   A parameter-object specific to this server.
	 * @param parentSyncObjMatrix The synchronization data of the parent.
	 * @param syncHashMap    A map keeping a trace of the synchronization process.
	 * @param epsInstEntries The instances to update.
	 * @param instanceRelNamesToMap The relationship ids of the instances.
	 * 
	 * @return The number of updated attributes or zero if no relationship was
	 *         synchronized.
	 * 
	 * @throws MatrixException If an error occurs during scanning of the instances.
	 */
	public static int copyRelAttributestoVPLM(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObj, VPLMIntegSyncObjectMatrix parentSyncObjMatrix, Map syncHashMap,
			PLMxRefInstanceEntity[] epsInstEntries, Map<PLMxRefInstanceEntity, String> instanceRelNamesToMap)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.copyRelAttributestoVPLM");
		int nbInstanceUpdates = 0;

		// Returns 0 unless there is a parent target object, instances to update, and a mapping
		// relation for the first navigation relationship's type.
		if (parentSyncObjMatrix != null && parentSyncObjMatrix.getTargetParentBusObj() != null
				&& null != epsInstEntries) {

			BusinessObject matrixPart = parentSyncObjMatrix.getTargetParentBusObj();
			matrixPart.open(context);
			List<String> navigationRelNames = parentSyncObjMatrix.getSourceParentCnxIds();

			String navToAccessRelName = null;
			// The mapping relation is derived from the first navigation relationship's type only,
			// and is then used for all of them.
			if (!navigationRelNames.isEmpty()) {
				Relationship navigationRel = new Relationship(
						navigationRelNames.get(0));
				navigationRel.open(context);
				navToAccessRelName = syncParamObj.getRelMappingRelation(context, navigationRel.getTypeName(), true);
			}

			// query on connection only if Relations mapping is used
			if (null != navToAccessRelName && !navToAccessRelName.isEmpty()) {
				List<?> currentInstances = null;
				// Instances deleted earlier in this synchronization (DELETED_INSTANCES) are
				// excluded from the update.
				if (syncHashMap.containsKey("DELETED_INSTANCES")) {
					currentInstances = (List<?>) syncHashMap.get("DELETED_INSTANCES");
				} else {
					currentInstances = new ArrayList<Object>(0);
				}

				// remove duplicate values
				Set<String> parentCnxIds = new HashSet<>(navigationRelNames);

				for (Iterator iterator = parentCnxIds.iterator(); iterator.hasNext();) {
					String aNavigationRelNames = (String) iterator.next();
					// collect mapped instances

					Relationship navigationRel = new Relationship(aNavigationRelNames);
					navigationRel.open(context);
					// skip relationships not visible in VPLM
					if(!MatrixUtil.isMatrixNavigationRelVPMVisible(context, navigationRel)){
						continue;
					}
					List<VPLMIntegAttributeMapInfo> relationAttrMapping = syncParamObj
							.getRelationAttributeMapping(context, navigationRel.getTypeName(), true);
					if (relationAttrMapping.isEmpty()) {
						continue;
					}

					// reverse list of instances contained in the downstream attribute
					List<String> mappedInstances = VPLMxIntegrationUtilities
							.getRelatedRelIds(context, navToAccessRelName, aNavigationRelNames, "from");
					// remove entity belonging to the list of current instance
					mappedInstances.removeAll(currentInstances);

					Hashtable treeOrdersMap = new Hashtable(epsInstEntries.length);

					for (PLMxRefInstanceEntity entity : epsInstEntries) {
						String relname = instanceRelNamesToMap.get(entity);
						// only instances mapped to this navigation relationship are updated
						if (relname == null || !mappedInstances.contains(relname)) {
							continue;
						}

						Hashtable currentAttributes = new Hashtable();
						Map vplmAttrsToUpdate = entity.getAttributes();

						for (VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo : relationAttrMapping) {
							// attribute name on the Product Structure side
							String vplmRelationshipAttrName = vplmIntegAttributeMapInfo.getToAttributeName();
							String instAttrName = VPLMxIntegDictionaryUtilities
									.convertMatrixAttrToVPLMAttr(vplmRelationshipAttrName);

							if ("$$EFFECTIVITY$$".equals(vplmRelationshipAttrName)) {
								// The effectivity callback works on a Hashtable copy of
								// syncHashMap, whose contents then replace syncHashMap's. A null
								// key or value in syncHashMap makes the copy throw.
								Hashtable updatedEffectivityHashTable = new Hashtable(syncHashMap);
								VPLMSyncEffectivityForVPLMrel_VPMInstance effQueueCB = new VPLMSyncEffectivityForVPLMrel_VPMInstance();
								effQueueCB.manageEffectivity(context, navigationRel.getName(),
										entity.getPLMIdentifier(), matrixPart.getObjectId(), updatedEffectivityHashTable);
								syncHashMap.clear();
								syncHashMap.putAll(updatedEffectivityHashTable);
								continue;
							}

							String instAttrValue = vplmIntegAttributeMapInfo.getMappedValue(context, navigationRel);
							// An empty Matrix order is an error here, not a skipped update.
							if ("V_TreeOrder".equalsIgnoreCase(instAttrName) && (instAttrValue.trim().isEmpty())) {
								String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Failed.FindNumberCanNotBeEmpty",
										SyncReporter.getBOTNRString(navigationRel.getTo()));
								throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage,
										navigationRel.getFrom()));
							}
							String vplmAttrValue = null;
							try {
								vplmAttrValue = (String) vplmAttrsToUpdate.get(instAttrName);
							} catch (ClassCastException cce) {
								// the VPLM value is not a string: read it from the instance relationship
								Relationship vplmInstance = new Relationship(relname);
								vplmInstance.open(context);
								List<?> vField = vplmInstance.getAttributeValues(context, true);
								vplmInstance.close(context);

								if (vField != null) {
									Iterator attIt = vField.iterator();
									while (attIt.hasNext()) {
										Attribute bop_att = (Attribute) attIt.next();
										if (vplmRelationshipAttrName.equalsIgnoreCase(bop_att.getName())) {
											vplmAttrValue = bop_att.getValue();
											break;
										}
									}
								}
								if (vplmAttrValue == null) {
									// getting null as value
									vplmAttrValue = ((PLMQLNULL) vplmAttrsToUpdate.get(instAttrName)).toString();
								}
							}

							// An attribute is queued when the VPLM side has no value or a
							// different one.
							if (vplmAttrsToUpdate.get(instAttrName) != null && !vplmAttrValue.equals(instAttrValue)) {
								if (instAttrName.equals("V_TreeOrder")) {
									VPLMIntegTraceUtil.trace(context, "[UPDATE ATTR]:" + vplmRelationshipAttrName + "    [VALUE]:" + instAttrValue);
									currentAttributes.put(instAttrName, instAttrValue);
								} else {
									VPLMIntegTraceUtil.trace(context, "[UPDATE ATTR]:" + instAttrName + "    [VALUE]:" + instAttrValue);
									currentAttributes.put(instAttrName, instAttrValue);
								}
							} else if (vplmAttrsToUpdate.get(instAttrName) == null) {
								VPLMIntegTraceUtil.trace(context, "[UPDATE ATTR]:" + instAttrName + "    [VALUE]:" + instAttrValue);
								currentAttributes.put(instAttrName, instAttrValue);
							}
						}
						if (!currentAttributes.isEmpty()) {
							// The count is added up over all instances that had changes.
							nbInstanceUpdates += currentAttributes.size();
							Iterator updatedAttributesIt = currentAttributes.entrySet().iterator();

							while (updatedAttributesIt.hasNext()) {
								Map.Entry updatedAttribute = (Map.Entry) updatedAttributesIt.next();
								String updatedAttributeKey = (String) updatedAttribute.getKey();
								String updatedAttributeValue = (String) updatedAttribute.getValue();
								try {
									if (updatedAttributeKey.equals("V_TreeOrder")) {
										// tree orders are updated together afterwards
										treeOrdersMap.put(entity, updatedAttributeValue);

									} else {
										entity.updateAttribute(updatedAttributeKey, updatedAttributeValue);

										String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
												"emxVPLMSynchro.Success.VPLMInstAttrUpdate", updatedAttributeKey,
												(String) entity.getAttributes().get("PLM_ExternalID"));
										SyncReporter.addMessageToReport(report, syncHashMap);
									}
								} catch (PLMxModelerException ex) {
									String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Failed.VPLMRefSetAttrFailed", updatedAttributeKey);
									throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage,
											navigationRel.getFrom()));
								}
							}

							// Public attributes are pushed once per instance, after all of its
							// attribute updates.
							try {
								VPLMIntegTraceUtil.trace(context, "Updating public attributes....");
								ILifeCycleOperations lifeCycleOps = (ILifeCycleOperations) session
										.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
								lifeCycleOps.updatePublicAttributes(entity);
							} catch (Exception ex) {
								String baseMessage = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR);
								throw new MatrixException(SyncReporter.buildErrorReportMessage(context,
										baseMessage, navigationRel.getFrom()));
							}
						}
						try {
							// Positions are requested once per matched instance, in the order of
							// epsInstEntries, whether or not any attribute changed.
							Map position = parentSyncObjMatrix.getNextPosition();
							if (position != null) {
								PLMxIntegUtilityModeler modeler = (PLMxIntegUtilityModeler) session
										.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
								modeler.updatePosition(entity, position);
							}
						} catch (Exception ex) {
							String baseMessage = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR);
							throw new MatrixException(SyncReporter.buildErrorReportMessage(context,
									baseMessage, navigationRel.getFrom()));

						}
						
					} // for(entity)
					// Tree orders are applied per navigation relationship after all of its
					// instances are processed, so updateTreeOrder sees them together.
					if (!treeOrdersMap.isEmpty()) {
						updateTreeOrder(context, syncHashMap, session, treeOrdersMap, instanceRelNamesToMap);
					}
					treeOrdersMap.clear();


				}
				VPLMIntegTraceUtil.trace(context, "VPMUtil.copyRelAttributestoVPLM");
				return nbInstanceUpdates;
			}

		} // if
		return 0;
	}

	/**
	 * This method insures that two VPLM instances will have different tree
	 * orders
	 * 
	 * @param context                  The context to use.
	 * @param syncHashMap              A map keeping a trace of the synchronization process.
	 * @param session                  An (optional) session for the Modeler.
	 * @param treeOrderByEntity        The order attribute of the instance as it is
	 *                                 on the Matrix side.
	 * @param instanceRelNamesToMap    The relationship ids of the instances.
	 * @throws MatrixException         If an error occurs while loading the system.
	 */
	public static void updateTreeOrder(Context context, Map syncHashMap, PLMCoreModelerSession session, Map<PLMxRefInstanceEntity, String> treeOrderByEntity, Map<PLMxRefInstanceEntity, String> instanceRelNamesToMap) throws MatrixException {

		double minValue = 0.0;
		double entityMin = 0.0;

		// Get the minimum treeOrder and the Matrix order of the corresponding entity
		double[] result = getMinTreeOrdervalue(treeOrderByEntity);
		if(result.length > 0){
			entityMin  = result[0]; // minimum V_TreeOrder of the entities
			minValue = result[1];   // Matrix order of the entity having the minimum V_TreeOrder
		}
		// Nothing is rewritten when the smallest current V_TreeOrder among the instances equals
		// the Matrix order mapped to that same instance. When no instance has a V_TreeOrder, both
		// values stay 0.0 and the pass is skipped as well.
		if (entityMin != minValue) {
			Iterator iter = treeOrderByEntity.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				PLMxRefInstanceEntity entity = (PLMxRefInstanceEntity) mapEntry.getKey();
				Hashtable attrList = entity.getAttributes();
				// Do not update the treeOrder if the new value is not different from the already set value
				//Get the old value of treeOrder
				String connectionId = instanceRelNamesToMap.get(entity);
				// The current value is read from the Matrix connection, not from the VPLM entity.
				// instanceRelNamesToMap must hold an entry for every entity in treeOrderByEntity.
				Relationship rel = new Relationship(connectionId);
				rel.open(context);
				Attribute treeOrderAttr = rel.getAttributeValues(context, IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);
				rel.close(context);
				double existingTreeOrder = -1;
				String treeOrder = treeOrderAttr.getValue();
				if (null != treeOrder && !treeOrder.isEmpty())
					existingTreeOrder = Double.parseDouble(treeOrder);
				// Calculate the new treeOrder
				double newValueForTreeOrder = -1;
				String relValueForOrder = (String) mapEntry.getValue();
				if (null != relValueForOrder && !relValueForOrder.isEmpty()) {
					newValueForTreeOrder = Double.parseDouble(relValueForOrder);
				}
				// Both values default to -1 when their text is empty, so an instance with neither
				// value is left untouched. An instance whose stored value equals the raw Matrix
				// order is also left untouched.
				if( existingTreeOrder != newValueForTreeOrder){
					String externalID = (String) attrList.get("PLM_ExternalID");
					String suffixRevision = "";
					if(null != externalID && externalID.contains("."))
					 suffixRevision = externalID.substring(externalID.lastIndexOf('.'));
					else
					  suffixRevision = "1";
					// This uses the same doubling as instantiateVPLMReference, but the fraction
					// here is the literal text from the last '.' of the external id. "Prd.3" with
					// order 10 gives 20 + 0.3 = 20.3. An external id without a '.' adds 1.0, so
					// order 10 gives 21.0.
					double compareForTreeOrder = ((newValueForTreeOrder) * 2.0 + (Double.parseDouble(suffixRevision)));
					// The write also stops when the stored value already equals the computed
					// order, so a rerun with unchanged data updates nothing.
					if(existingTreeOrder != compareForTreeOrder){
						PLMxIntegUtilityModeler modeler = null;
						try {
							modeler = (PLMxIntegUtilityModeler) session
									.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
							modeler.updateTreeOrder(entity, String.valueOf(compareForTreeOrder));
							String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.VPLMInstAttrUpdate", "V_TreeOrder",
									(String) entity.getAttributes().get("PLM_ExternalID"));
							SyncReporter.addMessageToReport(report, syncHashMap);
						} catch (Exception e) {
							// some of resources don't have the functionality to set
							// TreeOrder, so no error message displayed
							VPLMIntegTraceUtil.trace(context, "WARNING: No value set for tree order");
						}
					}
				}
			}
		}
	}
	/**
	 * Returns an empty array when no instance carries a non-empty V_TreeOrder. Otherwise it
	 * returns {smallest V_TreeOrder, Matrix order mapped to that instance}, with the second value
	 * 0 when the mapped text is empty. On a tie, the first instance met in the key set's iteration
	 * order wins, because only a strictly smaller value replaces the minimum.
	 */
	private static double[] getMinTreeOrdervalue(Map<PLMxRefInstanceEntity, String> treeOrderByEntity) {
		PLMxRefInstanceEntity minEntity = null;
		double minValue = Double.MAX_VALUE;
		Set<PLMxRefInstanceEntity> treeOrderSet = treeOrderByEntity.keySet();
		for (PLMxRefInstanceEntity entity1 : treeOrderSet) {
			Hashtable attrList1 = entity1.getAttributes();
			String valueForTreeOrder1 = (String) attrList1.get("V_TreeOrder");
			if(null != valueForTreeOrder1 && !valueForTreeOrder1. isEmpty() ){
				double value = Double.parseDouble(valueForTreeOrder1);
				if (minValue > value) {
					minValue = value;
					minEntity = entity1;
				}
			}
		}
		double[] valueList;
		if(null == minEntity){
			valueList = new double[0];
		} else {
			double entityMin = 0;
			String entityOrderString = treeOrderByEntity.get(minEntity);
			if (null != entityOrderString && !entityOrderString.isEmpty())
				entityMin = Double.parseDouble(entityOrderString);

			valueList = new double[2];
			valueList[0] =  minValue;
			valueList[1] =  entityMin;
		}

		return valueList;
	}

	/**
	 * Update the VPLM reference attributes with the current mapped values.
	 * 
	 * @param context      The context.
	 * @param session     an (optional) session for the modeler.
	 * @param syncParamObj A parameter object specific to this server.
	 * @param matrixSrc    The source Matrix Part object.
	 * @param matrixTar    The target Matrix Part object.
	 * @param vplmRef      The VPLM reference associated, or <code>null</code>.
	 * @param syncHashMap   A map keeping a trace of the synchronization process.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static int copyAttributestoVPLM(Context context, PLMCoreModelerSession session, VPLMIntegParamObject syncParamObj,
			BusinessObject matrixSrc, BusinessObject matrixTar, PLMxReferenceEntity vplmRef, Map syncHashMap) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.copyAttributestoVPLM");
		PLMxReferenceEntity vplmReference;
		// Only the PLM id of vplmRef is used, and the reference is loaded afresh from it.
		if (vplmRef != null) {
			vplmReference = (PLMxReferenceEntity) loadVPLMEntitiesFromPLMIDs(context, session, Arrays.asList(vplmRef.getPLMIdentifier()))[0];

		} else {
			vplmReference = loadVPLMReference(context, session, matrixTar);
		}
		List<String> nonVPMControlledattrs = new ArrayList<String>();
		matrixSrc.open(context);

		List<VPLMIntegAttributeMapInfo> attrMapInfo = syncParamObj
				.getTypeAttributeMapping(context, matrixSrc.getTypeName(), true);
		// Load Extension mapping
		List<VPLMIntegAttributeMapInfo> extAttrMapInfo = syncParamObj
				.getExtensionTypeAttributeMapping(matrixSrc.getTypeName(), true);

		int size = attrMapInfo.size();
		for (int i = 0; i < size; i++) {
			VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = attrMapInfo.get(i);
			boolean updated = vplmIntegAttributeMapInfo.updateAttribute(context, matrixSrc, matrixTar, vplmReference);
			String matrixAttrLabel = "";
			if (updated) {
				String matrixAttrName = vplmIntegAttributeMapInfo.getToAttributeName();
				// The short name is the part after the last '/' without name mapping, and after
				// the last '.' with it.
				if (!IRPCNaming.isNameMappingActive()) {
					// short name of the attribute after the last '/'
					String shortName = matrixAttrName.substring(matrixAttrName.lastIndexOf('/') + 1);
					nonVPMControlledattrs.add(shortName);

					try {
						String languageName = context.getSession().getLanguage();
						matrixAttrLabel = i18nNow.getI18nString("emxFramework.Attribute." + matrixAttrName, "emxFrameworkStringResource", languageName);
						
						// no translated label found: build a label from the attribute name
						if(matrixAttrLabel.startsWith("emxFramework.Attribute.")){
							// Example: in "A/VPLMatt/B/V_Name" the first '_' is the one in
							// "V_Name", giving the label "Name". A name without "VPLMatt" past its
							// start is shown whole.
							if(matrixAttrName.lastIndexOf("VPLMatt")>0){
								if(matrixAttrName.substring(matrixAttrName.lastIndexOf('/') + 1).startsWith("V_")){
									matrixAttrLabel = matrixAttrName.substring(matrixAttrName.indexOf('_') + 1);
									if(matrixAttrLabel.indexOf("V_")>0)
										matrixAttrLabel = matrixAttrName.substring(matrixAttrName.lastIndexOf("V_") + 2);
								}
								else{
									matrixAttrLabel = matrixAttrName.substring(matrixAttrName.lastIndexOf('/') + 1);
								}
							}
							else{
								matrixAttrLabel = matrixAttrName;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				else {
					String attrName = matrixAttrName.substring(matrixAttrName.lastIndexOf('.') + 1);
					// short name of the attribute after the last '.'
					String shortName = attrName;
					nonVPMControlledattrs.add(shortName);
					try {
						String languageName = context.getSession().getLanguage();
						matrixAttrLabel = i18nNow.getI18nString("emxFramework.Attribute." + matrixAttrName, "emxFrameworkStringResource", languageName);
						
						// no translated label found: build a label from the attribute name
						if(matrixAttrLabel.startsWith("emxFramework.Attribute.")){
							// Example: "PLMEntity.V_description" gives the label "description".
							if (attrName.startsWith("V_")) {
								matrixAttrLabel = matrixAttrName.substring(matrixAttrName.indexOf('_') + 1);
								if(matrixAttrLabel.indexOf("V_")>0)
									matrixAttrLabel = matrixAttrName.substring(matrixAttrName.lastIndexOf("V_") + 2);
							}
							else{
								matrixAttrLabel = matrixAttrName.substring(matrixAttrName.lastIndexOf('.') + 1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.VPLMAttrUpdate", matrixAttrLabel,
						(String) vplmReference.getAttributes().get("PLM_ExternalID"), matrixTar.getRevision());
				SyncReporter.addMessageToReport(report, syncHashMap);
			}
		}

		// update public attributes
		if (!nonVPMControlledattrs.isEmpty()) {
			try {
				VPLMIntegTraceUtil.trace(context, "Updating public attributes....");
				ILifeCycleOperations lifeCycleOps = (ILifeCycleOperations) session
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				lifeCycleOps.updatePublicAttributes(vplmReference);
			} catch (Exception ex) {
				String baseMessage = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR);
				throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, matrixSrc));
			}
		}
		List<String> nonVPMControlledExtAttrList = new ArrayList<String>();
		// map the extension attributes
		for (VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo : extAttrMapInfo) {
			vplmIntegAttributeMapInfo.getMappedValue(context, matrixSrc);
			boolean updated = false;
			try {
				// source business object is required
				updated = vplmIntegAttributeMapInfo.updateExtAttribute(context, matrixSrc, matrixTar,
						vplmReference);
			} catch (MatrixException ex) {
				String baseMessage = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR);
				throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, matrixSrc));
			}
			if (updated) {
				String matrixAttrName = vplmIntegAttributeMapInfo.getToAttributeName();
				nonVPMControlledExtAttrList.add(matrixAttrName);
				String report = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.VPLMAttrUpdate", matrixAttrName,
						(String) vplmReference.getAttributes().get("PLM_ExternalID"), matrixTar.getRevision());
				SyncReporter.addMessageToReport(report, syncHashMap);
			}
		}
		// update public attributes
		if (!nonVPMControlledExtAttrList.isEmpty()) {
			try {
				VPLMIntegTraceUtil.trace(context, "Updating public attributes....");
				ILifeCycleOperations lifeCycleOps = (ILifeCycleOperations) session
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				lifeCycleOps.updatePublicAttributes(vplmReference);
			} catch (Exception ex) {
				String baseMessage = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR);
				throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, matrixSrc));
			}
		}
		// Left in syncHashMap so that later steps can reuse the reference loaded here.
		syncHashMap.put("MAPPED_REFERENCE_OBJECT", vplmReference);
		VPLMIntegTraceUtil.trace(context, "VPMUtil.copyAttributestoVPLM");
		return nonVPMControlledattrs.size() + nonVPMControlledExtAttrList.size();
	}
	
	/**
	 * Instance-method entry point to loadVPLMReference for callers holding only an object id.
	 */
	public PLMxReferenceEntity publicLoadVPMReference(Context context, PLMCoreModelerSession session, String businessId) throws MatrixException {
		BusinessObject obj = new BusinessObject(businessId);
		return loadVPLMReference(context, session, obj);
	}
	public static PLMxReferenceEntity loadVPLMReference(Context context, PLMCoreModelerSession session, BusinessObject matrixObject) throws MatrixException {
		String baseMessage;
		PLMxReferenceEntity[] localObjects = null;
		try {
			localObjects = loadVPLMReferences(context, session, Arrays.asList(matrixObject.getObjectId()));
		} catch (MatrixException ex) {
			baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefOpenFailed");
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, matrixObject));

		}

		// Returns null when nothing was loaded. Load failures become the reference-open-failed
		// report.
		return (localObjects != null && localObjects.length > 0) ? localObjects[0] : null;
	}

	/**
	 * Load a list of VPLM references using their business identifiers.
	 * 
	 * @param context     The context.
	 * @param session      An (optional) session for the Modeler.
	 * @param busInternalIDs The internal business identifiers.
	 * @return All the loaded references, or <code>null</code> if none.
	 * @throws MatrixException If an error occurs during scanning of the instances.
	 */
	public static PLMxReferenceEntity[] loadVPLMReferences(Context context, PLMCoreModelerSession session,
														   List<String> busInternalIDs) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMReferences");
		List<PLMxReferenceEntity> vRefEntries = new ArrayList<PLMxReferenceEntity>();
		PLMxReferenceEntity[] localObjects = null;
		if (!busInternalIDs.isEmpty()) {
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) SessionUtil.getModelerFromSession(session,
					"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			try {
				PLMxEntityDef[] vpmRefEntities = loadVPLMEntitiesFromPLMIDs(context, session,
						Arrays.asList(utilityModeler.M1IDtoPLMID(busInternalIDs)));

				for (PLMxEntityDef entity : vpmRefEntities) {
					vRefEntries.add((PLMxReferenceEntity) entity);
				}
			} catch (Exception e) {
				throw new MatrixException(e);
			}
		}
		// Returns null, not an empty array, when the id list is empty or nothing was loaded. Each
		// loaded entity must be a reference; any other kind fails the cast and is rethrown as
		// MatrixException.
		if (!vRefEntries.isEmpty()) {
			localObjects = new PLMxReferenceEntity[vRefEntries.size()];
			localObjects = vRefEntries.toArray(localObjects);
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMReferences");

		return localObjects;
	}

	/**
	 * Load a VPLM representation reference using the business identifier associated
	 * with the representation object.
	 * 
	 * @param context     The context.
	 * @param session      An (optional) session for the Modeler.
	 * @param busInternalID The internal business identifier.
	 * @throws MatrixException If an error occurs during scanning of the instances.
	 */
	public static PLMxRepresentationEntity loadVPLMRepReference(Context context, PLMCoreModelerSession session,
			String busInternalID) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMRepReference");

		PLMxRepresentationEntity localObject = null;
		PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) SessionUtil.getModelerFromSession(session,
				"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		// PLM ID of a representation reference
		String id = null;

		try {
			String uids[] = utilityModeler.M1IDtoPLMID(Arrays.asList(busInternalID));
			// Returns null when the Matrix id maps to no PLM id. On failure the Matrix object is
			// opened to build the report.
			if (uids != null && uids.length > 0) {
				id = uids[0];
			}
			if (id != null) {
				localObject = (PLMxRepresentationEntity) loadVPLMEntityFromPLMID(context, session, id);
			}
		} catch (Exception ex) {
			BusinessObject matrixObj = new BusinessObject(busInternalID);
			matrixObj.open(context);
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRepOpenFailed");
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, matrixObj));
		}

		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMRepReference");
		return localObject;
	}

	/**
	 * Load a VPLM entity using its PLM identifier
	 * 
	 * @param context          The context
	 * @param session          an (optional) session for the Modeler.
	 * @param internalBusID    the PLM identifier of the entity
	 * @param selectAttributes the attributes to select
	 * @return the loaded entity, or <code>null</code> if not found
	 * @throws MatrixException If an error occurs during scanning of the instances.
	 */
	public static PLMxEntityDef loadVPLMEntityFromPLMID(Context context, PLMCoreModelerSession session,
			String internalBusID, String[]... selectAttributes) throws MatrixException {
		PLMxEntityDef[] vResultSet = null;
		PLMxEntityDef vplmDocumentContainer = null;
		// select all the attributes if the list is not provided
		String tmp = "";
		if (selectAttributes == null || selectAttributes.length != 1) {
			tmp = "T0.PLMID, T0.PLM_ExternalID, T0.PHYSICALID";
		} else {
			String[] attrs = selectAttributes[0];
			int i = 1;
			for (String attr : attrs) {
				if (i != 1) {
					tmp += ", ";
				} else {
					i = 0;
				}
				tmp += "T0." + attr;
			}
		}
		try {
			// check the internal VPLM type
			getTypefromPLMID(internalBusID);
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) SessionUtil.getModelerFromSession(session,
					"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			List<String> plmIDs = new StringList();
			plmIDs.add(internalBusID);
			PLMxJResultSet vResultsetObjects = utilityModeler
					.getProperties(plmIDs.toArray(new String[plmIDs.size()]));
			int totalRows = vResultsetObjects.getTotalRows();
			if (totalRows > 0) {
				vResultSet = new PLMxEntityDef[totalRows];
				int i = 0;
				while (vResultsetObjects.next()) {
					vResultSet[i] = vResultsetObjects.extractEntityFromRow();
					i++;
				}
			}

		} catch (PLMxModelerException ex) {
			throw new MatrixException(ex);
		}
		// Only the first row is returned. Returns null when the query finds nothing.
		if (vResultSet != null && vResultSet.length > 0)
			vplmDocumentContainer = vResultSet[0];

		return vplmDocumentContainer;
	}
	
	/**
	 * Load a list of VPLM objects using their PLM identifiers.
	 * 
	 * @param context     The context.
	 * @param session      An (optional) session for the Modeler.
	 * @param internalBusID the PLM identifiers.
	 * @return All the loaded
	 *         PLMxReferenceEntity/PLMxRepresentationEntity/PLMxInstanceEntity.
	 * @throws MatrixException
	 */
	public static PLMxEntityDef[] loadVPLMEntitiesFromPLMIDs(Context context, PLMCoreModelerSession session,
			List<String> internalBusID) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMEntitiesFromPLMIDs");
		// Side effect: the context application is set to VPLM. A null list returns null without
		// running a query.
		context.setApplication("VPLM");
		PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) SessionUtil.getModelerFromSession(session,
				"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		PLMxEntityDef localObjects[] = null;
		if (internalBusID != null) {
			try {
				PLMxJResultSet vResultsetObjects = utilityModeler
						.getProperties(internalBusID.toArray(new String[internalBusID.size()]));
				localObjects = new PLMxEntityDef[vResultsetObjects.getTotalRows()];
				// The index starts at -1 because of the pre-increment, so the first row lands in
				// slot 0. The array is sized by getTotalRows, so the rows read must not outnumber
				// it.
				int i = -1;
				while (vResultsetObjects.next()) {
					localObjects[++i] = vResultsetObjects.extractEntityFromRow();
				}
			} catch (PLMxModelerException ex) {
				throw new MatrixException(ex);
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMEntitiesFromPLMIDs");
		return localObjects;
	}

	/**
	 * Load a VPLM connection using the relationship identifier associated with the
	 * instance.
	 * @param context
	 * @param session
	 * @param busInternalID
	 * @return localObject The newly loaded PLMxConnectionEntity.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static PLMxConnectionEntity loadVPLMConnection(Context context, PLMCoreModelerSession session,
			String busInternalID) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMConnection");

		PLMxConnectionEntity localObject = null;

		try {
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) session
					.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			String[] uid = utilityModeler.M1IDtoPLMID(Arrays.asList(busInternalID));
			PLMxJResultSet objectSet = utilityModeler.getProperties(uid);

			// An empty result is turned into the failed-to-open error like any other failure.
			if (!objectSet.next()) {
				// not found!
				throw new Exception();
			}

			localObject = (PLMxConnectionEntity) objectSet.extractEntityFromRow();

		} catch (Exception ex) {
			MatrixException err = new MatrixException("ERROR: Failed to open the related VPLM object.");
			err.addMessage(ex.getMessage());
			throw err;
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMConnection");
		return localObject;
	}

	/**
	 * Load a VPLM instance using the relationship identifier associated with the
	 * instance.
	 * 
	 * @param context
	 * @param session
	 * @param vplmCnx
	 * @return localObject The newly loaded PLMxRefInstanceEntity.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static PLMxRefInstanceEntity loadVPLMInstanceFromRelationship(Context context, PLMCoreModelerSession session,
			Relationship vplmCnx) throws MatrixException {
		context.setApplication("VPLM");
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMInstanceFromRelationship");

		String returnedPhysicalID = null;
		vplmCnx.open(context);
		// The physical id comes from the physicalid selectable when native PID/LID is active,
		// otherwise from the VPLMsys/PHYSICALID attribute.
		if (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()) {
			VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!");
			String vplmInstRelName[] = { vplmCnx.getName() };
			StringList busSelects = new StringList();
			busSelects.addElement("physicalid");
			RelationshipWithSelectList vplmInstRelList = Relationship.getSelectRelationshipData(context,
					vplmInstRelName, busSelects);
			RelationshipWithSelect vplmInstRel = (RelationshipWithSelect) vplmInstRelList.elementAt(0);
			returnedPhysicalID = vplmInstRel.getSelectData("physicalid");
		} else {
			VPLMIntegTraceUtil.trace(context, "INFO: New selectables not activated, using attribute!");
			returnedPhysicalID = vplmCnx.getAttributeValues(context, "VPLMsys/PHYSICALID").getValue();
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMInstanceFromRelationship");
		// load the VPLM instance using the relationship id and the physical id
		return loadVPLMInstance(context, session, vplmCnx.getName(), returnedPhysicalID);
	}

	/**
	 * Load a VPLM instance using the relationship identifier associated with the instance.
	 * 
	 * @param context                 The context.
	 * @param session                 An (optional) session for the Modeler.
	 * @param matrixConnectionName    The name of the instance's connection.
	 * @param matrixConnectionPhysical
	 *            The physical id of the connection.
	 * @return The newly loaded PLMxInstanceEntity (null if no row matches the physical id).
	 * @throws MatrixException
	 *             The VPLM Instance could not be loaded.
	 */
	public static PLMxRefInstanceEntity loadVPLMInstance(Context context, PLMCoreModelerSession session,
			String matrixConnectionName, String matrixConnectionPhysical) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMInstance");
		context.setApplication("VPLM");
		PLMxRefInstanceEntity localObject = null;
		try {
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) session
					.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			PLMxJResultSet objectSet = null;
			String internalTypeName;
			VPLMIntegTraceUtil.trace(context, "[m1id]:" + matrixConnectionName);
			Relationship matrixConnection = new Relationship(matrixConnectionName);
			matrixConnection.open(context);
			VPLMIntegTraceUtil.trace(context, "[rel]:" + matrixConnection.toString());
			VPLMIntegTraceUtil.trace(context, "[typename]:" + matrixConnection.getTypeName());
			String vplmType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, matrixConnection.getTypeName());
			VPLMIntegTraceUtil.trace(context, "[vplmtype]" + vplmType);

			internalTypeName = vplmType;
			String[] uid = utilityModeler
					.M1IDtoPLMID(Arrays.asList(matrixConnectionName));
			// This statement is only traced. The lookup itself runs through getProperties on the
			// PLM id.
			String query = "SELECT T0.PLMID, T0.PLM_ExternalID, T0.PHYSICALID FROM " + internalTypeName + " T0 WHERE T0.PLMID IN ["
					+ uid[0] + "]; ";
			VPLMIntegTraceUtil.trace(context, "[statement]:" + query);
			VPLMIntegTraceUtil.trace(context, query);
			objectSet = utilityModeler.getProperties(uid);

			boolean found = false;
			while (objectSet.next()) {
				String currentBusId = objectSet.getRowID();
				// A row matches when its row id contains the physical id. With no match, null is
				// returned rather than an error.
				if (currentBusId.indexOf(matrixConnectionPhysical) >= 0) {
					// the right instance has been found
					found = true;
					break;
				}
			}

			if (found) {
				localObject = (PLMxRefInstanceEntity) objectSet.extractEntityFromRow();
			}
		} catch (Exception ex) {
			MatrixException err = new MatrixException("ERROR: Failed to open the related VPLM object.");
			err.addMessage(ex.getMessage());
			throw err;
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMInstance");
		return localObject;
	}

	public static PLMxReferenceEntity loadInstancesForReference(Context context, PLMCoreModelerSession session,
			PLMxReferenceEntity fathersDocument, boolean postSyncMIG) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPMUtil.loadInstancesForReference");
		try {
			// Any failure is wrapped in a MatrixException with the original as its cause.
			return session.getVPLMAccess().getChildrenInstances(fathersDocument, postSyncMIG);
		} catch (Exception e2) {
			throw new MatrixException(e2);
		} finally {
			VPLMIntegTraceUtil.trace(context, "<<VPMUtil.loadInstancesForReference");
		}
	}

	/**
	 * Load a VPLM exchange port using a matrix exchange node identifier.
	 * 
	 * @param context   The context.
	 * @param session    An (optional) session for the Modeler.
	 * @param port - the exchange node
	 * @return The newly loaded PLMxPortEntity.
	 * @throws MatrixException
	 *             The related exchange port could not be loaded.
	 */
	public static PLMxPortEntity loadVPLMPort(Context context, PLMCoreModelerSession session, BusinessObject port)
			throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMPort");
		VPLMIntegTraceUtil.trace(context, ">>VPLMxIntegrationUtilities.loadVPLMPort");
		PLMxPortEntity localObject = null;
		try {
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) session
					.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			String[] uid = utilityModeler
					.M1IDtoPLMID(Arrays.asList(port.getObjectId()));

			// Only the first PLM id from the mapping is used.
			localObject = loadVPLMPortFromPLMID(context, session, uid[0]);
		} catch (Exception ex) {
			String baseMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.VPLMRefOpenFailed");
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, port));
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMPort");
		return localObject;
	}

	public static PLMxPortEntity loadVPLMPortFromPLMID(Context context, PLMCoreModelerSession session, String plmid)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMPortFromPLMID");
		PLMxPortEntity localObject = null;
		try {
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) session
					.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			PLMxJResultSet objectSet = utilityModeler.getProperties(new String[] { plmid });

			// An empty result throws and is reported as a failure to open.
			if (!objectSet.next()) {
				throw new Exception();
			}
			localObject = (PLMxPortEntity) objectSet.extractEntityFromRow();
		} catch (Exception ex) {
			MatrixException err = new MatrixException("ERROR: Failed to open the related VPLM object.");
			err.addMessage(ex.getMessage());
			throw err;
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.loadVPLMPortFromPLMID");
		return localObject;
	}

	/**
	 * Add a new mapped relationship in the current list of mapped relationships.
	 * 
	 * @param context            The context.
	 * @param syncParamObj       A parameter-object specific to this server.
	 * @param matrixConnection   The Matrix (Relationship) object to synchronize.
	 * @param targetConnection   The VPLM Instance corresponding to the Relationship.
	 * @param navRelNameToConRel A map keeping a track of the mapped relations
	 *                           between the connections.
	 * @throws MatrixException If an error occurs while loading the system.
	 */
	public static void addMappedRelationship(Context context, VPLMIntegParamObject syncParamObj,
			Relationship matrixConnection, PLMxRefInstanceEntity targetConnection, Map navRelNameToConRel) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPMUtil.addMappedRelationship");
		matrixConnection.open(context);
		String connectionName = matrixConnection.getName();
		String synParamRelToMap = syncParamObj.getRelMappingRelation(context, matrixConnection.getTypeName(), true);
		// the entries in this hashtable are connection vectors
		// defensive coding if the hashtable doesn't have the predicted key
		if (!navRelNameToConRel.containsKey("StringHashMapKey")) {
			navRelNameToConRel.put("StringHashMapKey", new Hashtable());
		}
		// Entries for a connection are kept in the "StringHashMapKey" sub-map, keyed by connection
		// name. A value there that is not a List is left untouched and only traced.
		Object value = ((Map) navRelNameToConRel.get("StringHashMapKey")).get(connectionName);
		if (value != null && !(value instanceof List)) {
			VPLMIntegTraceUtil.trace(context, "ERROR: Expected a Vector in hashtable!");
		} else {

			// Each entry carries the mapping relation name and the VPLM instance.
			List entries = new ArrayList(1);
			entries.add(new VPLMIntegSyncHashMapEntry(synParamRelToMap, targetConnection, true));
			MatrixUtil.processSyncHashMapEntry(navRelNameToConRel, connectionName, entries);
		}
		VPLMIntegTraceUtil.trace(context, "VPMUtil.addMappedRelationship");
	}
	/**
	 * Check if the item is visible in VPLM
	 * 
	 * @param context The user context
	 * @param item The business object to check
	 * @return boolean 
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static boolean isVPLMBOVisibleInBOM (Context context, BusinessObject item) throws MatrixException{
		boolean isVisible = true;
		Attribute  visibleInEBOMAttr = item.getAttributeValues(context, IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
		if(null !=  visibleInEBOMAttr){
			String strVisibleInEBOMAttr = visibleInEBOMAttr.getValue();
			// Visible unless the attribute reads "false" in any case. A missing attribute or any
			// other value counts as visible.
			isVisible = !Boolean.FALSE.toString().equalsIgnoreCase(strVisibleInEBOMAttr);
		}
		return isVisible;
	}

	/**
	 * Check if the item is visible in VPLM APPLICATIVE decision
	 * 
	 * @param context The user context
	 * @param item The business object to check
	 * @return boolean 
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static boolean isVPLMBOVisibleInBOMApplicative (Context context, BusinessObject item) throws MatrixException{
		boolean isVisible = true;
		Attribute  visibleInEBOMAttr = item.getAttributeValues(context, IRPCNaming.ATTRIB_V_INEBOM_APPLICATIVE);
		if(null !=  visibleInEBOMAttr){
			String strVisibleInEBOMAttr = visibleInEBOMAttr.getValue();
			// Same rule as isVPLMBOVisibleInBOM: only "false" hides the object.
			isVisible = !Boolean.FALSE.toString().equalsIgnoreCase(strVisibleInEBOMAttr);
		}
		return isVisible;
	}

	/**
	 * Check if the navigation relationship is visible in VPLM
	 * 
	 * @param context The user context
	 * @param relationship The relationship to check
	 * @return boolean 
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static boolean isVPLMNavigationRelVisibleInBOM(Context context, Relationship relationship) throws MatrixException {
		boolean isVisible = true;
		// A null relationship counts as visible.
		if(null != relationship){
			Attribute  visibleInBOMAttr = relationship.getAttributeValues(context, IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER, true);
			if(null !=  visibleInBOMAttr){
				String strVisibleInBOMAttr = visibleInBOMAttr.getValue();
				isVisible = !Boolean.FALSE.toString().equalsIgnoreCase(strVisibleInBOMAttr);
			}
		}
		return isVisible;
	}

	/**
	 * Check if the instance connection is visible in the VPM BOM
	 * 
	 * @param refCnxId The instance connection
	 * @return boolean 
	 */
	public static boolean isInstanceEntityVisibleInBOM (Context context, String refCnxId) throws MatrixException{
		boolean isVisible = true;
		MQLCommand mqlCommand = new MQLCommand();
		if(mqlCommand.executeCommand(context, "print connection $1 select $2 dump",new String[]{refCnxId, VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER)})){
			String strIsVisible = mqlCommand.getResult().trim();
			// The default is the reverse of the attribute-based checks: any non-empty value other
			// than "true" hides. An empty value or a failed command counts as visible.
			if(!strIsVisible.isEmpty()){
				isVisible = Boolean.parseBoolean(strIsVisible);
			}
		}

		return isVisible;
	}
	/**
	 * Check if the item is visible in VPM BOM
	 * 
	 * @param objectBusId The object to check
	 * @return boolean 
	 */
	public static boolean isEntityVisibleInBOM(Context context,String objectBusId) throws MatrixException {
		boolean isVisible = true;
		MQLCommand mqlCommand = new MQLCommand();
		if(mqlCommand.executeCommand(context, "print bus $1 select $2 dump",new String[]{objectBusId, VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER)})){
			String strIsVisible = mqlCommand.getResult().trim();
			if(!strIsVisible.isEmpty()){
				// Only "true", in any case, is visible once a value is present. An empty result or
				// a failed command defaults to visible.
				isVisible = "true".equalsIgnoreCase(strIsVisible);
			}
		}

		return isVisible;
	}

	public static boolean isEntityVisibleInBOMApplicative(Context context,String objectBusId) throws MatrixException {
		boolean isVisible = true;
		MQLCommand mqlCommand = new MQLCommand();
		if(mqlCommand.executeCommand(context, "print bus $1 select $2 dump",new String[]{objectBusId, VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_V_INEBOM_APPLICATIVE)})){
			String strIsVisible = mqlCommand.getResult().trim();
			if(!strIsVisible.isEmpty()){
				isVisible = "true".equalsIgnoreCase(strIsVisible);
			}
		}
		return isVisible;
	}

	/**
	 * Check if a PLMxInstanceEntity is visible in the VPM BOM
	 * 
	 * @param context The user context
	 * @param instance The instance to check
	 * @return boolean 
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static boolean isEntityVisibleInBOM(Context context, PLMxRefInstanceEntity instance) throws MatrixException {
		// The physical uid serves as the connection identifier for the lookup.
		String objectBusId = getUIDfromEntity(instance);
		return isInstanceEntityVisibleInBOM(context,objectBusId);
	}

	/**
	 * Check if a PLMxInstanceEntity is visible in the VPM BOM
	 * 
	 * @param context The user context
	 * @param instance The instance to check
	 * @return boolean 
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static boolean isEntityVisibleInBOM(Context context, PLMxRepInstanceEntity instance) throws MatrixException {
		String objectBusId = getUIDfromEntity(instance);
		return isInstanceEntityVisibleInBOM(context,objectBusId);
	}

	/**
	 * Check if a PLMxReferenceEntity is visible in the VPM BOM
	 * 
	 * @param context The user context
	 * @param reference The reference to check
	 * @return boolean 
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static boolean isEntityVisibleInBOM(Context context, PLMxReferenceEntity reference)  throws MatrixException {
		// The physical uid serves as the business object identifier for the lookup.
		String objectBusId = getUIDfromEntity(reference);
		return isEntityVisibleInBOM(context,objectBusId);

	}

	/**
	 * Check if the BusinessObject is a 3DRep/3DPart
	 * @param context
	 * @param objectBusId
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean is3DPart (Context context, String objectBusId) throws MatrixException{
		BusinessObject obj = new BusinessObject(objectBusId);
		obj.open(context);
		return is3DPart(context, obj);
	}

	/**
	 * Check if the Part is configured when the PUEECOSync environment flag is ON
	 * @param context
	 * @param partObj
	 * @return  true/false
	 * @throws MatrixException 
	 */
	public static boolean isPartConfiguredWithPUEECOSyncEnv (Context context, BusinessObject partObj) throws MatrixException{
		boolean isConfigured = VPLMIntegrationEnvVariable.isEnvirPUEECOSync(context); // Check if PUEECOSYNC flag is ON
		 VPLMIntegTraceUtil.trace(context, "PUEECOSync="+isConfigured);
		// The part check runs only when the environment flag is on. Otherwise the method returns
		// false.
		if(isConfigured){
			isConfigured = VPLMIntegSynchronizerObject.isPartConfigured(context, partObj);
		}
		return isConfigured;
	}

	/**
	 * Check if the BusinessObject is a 3DRep/3DPart
	 * @param context
	 * @param businessObject
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean is3DPart (Context context, BusinessObject businessObject) throws MatrixException{
		boolean is3DPart = false;
		// Case-insensitive comparison with "3DPart". The object must carry the usage attribute.
		boolean is3DUsage = businessObject.getAttributeValues(context,IRPCNaming.ATTRIB_PLMENTITY_V_USAGE).getValue().equalsIgnoreCase("3DPart");
		if(is3DUsage){
			is3DPart = true;
		}
		return is3DPart;
	}

	/**
	 * @param object - PLMxEntityDef object 
	 * @return whether the usage value of the object is 3DPart
	 *  
	 */
	public static boolean is3DPart (PLMxEntityDef object) {
		boolean is3DPart = false;
		if(object != null){
		try{
		// A V_usage value that is not a String counts as not a 3D part.
		is3DPart = "3DPart".equalsIgnoreCase((String)object.getAttributes().get("V_usage"));
		} catch (ClassCastException cce) {
			//do nothing
		}
		}
		return is3DPart;
	}

	/**
	 * Check if the BusinessObject is a TYPE_PLMCORE_REP_REF
	 * @param context
	 * @param objectBusId
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean isVPMRepresentation (Context context, String objectBusId) throws MatrixException{
		BusinessObject obj = new BusinessObject(objectBusId);
		obj.open(context);
		return isVPMRepresentation(context, obj);
	}
	/**
	 * Check if the BusinessObject is a TYPE_PLMCORE_REP_REF
	 * @param context
	 * @param businessObject
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean isVPMRepresentation (Context context, BusinessObject businessObject) throws MatrixException{
		return VPLMxIntegDictionaryUtilities.isKindOf(context, businessObject, IRPCNaming.TYPE_PLMCORE_REP_REF);
	}

	
	/**
	 * Check if the BusinessObject is a type of TYPE_VPMREFERENCE 
	 * @param context
	 * @param businessObject
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean isVPMProductType (Context context, BusinessObject businessObject) throws MatrixException{
		boolean isProduct = VPLMxIntegDictionaryUtilities.isKindOf(context, businessObject, IRPCNaming.TYPE_VPMREFERENCE);
		// Falls back to the ENOST product reference check only when the VPMReference kind check
		// fails.
		if( ! isProduct)
		   isProduct = isENOSTProductReference(context, businessObject);
		return isProduct;
	}
	
	
	/**
	 * Check if the BusinessObject is  kind of Libraries or Classification
	 * @param context
	 * @param busObj
	 * @return
	 * @throws MatrixException
	 */
	public static boolean isLibraryType(Context context, BusinessObject busObj) throws MatrixException{
		boolean isKindOfLibraryObj =  VPLMxIntegDictionaryUtilities.isKindOf(context, busObj, "Libraries");
		// For classification (not a kind of library type), we check in both ways
		isKindOfLibraryObj = isKindOfLibraryObj || VPLMxIntegDictionaryUtilities.isKindOf(context, busObj, "Classification");
		return isKindOfLibraryObj;
	}
	
	/**
	 * @param context matrix context
	 * @param session plm modeler session
	 * @param modeler PLMxIntegUtilityModeler
	 * @param instancesFiltered instances to be deleted
	 * @param hshHashtable a has table for computation
	 * @param syncReporting reporting
	 * @throws MatrixException If an error occurs during processing.
	 */
	public static void deleteVPMInstances(Context context, 
			PLMCoreModelerSession session, PLMxIntegUtilityModeler modeler, List<String> instancesFiltered, Map hshHashtable,
			SyncReporter syncReporting) throws MatrixException {
		Iterator<String> instancesFilteredIt = instancesFiltered.iterator();
		while (instancesFilteredIt.hasNext()) {
			// Each entry is a Matrix connection id. Its VPLM instance is loaded and deleted, and
			// the deletion counter is incremented once per entry.
			String con = instancesFilteredIt.next();
			Relationship matCon = new Relationship(con);
			matCon.open(context);
			PLMxRefInstanceEntity instance = loadVPLMInstanceFromRelationship(context, session, matCon);

			// update the update count
			modeler.delete(context, instance, hshHashtable);
			syncReporting.incrNumDeleted();
		}
	}

	/**
	 * Check is WIP is source
	 * @param context
	 * @return true if WIP is source
	 */
	public static boolean isSyncSourceWIP(Context context) {
		boolean isWIPSource = false;
		// Both source checks read SYNC_SOURCE. When it is unset, neither WIP nor ENT is reported.
		String envVar = context.getCustomData("SYNC_SOURCE");
		if (null != envVar && !envVar.isEmpty())
			isWIPSource = envVar.equalsIgnoreCase("WIP");
		return isWIPSource;
	}

	/**
	 * @param context
	 * @return true if the enterprise is source
	 */
	public static boolean isSyncSourceEnterprise(Context context) {
		boolean isEnterpriseSource = false;
		String envVar = context.getCustomData("SYNC_SOURCE");
		if (null != envVar && !envVar.isEmpty())
			isEnterpriseSource = envVar.equalsIgnoreCase("ENT");
		return isEnterpriseSource;
	}

	/**
	 * Checks if is synchronizing.
	 *
	 * @param context the context
	 * @return true, if is synchronizing
	 */
	public static boolean isSynchronizing(Context context) {
		boolean isInSynch = false;
		String envVar = context.getCustomData("IS_IN_SYNC");
		if (null != envVar && !envVar.isEmpty())
			isInSynch = Boolean.parseBoolean(envVar);
		return isInSynch;
	}

	/**
	 * Check is JSP application at user level
	 *
	 * @return true, if successful
	 */
	public static boolean isCallFromWebApplication() {
		boolean isFromJSP = false;
		final String endOfLine = "\n";
		String strStackTrace = "";
		StringWriter stm = new StringWriter();
		Throwable exc = new Throwable(strStackTrace);
		exc.printStackTrace(new PrintWriter(stm));
		strStackTrace = stm.toString();
		// The first two lines of the trace are the Throwable header and this method's own frame.
		// They are dropped so that only the callers' frames are searched for ".jsp".
		strStackTrace = strStackTrace.substring(strStackTrace.indexOf(endOfLine) + 1);
		strStackTrace = strStackTrace.substring(strStackTrace.indexOf(endOfLine) + 1);
		if (strStackTrace.contains(".jsp"))
			isFromJSP = true;
		return isFromJSP;
	}

	/**
	 * Check is JSP application at sync level
	 *
	 * @param context the user context
	 * @return true, if successful
	 * @throws MatrixException the matrix exception
	 */
	public static boolean isApplicationVPLMSYNC(Context context) throws MatrixException {
		boolean isVPLMSynch = false;
		isVPLMSynch = isSynchronizing(context);
		// calls from a jsp are excluded from the check
		if (!isVPLMSynch && (!isCallFromWebApplication()))
			isVPLMSynch = isApplicationVPLM(context);

		return isVPLMSynch;
	}

	/**
	 * Check is user context has VPLM as Application
	 *
	 * @param context the user context
	 * @return boolean
	 * @throws MatrixException the matrix exception
	 */
	public static boolean isApplicationVPLM(Context context) throws MatrixException {
		boolean isApplicationVPLM = false;
		String context_application = context.getApplication();
		if (null != context_application) {
			// The application string is "|"-separated. Any token equal to "VPLM", ignoring case,
			// counts: "ENG|vplm" gives true.
			StringTokenizer st = new StringTokenizer(context_application, "|");
			while (st.hasMoreElements() && !isApplicationVPLM) {
				String application = st.nextToken();
				if (application.equalsIgnoreCase("VPLM"))
					isApplicationVPLM = true;
			}

		}
		return isApplicationVPLM;
	}
	
	/**
	 * @param context
	 * @param connectedPart
	 * @param parentPart
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean isNonPhantomParentMatched(Context context, BusinessObject connectedPart,BusinessObject parentPart, String syncConvention) throws MatrixException {
		boolean isConnected = false;
		parentPart.open(context);
		String connectedPartId =  connectedPart.getObjectId();
		Iterator parentparts = parentPart.getFromRelationship(context).iterator();
		while (parentparts.hasNext()) {
			Relationship parentRef = (Relationship) parentparts.next();
			if (VPLMxIntegDictionaryUtilities.isKindOf(context, parentRef, syncConvention)) {
				BusinessObject grandParentPart = parentRef.getTo();
				grandParentPart.open(context);
				// Only parents hidden from the BOM are walked through. A visible parent ends that
				// branch without a match.
				if(isVPLMBOVisibleInBOM(context, grandParentPart)){ // only parts not visible in the BOM are followed
					continue;
				}else{
				if(connectedPartId.equals(grandParentPart.getObjectId())){
					isConnected = true;
				}else{
					// Recursion goes one level per hidden part and stops at the first match.
					isConnected = isNonPhantomParentMatched(context, connectedPart, grandParentPart, syncConvention);
				}
				}
			}
			if(isConnected) break; // connected part is found
		}
		return isConnected;
	}
	/**
	 * @param vplmIntegParentRepData
	 * @param childCnxIdToRemap
	 * return the connections to be created to the part, once per existing VPM instance connection
	 */
	public static List<String> getRelIDsforoPhantom(VPLMIntegSyncObjectVPLM vplmIntegParentRepData,
			List<String> childCnxIdToRemap) {
		List<String> relIDList;
		List<String> oldConnectionIDList = vplmIntegParentRepData.getVpmInstanceCnxIds();
		if (oldConnectionIDList.isEmpty()) {
			relIDList = new ArrayList<String>(childCnxIdToRemap.size());
			relIDList.addAll(childCnxIdToRemap);
		} else {
			int size = oldConnectionIDList.size();
			relIDList = new ArrayList<String>(size);
			// childCnxIdToRemap is repeated once per existing VPM instance connection. 3 old ids
			// and [a, b] give [a, b, a, b, a, b]; no old ids give [a, b] once.
			for (int j = 0; j < size; j++) {
				relIDList.addAll(childCnxIdToRemap);
			}
		}		
		return relIDList;
	}
	/**
	 * Check if the VXRef  is a type of ENOSTProductReference
	 * @param context
	 * @param businessObject
	 * @return
	 * @throws MatrixException 
	 */
	public static boolean isENOSTProductReference(Context context, BusinessObject businessObject)
			throws MatrixException {
		return VPLMxIntegDictionaryUtilities.isKindOf(context, businessObject,
				IRPCNaming.TYPE_ENOSTPRODUCT_REF);
	}
	
	/**
	 * Get the Id of the derived object representation of a Matrix Business Object 
	 * @param oContext  : matrix context
	 * @param boBusObj  : matrix representation business object 
	 * @return info     : String - Id of the derived object representation
	 * @throws MatrixException
	 */
	public static String getIdOfDerivedObjRepresentation(Context oContext, BusinessObject boBusObj)  throws MatrixException {
		// Returns "" when boBusObj is null, its physical id is empty, or either query fails.
		String info = "";
		if (boBusObj != null) {
			String boId = boBusObj.getObjectId(oContext); // Matrix BO Id
			final MQLCommand mqlCommand = new MQLCommand();
			String strPhysicalID = "";

			// Get the physical id of the representation
			if (mqlCommand.executeCommand(oContext, "print bus $1 select $2 dump $3", new String[] { boId,
					"physicalid", "%" })) {
				strPhysicalID = mqlCommand.getResult().trim();

				if (null != strPhysicalID && !(strPhysicalID.equals("")) && mqlCommand
						.executeCommand(oContext, "temp query bus $1 $2 $3 where $4 select $5 dump $6",
								new String[] { IRPCNaming.TYPE_PLMDERIVED_OBJ_REPRESENTATION, "*", "*",
										"attribute[" + IRPCNaming.ATTRIB_V_DERIVED_OF + "]==" + strPhysicalID, "id", "|" })) {
					StringTokenizer boStrScalars = new StringTokenizer(mqlCommand.getResult(), "|");
					while (boStrScalars.hasMoreTokens()) {
						boStrScalars.nextToken(); //Type
						boStrScalars.nextToken(); //Name
						boStrScalars.nextToken(); //Revision
						info = boStrScalars.nextToken();
					}
				}
			}
		}
		return info;
	}
	public static List<String> getFilesFromDerivedObjRepresentationBO(Context context, BusinessObject bOw,
			final String FORMAT_GENERIC) throws MatrixException {
		bOw.open(context);
		List<String> localFiles = new ArrayList<String>();
		final FileList fileList = bOw.getFiles(context, FORMAT_GENERIC);
		// Returns an empty list when the object has no file in the given format.
		if (fileList != null && !fileList.isEmpty()) {
			localFiles.addAll(
					MatrixUtil.projectFormatToTempFiles(context, bOw, "6", fileList));
		}
		return localFiles;
	}

	/**
	 * Pairs published instances with auto-created EBOM instances by position and links each pair.
	 * EBOM instances beyond the published count are deleted. Published instances beyond the EBOM
	 * count are left alone.
	 */
	public static void synchAutoCreatedEBOMandPLMInstances(Context context, PLMCoreModelerSession session, Map<String, List<String>> publishedChildMatrixRelName, Map<String, List<String>> instanceChildMatrixRelName,
			String relationToAccess, Map syncHashMap) throws MatrixException {
		List<Integer> indexes;
		Set<Map.Entry<String, List<String>>> relSet = publishedChildMatrixRelName.entrySet();

		for (Map.Entry<String, List<String>> entry : relSet) {
			String rel = entry.getKey();
			List<String> publishedPLMInstances = entry.getValue();
			BusinessObject matrixObject = new BusinessObject(rel);
			BusinessObject matrixChildObject = MatrixUtil.getMappedVPLMObjectBO(context, matrixObject);
			List<String> ebomPLMInstances = instanceChildMatrixRelName.get(matrixChildObject.getObjectId(context));

			if(null == publishedPLMInstances || null == ebomPLMInstances || publishedPLMInstances.isEmpty() || ebomPLMInstances.isEmpty() )
				continue;

			Iterator<String> publishedPLMInstancesIt = publishedPLMInstances.iterator();
			Iterator<String> enivsionedEBOMPLMInstancesIt = ebomPLMInstances.iterator();
			indexes = new ArrayList<Integer>(ebomPLMInstances.size());

			String from, to;
			int position = -1;
			while (enivsionedEBOMPLMInstancesIt.hasNext()) {
				position++;
				to = enivsionedEBOMPLMInstancesIt.next();
				if (publishedPLMInstancesIt.hasNext()) {
					from = publishedPLMInstancesIt.next();
				} else {
					// extra instances without a published counterpart are deleted
					Relationship relToDelete = new Relationship(to);
					relToDelete.open(context);
					PLMxRefInstanceEntity toDel = loadVPLMInstanceFromRelationship(context, session, relToDelete);
					PLMxIntegUtilityModeler modeler = null;
					try {
						modeler = (PLMxIntegUtilityModeler) session
								.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
					}
					catch(Exception ex){
						ex.printStackTrace();
						throw new MatrixException("ERROR: Failed to initialize the utility modeler");
					}
					modeler.delete(context, toDel, syncHashMap);

					// DELETED_INSTANCES is created on first use and shared across calls through
					// syncHashMap. copyRelAttributestoVPLM skips these ids.
					List<String> deletedEntries = (List<String>) syncHashMap.get("DELETED_INSTANCES");
					if (deletedEntries == null) {
						deletedEntries = new ArrayList<String>();
						syncHashMap.put("DELETED_INSTANCES", deletedEntries);
					}
					deletedEntries.add(to);
					indexes.add(position);
					continue;
				}

				if (null != from && null != to)
					VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, relationToAccess, from, to);
			}
			// remove the deleted instances from the list, last first
			for (int i = indexes.size() - 1; i >= 0; i--) {
				// index is an int, so List.remove(int) removes by position, not by value. Working
				// from the last index down keeps the earlier positions valid: deletions at
				// positions 1 and 2 remove 2 first, then 1. The list belongs to the caller's map,
				// so the removals are visible there.
				int index = indexes.get(i);
				ebomPLMInstances.remove(index);
				}
			}

	}
	
	/**
	 * 
	 * @param context
	 * @param session
	 * @param syncParamObject
	 * @param matRels2Sync
	 * @param instRels2Sync
	 * @param matrixParentBusObj
	 * @param syncHashMap
	 * @throws MatrixException
	 */
	public static void connectMatrixAndVPMNavigationRels(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObject, String matRels2Sync, String instRels2Sync, BusinessObject matrixParentBusObj, Map syncHashMap) throws MatrixException{
		String navToAccessRelName = syncParamObject.getNavigationRelation(context, matrixParentBusObj.getTypeName());
		String noRev_navToAccessRelName = syncParamObject.getRelMappingRelation(context, navToAccessRelName, true);
		// Nothing is done when the navigation relation has no mapping relation.
		if (null == noRev_navToAccessRelName || noRev_navToAccessRelName.isEmpty())
			return;
		
		Map<String, List<String>> MatrixChildRelName = MatrixUtil.getExpandedListOfPublishedChildMatrixRelId(context, matRels2Sync);
		Map<String, List<String>> ePSChildRelName = MatrixUtil.getExpandedListOfPublishedChildPLMInstRelId(context, instRels2Sync);

		// This runs before the attribute update because it deletes surplus instances and removes
		// them from the ePSChildRelName lists that the update then walks.
		synchAutoCreatedEBOMandPLMInstances(context, session, MatrixChildRelName, ePSChildRelName, noRev_navToAccessRelName, syncHashMap);

		updateMappedRelAttributesToVPLM(context,session, syncParamObject, MatrixChildRelName, ePSChildRelName, syncHashMap);
	}

	private static void updateMappedRelAttributesToVPLM(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject syncParamObject, Map<String, List<String>> matrixChildRelName,
			Map<String, List<String>> ePSChildRelName, Map syncHashMap) throws MatrixException {

		List<String> processedConnections = new ArrayList<String>();
		Map<String, List<PLMxRefInstanceEntity>> treeOrderByConnections = new Hashtable<String, List<PLMxRefInstanceEntity>>();
		Map<String, String> treeOrderByEntity = new Hashtable<String, String>();
		Set<Map.Entry<String, List<String>>> relSet = matrixChildRelName.entrySet();

		for (Map.Entry<String, List<String>> entry : relSet) {
			String rel = entry.getKey();
			List<String> publishedMatrixRelIds = entry.getValue();
			BusinessObject matrixObject = new BusinessObject(rel);
			BusinessObject matrixChildObject = MatrixUtil.getMappedVPLMObjectBO(context, matrixObject);
			List<String> publishedMatrixInstances = ePSChildRelName.get(matrixChildObject.getObjectId(context));

			if(null == publishedMatrixInstances || null == publishedMatrixRelIds || publishedMatrixInstances.isEmpty() || publishedMatrixRelIds.isEmpty() )
				continue;

			// The k-th instance is paired with the k-th Matrix relationship id, so
			// publishedMatrixRelIds must be at least as long as publishedMatrixInstances. The
			// deletions in synchAutoCreatedEBOMandPLMInstances leave the instance list no longer
			// than the id list.
			for (int k = 0; k < publishedMatrixInstances.size(); k++) {
				String fromMatCon = publishedMatrixInstances.get(k);
				Relationship fromMatConObj = new Relationship(fromMatCon);
				PLMxRefInstanceEntity toVPLMCon = loadVPLMInstanceFromRelationship(context, session, fromMatConObj);
				String toVPLMPhysicalId = publishedMatrixRelIds.get(k);
				Relationship toVPLMPhysicalRel = new Relationship(toVPLMPhysicalId);
				toVPLMPhysicalRel.open(context);
				if (!treeOrderByConnections.containsKey(toVPLMPhysicalId)) {
					treeOrderByConnections.put(toVPLMPhysicalId, new ArrayList<PLMxRefInstanceEntity>());
				}
				treeOrderByConnections.get(toVPLMPhysicalId).add(toVPLMCon);
				
				// Attributes are copied once per Matrix relationship, but every paired instance is
				// still added to that relationship's tree-order group.
				if(!processedConnections .contains(publishedMatrixRelIds.get(k))){

					treeOrderByEntity = updateMappedRelAttributesToVPLM(context, session, toVPLMPhysicalRel, fromMatConObj, syncParamObject, syncHashMap, treeOrderByEntity); 

				}
				processedConnections.add(publishedMatrixRelIds.get(k));
			}
		}

		//update the treeOrder of VPLM instances
		updateAllTreeOrders(context, syncHashMap, session, treeOrderByConnections, treeOrderByEntity);
	}

	private static void updateAllTreeOrders(Context context, Map syncHashMap, PLMCoreModelerSession session, Map<String, List<PLMxRefInstanceEntity>> treeOrderByConnections, Map<String, String> treeOrderByEntity) throws MatrixException {

		Set<Map.Entry<String, String>> treeOrderByEntitySet = treeOrderByEntity.entrySet();
		for (Map.Entry<String, String> entry : treeOrderByEntitySet) {

			String matrixCon = entry.getKey();
			String treeOrderValue = entry.getValue();
			List<PLMxRefInstanceEntity> listVplmCon = treeOrderByConnections.get(matrixCon);
			// All instances of one Matrix connection get the same order here. updateTreeOrder then
			// adds each instance's external id suffix, so their stored values differ.
			Map treeOrderHashTable = new Hashtable();
			int count = 0;
			PLMxRefInstanceEntity[] virtualRel = new PLMxRefInstanceEntity[listVplmCon.size()];
			for (PLMxRefInstanceEntity entity : listVplmCon) {
				treeOrderHashTable.put(entity, treeOrderValue);
				virtualRel[count++] = entity;
			}
			final Map<PLMxRefInstanceEntity, String> entity_to_m1id = getInstanceVsM1IdMap(context, virtualRel);
			
			updateTreeOrder(context, syncHashMap, session, treeOrderHashTable, entity_to_m1id );

		}
		
	}

	public static Map<String, String> updateMappedRelAttributesToVPLM(Context context,PLMCoreModelerSession session, Relationship fromMatConObj, Relationship toVPMInstRel, VPLMIntegParamObject vplmIntegParam, Map syncHashMap, Map<String, String> treeOrderMap) throws MatrixException{
		
		PLMxRefInstanceEntity toVPLMCon = loadVPLMInstanceFromRelationship(context, session, toVPMInstRel);
		if(toVPLMCon != null){
			List demo = vplmIntegParam.getRelationAttributeMapping(context,fromMatConObj.getTypeName(), true);
			Iterator relIt = demo.iterator();
			boolean updated = false;
			while(relIt.hasNext()){
				VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = (VPLMIntegAttributeMapInfo)relIt.next();
				String ref_attr = vplmIntegAttributeMapInfo.getToAttributeName();
				// Tree order is not written here. It is collected by relationship name for a later
				// pass, and a later value for the same name replaces an earlier one.
				if(ref_attr.equals(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER)){
					String valueForTreeOrder = vplmIntegAttributeMapInfo.getMappedValue(context,fromMatConObj);
					treeOrderMap.put(fromMatConObj.getName(), valueForTreeOrder);
				}
				else if(vplmIntegAttributeMapInfo.updateAttribute(context, fromMatConObj, toVPMInstRel, toVPLMCon)){
					updated = true;
					String report = SyncReporter.getMessage(context,
							"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMAttrUpdate",
							ref_attr, (String) toVPLMCon.getAttributes().get("PLM_ExternalID"));
					SyncReporter.addMessageToReport(report, syncHashMap);
				}
			}
			if (updated) {
				try {
					ILifeCycleOperations lifeCycleOps = (ILifeCycleOperations) session
							.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
					lifeCycleOps.updatePublicAttributes(toVPLMCon);
				} catch (Exception ex) {
					String baseMessage = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_UPDATE_ATTR);
					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, baseMessage, fromMatConObj.getFrom()));
				}
			}
		}
		return treeOrderMap;
	}

	public static boolean isLocalObjectInVPLM(Context context, VPLMIntegParamObject syncParamObj, BusinessObject matObj, Relationship matRel) throws MatrixException {

		// Returns false when no relationship is given.
		boolean expAtr = false;
		if(matRel == null)
			return expAtr;
		expAtr = !MappingUtil.isVPLMControlled(context,matObj) && MappingUtil.isRelVPMControlled(context, syncParamObj, matRel.toString());
		return expAtr;
	}

	public static void updateEffectivity(Context context, VPLMIntegParamObject syncParamObj, Relationship fromMatConObj, PLMxRefInstanceEntity toVPLMCon, Map syncHashMap) throws MatrixException {

		fromMatConObj.open(context);
		String fromMatConName = fromMatConObj.getName();

		List demo = syncParamObj.getRelationAttributeMapping(context,fromMatConObj.getTypeName(), true);
		Iterator relIt = demo.iterator();
		while(relIt.hasNext()){
			VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = (VPLMIntegAttributeMapInfo)relIt.next();
			String vplmRelAttr = vplmIntegAttributeMapInfo.getToAttributeName();
			if("$$EFFECTIVITY$$".equals(VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(vplmRelAttr))){
				String vplmInstRelId = (String) toVPLMCon.getPLMIdentifier();
				String vplmParentId = (String)toVPLMCon.getOwnerPLMIdentifier();
				// Same copy-and-replace of syncHashMap as in copyRelAttributestoVPLM, done once
				// per effectivity mapping.
				Hashtable currentAttributes = new Hashtable(syncHashMap);
				VPLMSyncEffectivityForVPLMrel_VPMInstance effQueueCB = new VPLMSyncEffectivityForVPLMrel_VPMInstance();
				effQueueCB.manageEffectivity(context,fromMatConName, vplmInstRelId, vplmParentId, currentAttributes);
				syncHashMap.clear();
				syncHashMap.putAll(currentAttributes);
			}
		}
	}
	/**
	 * Turns the external id suffix into a fraction below 1 that grows with both the length and the
	 * digits of the suffix. The text after the first '.' is used, or the whole text when there is
	 * no '.'. That text gets n*(n-1)/2 nines in front of it, where n is its length. So "3" gives
	 * 0.3, "12" gives 0.912 and "123" gives 0.999123, and a longer suffix without leading zeros
	 * always sorts after a shorter one. Text that does not parse, such as a suffix containing a
	 * second '.', yields 0.
	 */
	private static double getUniqueDecimalNumber(String branch) {
		double resultValue = 0;
		StringBuffer zeros = new StringBuffer();
		branch = branch.substring(branch.indexOf(".") + 1);
		// keeps the order when the external id suffix has several digits
		int higherExtNum = branch.length() * (branch.length() - 1)/ 2 ;
		zeros.append("0.");
		for (int i = 0; i < higherExtNum; i++) {
			zeros.append("9");
		}
		zeros.append(branch);
		try {
			resultValue = Double.parseDouble(zeros.toString());
		} catch (NumberFormatException nfex) {
			nfex.printStackTrace();
		}

		return resultValue;
	}
	public static void remapWebCxnsWithAutoCreatedInstances(Context context, VPLMIntegParamObject vplmIntegparamObj,
			BusinessObject matrixPartObj, List<String> childCnxIdToRemap) throws MatrixException {
		Iterator rels2remap;
		String reltoMap2Web = "";
		ArrayList<Object> processed = new ArrayList<Object>();
		Map hashtable = new HashMap();
		rels2remap = childCnxIdToRemap.iterator();
		String mainPart = "";
		while (rels2remap.hasNext()) {
			String connid = (String)rels2remap.next();
			// Each connection id is handled only once, even if it appears several times in the
			// list.
			if(!processed.contains(connid)){
				Relationship matrixconn = new Relationship(connid);
				matrixconn.open(context);
				reltoMap2Web = vplmIntegparamObj.getRelMappingRelation(context, matrixconn.getTypeName(), true);

				Iterator listofConns = VPLMxIntegrationUtilities.getRelatedRelIds(context, reltoMap2Web, connid, "from").iterator();
				// Only the first related connection is followed.
				if(listofConns.hasNext()){
					String conName = (String) listofConns.next();
					Relationship aconn = new Relationship(conName);
					aconn.open(context);
					BusinessObject topPart = aconn.getTo();
					Iterator productConnections = topPart.getToRelationship(context).iterator();
					while(productConnections.hasNext()){
						Relationship matrixCon = (Relationship) productConnections.next();
						matrixCon.open(context);
						if(VPLMxIntegDictionaryUtilities.isKindOf(context, matrixCon, "VPLMrel/PLMInstance")){
							mainPart = "";
							List partsList = VPLMxIntegrationUtilities.getRelatedBusIds(context, matrixCon.getFrom().getObjectId(context), DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "to", null);

							if(!partsList.isEmpty()){
								Iterator it = partsList.iterator();
								while(it.hasNext()){
									String objId = (String) it.next();
									BusinessObject partObj = new BusinessObject(objId);
									if(VPLMxIntegDictionaryUtilities.isKindOf(context, partObj, "Part")){
										mainPart = objId;
									}
								}
							}
							if(mainPart.equals(matrixPartObj.getObjectId(context))){
								ArrayList hastableelements = (ArrayList) hashtable.get(connid);
								if(hastableelements == null){
									hastableelements = new ArrayList();
								}
								hastableelements.add(matrixCon.toString());
								hashtable.put(connid, hastableelements);
							}
						}
					}

				}


				processed.add(connid);
			}
		}
		// Only production parts are remapped. The old rel-to-rel connections of the given ids are
		// removed first, then each collected instance connection is linked to its Matrix
		// connection.
		if(MatrixUtil.isProductionPart(context, matrixPartObj)){
			VPLMxIntegrationUtilities.removeRelToRelConn(context, vplmIntegparamObj, childCnxIdToRemap);
			Set parentParts = hashtable.entrySet();
			Iterator it = parentParts.iterator();
			while(it.hasNext()){
				Map.Entry c = (Map.Entry)it.next();
				String objectconn = (String) c.getKey();
				ArrayList instanceConnList = (ArrayList) c.getValue();
				Iterator it1 = instanceConnList.iterator();
				while(it1.hasNext()){
					String instConn = (String)it1.next();
					//connection to map
					VPLMxIntegrationUtilities.addRelFromRelToRel(context, reltoMap2Web, objectconn, instConn);
				}

			}
		}

	}
	public static void copyMappedAtributesForResultedProduct(Context context, BusinessObject[] rootAssyBOs, BusinessObject[] clonedRootBOs) throws MatrixException {
				
		int sourceObjsTableSize = rootAssyBOs.length;
		// The two arrays are paired by index and must be the same length.
		if (sourceObjsTableSize != clonedRootBOs.length) {
			VPLMIntegTraceUtil.trace(null, "ERROR: copyMappedAtributesForResultedProduct: bad arguments");
			throw new MatrixException("copyMappedAtributesForResultedProduct: Error: bad arguments");
		}
		try {
			for (int i = 0; i < sourceObjsTableSize; i++) {
				BusinessObject sourceBO = rootAssyBOs[i];
				BusinessObject clonedRepProd = clonedRootBOs[i]; 
				VPLMIntegParamObject vplmIntegParam = VPLMIntegParamObject
						.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
				
				  List vplmAttrMapinfoTab = vplmIntegParam.getResultProductAttributeMapping(clonedRepProd.getTypeName());
				  List<String> relaHierarchyMapping = vplmIntegParam.readResultProductMapping(clonedRepProd.getTypeName());
									
				// The result product mapping must hold exactly one relationship type / VPLM type
				// pair.
				if( (null != vplmAttrMapinfoTab) &&  (null != relaHierarchyMapping) && (relaHierarchyMapping.size() == 2) ){

					String authorizedReltoTypeList =  relaHierarchyMapping.toString();
					{//DEBUG
						System.out.println("Coppy ATTRs: From Root Assembly Part to Cloned Root by:");
						for (int i2 =0; i2 < (relaHierarchyMapping.size()-1); i2+=2) {
							System.out.println("\t\trelationship type: "+relaHierarchyMapping.get(i2)+"  to VPLM type  "+relaHierarchyMapping.get(i2+1));
						}
					}
					
										
					int len = vplmAttrMapinfoTab.size();
					for (int j =0; j<len; j++ ) {
						VPLMIntegAttributeMapInfo vplmIntegAttributeMapInfo = (VPLMIntegAttributeMapInfo)vplmAttrMapinfoTab.get(j);

						// Compare mapped Vplm attribute types with the authorized types and skip it if not matched
						String mappedType = vplmIntegAttributeMapInfo.getToTypeName();
						String nativeAttr = vplmIntegAttributeMapInfo.getFromAttributeName();
						// A substring search in the mapping's text form, as in
						// getMappedAttributesAndValues.
						int idx = authorizedReltoTypeList.indexOf(mappedType);
						if (idx > -1 ) {// Only types specified inside relaHierarchyMapping can be copied
							String matAttr = vplmIntegAttributeMapInfo.getToAttributeName();
							String mappedValuetoClonedRep = vplmIntegAttributeMapInfo.getMappedValue(context, clonedRepProd); 
								if ( mappedValuetoClonedRep != null ) {// Only attributes with not null values can be copied
								String rootAssyAttrValue = sourceBO.getAttributeValues(context, matAttr).getValue();
								if( mappedValuetoClonedRep.equals(rootAssyAttrValue)) {
									System.out.println(" \t==> No copie as attributes have already the same values:");
									System.out.println(" \t==> \t  From Mapped attr: "+nativeAttr+" = "+mappedValuetoClonedRep+"  to  "+matAttr+" = "+rootAssyAttrValue);
									continue;
								}

								// set the attribute value on the root assembly object
								sourceBO.setAttributeValue(context, matAttr, mappedValuetoClonedRep);		

								// check that the value has been correctly set in Matrix
								String newValue = sourceBO.getAttributeValues(context, matAttr).getValue();
								// The value is read back to confirm the write. The error thrown on
								// a mismatch is caught below like every other MatrixException.
								if(!mappedValuetoClonedRep.equals(newValue)) {
									throw new MatrixException ( "ERROR: Mapped attribute values does not match.\n From mapped value ="+mappedValuetoClonedRep+"  !=  "+matAttr+"="+newValue);
								}
								{//DEBUG
									System.out.println(" \t==> From Mapped attr: "+nativeAttr+" = "+mappedValuetoClonedRep+"  to  "+matAttr+
											"(before/after) = "+rootAssyAttrValue+"/"+newValue);
								}  
							}
						}

					}
				}
			}
		} catch (MatrixException amx_Ex1) {
			amx_Ex1.printStackTrace();
			VPLMIntegTraceUtil.trace(null, "ERROR: into copyMappedAtributesForResultedProduct");
			return;
		} 
		

	}//copyMappedAtributesForResultedProduct
	
	public static BusinessObject getMappedMatrixBO(Context context, BusinessObject vplmBO) throws MatrixException{
			BusinessObject mappedMatBO = null;
			VPLMIntegParamObject vplmIntegParam = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters",	"vplm");

			String matType = FrameworkUtil.getType(context, vplmBO);
			String authorizedTomToMatSyncRels = vplmIntegParam.getMappingRelation(context, matType);			
			// Returns null when the type has no mapping relation or nothing is related. With
			// several related objects, only the first is used.
			if ( null != authorizedTomToMatSyncRels && 0 !=  authorizedTomToMatSyncRels.length() ) {
				
				List relatedIDList = VPLMxIntegrationUtilities.getRelatedBusIds(context, vplmBO.getObjectId(), authorizedTomToMatSyncRels, "to", null);
				if( null != relatedIDList  &&  ! relatedIDList.isEmpty() )
					mappedMatBO = new BusinessObject((String) relatedIDList.get(0));
				
			}
			return mappedMatBO;			
	}//getMappedMatrixBO
	
	public static Relationship getMappedMatrixRel(Context context, Relationship vplmRel) throws MatrixException {
		VPLMIntegParamObject vplmIntegParam = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters",	"vplm");
		
		Relationship mappedMatBO = null;
		boolean mustCloseVplmRel = false;
		try {
			// Closes the relationship only if this method opened it, so a relationship that was
			// already open stays open for the caller.
			if( ! vplmRel.isOpen() ) {
				vplmRel.open(context);
				mustCloseVplmRel = true;
			}
			
			String matRelType = vplmRel.getTypeName();
			String authorizedTomToMatSyncRelType = vplmIntegParam.getRelMappingRelation(context, matRelType, false);
			if ( null != authorizedTomToMatSyncRelType && 0 !=  authorizedTomToMatSyncRelType.length() ) {
				List relatedIDList = VPLMxIntegrationUtilities.getRelatedRelIds(context, authorizedTomToMatSyncRelType, vplmRel.getName(), "to");
				if( null !=  relatedIDList  &&  ! relatedIDList.isEmpty())
					mappedMatBO = new Relationship((String) relatedIDList.get(0));
			}
		} finally {
			if (mustCloseVplmRel)
				vplmRel.close(context);
		}
		
		return mappedMatBO;
		
	}// getMappedMatrixRel
	
	public static boolean isProductReleased(Context context,BusinessObject matrixObject) throws MatrixException {
		boolean releasedProduct = false;
		DomainObject dsobject = new DomainObject(matrixObject);
		String matrixPolicy = dsobject.getPolicy(context).getName();
		// Released means the current state equals, ignoring case, the state named by the policy's
		// state_Release property.
		String releasedState = PropertyUtil.getSchemaProperty(context,
				"policy", matrixPolicy, "state_Release");
		String currentState = dsobject.getInfo(context,
				"current");
		if (currentState.equalsIgnoreCase(releasedState)) {
			releasedProduct = true;
		}
		return releasedProduct;
	}
	public static String getModelerTypeName(Context context) throws MatrixException {
		String modelerType = null;

		String strsolution = VPLMIntegParamObject.getSolutionName(context);
		// Known solution names map to modeler types. Any other solution gives null.
		if (strsolution.equalsIgnoreCase("NewTypingVPM") ||
				strsolution.equalsIgnoreCase("NewTypingTeam")) {
			modelerType = "VPMReference";
		} else if (strsolution
				.equalsIgnoreCase("Team")) {
			modelerType = "ENOSTProductDS";
		} else if (strsolution
				.equalsIgnoreCase("VPM")) {
			modelerType = "PLMProductDS";
		}
		return modelerType;

	}

	/**
	 * Loads the VPM references designated by PLM identifiers in the modeler session.
	 * 
	 * @param session the modeler session
	 * @param plmIds the PLM identifiers of the references
	 * @return PLM identifier to loaded reference; identifiers that designate no reference are left out
	 * @throws VPLMIntegException If the entities cannot be read.
	 */
	public static Map<String, PLMxReferenceEntity> loadVPLMEntities(PLMCoreModelerSession session, Collection<String> plmIds)
			throws VPLMIntegException {
		Map<String, PLMxReferenceEntity> loaded = new HashMap<String, PLMxReferenceEntity>();
		if (null != plmIds && !plmIds.isEmpty()) {
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) VPLMIntegSessionUtils.getModelerFromSession(session,
					"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			try {
				PLMxJResultSet vResultsetObjects = utilityModeler.getProperties(plmIds.toArray(new String[plmIds.size()]));
				while (vResultsetObjects.next()) {
					PLMxEntityDef entity = vResultsetObjects.extractEntityFromRow();
					// Only references are returned; the callers read them as references.
					if (entity instanceof PLMxReferenceEntity) {
						loaded.put(entity.getPLMIdentifier(), (PLMxReferenceEntity) entity);
					}
				}
			} catch (PLMxModelerException ex) {
				throw new VPLMIntegException(ex);
			}
		}
		return loaded;
	}

	/**
	 * Gives the other web navigation connections that are mapped to the same VPM instance as the
	 * given web navigation connection: the connections of the same type leaving the same web
	 * parent whose mapping relationship reaches the VPM instance.
	 * 
	 * @param iContext the context
	 * @param paramObj the mapping parameters
	 * @param vpmInstance the VPM instance
	 * @param webNavRel the web navigation connection mapped to the VPM instance
	 * @return the dependent web navigation connections, webNavRel excluded; empty when none
	 * @throws VPLMIntegException
	 */
	public static Set<VPLMBusConnection> getDepedentWebNavRels(Context iContext, VPLMIntegParamObject paramObj,
			VPLMBusConnection vpmInstance, VPLMBusConnection webNavRel) throws VPLMIntegException {
		Set<VPLMBusConnection> dependentNavRels = new HashSet<VPLMBusConnection>();
		String webNavRelType = webNavRel.getBasicTypeName();
		String mappingRelType = paramObj.getRelMappingRelation(iContext, webNavRelType, true);

		if ((null != mappingRelType) && (!mappingRelType.isEmpty())) {
			for (VPLMBusConnection sibling : webNavRel.getBacksideObject().getOutgoingConnections(webNavRelType, null)) {
				if (!sibling.equals(webNavRel)
						&& sibling.getOutgoingRelatedConnections(mappingRelType, null, null, null).containsKey(vpmInstance)) {
					dependentNavRels.add(sibling);
				}
			}
		}
		return dependentNavRels;
	}
}
