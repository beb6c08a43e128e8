/*
 * Synchronizes ENG-side business objects and EBOM relationships with VPLM reference objects and
 * instances, using the Matrix database API and MQL commands. Object creation starts at
 * createMappedMatrixObjectFromVPLM, which picks the any-revision or the first-revision path by the
 * _resolvedEBOM flag. Both paths take type, policy and vault from the VPLMIntegParamObject
 * mapping, create or reuse an object, copy mapped attributes with copyAttributes, link the object
 * by the sync relationship and add a message to the report map. Structure synchronization pairs
 * EBOM relationship ids with VPLM instance ids per child object, adjusts Quantity, links each pair
 * by a rel-to-rel mapping relationship and derives Find Number from the smallest tree order. Clone
 * helpers walk Derived lineages and reroute clone links, and a group of static helpers keeps
 * entries in a table stored under StringHashMapKey inside a synchronization map.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.CloneParameters;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.db.JPO;
import matrix.db.MQLCommand;
import matrix.db.Policy;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.db.RelationshipType;
import matrix.db.Visuals;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * The MatrixUtil class contains static methods commonly used for ENG artifact operations.
 *
 */
public final class MatrixUtil {
	static final String s_IllegalNameChars = "@,*?[]#${}\\\"<>|%;";
	/**
	 * Read once when the class loads and checked by createMappedMatrixObjectFromVPLM on each call
	 * to choose the creation path. It is public and not final, so a change made at run time
	 * applies to every later caller.
	 */
	public static boolean _resolvedEBOM = VPLMIntegrationEnvVariable.isResolvedEBOMActivate();

	/**
	 * Private because the class holds only static members and is never instantiated.
	 */
	private MatrixUtil() {
	}

	/**
	 * Creates the ENG artifact mapped with the one of the other type given as input.
	 *
	 * @param context      The user context.
	 * @param vplmIntObj   The VPLMIntegParamObject object.
	 * @param sourceObject If targetObject is non NULL : BusinessObject on side of ReferenceObject provided it is an ENG artifact. If targetObject is
	 *                     NULL : BusinessObject on side of ReferenceObject.
	 * @param targetObject If non NULL : BusinessObject on side of ReferenceObject provided it is not an ENG artifact.
	 * @param relName      The name of the relationship.
	 * @param mReportMap   The synchronization report.
	 * @param refObjType   The types of ENG artifacts that will be derived and (or) connected to the Reference Object.
	 * @return The newly created ENG-artifact businessobjects as a List of Id.
	 * @throws MatrixException If the operation fails.
	 */
	public static List<String> createMappedMatrixObjectFromVPLM(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject sourceObject, BusinessObject targetObject, String relName, Map mReportMap, String refObjType) throws MatrixException {

		// Both paths take the same arguments. The any-revision path itself falls back to the
		// first-revision path when no ENG revision family is mapped yet and the parsed order is 0.
		if (_resolvedEBOM)
			return createMappedMatrixObjectFromVPLMAnyRev(context, vplmIntObj, sourceObject, targetObject, relName, mReportMap, refObjType);
		else
			return createMappedMatrixObjectFromVPLMFirstRev(context, vplmIntObj, sourceObject, targetObject, relName, mReportMap, refObjType);
	}

	/**
	 * Runs set env global or unset env global through MqlUtil, with the variable name as a bound
	 * argument; activating stores the string true. Callers pair a set with an unset in a finally
	 * block, so the variable is cleared even when the guarded clone or revise throws.
	 */
	private static void setEnvValue(Context context, boolean activate, String envName) throws MatrixException {
		try {
			if (activate) {
				String[] args = new String[] { envName, "true" };
				MqlUtil.mqlCommand(context, "set env global $1 $2", args);
			} else {
				String[] args = new String[] { envName };
				MqlUtil.mqlCommand(context, "unset env global $1", args);
			}
		} catch (MatrixException exp) {
			throw exp;
		}
	}

	/**
	 * Used when _resolvedEBOM is set.
	 *
	 * @param context      The user context.
	 * @param vplmIntObj   The VPLMIntegParamObject object.
	 * @param sourceObject If targetObject is non NULL : BusinessObject on side of ReferenceObject provided it is an ENG artifact. If targetObject is
	 *                     NULL : BusinessObject on side of ReferenceObject.
	 * @param targetObject If non NULL : BusinessObject on side of ReferenceObject provided it is not an ENG artifact.
	 * @param relName      The name of the relationship.
	 * @param mReportMap   The synchronization report.
	 * @param refObjType   The types of ENG artifacts that will be derived and (or) connected to the Reference Object.
	 * @return The newly created ENG-artifact businessobjects as a List of Id.
	 * @throws MatrixException If the operation fails.
	 */
	public static List<String> createMappedMatrixObjectFromVPLMAnyRev(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject sourceObject, BusinessObject targetObject, String relName, Map mReportMap, String refObjType) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.createMappedMatrixObjectFromVPLMAnyRev");

		// cloneBO and oldBO are the objects attributes are later copied from, and boToConnect is
		// the object the new ENG object gets linked to. Further down, one of the first two and
		// boToConnect can be replaced by the best-so-far minor of the same family.
		BusinessObject cloneBO = sourceObject; // ENG object
		BusinessObject oldBO = targetObject; // ENG object
		BusinessObject boToConnect = targetObject != null ? targetObject : sourceObject;
		BusinessObject originalObj = sourceObject;

		// Stays empty when the input id does not select exactly one row or when no branch creates
		// an object. It is replaced by the first-revision result when that path is taken.
		List<String> newBOs = new ArrayList<String>();
		BusinessObject newBO = null, bsfBO = null;
		String syncAttr = "";
		// Filled as soon as each value is known, so the catch block can name the type, name and
		// revision in its message; values not reached before a failure stay empty strings.
		String errBOType = "", mappedBOName = "", strBusRevision = ""; // for error msg

		try {
			boToConnect.open(context);
			String simpleId = boToConnect.getObjectId(context);

			// Mapping information
			Map<?, ?> mapInfo = vplmIntObj.getMappedTypeRelationAndPolicyInfo(context, false, sourceObject, targetObject, refObjType);
			// The mapping gives the sync relationship name, the ENG type and its policy for this
			// source and target pair.
			syncAttr = (String) mapInfo.get("RELATIONSHIP_NAME");
			String mappedBOType = (String) mapInfo.get("TYPE_NAME");
			String policyName = (String) mapInfo.get("POLICY_NAME");
			// The vault comes from the per-type VPLMInteg-TypeDefaultVault setting and scopes
			// every query and creation in this method.
			String valeurTemp = vplmIntObj.getMappedValue(context, mappedBOType, "VPLMInteg-TypeDefaultVault");

			errBOType = mappedBOType;

			VPLMIntegTraceUtil.trace(context, "Synchro data");
			VPLMIntegTraceUtil.trace(context, "------------");
			VPLMIntegTraceUtil.trace(context, "   Sync link type        : " + syncAttr);
			VPLMIntegTraceUtil.trace(context, "   Sync from object type : " + mappedBOType);
			VPLMIntegTraceUtil.trace(context, "   Policy name           : " + policyName);
			VPLMIntegTraceUtil.trace(context, "   Vault name            : " + valeurTemp);

			// Obtaining info of selected object from database...
			String[] tabSimpleId = new String[1];
			tabSimpleId[0] = simpleId;
			StringList selectable = new StringList();
			selectable.add(DomainConstants.SELECT_ID);
			selectable.add("physicalid");
			selectable.add("majorid");
			selectable.add("versionid");
			selectable.add("majororder");
			selectable.add("minororder");
			selectable.add("isbestsofar");

			// Reads the version selectables of the object to link in one call. Anything other than
			// exactly one row ends the method with the empty list and no exception.
			BusinessObjectWithSelectList businessObjectToFillWithBestSoFar = BusinessObject.getSelectBusinessObjectData(context, tabSimpleId, selectable);
			if (businessObjectToFillWithBestSoFar == null || 1 != businessObjectToFillWithBestSoFar.size()) {
				VPLMIntegTraceUtil.trace(context, "== WARNING - No object matches into the database the input id : " + simpleId);
				return newBOs;
			}

			BusinessObjectWithSelect bossBestSofar = (BusinessObjectWithSelect) businessObjectToFillWithBestSoFar.firstElement();

			String objId = bossBestSofar.getSelectData("physicalid");
			String versionId = bossBestSofar.getSelectData("majorid");
			String majorid = bossBestSofar.getSelectData("versionid");
			String majorOrder = bossBestSofar.getSelectData("majororder");
			String minorOrder = bossBestSofar.getSelectData("minororder");
			String result = bossBestSofar.getSelectData("isbestsofar");
			boolean isBestSofar = Boolean.parseBoolean(result);

			// A non best-so-far input is replaced by the best-so-far minor that getBSFMinor finds
			// in the same vault: the first object is closed and the new one opened. The
			// replacement takes the role of the source when there is no target and of the target
			// otherwise, so attributes are later copied from it.
			if (!isBestSofar) {
				String sPLMMinor = getBSFMinor(context, versionId, boToConnect.getTypeName(), valeurTemp);
				bsfBO = new BusinessObject(sPLMMinor);
				boToConnect.close(context);
				boToConnect = bsfBO;
				if (targetObject == null)
					cloneBO = bsfBO;
				else
					oldBO = bsfBO;
				boToConnect.open(context);
			}

			VPLMIntegTraceUtil.trace(context, "Object data");
			VPLMIntegTraceUtil.trace(context, "-----------");
			VPLMIntegTraceUtil.trace(context, "   id         : " + simpleId);
			VPLMIntegTraceUtil.trace(context, "   physicalid : " + objId);
			VPLMIntegTraceUtil.trace(context, "   versionid  : " + majorid);
			VPLMIntegTraceUtil.trace(context, "   majorid    : " + versionId);
			VPLMIntegTraceUtil.trace(context, "   minororder : " + minorOrder);
			VPLMIntegTraceUtil.trace(context, "   majororder : " + majorOrder);

			int iMinorOrder = Integer.parseInt(majorOrder);
			String policyStr = policyName;

			Map previousInfo;
			// Non-null only when an object with the same versionid as boToConnect is already
			// reached by the sync relationship from an ENG object. Its versionid, majorid,
			// logicalid and name then identify the ENG revision family the new minor joins.
			Map versionMappingInfo = getMappedVersionid(context, vplmIntObj, boToConnect, refObjType, valeurTemp);

			// if creating a new minor of an existing rev

			if (null != versionMappingInfo) {
				String revisionFamId = (String) versionMappingInfo.get("versionid");
				String minorFamId = (String) versionMappingInfo.get("majorid");
				String logicalId = (String) versionMappingInfo.get("logicalid");
				mappedBOName = (String) versionMappingInfo.get("name");

				VPLMIntegTraceUtil.trace(context, "   revision family id : " + revisionFamId);
				VPLMIntegTraceUtil.trace(context, "   minor's family id  : " + minorFamId);

				// obtaining the closest lower (minororder) rev relative to the input obj if
				// existing
				previousInfo = null;
				// Only a positive order can have a lower neighbour, so order 0 skips the query and
				// goes to the branch without a previous minor.
				if (iMinorOrder > 0)
					previousInfo = getClosestPreviousRevision(context, valeurTemp, revisionFamId, mappedBOType, iMinorOrder);
				Policy policybis = new Policy(policyStr);
				// The revision label is the policy's minor-sequence entry at the parsed order, so
				// the new ENG minor carries the label matching that order.
				String strRev = policybis.getNthInMinorSequence(context, iMinorOrder);
				strBusRevision = strRev;
				VPLMIntegTraceUtil.trace(context, "The revision to create is " + strRev);

				String newOID = UUID.getNewUUIDHEXString();
				int reviseMode = 0;
				Visuals visuals = null;
				BusinessObject matchObj = null;

				if (null != previousInfo) {
					String previousBusObjID = (String) previousInfo.get(DomainConstants.SELECT_ID);
					String previousMajorId = (String) previousInfo.get("majorid");
					int previousMinorOrder = Integer.parseInt((String) previousInfo.get("minororder"));

					VPLMIntegTraceUtil.trace(context, "   closest previous revision : ");
					VPLMIntegTraceUtil.trace(context, "      id         : " + previousBusObjID);
					VPLMIntegTraceUtil.trace(context, "      minororder : " + previousMinorOrder);
					VPLMIntegTraceUtil.trace(context, "      majorid    : " + previousMajorId);

					// The previous ENG minor supplies the name and is the object that gets revised
					// or cloned.
					matchObj = new BusinessObject(previousBusObjID);
					matchObj.open(context);
					mappedBOName = matchObj.getName();
					// id of the object after current revision
					String sNextBO = getAfterBO(context, revisionFamId, mappedBOType, iMinorOrder);
					// With no later ENG minor, the new one is appended. Adjacent orders use a
					// plain revise, for example previous 2 and new 3. Otherwise an MQL revise sets
					// the minor order explicitly, for example previous 1 and new 4.
					if (sNextBO == null || sNextBO.length() == 0) {
						if (iMinorOrder == (previousMinorOrder + 1)) {
							newBO = matchObj.revise(context, strRev, valeurTemp);
						} else {
							// MQL revise
							String strRevCommand = "revise bus " + previousBusObjID + " minororder " + iMinorOrder;
							VPLMIntegTraceUtil.trace(context, "MQL command > " + strRevCommand);
							String strRevResult = "";
							// Appending select id makes the MQL output contain the new object's id
							// after the text id =; when that text is missing, newBO stays null and
							// nothing is added.
							strRevResult = MqlUtil.mqlCommand(context, strRevCommand + " select id");
							VPLMIntegTraceUtil.trace(context, "   REVISE MQL rc : " + strRevResult);

							// determine the new minor's id
							if (strRevResult.contains("id =")) {
								// The text after the first id = is the id; trim removes
								// surrounding spaces and the line end.
								String[] strRevTab = strRevResult.split("id =");
								VPLMIntegTraceUtil.trace(context, "   revised bo id = " + strRevTab[1]);
								newBO = new BusinessObject(strRevTab[1].trim());
							}
						}
						// Removes the sync-type relationship the query finds on the new minor, if
						// any, before the relationship named by relName is added further down.
						removeSyncLink(context, valeurTemp, newBO, syncAttr);
						matchObj.close(context);
					} else {
						// a later minor already exists: clone the previous one and insert the clone as a minor revision
						boolean cloneChildren = false;
						int reviseOption = 0;
						int keepHistory = 0;
						String newInstanceName = UUID.getNewUUIDHEXString();
						String newInstanceTitle = UUID.getNewUUIDHEXString();
						CloneParameters params1 = new CloneParameters(mappedBOName, strRev, valeurTemp, false, false, cloneChildren, null, null, null, newInstanceName, newInstanceTitle, reviseOption, keepHistory);

						// The bypass variable is set only around the clone call and unset in
						// finally, so a failed clone does not leave it set.
						setEnvValue(context, true, "SYNC_ENV_BYPASS_FOR_CLONE");
						try {
							newBO = matchObj.clone(context, null, params1);
						} finally {
							setEnvValue(context, false, "SYNC_ENV_BYPASS_FOR_CLONE");
						}

						// Places the clone into the previous minor's major family at the parsed
						// order, between its existing neighbours.
						newBO.addAsMinorRevision(context, previousMajorId, iMinorOrder);
						removeSyncLink(context, valeurTemp, newBO, syncAttr);
						matchObj.close(context);
					}

				} else {
					// No lower ENG minor exists. An object is made only when a later minor exists,
					// by revising with the family's logicalid and the explicit order. With neither
					// neighbour, newBO stays null, nothing is created and the returned list stays
					// empty.
					AttributeList newAttributes = new AttributeList();
					String reviseDescription = null;
					String reviseVault = null;
					BusinessInterfaceList keepBusinessInterfaces = new BusinessInterfaceList();

					// id of the object after current revision
					String sNextBO = getAfterBO(context, revisionFamId, mappedBOType, iMinorOrder);
					// Only a non-empty id of a following minor triggers the revise below.
					if (sNextBO != null && sNextBO.length() != 0) {
						VPLMIntegTraceUtil.trace(context, "   After BO id : " + sNextBO);
						newBO = new BusinessObject(mappedBOType, mappedBOName, strRev, valeurTemp);

						setEnvValue(context, true, "SYNC_ENV_BYPASS_FOR_CLONE");
						try {
							newBO.revise(context, policyStr, visuals, newAttributes, reviseDescription, reviseVault, newOID, logicalId, UUID.getNewUUIDHEXString(), UUID.getNewUUIDHEXString(), reviseMode, iMinorOrder, keepBusinessInterfaces);
						} finally {
							setEnvValue(context, false, "SYNC_ENV_BYPASS_FOR_CLONE");
						}

						newBO.addAsMinorRevision(context, minorFamId, iMinorOrder);
					}
				}

			} else {
				if (iMinorOrder > 0) {
					// if adding a minor to an Nth rev that does not exist
					mappedBOName = getNewMatrixBOName(context, vplmIntObj, sourceObject, null, refObjType);
					Policy policybis = new Policy(policyStr);
					String strRev = policybis.getNthInMinorSequence(context, iMinorOrder);
					strBusRevision = strRev;

					newBO = new BusinessObject(mappedBOType, mappedBOName, strRev, valeurTemp);
					String newOID = UUID.getNewUUIDHEXString();
					// The same fresh id is passed for all four id arguments of create, with no
					// interfaces and an empty attribute list.
					newBO.create(context, policyStr, null, new AttributeList(), null, null, newOID, newOID, newOID, newOID, 0, iMinorOrder, new BusinessInterfaceList());

				} else {
					// if creating a first minor for first time
					newBO = null;
					// Order 0 with no mapped family is a plain first creation. That path does its
					// own attribute copy, linking and reporting, and its ids become the result,
					// because newBO stays null and the block below is skipped.
					newBOs = createMappedMatrixObjectFromVPLMFirstRev(context, vplmIntObj, sourceObject, targetObject, relName, mReportMap, refObjType);
				}
			}

			// Shared tail for every branch that produced newBO: copy attributes, save, link newBO
			// to boToConnect with relName, and report the creation.
			if (newBO != null) {
				String id = newBO.getObjectId(context);

				newBOs.add(id);

				// copy attributes
				newBO.open(context, true);

				// Copies into newBO from cloneBO and oldBO, which may have been replaced by the
				// best-so-far minor above.
				List<String> attributeChanged = copyAttributes(context, vplmIntObj, cloneBO, oldBO, newBO, false);

				newBO.update(context);
				// The relationship goes from the new ENG object to boToConnect, which after the
				// best-so-far replacement may differ from the input object.
				VPLMxIntegrationUtilities.addRelationship(context, relName, newBO.getObjectId(context), boToConnect.getObjectId(context));
				String msgMap = "";

				msgMap = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOCreated", SyncReporter.getBOTNRString(newBO));

				SyncReporter.addMessageToReport(msgMap, mReportMap);

				newBO.close(context);

			}
		} catch (MatrixException mex) {
			// Any MatrixException raised in the try block is replaced by one localized message
			// naming the ENG type, name and revision reached so far, so the exception's own text
			// is not carried on.
			String msg = "";

			msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefExistsInMatrix", errBOType, mappedBOName, strBusRevision);

			throw new MatrixException(msg);
		}

		return newBOs;

	}

	/**
	 * Queries the object by its own id and type in the given vault to select the id of its
	 * syncAttr relationship, disconnects that relationship and returns true. An empty select value
	 * or no query row leaves the object untouched and returns false. Any exception is traced and
	 * rethrown as MatrixException with only its message.
	 */
	private static boolean removeSyncLink(Context context, String vaultPattern, BusinessObject to, String syncAttr) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.removeSyncLink");
		boolean isRemoved = false;

		try {
			StringList sleSelect = new StringList();
			String selectRel = "relationship[" + syncAttr + "].id";
			sleSelect.add(selectRel);

			to.open(context);
			VPLMIntegTraceUtil.trace(context, "   bo id       = " + to.getObjectId(context));
			VPLMIntegTraceUtil.trace(context, "   bo type     = " + to.getTypeName());
			VPLMIntegTraceUtil.trace(context, "   bo revision = " + to.getRevision());

			Query query = new Query();
			query.setBusinessObjectType(to.getTypeName());
			query.setWhereExpression("id==" + to.getObjectId(context));
			query.setVaultPattern(vaultPattern);
			QueryIterator qItr = query.getIterator(context, sleSelect, (short) 0);
			if (qItr != null && qItr.hasNext()) {
				BusinessObjectWithSelect bows = qItr.next();
				if (bows != null) {
					String relId = bows.getSelectData(selectRel);
					if (!relId.isEmpty()) {
						to.disconnect(context, new Relationship(relId));
						isRemoved = true;
					} else
						VPLMIntegTraceUtil.trace(context, " NO sync link to remove");
				}
			} else
				VPLMIntegTraceUtil.trace(context, " NO sync link to remove");

			query.close(context);
			if (null != qItr)
				qItr.close();

			to.close(context);
		} catch (Exception ex) {
			VPLMIntegTraceUtil.trace(context, "Exception: " + ex.toString());
			throw new MatrixException(ex.getMessage());
		}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.removeSyncLink");
		return isRemoved;
	}

	/**
	 * Returns the id of an object of the given type and vault whose majorid equals the argument
	 * and that is flagged best-so-far, taking the first row if several match. Returns null when
	 * none matches.
	 */
	private static String getBSFMinor(Context context, String versionId, String boTypeName, String vaultPattern) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.getBSFMinor");

		String bsfMinorBoId = null;
		try {
			StringList sleSelect = new StringList();
			sleSelect.add("id");

			Query query = new Query();
			query.setBusinessObjectType(boTypeName);
			query.setWhereExpression("majorid == " + versionId + " and isbestsofar == true");
			query.setVaultPattern(vaultPattern);
			QueryIterator qItr = query.getIterator(context, sleSelect, (short) 0);
			if (qItr != null && qItr.hasNext()) {
				BusinessObjectWithSelect bows = qItr.next();
				if (bows != null) {
					bsfMinorBoId = bows.getSelectData("id");
				}
			} else
				VPLMIntegTraceUtil.trace(context, " NO BSF minor");

			query.close(context);
			if (null != qItr)
				qItr.close();

		} catch (Exception ex) {
			VPLMIntegTraceUtil.trace(context, "Exception: " + ex.toString());
			throw new MatrixException(ex.getMessage());
		}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.getBSFMinor");
		return bsfMinorBoId;
	}

	/**
	 * Gets the closest previous revision of a given revision.
	 *
	 * @param context      The user context.
	 * @param vaultPattern The vault to use.
	 * @param revisionId   The version identifier of the rev for which the closest rev has to be found.
	 * @param boTypeName   The type of the business objects to look for.
	 * @param minorOrder   The minor order of the rev from which we look previous rev
	 * @return The closest previous revision, null if not found.
	 */
	private static Map<String, String> getClosestPreviousRevision(Context context, String vaultPattern, String revisionId, String boTypeName, int minorOrder) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.getClosestPreviousRevision");

		// The scan keeps the highest minororder still below the given one; for example, rows with
		// orders 0, 2 and 5 and a given order 4 keep the row with order 2. The map holds
		// SELECT_ID, minororder and majorid, and is null when no row qualifies.
		Map<String, String> bii = null;
		String bid = "";
		String majorId = "";

		int currentMinorOrder = -1;
		int busMinorOrder = -1;

		try {
			StringList sleSelect = new StringList();
			sleSelect.add("id");
			sleSelect.add("minororder");
			sleSelect.add("majorid");

			Query query = new Query();
			query.setBusinessObjectType(boTypeName);
			// The where clause already limits rows to lower orders within the revision family; the
			// loop only picks the maximum among them.
			query.setWhereExpression("versionid == " + revisionId + " and minororder < " + minorOrder);

			query.setVaultPattern(vaultPattern);
			QueryIterator qItr = query.getIterator(context, sleSelect, (short) 0);
			if (qItr != null && qItr.hasNext()) {
				while (qItr.hasNext()) {
					BusinessObjectWithSelect bows = qItr.next();
					if (bows != null) {
						busMinorOrder = Integer.parseInt(bows.getSelectData("minororder"));
						if ((busMinorOrder > currentMinorOrder) && (busMinorOrder < minorOrder)) {
							currentMinorOrder = busMinorOrder;
							bid = bows.getSelectData("id");
							majorId = bows.getSelectData("majorid");
						}
					}
				}
			} else
				VPLMIntegTraceUtil.trace(context, " NO previous revision");

			query.close(context);
			if (null != qItr)
				qItr.close();

		} catch (Exception ex) {
			VPLMIntegTraceUtil.trace(context, "Exception: " + ex.toString());
			throw new MatrixException(ex.getMessage());
		}

		if (!bid.isEmpty()) {
			bii = new Hashtable<String, String>();
			bii.put(DomainConstants.SELECT_ID, bid);
			bii.put("minororder", Integer.toString(currentMinorOrder));
			bii.put("majorid", majorId);
		}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.getClosestPreviousRevision");
		return bii;
	}

	/**
	 * Gets the next revision of a given revision.
	 *
	 * @param context    The user context.
	 * @param revisionId The version identifier of the rev for which the next rev has to be found.
	 * @param boTypeName The type of the business objects to look for.
	 * @param minorOrder The minor order of the rev from which we look next rev
	 * @return The id of the next revision, empty if not found.
	 */
	private static String getAfterBO(Context context, String revisionId, String boTypeName, int minorOrder) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.getAfterBO");

		// Keeps the smallest minororder above the given one; rows with orders 1, 3 and 6 and a
		// given order 2 give the id of order 3. Returns the empty string, not null, when nothing
		// follows.
		String bid = "";

		int currentMinorOrder = -1;
		int busMinorOrder = -1;

		try {
			StringList sleSelect = new StringList();
			sleSelect.add("id");
			sleSelect.add("minororder");

			Query query = new Query();
			query.setBusinessObjectType(boTypeName);
			query.setWhereExpression("versionid == " + revisionId + " and minororder > " + minorOrder);

			// This query always searches the vplm vault pattern.
			query.setVaultPattern("vplm");
			QueryIterator qItr = query.getIterator(context, sleSelect, (short) 0);
			if (qItr != null && qItr.hasNext()) {
				while (qItr.hasNext()) {
					BusinessObjectWithSelect bows = qItr.next();
					if (bows != null) {
						busMinorOrder = Integer.parseInt(bows.getSelectData("minororder"));
						if (((currentMinorOrder == -1) || (busMinorOrder < currentMinorOrder)) && (busMinorOrder > minorOrder)) {
							currentMinorOrder = busMinorOrder;
							bid = bows.getSelectData("id");
						}
					}
				}
			} else
				VPLMIntegTraceUtil.trace(context, " NO previous revision");

			query.close(context);
			if (null != qItr)
				qItr.close();

		} catch (Exception ex) {
			VPLMIntegTraceUtil.trace(context, "Exception: " + ex.toString());
			throw new MatrixException(ex.getMessage());
		}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.getAfterBO");
		return bid;
	}

	/**
	 * Looks for an ENG revision family already synchronized with oldBO's family. It reads oldBO's
	 * versionid and queries every object of oldBO's type in the vault with that versionid. For
	 * each, it selects versionid, majorid, logicalid and name of the ENG object reached through
	 * the to side of the sync relationship. The first row with a non-empty ENG versionid wins. No
	 * match, or an id that does not select exactly one row, returns null.
	 */
	private static Map<String, String> getMappedVersionid(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject oldBO, String chosenRefObjType, String vaultPattern) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, ">> MatrixUtil.getMappedVersionid");

		Map<String, String> bii = null;
		String engVersionId = "";

		BusinessObject targetBO = null;

		try {
			String refBOId = oldBO.getObjectId(context);
			VPLMIntegTraceUtil.trace(context, "   Reference id         : " + refBOId);

			Map<?, ?> mapInfo = vplmIntObj.getMappedTypeRelationAndPolicyInfo(context, false, oldBO, null, chosenRefObjType);
			String syncAttr = (String) mapInfo.get("RELATIONSHIP_NAME");
			String policyName = (String) mapInfo.get("TYPE_NAME");

			VPLMIntegTraceUtil.trace(context, "   Sync link type         : " + syncAttr);
			VPLMIntegTraceUtil.trace(context, "   Sync from object type  : " + policyName);

			targetBO = oldBO;
			targetBO.open(context);

			// Obtaining info of selected object from database...
			String[] tabRefBOId = new String[1];
			tabRefBOId[0] = refBOId;
			StringList sleSelect = new StringList();
			sleSelect.add("id");
			sleSelect.add("versionid");

			BusinessObjectWithSelectList bows = BusinessObject.getSelectBusinessObjectData(context, tabRefBOId, sleSelect);

			if (bows == null || 1 != bows.size()) {
				VPLMIntegTraceUtil.trace(context, "== WARNING - No object matches into the database the input id : " + refBOId);
				return bii;
			}

			String refBOVersionId = ((BusinessObjectWithSelect) bows.firstElement()).getSelectData("versionid");
			VPLMIntegTraceUtil.trace(context, "   versionid : " + refBOVersionId);

			StringList sleEngBOSelect = new StringList();
			// The selectables follow the sync relationship to its from side, limited to the mapped
			// type, so each row yields the ENG object's family values, or empty text when it has
			// none.
			String prefixSelect = "to[" + syncAttr + "].from[" + policyName + "].";
			sleEngBOSelect.add(prefixSelect + "versionid");
			sleEngBOSelect.add(prefixSelect + "majorid");
			sleEngBOSelect.add(prefixSelect + "logicalid");
			sleEngBOSelect.add(prefixSelect + "name");

			Query query = new Query();
			query.setBusinessObjectType(targetBO.getTypeName());
			query.setWhereExpression("versionid == " + refBOVersionId);
			query.setVaultPattern(vaultPattern);

			QueryIterator qItr = query.getIterator(context, sleEngBOSelect, (short) 0);
			boolean bFind = true;
			if (qItr != null && qItr.hasNext()) {
				// bFind becomes false after the first usable row, which ends the scan.
				while (qItr.hasNext() && bFind) {
					BusinessObjectWithSelect engBOws = qItr.next();
					if (engBOws != null) {
						engVersionId = engBOws.getSelectData(prefixSelect + "versionid");
						VPLMIntegTraceUtil.trace(context, "ENG versionid : " + engVersionId);

						if (!engVersionId.isEmpty()) {
							bFind = false;
							bii = new Hashtable<String, String>();
							bii.put("versionid", engVersionId);
							bii.put("majorid", engBOws.getSelectData(prefixSelect + "majorid"));
							bii.put("logicalid", engBOws.getSelectData(prefixSelect + "logicalid"));
							bii.put("name", engBOws.getSelectData(prefixSelect + "name"));
						}
					}
				}
			} else
				VPLMIntegTraceUtil.trace(context, " NO related ENG part found ");

			query.close(context);
			if (null != qItr)
				qItr.close();

			if (null != targetBO)
				targetBO.close(context);

		} catch (Exception ex) {
			// oldBO is closed before the exception is rethrown; a failure while closing is thrown
			// instead of the first exception.
			try {
				if (null != targetBO)
					targetBO.close(context);
			} catch (Exception ex1) {
				throw new MatrixException(ex1.getMessage());
			}

			VPLMIntegTraceUtil.trace(context, "Exception: " + ex.toString());
			throw new MatrixException(ex.getMessage());
		}

		VPLMIntegTraceUtil.trace(context, "<< MatrixUtil.getMappedVersionid");
		return bii;
	}

	/**
	 * Gets the name to use for the new ENG object: the name of the target object if given, otherwise the value mapped on $$Name$$, otherwise a name
	 * from the automatic name series.
	 *
	 * @param context          The user context.
	 * @param vplmIntObj       The VPLMIntegParamObject object.
	 * @param sourceObject     The BusinessObject on side of ReferenceObject provided it is an ENG artifact. If targetObject is null : Business object
	 *                         on side of the Reference object.
	 * @param targetObject     If is not null : Business object on side of the Reference object provided it is not an ENG artifact.
	 * @param chosenRefObjType The types of ENG artifacts that will be derived and (or) connected to the Reference Object.
	 * @return The name to use, null if none could be computed.
	 * @throws MatrixException If the operation fails.
	 */
	public static String getNewMatrixBOName(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject sourceObject, BusinessObject targetObject, String chosenRefObjType) throws MatrixException {
		// A given target object's name wins even when a name mapping exists. Otherwise the
		// $$Name$$ mapping is evaluated on the source, and only without a mapping is an auto name
		// generated. toUseAutoName either returns true or throws, so with no mapping and no series
		// the call fails rather than returning null.
		String finalName = null;

		Map<?, ?> mapInfo = vplmIntObj.getMappedTypeRelationAndPolicyInfo(context, false, sourceObject, targetObject, chosenRefObjType);
		String mappedBOType = (String) mapInfo.get("TYPE_NAME");
		VPLMIntegAttributeMapInfo nameAttrMapInfo = vplmIntObj.getMappedAttributeInfo(context, sourceObject.getTypeName(), mappedBOType, "$$Name$$");
		if (null != targetObject) {
			targetObject.open(context);
			finalName = targetObject.getName();
		} else {
			if (null != nameAttrMapInfo) {
				finalName = nameAttrMapInfo.getMappedValue(context, sourceObject);
			} else if (toUseAutoName(context, vplmIntObj, mappedBOType)) {
				String sAutoNameSeries = vplmIntObj.getAutoNameSeriesValue(context, mappedBOType);

				// The number generator is called with the type's symbolic alias rather than its
				// name.
				String sBOType = FrameworkUtil.getAliasForAdmin(context, "type", mappedBOType, true);

				finalName = getAutoNameForM1BO(context, sBOType, sAutoNameSeries);
			}
		}
		return finalName;
	}

	/**
	 * Runs the number generator program through MQL with the type alias, the series and a fixed
	 * set of further arguments. The second token of the pipe-separated output is the name, so
	 * output a|NAME gives NAME. With a single token the whole output is kept, and the result is
	 * always trimmed. A failed command throws with the MQL error text.
	 */
	private static String getAutoNameForM1BO(Context context, String aliasType, String autoNameSeries) throws MatrixException {
		String sNewName = null;

		StringBuffer sbCommand = new StringBuffer();
		sbCommand.append("execute program eServicecommonNumberGenerator.tcl ");
		sbCommand.append("\"").append(aliasType).append("\" "); // for example:eServiceSequenceReportname
		sbCommand.append("\"").append(autoNameSeries).append("\" ");
		sbCommand.append("\"").append("").append("\" ");
		sbCommand.append("\"").append("NULL").append("\" ");
		sbCommand.append("\"").append("").append("\" ");
		sbCommand.append("\"").append("_").append("\" ");
		sbCommand.append("\"").append("").append("\" ");
		sbCommand.append("\"").append("Yes").append("\"");
		MQLCommand execMQL = new MQLCommand();
		if (execMQL.executeCommand(context, sbCommand.toString())) {
			sNewName = execMQL.getResult();
			StringTokenizer st = new StringTokenizer(sNewName, "|");
			if (st.hasMoreElements())
				st.nextElement();
			if (st.hasMoreElements())
				sNewName = (String) st.nextElement(); // second token holds the name
		} else
			throw new MatrixException(execMQL.getError());
		return sNewName.trim();
	}

	/**
	 * Creates new ENG business object mapped with the one of the other type passed in parameter. The first revision is created.
	 * 
	 * @param context          The user context.
	 * @param vplmIntObj       The VPLMIntegParamObject object.
	 * @param sourceObject     The BusinessObject on the Reference Object side new created object provided it is a ENG artifact. If targetObject is NULL
	 *                         : BusinessObject on side of the reference object.
	 * @param targetObject     If not NULL : BusinessObject on side of the reference object provided it is not a ENG artifact.
	 * @param syncAttribute    The name of the relationship to used for connect the ENG artifact and the Reference Object.
	 * @param mReportMap       The synchronization report.
	 * @param chosenRefObjType The types of ENG artifacts that will be derived and (or) connected to the Reference Object.
	 * @return The ids of the newly created or connected business objects.
	 * @throws MatrixException If the operation fails
	 */
	public static List<String> createMappedMatrixObjectFromVPLMFirstRev(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject sourceObject, BusinessObject targetObject, String syncAttribute, Map mReportMap, String chosenRefObjType) throws MatrixException {
		// Resolves the mapped ENG type and fails with a localized error when none is mapped. The
		// revision label is the policy's first label, or the per-type
		// VPLMInteg-TypeDefaultRevision value when the policy gives none.
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.createMappedMatrixObjectFromVPLM");

		boolean bFromPLM = false;

		boolean useAutoNameSeries = false;

		Map<?, ?> mapInfo = vplmIntObj.getMappedTypeRelationAndPolicyInfo(context, false, sourceObject, targetObject, chosenRefObjType);
		String chosenEngType = (String) mapInfo.get("TYPE_NAME");

		String id = "";
		List<String> newBOids = new ArrayList<String>();

		if (null == chosenEngType) {
			String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.MappingTypeNotDefined");
			throw new MatrixException(msg);
		}

		String mapPolicyName = (String) mapInfo.get("POLICY_NAME");
		String defaultVaultValue = vplmIntObj.getMappedValue(context, chosenEngType, "VPLMInteg-TypeDefaultVault");
		Policy policy = new Policy(mapPolicyName);
		String firstRevLabelFromPolicy = policy.getFirstInSequence(context);
		String firstRevLabel = (firstRevLabelFromPolicy != null && firstRevLabelFromPolicy.length() != 0) ? firstRevLabelFromPolicy : vplmIntObj.getMappedValue(context, chosenEngType, "VPLMInteg-TypeDefaultRevision");
		// interfaces of the source type
		List lstValidSubBOType = null;

		// Interface names of the source are joined with commas, so A, B and C become A,B,C, and
		// passed to the interface mapping. When that yields nothing, or there are no interfaces,
		// the mapped ENG type alone is used.
		BusinessInterfaceList interfaceList = sourceObject.getBusinessInterfaces(context);

		if (!interfaceList.isEmpty()) {
			StringBuffer subTypeNames = new StringBuffer();
			int i;
			for (i = 0; i < interfaceList.size() - 1; i++) {
				subTypeNames.append(((BusinessInterface) interfaceList.get(i)).getName());
				subTypeNames.append(',');
			}
			subTypeNames.append(((BusinessInterface) interfaceList.get(i)).getName());
			lstValidSubBOType = vplmIntObj.readInterfaceMapping(subTypeNames.toString(), false);
		}

		if (interfaceList.isEmpty() || (lstValidSubBOType == null)) {
			lstValidSubBOType = new ArrayList<Object>();
		}

		if (lstValidSubBOType.isEmpty()) {
			lstValidSubBOType.add(chosenEngType);
		}

		// objectName stays empty when no $$Name$$ mapping exists. In that case toUseAutoName
		// either enables the auto name series or throws, so an empty name never reaches object
		// creation.
		String objectName = "";

		VPLMIntegAttributeMapInfo nameAttrMapInfo = vplmIntObj.getMappedAttributeInfo(context, sourceObject.getTypeName(), chosenEngType, "$$Name$$");
		if (null != nameAttrMapInfo) {
			objectName = nameAttrMapInfo.getMappedValue(context, sourceObject);
			if (null != targetObject) {
				String targetObjectId = targetObject.getObjectId(context);
				String sourceObjectId = sourceObject.getObjectId(context);
				// When the target differs from the source, the ENG object takes the target's
				// trimmed name. bFromPLM then makes the sync link point at the target instead of
				// the source.
				if (!sourceObjectId.equals(targetObjectId)) {
					objectName = targetObject.getName().trim();
					bFromPLM = true;
				}
			}
		}

		if (null == nameAttrMapInfo) {
			// recheck auto name
			useAutoNameSeries = toUseAutoName(context, vplmIntObj, chosenEngType);
		}
		boolean isExistingBO = false;

		// Only the first entry of lstValidSubBOType is processed, because the loop body always
		// ends with break.
		for (int i = 0; i < lstValidSubBOType.size(); i++) {
			String boType = (String) lstValidSubBOType.get(i);
			BusinessObject newBO = null;
			boolean boFound = false;
			// Auto-named objects are always new, so the name check, the existence check and the
			// Part Specification lookup are skipped for them.
			if (useAutoNameSeries) {
				id = createM1BOWithAutoName(context, vplmIntObj, boType, mapPolicyName);
				newBO = new BusinessObject(id);
			} else {
				VPLMIntegTraceUtil.trace(context, "CREATING:" + boType + " " + objectName + " " + firstRevLabel + " in vault " + defaultVaultValue + " with policy " + mapPolicyName);
				// Every non-whitespace character of the name is checked against the framework's
				// bad-character property. The first hit throws a message listing the bad
				// characters and the source name and revision.
				String sBadChars = FrameworkProperties.getProperty(context, "emxFramework.Javascript.NameBadChars");
				// verify the name with bad characters
				char nameChar = ' ';
				for (int j = 0; j < objectName.length(); j++) {
					nameChar = objectName.charAt(j);
					// whitespace never counts as a bad character
					if (!Character.isWhitespace(nameChar) && sBadChars.indexOf(nameChar) != -1) {
						VPLMIntegTraceUtil.trace(context, "************ Invalid Character in name - \'" + objectName.charAt(j) + "\'");
						String[] methodArgs = new String[2];
						methodArgs[0] = "<![CDATA[ SPS " + sBadChars + " SPE ]]>";
						methodArgs[1] = "<![CDATA[ SPS " + sourceObject.getName() + ' ' + sourceObject.getRevision() + " SPE ]]>";
						String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharInName", methodArgs);
						throw new MatrixException(msg);
					}
				}

				// With post attachment active, an existing object may be proposed by the
				// post-attachment lookup, and its id is kept in id. Otherwise existence is checked
				// by type, name and first revision label.
				boolean m1isPostAttachment = VPLMIntegParamObject.isPostAttachmentActive(context);
				if (m1isPostAttachment) {
					String newBOId = VPLMIntegPostAttachmentUtil.existingObjToConnect(context, boType, objectName, sourceObject, vplmIntObj, false, mReportMap);
					if (null != newBOId && newBOId.length() > 0) {
						isExistingBO = true;
						id = newBOId;
					}
				} else {
					// Check if Matrix Bo already exist or not
					isExistingBO = VPLMxIntegrationUtilities.isExistingBO(context, boType, objectName, firstRevLabel);
				}
				if (isExistingBO) {
					// An existing object counts as already synchronized only if one of its Part
					// Specification relationships leads to an object of the source's type that is
					// among the source's minor revisions. That relationship is kept for the move
					// below.
					Relationship partSpeRel = null;
					String engBoId = "";
					if (m1isPostAttachment && id.length() > 0) {
						engBoId = id;
					} else {
						engBoId = VPLMxIntegrationUtilities.getExistingBOId(context, boType, objectName, firstRevLabel);
					}
					newBO = new BusinessObject(engBoId);
					newBO.open(context);

					RelationshipList fromRels = newBO.getFromRelationship(context);
					for (int fromRelIndex = 0; fromRelIndex < fromRels.size(); fromRelIndex++) {
						Relationship fromRel = (Relationship) fromRels.get(fromRelIndex);
						String fromRelType = fromRel.getTypeName().trim();
						if (DomainConstants.RELATIONSHIP_PART_SPECIFICATION.equalsIgnoreCase(fromRelType)) {
							BusinessObject toObj = fromRel.getTo();
							toObj.open(context);
							String toObjType = toObj.getTypeName();
							if (null != toObjType && toObjType.equalsIgnoreCase(sourceObject.getTypeName())) {
								List<?> allRevList = VPLMIntegRevisionUtil.getAllMinorRevisionIds(context, sourceObject);
								if (allRevList.contains(toObj.getObjectId())) {
									partSpeRel = fromRel;
									boFound = true;
								}
							}
							toObj.close(context);
						}
					}

					// Already synchronized: attributes are refreshed, the Part Specification is
					// moved to the source's best-so-far minor, and an update message is reported.
					// The generic tail below is skipped because boFound is true.
					if (boFound) {
						copyAttributes(context, vplmIntObj, sourceObject, targetObject, newBO, false);
						// Get ENG Minor Rev
						String sPLMMinor = VPLMxIntegrationUtilities.getBSFMinor(context, sourceObject);
						VPLMxIntegrationUtilities.movePartSpecToBSFMinor(context, partSpeRel, new BusinessObject(sPLMMinor));
						newBO.update(context);
						id = newBO.getObjectId(context);
						String msgMapToMatrix = "";
						msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOUpdated", SyncReporter.getBOTNRString(newBO));
						SyncReporter.addMessageToReport(msgMapToMatrix, mReportMap);
						newBO.close(context);

					} else if (!m1isPostAttachment) {
						String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefExistsInMatrix", boType, objectName, firstRevLabel);
						throw new MatrixException(msg);
					}
				} else {
					// New object: created with the first revision label in the default vault. Part
					// kinds also get the user's design responsibility connection.
					newBO = new BusinessObject(boType, objectName, firstRevLabel, defaultVaultValue);
					newBO.create(context, mapPolicyName);

					if (VPLMxIntegDictionaryUtilities.isKindOf(context, newBO, "Part"))
						setDesignResposibility(context, newBO);

					id = newBO.getObjectId(context);
				}
			}
			// Tail for new objects and for existing objects not yet linked: copy attributes, add
			// the sync relationship from the object to the target or the source, save, and report
			// either a creation or the connection of an existing object.
			if (id != null && !boFound) {
				newBO.open(context, true);
				copyAttributes(context, vplmIntObj, sourceObject, targetObject, newBO, false);

				if (syncAttribute != null && !syncAttribute.equals("")) {
					// Links to the target when the name came from it, otherwise to the source; an
					// empty or null syncAttribute skips linking entirely.
					if (bFromPLM)
						if (targetObject == null)
							throw new MatrixException("Synchronization failed");
						else
							VPLMxIntegrationUtilities.addRelationship(context, syncAttribute, id, targetObject.getObjectId());
					else
						VPLMxIntegrationUtilities.addRelationship(context, syncAttribute, id, sourceObject.getObjectId());
				}
				newBO.update(context);
				String msgMapToMatrix = "";
				if (!isExistingBO) {
					msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOCreated", SyncReporter.getBOTNRString(newBO));
				} else {
					msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ExistingBOConnected", newBO.getName() + ' ' + newBO.getRevision(), sourceObject.getName() + ' ' + sourceObject.getRevision());
				}
				SyncReporter.addMessageToReport(msgMapToMatrix, mReportMap);
				newBO.close(context);
			}
			newBOids.add(id);
			// only the first mapped type is processed
			break;
		}
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.createMappedMatrixObjectFromVPLM");
		return newBOids;
	}

	/**
	 * Splits the user's design responsibility on opening braces and cuts each piece at its closing
	 * brace; the first three pieces are used as type, name and revision of an object with an empty
	 * vault, so {T}{N}{R} gives T, N and R. With no value or fewer than three non-empty pieces
	 * nothing is connected. The connection runs from that object to the part through the schema
	 * relationship named by relationship_DesignResponsibility.
	 */
	private static void setDesignResposibility(Context context, BusinessObject partBO) throws MatrixException {
		partBO.open(context);
		String designResponsibility = Person.getDesignResponsibility(context);
		if (designResponsibility == null || designResponsibility.isEmpty())
			return;

		StringTokenizer strTok = new StringTokenizer(designResponsibility, "{");
		String firstPart = "";
		String secondPart = "";
		String thirdPart = "";
		if (strTok.hasMoreElements())
			firstPart = removeClosingBraces(strTok.nextToken());
		if (strTok.hasMoreElements())
			secondPart = removeClosingBraces(strTok.nextToken());
		if (strTok.hasMoreElements())
			thirdPart = removeClosingBraces(strTok.nextToken());
		if (firstPart.isEmpty() || secondPart.isEmpty() || thirdPart.isEmpty())
			return;

		BusinessObject objOnSide1 = new BusinessObject(firstPart, secondPart, thirdPart, "");
		objOnSide1.open(context);

		String DESIGN_RESPONSIBILITY_REL_NAME = PropertyUtil.getSchemaProperty(context, "relationship_DesignResponsibility");
		RelationshipType DesignResponsibilityRel = new RelationshipType(DESIGN_RESPONSIBILITY_REL_NAME);

		objOnSide1.connect(context, DesignResponsibilityRel, true, partBO);
		objOnSide1.close(context);

	}

	/**
	 * Keeps the text before the first closing brace, so ab}c becomes ab. Only positions above 0
	 * count, so }x stays }x.
	 */
	private static String removeClosingBraces(String str) {
		String result = str;
		int index = str.indexOf('}');
		if (index > 0)
			result = str.substring(0, index);
		return result;
	}

	/**
	 * Copy the attributes, including formal attribute, on the ENG-Artifact BusinessObject provided their mapping exist into the VPLM.
	 *
	 * @param context         The user context.
	 * @param vplmIntObj      The VPLMIntegParamObject object.
	 * @param sourceObject    The BusinessObject on the Reference Object side new created object provided it is a ENG artifact. If targetObject is NULL
	 *                        : BusinessObject on side of the reference object.
	 * @param targetObject    If not NULL : BusinessObject on side of the reference object provided it is not a ENG artifact.
	 * @param bOnEBOMSide     The object to set attributes values in the ENG.
	 * @param isRecontactMode True if the synchronization is done on the AR context
	 * @return The list of the attributes Names set.
	 * @throws MatrixException If the operation fails
	 */
	public static List<String> copyAttributes(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject sourceObject, BusinessObject targetObject, BusinessObject bOnEBOMSide, boolean isRecontactMode) throws MatrixException {
		// Three passes write into bOnEBOMSide. The source type's mappings read from the source;
		// the target type's mappings read from the target, when it is a different object; the
		// extension mappings of the source's interfaces read from the source. Each mapping gets
		// targetObject as filter first. Names of updated attributes are collected in pass order,
		// so a name can appear twice.
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.copyAttributes");
		List<String> updatedAttrs = new ArrayList<String>();

		List<?> typeInfo = null;
		VPLMIntegAttributeMapInfo attrMapInfo = null;
		List<?> targetTypeInfo = null;
		List<?> extTypeInfo = null;
		int size = 0, i = 0;

		sourceObject.open(context);

		typeInfo = vplmIntObj.getTypeAttributeMapping(context, sourceObject.getTypeName(), isRecontactMode); // ENG type
		VPLMIntegTraceUtil.trace(context, "typeMappingInfo size = " + typeInfo.size());
		if (targetObject != null) {
			VPLMIntegTraceUtil.trace(context, "managing filters");
			// The target pass is prepared only when the trimmed ids of source and target differ.
			if (!sourceObject.getObjectId().trim().equals(targetObject.getObjectId().trim()))
				targetTypeInfo = vplmIntObj.getTypeAttributeMapping(context, targetObject.getTypeName(), isRecontactMode);
			// PLM type
		}

		BusinessInterfaceList boInfList = sourceObject.getBusinessInterfaces(context);
		if (!boInfList.isEmpty()) {
			VPLMIntegTraceUtil.trace(context, "Interface list size = " + boInfList.size());
			StringBuffer subTypeNames = new StringBuffer();
			int j;
			// Builds the comma-joined interface list, with the last name appended without a
			// trailing comma.
			for (j = 0; j < boInfList.size() - 1; j++) {
				subTypeNames.append(((BusinessInterface) boInfList.get(j)).getName());
				subTypeNames.append(',');
			}
			subTypeNames.append(((BusinessInterface) boInfList.get(j)).getName());
			extTypeInfo = vplmIntObj.getExtensionTypeAttributeMapping(subTypeNames.toString(), isRecontactMode);

		}// end if boInfList not empty

		// 1st part: source type attributes
		size = typeInfo.size();

		for (i = 0; i < size; i++) {

			attrMapInfo = (VPLMIntegAttributeMapInfo) typeInfo.get(i);
			attrMapInfo.setFiletrOnFromBo(targetObject);
			if (attrMapInfo.updateAttribute(context, sourceObject, bOnEBOMSide))
				updatedAttrs.add(attrMapInfo.getToAttributeName());
		}

		VPLMIntegTraceUtil.trace(context, "updatedAttrs completed");

		// 2nd part: target type attributes
		if (targetTypeInfo != null) {
			size = targetTypeInfo.size();
			for (i = 0; i < size; i++) {
				attrMapInfo = (VPLMIntegAttributeMapInfo) targetTypeInfo.get(i);
				attrMapInfo.setFiletrOnFromBo(targetObject);
				if (attrMapInfo.updateAttribute(context, targetObject, bOnEBOMSide))
					updatedAttrs.add(attrMapInfo.getToAttributeName());
			}
		}
		// 3rd part: extension attributes
		if (null != extTypeInfo && !extTypeInfo.isEmpty()) {
			VPLMIntegTraceUtil.trace(context, "working with extTypeMappingInfo");
			size = extTypeInfo.size();
			for (i = 0; i < size; i++) {
				attrMapInfo = (VPLMIntegAttributeMapInfo) extTypeInfo.get(i);
				attrMapInfo.setFiletrOnFromBo(targetObject);
				if (attrMapInfo.updateAttribute(context, sourceObject, bOnEBOMSide))
					updatedAttrs.add(attrMapInfo.getToAttributeName());
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.copyAttributes");
		return updatedAttrs;
	}

	/**
	 * Clones a BusinessObject of the ENG side, or reuses an existing clone in post attachment mode, and connects it to its source.
	 *
	 * @param context           The user context.
	 * @param newName           The name of the clone.
	 * @param refObject         Old object on the ENG side.
	 * @param providedCloneBANU Old clone on the ENG side.
	 * @param syncReport        The synchronization report.
	 * @return The newly created clone BusinessObject.
	 * @throws MatrixException If the operation fails
	 */
	public static BusinessObject cloneMatrixObject(Context context, String newName, BusinessObject refObject, BusinessObject providedCloneBANU, Map syncReport) throws MatrixException {
		// In post attachment mode with a provided clone, an existing object found by
		// getExistingCloneId is reused; otherwise the reference object is cloned under newName
		// into its own vault. Either way the result gets a history entry naming the reference,
		// ownership for the current user, the Originator attribute, and the connectClonedObject
		// JPO run through callJPOasSuperUser.
		VPLMIntegTraceUtil.trace(context, "MatrixUtil.cloneMatrixObject");

		BusinessObject cloneBO = null;

		// Holds the first label of the reference's policy sequence, which the clone call receives
		// as the new object's revision.
		String policy = refObject.getPolicy(context).getFirstInSequence(context);

		String vault = refObject.getVault();

		VPLMIntegParamObject vplmIntObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		boolean bShouldUsePostAttachMode = false;
		String existingID = "";
		boolean m1isPostAttachment = VPLMIntegParamObject.isPostAttachmentActive(context);
		// Reuse needs both the active mode and a provided clone; an empty lookup result still
		// leads to a real clone.
		if (m1isPostAttachment && null != providedCloneBANU) {
			existingID = getExistingCloneId(context, vplmIntObj, newName, refObject, providedCloneBANU, syncReport);
			if (null != existingID && existingID.length() > 0) {
				bShouldUsePostAttachMode = true;
			}
		}
		if (bShouldUsePostAttachMode) {
			cloneBO = new BusinessObject(existingID);
		} else {
			cloneBO = refObject.clone(context, newName, policy, vault);
		}
		cloneBO.open(context);

		MQLCommand mqlCmd = new MQLCommand();
		String sClonedFrom = "cloned from: " + refObject.getTypeName() + ' ' + refObject.getName() + ' ' + refObject.getRevision();
		String mod = "modify bus $1 add history clone comment $2";
		String[] args = new String[] { cloneBO.getObjectId(context), sClonedFrom };

		mqlCmd.executeCommand(context, mod, args);

		// ownership taken from the current user and role
		String userName = context.getUser();
		String strRole = context.getRole();
		int iRoleRank = strRole.indexOf('.');
		int iVaultBreakRank = strRole.lastIndexOf('.');
		String strVault = strRole.substring(iVaultBreakRank + 1);
		String strOrganizationName = strRole.substring(iRoleRank + 1, iVaultBreakRank);

		cloneBO.setOwnership(context, true, true, true, userName, strOrganizationName, strVault);

		cloneBO.setAttributeValue(context, DomainConstants.ATTRIBUTE_ORIGINATOR, userName);

		Map arguments = new HashMap();
		String[] packedArgs;

		arguments.put("SourcePartID", refObject.getObjectId(context));
		arguments.put("ClonedPartID", cloneBO.getObjectId(context));
		try {
			packedArgs = JPO.packArgs(arguments);
			// The JPO receives the source and clone ids packed into one argument map, and any
			// failure is wrapped in a MatrixException.
			callJPOasSuperUser(context, "emxCommonPart", "connectClonedObject", new String[] {}, packedArgs);
		} catch (Exception ex) {
			throw new MatrixException(ex);
		}

		String msgMapToMatrix = "";
		// A new clone reports a created clone; a reused object reports the connection between the
		// reference and the provided clone.
		if (!bShouldUsePostAttachMode) {
			msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1CloneCreated", refObject.getTypeName() + ' ' + refObject.getName(), newName);
		} else {
			providedCloneBANU.open(context);
			msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ExistingBOConnected", refObject.getName() + ' ' + refObject.getRevision(), providedCloneBANU.getName() + ' ' + providedCloneBANU.getRevision());
			providedCloneBANU.close(context);
		}
		SyncReporter.addMessageToReport(msgMapToMatrix, syncReport);

		VPLMIntegTraceUtil.trace(context, "MatrixUtil.cloneMatrixObject");
		return (cloneBO);

	}

	/**
	 * With auto naming active the lookup gets an empty name, so it cannot match on newName. The
	 * auto name series value passed on is always empty.
	 */
	private static String getExistingCloneId(Context context, VPLMIntegParamObject vplmIntObj, String newName, BusinessObject refObj, BusinessObject existingCloneBO, Map mReportMap) throws MatrixException {
		String id = "";

		String autoNameSeriesValue = "";

		String mappingName = newName;
		if (vplmIntObj.isAutoNameSeriesActive(false)) {
			mappingName = "";
		}

		id = VPLMIntegPostAttachmentUtil.getExistingBOIdToConnect(context, refObj.getTypeName(), mappingName, autoNameSeriesValue, existingCloneBO, false, mReportMap);

		return id;

	}

	/**
	 * Gets the clone information.
	 *
	 * @param context The user context.
	 * @param obj     The BusinessObject to test.
	 * @return The id of the cloned busobject if existing, otherwise return null.
	 * @throws MatrixException If the operation fails
	 */
	public static String getCloneInformation(Context context, BusinessObject obj) throws MatrixException {
		// Takes the objects connected to obj through Derived in the to direction and checks them
		// only when there is exactly one. That one is dropped if it is one of obj's own revisions.
		// A single Derived link to another family gives that id; every other case gives null.
		String id = null;

		// revisions of the object itself are not counted as clone sources
		List<?> boIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, obj.getObjectId(context), "Derived", "to", null);
		if (boIds.size() == 1) {
			BusinessObjectList revisionList = obj.getRevisions(context);
			for (int index = 0; index < revisionList.size(); index++) {
				BusinessObject revBusObj = (BusinessObject) revisionList.elementAt(index);
				boIds.remove(revBusObj.getObjectId(context));
			}
			if (!boIds.isEmpty())
				id = (String) boIds.get(0);
		}
		return id;
	}

	/**
	 * Invokes a JPO method as super user.
	 *
	 * @param context      The user context.
	 * @param beanName     The name of the JPO to call.
	 * @param functionName The method of the JPO to call.
	 * @param args         The input parameters
	 * @param packedArgs   The packed input parameters.
	 * @throws MatrixException If the operation fails
	 */
	public static void callJPOasSuperUser(Context context, String beanName, String functionName, String[] args, String[] packedArgs) throws MatrixException {
		// ctxModified records that pushContext succeeded, so popContext in finally runs only after
		// a successful push and the context is restored whether the JPO call returns or throws.
		boolean ctxModified = false;

		try {
			ContextUtil.pushContext(context);
			ctxModified = true;
			JPO.invoke(context, beanName, args, functionName, packedArgs);
		} finally {
			if (ctxModified)
				ContextUtil.popContext(context);
		}
	}

	/**
	 * Creates a new revision of the provided BusinessObject.
	 *
	 * @param context The user context.
	 * @param busObj  The BusinessObject to add revision.
	 * @return The newly created BusinessObjects.
	 * @throws MatrixException If the operation fails
	 */
	public static BusinessObject createNewRevision(Context context, BusinessObject busObj) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPLMxIntegrationUtilities.createNewRevision");

		// The next label comes from the object's policy sequence, and the new revision is placed
		// in the same vault as the object.
		String nextRevLabel = null;
		nextRevLabel = busObj.getNextSequence(context);
		BusinessObject newBO = busObj.revise(context, nextRevLabel, busObj.getVault());
		VPLMIntegTraceUtil.trace(context, "<<VPLMxIntegrationUtilities.createNewRevision");
		return newBO;
	}

	/**
	 * Gets the VPLM reference object mapped to a given ENG object.
	 *
	 * @param context The user context.
	 * @param busObj  The ENG object.
	 * @return The mapped VPLM object, null if none.
	 * @throws MatrixException If the operation fails
	 */
	public static BusinessObject getMappedVPLMObjectBO(Context context, BusinessObject busObj) throws MatrixException {

		if (null == busObj)
			return null;

		VPLMIntegParamObject vplmIntParamObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

		// The sync relationship is looked up from the object's type and followed in the from
		// direction to objects of the core reference type. The first id found is returned; none
		// gives null.
		String chosenEngType = FrameworkUtil.getType(context, busObj);

		String syncRelName = vplmIntParamObj.getMappingRelation(context, chosenEngType);

		List<?> objs = VPLMxIntegrationUtilities.getRelatedBusIds(context, busObj.getObjectId(), syncRelName, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);

		if (objs.isEmpty())
			return null;

		return new BusinessObject((String) objs.get(0));

	}

	/**
	 * Values 0 and 1 pass through as given. Any other value is parsed and divided by 1000, so 2500
	 * becomes 2.5; a non-numeric value throws NumberFormatException.
	 */
	private static String getPositionValue(String originalRawValue) {
		String finalValue = originalRawValue;
		if ("0".equals(originalRawValue) || "1".equals(originalRawValue))
			finalValue = originalRawValue;
		else
			finalValue = Double.toString((Double.parseDouble(originalRawValue)) / 1000);
		VPLMIntegTraceUtil.trace(null, "position value:" + finalValue);
		return finalValue;
	}

	/**
	 * Walks the to relationships of ebomObj and reads at most one Spatial Location attribute per
	 * relationship, choosing the relationship by the parent's kind. Each value with exactly 16
	 * comma-separated parts becomes one map, so the list can be shorter than the relationship
	 * count. Both objects are closed at the end.
	 */
	public static List<Map<String, String>> getPositionAttributesFromDesignTree(Context context, BusinessObject ebomObj, String sPLMParentId) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "MatrixUtil.getPositionAttributes");
		BusinessObject parent = new BusinessObject(sPLMParentId);
		VPLMIntegTraceUtil.trace(context, "Getting the TO Rels");
		RelationshipList rels;
		ebomObj.open(context);
		rels = ebomObj.getToRelationship(context);
		VPLMIntegTraceUtil.trace(context, "CAD Model relationship found");
		VPLMIntegTraceUtil.trace(context, "#rels:" + rels.size());
		Relationship _cadModel2RefEBOM = null;
		parent.open(context);

		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.createInstances: ParentCADmodel - Type = " + parent.getTypeName() + " Name = " + parent.getName());
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.createInstances: CADmodel - Type = " + ebomObj.getTypeName() + " Name = " + ebomObj.getName());

		List<Map<String, String>> positionAttributes = new ArrayList<Map<String, String>>(rels.size());
		for (int i = 0; i < rels.size(); i++) {
			Relationship rel = (Relationship) rels.elementAt(i);
			VPLMIntegTraceUtil.trace(context, "rel:" + rel.getTypeName());
			Attribute att = null;
			String relType = rel.getTypeName();
			// Parents that are neither CAD Model nor a kind of it only yield positions from
			// Viewable SubComponent relationships, and only when the parent is a CgrViewable or a
			// kind of 3DViewable.
			if (!parent.getTypeName().equals(DomainConstants.TYPE_CAD_MODEL) && !VPLMxIntegDictionaryUtilities.isKindOf(context, parent, DomainConstants.TYPE_CAD_MODEL)) {
				// parent is not a CAD model: only viewables carry a position
				if ((parent.getTypeName().equals("CgrViewable") || VPLMxIntegDictionaryUtilities.isKindOf(context, parent, "3DViewable")) && relType.equals("Viewable SubComponent")) {
					_cadModel2RefEBOM = rel;
					att = _cadModel2RefEBOM.getAttributeValues(context, "Spatial Location");
				}
			}
			// the CAD SubComponent goes : from parent ref to ebom ref
			else if (relType.equals("CAD SubComponent") && rel.getFrom().getObjectId(context).equals(parent.getObjectId(context))) {
				_cadModel2RefEBOM = rel;
				att = _cadModel2RefEBOM.getAttributeValues(context, "Spatial Location");
			} else if (relType.equals("Viewable") && rel.getTo().getTypeName().equals("CgrViewable")) {

				// A Viewable relationship to a CgrViewable triggers a rescan of all to
				// relationships; the last Viewable SubComponent found supplies the attribute.
				RelationshipList lstrels = ebomObj.getToRelationship(context);
				for (int j = 0; j < lstrels.size(); j++) {
					Relationship rel2 = (Relationship) lstrels.elementAt(j);
					if (rel2.getTypeName().equals("Viewable SubComponent")) {
						_cadModel2RefEBOM = rel2;
						att = _cadModel2RefEBOM.getAttributeValues(context, "Spatial Location");
					}
				}

			}

			if (att != null) {
				String spatialLoc = att.getValue();
				VPLMIntegTraceUtil.trace(context, "Spatial Location:" + spatialLoc);
				StringTokenizer spatialLocTokens = new StringTokenizer(spatialLoc, ",");
				VPLMIntegTraceUtil.trace(context, "#tokens:" + spatialLocTokens.countTokens());
				Map<String, String> attTable = new Hashtable<String, String>(12);
				// The 16 values are read four per row. The first three values of each of the first
				// three rows go to V_matrix_1 through V_matrix_9, and each row's fourth value is
				// skipped. The first three values of the last row go through getPositionValue into
				// V_matrix_10 through V_matrix_12, and the sixteenth value is not read. Any other
				// count yields no map.
				if (spatialLocTokens.countTokens() == 16) {
					attTable.put("V_matrix_1", spatialLocTokens.nextToken());
					attTable.put("V_matrix_2", spatialLocTokens.nextToken());
					attTable.put("V_matrix_3", spatialLocTokens.nextToken());
					spatialLocTokens.nextToken();

					attTable.put("V_matrix_4", spatialLocTokens.nextToken());
					attTable.put("V_matrix_5", spatialLocTokens.nextToken());
					attTable.put("V_matrix_6", spatialLocTokens.nextToken());
					spatialLocTokens.nextToken();

					attTable.put("V_matrix_7", spatialLocTokens.nextToken());
					attTable.put("V_matrix_8", spatialLocTokens.nextToken());
					attTable.put("V_matrix_9", spatialLocTokens.nextToken());
					spatialLocTokens.nextToken();

					attTable.put("V_matrix_10", getPositionValue(spatialLocTokens.nextToken()));
					attTable.put("V_matrix_11", getPositionValue(spatialLocTokens.nextToken()));
					attTable.put("V_matrix_12", getPositionValue(spatialLocTokens.nextToken()));
					positionAttributes.add(attTable);
				}
			}
		}
		ebomObj.close(context);
		parent.close(context);

		VPLMIntegTraceUtil.trace(context, "MatrixUtil.getPositionAttributes");
		return positionAttributes;
	}

	// Translates the quantity attribute of a relationship into an integer.
	public static int getQuantityFromRelation(Context context, Relationship fromRel) throws MatrixException {
		// A null relationship or the value 0.0 gives 0. Other values are parsed and truncated, so
		// 2.0 and 2.7 both give 2, and text that is not a number is rethrown as MatrixException.
		// The relationship is closed right after its attribute is read.
		int quantity = 0;
		if (fromRel != null) {
			Attribute att = fromRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
			fromRel.close(context);
			String sQty = att.getValue();
			// an unset quantity reads as 0.0 and is kept as 0
			if ((sQty != null) && (!sQty.equals("0.0"))) {
				try {
					quantity = (int) Double.parseDouble(sQty);
				} catch (NumberFormatException ne) {
					throw new MatrixException(ne);
				}
			}

		}
		return quantity;
	}

	/**
	 * Connects two ENG objects with relationships from VPM.
	 *
	 * @param context          The user context.
	 * @param vplmIntObj       The VPLMIntegParamObject object.
	 * @param syncAttribute    The name of the relationship to used for connect.
	 * @param boOnSide1        The BusinessObject of the relationship.
	 * @param boOnSide2        The BusinessObject of the relationship.
	 * @param vplmConnectedRel The list of connections to link.
	 * @param mReportMap       The synchronization report.
	 * @throws MatrixException If the operation fails
	 */
	public static void addMappedRelationshipFromVPLM(Context context, VPLMIntegParamObject vplmIntObj, String syncAttribute, BusinessObject boOnSide1, BusinessObject boOnSide2, List<String> vplmConnectedRel, Map mReportMap) throws MatrixException {
		// Each VPLM instance that is visible in the BOM and has attribute mappings gets its own
		// EBOM relationship from boOnSide1 to boOnSide2, or reuses one found in post attachment
		// mode, is linked to it and receives the mapped values. Instances whose type has no
		// mapping are collected and then share one EBOM relationship, whose Quantity and
		// tree-order-mapped attribute are set from all given instances. Both objects are updated
		// at the end.
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.addMappedRelationshipFromVPLM");

		Relationship newEBOMrel = null;
		boOnSide1.open(context);
		boOnSide2.open(context);
		RelationshipType relType = new RelationshipType(syncAttribute);
		relType.open(context);

		// 1st Step: Create EBOM Relationship if some rel mapping exists
		boolean someRelMapped = false;

		// Once a type is found unmapped, later instances of that type are skipped before any
		// further database access and are not added to boConnectedInstIds.
		Set<String> relTypesWithNoMapping = new HashSet<String>();
		List<String> boConnectedInstIds = new ArrayList<String>(0);
		String decimalSymbol = VPLMIntegrationEnvVariable.isMxDecimalSymbolActivate();
		if (vplmConnectedRel != null) {
			VPLMIntegTraceUtil.trace(context, "# rels:" + vplmConnectedRel.size());

			for (Iterator<String> iter = vplmConnectedRel.iterator(); iter.hasNext();) {
				String vpmNavRelId = iter.next();
				Relationship vpmNavRel = new Relationship(vpmNavRelId);
				vpmNavRel.open(context);

				String vpmNavRelType = vpmNavRel.getTypeName();
				if (relTypesWithNoMapping.contains(vpmNavRelType)) {
					VPLMIntegTraceUtil.trace(context, "rel type with no mapping:" + vpmNavRelType);
					continue; // prevent accessing DB for rel type
				}
				// check if the rel is visible in BOM

				if (VPMUtil.isVPLMNavigationRelVisibleInBOM(context, vpmNavRel)) {
					VPLMIntegTraceUtil.trace(context, "rel:" + vpmNavRel.getTypeName() + ' ' + vpmNavRel.toString());

					Map<String, String> attributesInHashMap = MappingUtil.getRelMappedAttributeValueMap(context, vplmIntObj, vpmNavRel, false);

					// A non-empty map means the type has attribute mappings, so this instance gets
					// a relationship of its own.
					if (!attributesInHashMap.isEmpty()) {
						String existingEBOMInstId = "";
						if (VPLMIntegParamObject.isPostAttachmentActive(context)) {
							existingEBOMInstId = VPLMIntegPostAttachmentUtil.getExistingBOMInstID(context, vplmIntObj, vpmNavRel, boOnSide1, mReportMap, false);
						}
						// existingEBOMInstId stays empty unless post attachment found a
						// relationship, so in normal mode a new connection is always made.
						if (!existingEBOMInstId.isEmpty())
							newEBOMrel = new Relationship(existingEBOMInstId);
						else
							newEBOMrel = boOnSide1.connect(context, relType, true, boOnSide2);

						newEBOMrel.open(context);
						// The rel-mapping relationship type comes from the EBOM relationship's
						// type and links the EBOM relationship to the VPLM instance.
						String relMappingRel = vplmIntObj.getRelMappingRelation(context, newEBOMrel.getRelationshipType().getName(), true);

						VPLMxIntegrationUtilities.addRelFromRelToRel(context, relMappingRel, newEBOMrel.toString(), vpmNavRelId);

						StringList attrNames = new StringList();
						attrNames.addAll(attributesInHashMap.keySet());

						// The third argument asks for pattern matching on the attribute names.
						AttributeList newAttrs = newEBOMrel.getAttributeValues(context, attrNames, true); // pattern matching
						for (Iterator<?> iterator = newAttrs.iterator(); iterator.hasNext();) {
							Attribute attr = (Attribute) iterator.next();
							// Each mapped value is rejected if any of its non-whitespace
							// characters is in the framework's bad-character property. The message
							// names the from and to objects of the VPLM instance.
							String badChars = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
							String value = attributesInHashMap.get(attr.getName());
							if (null != badChars && !badChars.equals("")) {
								for (int i = 0; i < value.length(); i++) {
									char c = value.charAt(i);
									// whitespace never counts as a bad character
									if (!Character.isWhitespace(c) && badChars.indexOf(c) > -1) {
										String fromLabel = vpmNavRel.getFrom().getName() + ' ' + vpmNavRel.getFrom().getRevision();
										String toLabel = vpmNavRel.getTo().getName() + ' ' + vpmNavRel.getTo().getRevision();
										String[] methodArgs = { badChars, fromLabel, toLabel };
										String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharinRelAttrValue", methodArgs);
										throw new MatrixException(msg);
									}
								}
							}
							// set attr value
							attr.setValue(attributesInHashMap.get(attr.getName()));
						}

						newEBOMrel.setAttributeValues(context, newAttrs);
					} else {
						// no mapping defined for this relType, keep track of it
						someRelMapped = true;
						relTypesWithNoMapping.add(vpmNavRelType);
						boConnectedInstIds.add(vpmNavRelId);
					}
				}
			}
		}

		if (someRelMapped) {
			String resolvedMappingRel = "";
			boolean isPostAttachmentMode = false;
			String existingEBOMInstId = "";
			newEBOMrel = null;
			if (VPLMIntegParamObject.isPostAttachmentActive(context)) {
				// The post-attachment lookup uses only the first unmapped instance to find a
				// relationship to reuse.
				Relationship vpmInstRel = new Relationship(boConnectedInstIds.get(0));
				existingEBOMInstId = VPLMIntegPostAttachmentUtil.getExistingBOMInstID(context, vplmIntObj, vpmInstRel, boOnSide1, mReportMap, false);
				if (null != existingEBOMInstId && existingEBOMInstId.length() > 0) {
					isPostAttachmentMode = true;
				}
			}
			if (isPostAttachmentMode) {
				newEBOMrel = new Relationship(existingEBOMInstId);
			} else { // create new EBOM relationship
				newEBOMrel = boOnSide1.connect(context, relType, true, boOnSide2);
			}

			// quantity is the number of VPM instances linked to this one EBOM rel
			newEBOMrel.open(context);
			Attribute newQty = newEBOMrel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);

			AttributeList newAttrList = new AttributeList();
			if (newQty != null) {
				// Quantity counts every id in vplmConnectedRel, mapped or not; three instances
				// give 3.
				newQty.setValue(Integer.toString(vplmConnectedRel == null ? 0 : vplmConnectedRel.size()));
				newAttrList.addElement(newQty);
				newEBOMrel.setAttributeValues(context, newAttrList);
			}

			// Find Number: smallest tree order of the VPM instances
			double sourceAttrMinOrder = Double.MAX_VALUE;
			String precision = "";
			if (vplmConnectedRel != null) {
				String attVal;
				for (Iterator<String> iter = vplmConnectedRel.iterator(); iter.hasNext();) {
					Relationship vpmNavRel = new Relationship(iter.next());
					vpmNavRel.open(context);
					Attribute sourceAttr = vpmNavRel.getAttributeValues(context, IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER, true);
					if (null != sourceAttr) {
						attVal = (String) sourceAttr.getValue();
						if (null != decimalSymbol && !decimalSymbol.isEmpty()) {
							if (!decimalSymbol.equals(".") && (attVal.indexOf(decimalSymbol)) > 0)
								attVal = attVal.replaceAll(decimalSymbol, ".");
						}
						double sourceAttDbl = Double.parseDouble(attVal);
						if (sourceAttrMinOrder > sourceAttDbl) {
							sourceAttrMinOrder = sourceAttDbl;
							precision = attVal;
						}
					}
				}

				// check mapping
				Relationship rel1 = new Relationship(vplmConnectedRel.get(0));
				rel1.open(context);
				String relType1 = rel1.getTypeName();
				if (null != relType1) {
					List<?> rlMapValue = vplmIntObj.getRelationAttributeMapping(context, relType1, false);
					if (!rlMapValue.isEmpty()) {
						VPLMIntegAttributeMapInfo nameAttrMapInfo = (VPLMIntegAttributeMapInfo) rlMapValue.get(0);

						if (nameAttrMapInfo.getFromAttributeName().equals(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER)) {
							Attribute newVal = newEBOMrel.getAttributeValues(context, nameAttrMapInfo.getToAttributeName(), true); // pattern matching
							AttributeList newAttrList1 = new AttributeList();
							if (newVal != null) {
								newVal.setValue(precision); // set the min order as value
								newAttrList1.addElement(newVal);
								newEBOMrel.setAttributeValues(context, newAttrList1);
							}
						}
					}
				} else
					VPLMIntegTraceUtil.trace(context, "WARNING: TYPE IS NULL!");
			}

			// A set removes duplicate instance ids before each is linked, as super user, to the
			// shared relationship.
			Set<String> someRels = new HashSet<String>();
			someRels.addAll(boConnectedInstIds);

			Iterator<String> it = someRels.iterator();
			resolvedMappingRel = vplmIntObj.getRelMappingRelation(context, newEBOMrel.getRelationshipType().getName(), true);
			if (resolvedMappingRel != null && resolvedMappingRel.length() > 0)
				while (it.hasNext()) {
					String nextStr = it.next();
					VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, resolvedMappingRel, newEBOMrel.toString(), nextStr);
				}

		}
		boOnSide1.update(context);
		boOnSide2.update(context);

		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.addMappedRelationshipFromVPLM");
	}

	/**
	 * Updates the attributes of the mapping relationships of an object that come from the given new EBOM parent.
	 * 
	 * @param context          The user context.
	 * @param vplmIntObj       The VPLMIntegParamObject object.
	 * @param vpmRefObj        The object whose "to" relationships are looked at.
	 * @param newEbomParentObj The parent the relationships must come from.
	 * @param mappingRel       The type of the relationships to update.
	 * @param plmInstIds       The identifiers of the PLM instances on VPLM side.
	 * @param mReportMap       The synchronization report.
	 * @throws MatrixException If the operation fails
	 */
	public static void copyRelAttributesToMatrix(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject vpmRefObj, BusinessObject newEbomParentObj, String mappingRel, List<String> plmInstIds, Map mReportMap) throws MatrixException {

		// A null or empty instance list does nothing.
		if (plmInstIds != null) {
			if (!plmInstIds.isEmpty()) {
				List<Relationship> toRels = vpmRefObj.getToRelationship(context);

				boolean cleanUpAnyMappedAttribute = false;
				// Iterating from the end lets entries be removed by index without shifting the
				// ones not yet visited. What remains are the mappingRel relationships whose from
				// side is newEbomParentObj.
				for (int i = toRels.size() - 1; i >= 0; i--) {
					Relationship rel = toRels.get(i);
					if (mappingRel.equals(rel.getTypeName())) {
						if (null != newEbomParentObj && rel.getFrom().getObjectId().equals(newEbomParentObj.getObjectId())) {
							cleanUpAnyMappedAttribute = true;
							VPLMIntegTraceUtil.trace(context, "INFO: rel belongs to correct parent");
						} else {
							toRels.remove(i);
						}
					} else
						toRels.remove(i);
				}
				// updateRelAttributes runs only if at least one relationship remained.
				if (cleanUpAnyMappedAttribute)
					updateRelAttributes(context, vplmIntObj, mappingRel, toRels, plmInstIds, mReportMap);
			}
		}
	}

	// Incremental version: only attributes whose value changed are set
	public static void updateRelAttributes1(Context context, VPLMIntegParamObject vplmIntObj, String mappingRel, List<Relationship> mxRelsToBeUpdated, List<String> remoteEBOMVPLMRelInstId, Map mReportMap) throws MatrixException {
		// Handles each EBOM relationship of type mappingRel one of three ways. If linked to more
		// than one VPLM instance, it goes to updateFindNumber. If instance and relationship lists
		// are the same size, instance i updates relationship i. Otherwise each distinct instance
		// updates the first EBOM relationship linked to it. Only changed values are written.
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.updateRelAttributes");

		Map<String, List<VPLMIntegAttributeMapInfo>> rel2attrMapValue = null;

		String relMappingRel = vplmIntObj.getRelMappingRelation(context, mappingRel, true);
		// no mapping rel defined: nothing to update
		if (null == relMappingRel || relMappingRel.isEmpty()) {
			VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.updateRelAttributes");
			return;
		}

		// Once set, the flag stays true for the rest of the call, so every later relationship also
		// goes through updateFindNumber.
		boolean forceAttributeDispatcher = false;

		Set<String> sourceEbomAttrNames;
		for (Relationship nextMxRel : mxRelsToBeUpdated) {
			nextMxRel.open(context);
			if (!nextMxRel.getTypeName().equals(mappingRel))
				continue;
			List<String> relMappedMxInstId = VPLMxIntegrationUtilities.getRelatedRelIds(context, relMappingRel, nextMxRel.toString(), "from");

			if (relMappedMxInstId.size() > 1) {
				forceAttributeDispatcher = true;
			} else {
				int index = 0;
				for (Iterator<String> iterator = remoteEBOMVPLMRelInstId.iterator(); iterator.hasNext();) {

					String vplmRelInstId = iterator.next();
					Relationship fromRel = new Relationship(vplmRelInstId);
					fromRel.open(context);
					String fromRelType = fromRel.getTypeName();
					VPLMIntegTraceUtil.trace(context, "fromRelType before=" + fromRelType);

					String vpmMappedTypeName = fromRel.getTypeName();

					VPLMIntegTraceUtil.trace(context, "fromRelType after=" + vpmMappedTypeName);

					List<VPLMIntegAttributeMapInfo> attrMappingList = null;

					// The cache is created on the first instance and then filled per VPLM
					// relationship type, so each type's mapping is read from the parameters once
					// per call.
					if (null == rel2attrMapValue) {
						rel2attrMapValue = new Hashtable<String, List<VPLMIntegAttributeMapInfo>>();
					} else {
						attrMappingList = rel2attrMapValue.get(vpmMappedTypeName);
					}
					if (null == attrMappingList) {
						attrMappingList = vplmIntObj.getRelationAttributeMapping(context, vpmMappedTypeName, false);
						rel2attrMapValue.put(vpmMappedTypeName, attrMappingList);

					}

					Map<String, String> attributesInHashMap = MappingUtil.getAttributeValueTableForRel(context, fromRel, attrMappingList);

					if (!attributesInHashMap.isEmpty()) {

						// Positional pairing: index advances only when an instance produced
						// values, so instances and relationships are expected in matching order.
						if (remoteEBOMVPLMRelInstId.size() == mxRelsToBeUpdated.size()) {
							sourceEbomAttrNames = attributesInHashMap.keySet();
							Relationship destEbomRel = mxRelsToBeUpdated.get(index);
							StringList attrNames = new StringList();
							attrNames.addAll(sourceEbomAttrNames);
							AttributeList destAttributeList = destEbomRel.getAttributeValues(context, attrNames, true); // pattern matching
							String valueFromRelMapping = null;
							AttributeList attributeListToSet = new AttributeList();
							if (null != destAttributeList && !destAttributeList.isEmpty()) {
								for (Iterator<?> iterator1 = destAttributeList.iterator(); iterator1.hasNext();) {
									Attribute attribute = (Attribute) iterator1.next();
									valueFromRelMapping = attributesInHashMap.get(attribute.getName());
									if (!attribute.getValue().equals(valueFromRelMapping)) {
										String badChars = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");

										if (null != badChars && !badChars.equals("")) {
											for (int i = 0; i < valueFromRelMapping.length(); i++) {
												char c = valueFromRelMapping.charAt(i);
												// whitespace never counts as a bad character
												if (!Character.isWhitespace(c) && badChars.indexOf(c) > -1) {
													String fromLabel = fromRel.getFrom().getName() + ' ' + fromRel.getFrom().getRevision();
													String toLabel = fromRel.getTo().getName() + ' ' + fromRel.getTo().getRevision();
													String[] methodArgs = { badChars, fromLabel, toLabel };
													String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharinRelAttrValue", methodArgs);
													throw new MatrixException(msg);

												}
											}
										}
										attribute.setValue(valueFromRelMapping);
										attributeListToSet.addElement(attribute);
									}
								}
							}

							if (attributeListToSet.size() > 0) {
								destEbomRel.setAttributeValues(context, attributeListToSet);
							}

							index++;
						} else {
							Set<String> uniqueVpmRelIds = new HashSet<String>(remoteEBOMVPLMRelInstId);
							Iterator<String> iter = uniqueVpmRelIds.iterator();
							Relationship destRel = null, vpmRel = null;
							List<String> mappedEbomRelInstIds = null;
							while (iter.hasNext()) {
								String vpmInstId = iter.next();
								vpmRel = new Relationship(vpmInstId);
								vpmRel.open(context);
								vpmRel.getTypeName();
								mappedEbomRelInstIds = VPLMxIntegrationUtilities.getRelatedRelIds(context, relMappingRel, vpmInstId, "to");

								if (!mappedEbomRelInstIds.isEmpty()) {
									sourceEbomAttrNames = attributesInHashMap.keySet();
									destRel = new Relationship(mappedEbomRelInstIds.get(0));
									destRel.open(context);
									StringList attrNames = new StringList();
									attrNames.addAll(sourceEbomAttrNames);
									AttributeList destAttributeList = destRel.getAttributeValues(context, attrNames, true); // pattern matching
									String valueFromRelMapping = null;
									AttributeList attributeListToSet = new AttributeList();
									if (null != destAttributeList && destAttributeList.size() > 0) {
										for (Iterator<?> iterator1 = destAttributeList.iterator(); iterator1.hasNext();) {
											Attribute attribute = (Attribute) iterator1.next();
											valueFromRelMapping = attributesInHashMap.get(attribute.getName());
											if (!attribute.getValue().equals(valueFromRelMapping)) {
												attribute.setValue(valueFromRelMapping);
												attributeListToSet.addElement(attribute);
											}
										}
									}

									if (attributeListToSet.size() > 0) {
										destRel.setAttributeValues(context, attributeListToSet);
									}
								}
							}
						}
					} else {
						// An instance without mapped values stops the loop and sends the
						// relationship to updateFindNumber.
						forceAttributeDispatcher = true;
						break;
					}

				} // end for loop
			}
			if (forceAttributeDispatcher) {
				updateFindNumber(context, vplmIntObj, nextMxRel, remoteEBOMVPLMRelInstId, mReportMap);
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.updateRelAttributes");
	}

	public static void updateRelAttributes(Context context, VPLMIntegParamObject vplmIntObj, String mappingRel, List<Relationship> mxRelsToBeUpdated, List<String> remoteEBOMVPLMRelInstId, Map mReportMap) throws MatrixException {
		// Computes mapped values once from the first VPLM instance, so the list must hold at least
		// one id and that instance's mapping serves all. For each mappingRel relationship: linked
		// to more than one instance, it goes to updateFindNumber. The first eligible one applies
		// every mapping of each distinct instance to the first EBOM relationship linked to that
		// instance; later ones go to updateFindNumber when mappings exist.
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.updateRelAttributes");

		Map<String, List<VPLMIntegAttributeMapInfo>> rel2attrMapValue = null;
		Set<String> uniqueVpmRelIds = new HashSet<String>(remoteEBOMVPLMRelInstId);

		String relMappingRel = vplmIntObj.getRelMappingRelation(context, mappingRel, true);
		// no mapping rel defined: nothing to update
		if (null == relMappingRel || relMappingRel.isEmpty()) {
			VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.updateRelAttributes");
			return;
		}

		boolean forceAttributeDispatcher = false;
		boolean attributesUpdated = false;

		Relationship sourceEbomRel = new Relationship(remoteEBOMVPLMRelInstId.get(0));
		sourceEbomRel.open(context);
		String relType = sourceEbomRel.getTypeName();
		VPLMIntegTraceUtil.trace(context, "fromRelType before=" + relType);

		List<VPLMIntegAttributeMapInfo> attrMappingList = null;

		// rel2attrMapValue is always null at this point, so the cache is created fresh and the
		// mapping is always read.
		if (null == rel2attrMapValue) {
			rel2attrMapValue = new Hashtable<String, List<VPLMIntegAttributeMapInfo>>();
		} else {
			attrMappingList = rel2attrMapValue.get(relType);
		}
		if (null == attrMappingList) {
			attrMappingList = vplmIntObj.getRelationAttributeMapping(context, relType, false);
			rel2attrMapValue.put(relType, attrMappingList);
		}
		Map<String, String> attributesInHashMap = MappingUtil.getAttributeValueTableForRel(context, sourceEbomRel, attrMappingList);

		for (Relationship nextMxRel : mxRelsToBeUpdated) {
			nextMxRel.open(context);
			if (!nextMxRel.getTypeName().equals(mappingRel))
				continue;
			List<String> relMappedMxInstId = VPLMxIntegrationUtilities.getRelatedRelIds(context, relMappingRel, nextMxRel.toString(), "from");

			if (relMappedMxInstId.size() > 1) {
				forceAttributeDispatcher = true;
			} else if (!attributesUpdated && !attributesInHashMap.isEmpty()) {
				Relationship destRel = null, vpmRel = null;
				List<String> mappedEbomRelInstIds = null;
				Iterator<String> iter = uniqueVpmRelIds.iterator();
				while (iter.hasNext()) {
					String vpmInstId = iter.next();
					vpmRel = new Relationship(vpmInstId);
					vpmRel.open(context);
					mappedEbomRelInstIds = VPLMxIntegrationUtilities.getRelatedRelIds(context, relMappingRel, vpmInstId, "to");

					if (!mappedEbomRelInstIds.isEmpty()) {
						destRel = new Relationship(mappedEbomRelInstIds.get(0));
						destRel.open(context);
						for (Iterator<VPLMIntegAttributeMapInfo> iterator = attrMappingList.iterator(); iterator.hasNext();) {
							VPLMIntegAttributeMapInfo attrMappingInfo = iterator.next();
							attrMappingInfo.updateAttribute(context, vpmRel, destRel);
						}
					}
				}
				// attributesUpdated limits the per-instance update to one run per call, since that
				// run already covers every instance.
				attributesUpdated = true;
			} else if (!attrMappingList.isEmpty()) {
				forceAttributeDispatcher = true;
			}
			if (forceAttributeDispatcher) {
				updateFindNumber(context, vplmIntObj, nextMxRel, remoteEBOMVPLMRelInstId, mReportMap);
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.updateRelAttributes");
	}

	// sets the tree-order-mapped attributes of an EBOM rel from its projected VPM instances
	private static void updateFindNumber(Context context, VPLMIntegParamObject vplmIntObj, Relationship mxRel, List<String> vpmRelInstIds, Map mReportMap) throws MatrixException {
		// Null inputs return at once. Otherwise vpmRelInstIds is not read, because the instances
		// come from the projection relationships of mxRel.
		if (null == vpmRelInstIds || null == mxRel)
			return;

		List<String> projectedRelIds = new ArrayList<String>();
		mxRel.open(context);
		String mxRelId = mxRel.toString().trim();
		MQLCommand mqlCmd = new MQLCommand();
		// MQL prints the ids of the relationships reached through the VPLMInteg-VPLMProjection
		// relationship on mxRel, pipe-separated; every line is split so each id becomes one list
		// entry.
		String[] args = new String[] { mxRelId, "frommid[VPLMInteg-VPLMProjection].torel.id", "|" };
		if (mqlCmd.executeCommand(context, "print connection $1 select $2 dump $3", args)) {
			String result = mqlCmd.getResult();
			if (null != result && !result.isEmpty()) {
				StringTokenizer lineTok = new StringTokenizer(result, "\n");
				while (lineTok.hasMoreTokens()) {
					String line = lineTok.nextToken();
					if (!line.isEmpty()) {
						StringTokenizer idTok = new StringTokenizer(line, "|");
						while (idTok.hasMoreTokens())
							projectedRelIds.add(idTok.nextToken());
					}
				}
			}
		}
		mxRel.close(context);

		if (projectedRelIds.isEmpty())
			return;

		// The mapping is taken from the first projected relationship's type. Only mappings that
		// read the tree-order attribute are applied: Find Number through setFindNumberValue, and
		// any other target attribute by a direct set when it differs, with a report line.
		Attribute minTreeOrderAttr = getAttrWithMinTreeOrder(context, projectedRelIds);
		Relationship fromRel = new Relationship(projectedRelIds.get(0));
		fromRel.open(context);
		String fromRelType = fromRel.getTypeName();
		VPLMIntegTraceUtil.trace(context, "fromRelType:" + fromRelType);
		for (VPLMIntegAttributeMapInfo attrMapInfo : vplmIntObj.getRelationAttributeMapping(context, fromRelType, false)) {
			if (!attrMapInfo.getFromAttributeName().equals(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER))
				continue;
			String toAttrName = attrMapInfo.getToAttributeName();
			if (toAttrName.equals(VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER)) {
				setFindNumberValue(context, mxRel, minTreeOrderAttr.getValue(), mReportMap);
				continue;
			}
			Attribute toAttr = mxRel.getAttributeValues(context, toAttrName, true);
			AttributeList newAttrList = new AttributeList();
			if (null != toAttr && !toAttr.getValue().equals(minTreeOrderAttr.getValue())) {
				toAttr.setValue(minTreeOrderAttr.getValue());
				newAttrList.addElement(toAttr);
				mxRel.setAttributeValues(context, newAttrList);
				BusinessObject parent = mxRel.getFrom();
				parent.open(context);
				BusinessObject child = mxRel.getTo();
				child.open(context);
				String[] methodArgs = new String[3];
				methodArgs[0] = VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER;
				methodArgs[1] = parent.getTypeName() + ' ' + parent.getName() + ' ' + parent.getRevision();
				methodArgs[2] = child.getTypeName() + ' ' + child.getName() + ' ' + child.getRevision();
				String msgAttributeMap = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.BOMNavRelAttrUpdate", methodArgs);
				SyncReporter.addMessageToReport(msgAttributeMap, mReportMap);
			}
		}
	}

	/**
	 * Returns the tree-order attribute with the smallest numeric value; values 3, 1.5 and 7 give
	 * the 1.5 attribute. Returns null when no relationship carries the attribute. Each
	 * relationship is opened and closed in turn.
	 */
	private static Attribute getAttrWithMinTreeOrder(Context context, List<String> vpmRelIds) throws MatrixException {
		double minTreeOrder = Double.MAX_VALUE;
		Attribute minTreeOrderAttr = null;
		for (String vpmRelId : vpmRelIds) {
			Relationship vpmRel = new Relationship(vpmRelId);
			vpmRel.open(context);
			Attribute treeOrderAttr = vpmRel.getAttributeValues(context, IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER, true);
			if (null != treeOrderAttr) {
				double treeOrder = Double.parseDouble(treeOrderAttr.getValue());
				if (minTreeOrder > treeOrder) {
					minTreeOrder = treeOrder;
					minTreeOrderAttr = treeOrderAttr;
				}
			}
			vpmRel.close(context);
		}
		return minTreeOrderAttr;
	}

	/**
	 * Without ODT input or output variables, the files are checked out for view into the workspace
	 * root and their full paths returned. With either variable set, only the first file is written
	 * to a new temporary .cgr file in the ODT output directory. A null or empty file list returns
	 * an empty list.
	 */
	public static List<String> projectFormatToTempFiles(Context context, BusinessObject busObj, String format, FileList files) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.projectFormatToTempFile");
		List<String> filePaths = new ArrayList<String>();
		if (null != files && !files.isEmpty()) {
			String odtIn = VPLMIntegrationEnvVariable.isODTIN();
			String odtOut = VPLMIntegrationEnvVariable.isODTOUT();
			if (null == odtIn && null == odtOut) {
				String workspace = context.createWorkspace().replace('\\', '/');
				// The root is the part of the created workspace path before the relative workspace
				// path begins, after backslashes become slashes; /a/b/c with relative path /c
				// gives /a/b.
				String workspaceRoot = workspace.substring(0, workspace.indexOf(context.getWorkspacePath().replace('\\', '/')));
				StringList checkedOutFiles = busObj.checkoutFilesForView(context, false, format, files, workspaceRoot);
				for (int i = 0; i < checkedOutFiles.size(); i++) {
					String fileName = (String) checkedOutFiles.elementAt(i);
					filePaths.add(workspaceRoot + fileName);
					VPLMIntegTraceUtil.trace(context, "URL:" + filePaths.get(i));
				}
			} else {
				VPLMIntegTraceUtil.trace(context, "===============================");
				VPLMIntegTraceUtil.trace(context, "Creating files for ODT checkout");
				VPLMIntegTraceUtil.trace(context, "ADL_ODT_IN=" + odtIn);
				VPLMIntegTraceUtil.trace(context, "ADL_ODT_OUT=" + odtOut);
				// A trailing separator is added and every backslash becomes a slash, so C:\odt
				// becomes C:/odt/.
				String tempDir = (odtOut + '\\').replace('\\', '/');
				try {
					File tempFile = File.createTempFile("ODTCGR", ".cgr", new File(tempDir));
					VPLMIntegTraceUtil.trace(context, "temp file path:" + tempFile.getPath());
					// The stream is closed in finally, so a failed checkout still releases the
					// file handle.
					FileOutputStream stream = new FileOutputStream(tempFile);
					try {
						busObj.checkoutFile(context, false, format, ((matrix.db.File) files.firstElement()).getName(), stream);
					} finally {
						stream.close();
					}
					filePaths.add(tempFile.getPath());
				} catch (IOException e) {
					throw new MatrixException(e);
				}
				VPLMIntegTraceUtil.trace(context, "===============================");
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.projectFormatToTempFile");
		return filePaths;
	}

	public static boolean isMatrixBOVPMVisible(Context context, BusinessObject engBoObject) throws MatrixException {
		String visibleInVPMAttrValue = null;
		// Visible unless the isVPMVisible attribute reads false in any letter case; a missing
		// attribute or any other value counts as visible.
		boolean isVisible = true;

		Attribute isVPMVisibleAttribute = engBoObject.getAttributeValues(context, "isVPMVisible");
		if (null != isVPMVisibleAttribute) {
			visibleInVPMAttrValue = isVPMVisibleAttribute.getValue();
			isVisible = !Boolean.FALSE.toString().equalsIgnoreCase(visibleInVPMAttrValue);
		}

		return isVisible;
	}

	public static boolean isMatrixNavigationRelVPMVisible(Context context, Relationship navigationRelation) throws MatrixException {
		// Same rule as for objects, except that a null relationship counts as not visible.
		boolean isVisible = true;
		if (null == navigationRelation)
			return (false);

		String visibleInVPMAttrValue = null;
		Attribute isVPMVisibleAttribute = navigationRelation.getAttributeValues(context, "isVPMVisible");
		if (null != isVPMVisibleAttribute) {
			visibleInVPMAttrValue = isVPMVisibleAttribute.getValue();
			isVisible = !Boolean.FALSE.toString().equalsIgnoreCase(visibleInVPMAttrValue);
		}

		return isVisible;
	}

	/**
	 * Find Farthest Duplicate business objects.
	 *
	 * @param context The user context.
	 * @param sPLMIds The business objects candidates for clone detection, in order of proximity (farthest candidate first) with reference clone.
	 * @param clone   The derived business object.
	 * @param relName The relationship.
	 * @return the farthest duplicate business object.
	 */
	public static BusinessObject findFarthestDuplicate(Context context, List<String> sPLMIds, BusinessObject clone, String relName) throws MatrixException {
		// Both lists are narrowed to their common ids, and the caller's sPLMIds is changed in
		// place. If the clone is related to more than one candidate, the second-to-last remaining
		// candidate is returned; for candidates A, B, C, D all related, the result is C. A null
		// clone, or at most one common id, gives null.
		if (clone == null)
			return null;

		List<String> boIds;
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.findFarthestDuplicate");
		BusinessObject farthestDuplicate = null;

		boIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, clone.getObjectId(), relName, "to", null);
		boIds.retainAll(sPLMIds);
		sPLMIds.retainAll(boIds);

		if (boIds.size() > 1) {
			int index = (sPLMIds.size() - 2);
			if (index >= 0) {
				farthestDuplicate = new BusinessObject(sPLMIds.get(index));
			}
		}
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.findFarthestDuplicate");
		return farthestDuplicate;
	}

	/**
	 * Method to clone the VPM object.
	 *
	 * @param context         User context
	 * @param clone           The ENG clone business object
	 * @param oldClone        The VPM object to clone
	 * @param cloneRelation   Clone relationship
	 * @param session         PLM Modeler session
	 * @param vplmIntParamObj The {@code VPLMIntegParamObject}
	 * @param modeler         The {@code PLMxIntegUtilityModeler}
	 * @param syncReport      The synchronization report
	 * @return The pair of clone business object and cloned VPM object
	 * @throws MatrixException if a PLM or ENG error occurs.
	 */
	private static Map.Entry<BusinessObject, PLMxEntityDef> cloneVPMObject(Context context, BusinessObject clone, BusinessObject oldClone, String cloneRelation, PLMCoreModelerSession session, VPLMIntegParamObject vplmIntParamObj, PLMxIntegUtilityModeler modeler, Map syncReport) throws MatrixException {
		// Creates the VPLM clone of oldClone for the ENG clone through VPMUtil. It moves the clone
		// relationship of clone from oldClone to the new object, copies attributes into that
		// object and updates its VPLM control status. The same move is repeated along every
		// following major revision of clone. The pair's value is replaced by the reference left in
		// the report map under MAPPED_REFERENCE_OBJECT, and that entry is removed.
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.cloneObject");
		Map.Entry<BusinessObject, PLMxEntityDef> clonePair = null;

		String clonePLMPID = "";
		BusinessObject clonedBO = null;
		PLMxReferenceEntity clonedVPM = null;

		clone.open(context);
		oldClone.open(context);

		// oldClone's id is kept as the end to disconnect from clone and from its later revisions.
		clonePLMPID = oldClone.getObjectId();

		VPLMIntegTraceUtil.trace(context, "Cloning VPM object...");
		clonePair = VPMUtil.createVPLMClone(context, session, oldClone, clone, null, syncReport);

		if (clonePair != null) {
			VPLMIntegTraceUtil.trace(context, "Processing clone results...");
			clonedBO = clonePair.getKey();
			clonedVPM = (PLMxReferenceEntity) clonePair.getValue();

			VPLMIntegTraceUtil.trace(context, "Updating specifications...");
			clonedBO.open(context);
			String cloneBOID = clonedBO.getObjectId();

			VPLMxIntegrationUtilities.removeRelationship(context, cloneRelation, clone, clonePLMPID);
			VPLMxIntegrationUtilities.addRelationship(context, cloneRelation, clone.getObjectId(context), cloneBOID);

			VPLMIntegTraceUtil.trace(context, "Updating clone attributes...");

			VPMUtil.copyAttributestoVPLM(context, session, vplmIntParamObj, clone, clonedBO, clonedVPM, syncReport);

			// the mapped reference object is handed back through the report map
			clonePair.setValue((PLMxReferenceEntity) syncReport.get("MAPPED_REFERENCE_OBJECT"));
			syncReport.remove("MAPPED_REFERENCE_OBJECT");
			VPLMIntegTraceUtil.trace(context, "Updating VPM Control status...");
			if (clonedVPM.isVPLMControlled()) {
				modeler.updateVPLMControl(clonedVPM, syncReport);
			}

			VPLMIntegTraceUtil.trace(context, "Updating revisions...");
			// switch specs
			String bcNextRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, clone);
			BusinessObject nextRevision = null;

			if (bcNextRevisionId != null && !bcNextRevisionId.isEmpty())
				nextRevision = new BusinessObject(bcNextRevisionId);
			// Walks the major revisions after clone. A revision's link is replaced only if
			// removeRelationship reports a removal, and the walk stops at the first empty id or
			// object that does not exist.
			while ((nextRevision != null) && (nextRevision.exists(context))) {
				nextRevision.open(context);
				String newtNextRevisionId = nextRevision.getObjectId();
				if (VPLMxIntegrationUtilities.removeRelationship(context, cloneRelation, nextRevision, clonePLMPID))
					VPLMxIntegrationUtilities.addRelationship(context, cloneRelation, newtNextRevisionId, cloneBOID);
				nextRevision.update(context);
				nextRevision.close(context);

				bcNextRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, nextRevision);
				nextRevision = null;
				if (bcNextRevisionId != null && !bcNextRevisionId.isEmpty())
					nextRevision = new BusinessObject(bcNextRevisionId);
			}
			clonedBO.update(context);
			clonedBO.close(context);

		}
		oldClone.update(context);
		oldClone.close(context);
		clone.close(context);
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.cloneObject");
		return clonePair;
	}

	/**
	 * From the last entry to the first, each clone whose cloneRelation link to cloneToRemoveId is
	 * removed gets a new link to cloneToKeepId; clones without that link are left alone.
	 */
	private static void rerouteLinksOfCloneChain(Context context, List<String> clones, String cloneToRemoveId, String cloneToKeepId, String cloneRelation) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.rerouteLinksOfCloneChain");
		for (int index = clones.size() - 1; index >= 0; --index) {
			String clone = clones.get(index);
			// remove whatever is between current clone and its old clone and
			// link the current clone to our newly created clone
			if (VPLMxIntegrationUtilities.removeRelationship(context, cloneRelation, new BusinessObject(clone), cloneToRemoveId))
				VPLMxIntegrationUtilities.addRelationship(context, cloneRelation, clone, cloneToKeepId);
		}
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.rerouteLinksOfCloneChain");
	}

	/**
	 * Depth-first walk of Derived relationships in the from direction. Ids already in
	 * extendedClones are removed before recursing, so each object is visited once and a cycle ends
	 * the walk. Results accumulate in the caller's list.
	 */
	public static void getFollowingCloneIds(Context context, String cloneId, List<String> extendedClones) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.getFollowingCloneIds");
		List<String> clones = VPLMxIntegrationUtilities.getRelatedBusIds(context, cloneId, "Derived", "from", null);
		clones.removeAll(extendedClones);
		extendedClones.addAll(clones);
		for (int index = 0; index < clones.size(); ++index) {
			getFollowingCloneIds(context, clones.get(index), extendedClones);
		}
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.getFollowingCloneIds");
	}

	/**
	 * Method to handle the synchronization chain of the clone.
	 *
	 * @param context         User context
	 * @param bcClone         The ENG business object that may be a clone
	 * @param clone           The VPM object mapped to the clone
	 * @param cloneRelation   Clone relationship
	 * @param session         PLM Modeler session
	 * @param vplmIntParamObj The {@code VPLMIntegParamObject}
	 * @param modeler         The {@code PLMxIntegUtilityModeler}
	 * @param syncReport      The synchronization report
	 * @return The pair of clone business object and cloned VPM object
	 * @throws MatrixException if a PLM or ENG error occurs.
	 */
	public static Map.Entry<BusinessObject, PLMxEntityDef> synchClone(Context context, BusinessObject bcClone, BusinessObject clone, String cloneRelation, PLMCoreModelerSession session, VPLMIntegParamObject vplmIntParamObj, PLMxIntegUtilityModeler modeler, Map syncReport) throws MatrixException {

		// Builds the upward clone chain of bcClone, starting with bcClone itself, by following
		// getCloneInformation until it yields nothing or an id already in the chain. A chain of
		// two or more means bcClone is a clone: each farthest duplicate found is cloned on the
		// VPLM side, the chain is relinked to the new object, and the loop continues from it.
		// Finally the downstream clones from getFollowingCloneIds are relinked from clone to the
		// last new object.
		VPLMIntegTraceUtil.trace(context, "MatrixUtil.synchClone");
		Map.Entry<BusinessObject, PLMxEntityDef> clonePair = null;
		List<String> currentClones = new ArrayList<String>();

		currentClones.add(bcClone.getObjectId(context));

		String tempClone = getCloneInformation(context, bcClone);
		// The contains check stops the walk on a loop, for example A derived from B derived from
		// A.
		while ((tempClone != null) && (!tempClone.isEmpty())) {
			currentClones.add(tempClone);

			BusinessObject tempBO = new BusinessObject(tempClone);
			tempBO.open(context, false);
			String tempCloneTemp = getCloneInformation(context, tempBO);
			if (currentClones.contains(tempCloneTemp))
				tempClone = null;
			else
				tempClone = tempCloneTemp;

			tempBO.close(context);
		}

		// retrieving the clone lineage of the object from the ENG system
		List<String> previousClones = new ArrayList<String>();

		previousClones.add(bcClone.getObjectId(context));
		getFollowingCloneIds(context, bcClone.getObjectId(context), previousClones);
		// The first entry is bcClone itself, removed so only the following clones remain.
		previousClones.remove(0);

		if (currentClones.size() > 1) {
			VPLMIntegTraceUtil.trace(context, "Object is a clone...");
			BusinessObject duplicate = null;
			String currentCloneId = clone == null ? null : clone.getObjectId();
			while (!currentClones.isEmpty()) {
				BusinessObject tClone = new BusinessObject(currentCloneId);
				// findFarthestDuplicate also narrows currentClones to the ids related to the
				// current VPLM object.
				duplicate = findFarthestDuplicate(context, currentClones, tClone, cloneRelation);
				if (duplicate != null) {
					VPLMIntegTraceUtil.trace(context, "Found a duplicate specification, cloning...");
					// node found, just clone
					clonePair = cloneVPMObject(context, duplicate, tClone, cloneRelation, session, vplmIntParamObj, modeler, syncReport);
					if (clonePair != null) {
						VPLMIntegTraceUtil.trace(context, "Processing clone results...");
						BusinessObject newClone = clonePair.getKey();
						// The last chain entry is dropped each round, so the loop ends when the
						// chain is empty or no duplicate is found.
						currentClones.remove(currentClones.size() - 1);
						if (newClone != null) {
							// relinking the matrix link as necessary
							List<String> clonesToReLink = new ArrayList<String>(currentClones.size());
							clonesToReLink.addAll(currentClones);
							// one real element before this duplicate lineage
							clonesToReLink.remove(clonesToReLink.size() - 1);
							String futureBoId = newClone.getObjectId();
							rerouteLinksOfCloneChain(context, clonesToReLink, currentCloneId, futureBoId, cloneRelation);
							currentCloneId = futureBoId;

							newClone.update(context);
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}
			// re-connect the previously cloned objects to preserve the lineage of the clones
			if ((clonePair != null) && (!previousClones.isEmpty()))
				rerouteLinksOfCloneChain(context, previousClones, clone == null ? null : clone.getObjectId(), currentCloneId, cloneRelation);
		}
		VPLMIntegTraceUtil.trace(context, "MatrixUtil.synchClone");
		return clonePair;
	}

	/**
	 * Method to set the attribute value on the relationship
	 *
	 * @param context   User context
	 * @param relId     The relationship id
	 * @param attrName  Attribute Name
	 * @param attrValue Attribute value
	 * @throws MatrixException
	 */
	public static void setRelationshipAttribute(Context context, String relId, String attrName, String attrValue) throws MatrixException {
		// Sets the attribute through a bound MQL mod connection; a false result from the command
		// throws a localized message naming the attribute.
		String mod = "mod connection $1 $2 $3 ";
		String[] args = new String[] { relId, attrName, attrValue };
		MQLCommand mqlCmd = new MQLCommand();
		if (!mqlCmd.executeCommand(context, mod, args)) {
			String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.AttrMapping.SetSystemValueFailed", attrName);
			throw new MatrixException(msg);
		}
	}

	/**
	 * Method to check if the automatic name series need to be used for creating M1 object during synchronization.
	 * 
	 * @param context    User context
	 * @param vplmIntObj The {@code VPLMIntegParamObject}
	 * @param sBOType    the origin type name for the name attribute.
	 * @return true if automatic nameSerie must be use
	 * @throws MatrixException if no automatic name series is defined
	 */
	private static boolean toUseAutoName(Context context, VPLMIntegParamObject vplmIntObj, String sBOType) throws MatrixException {
		// Returns true when an auto name series is configured for the type and throws otherwise,
		// so it never returns false.
		boolean bFlag = false;

		String sAutoNameSeries = vplmIntObj.getAutoNameSeriesValue(context, sBOType);
		if (null != sAutoNameSeries) {
			bFlag = true;
		} else {
			String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.NoMappingNoAutonameExists", sBOType);
			throw new MatrixException(msg);
		}

		return bFlag;
	}

	/**
	 * Method to create M1 object using the defined automatic name series
	 * 
	 * @param context       User context
	 * @param vplmIntObj    The {@code VPLMIntegParamObject}
	 * @param mappedBOType  the origin type name for the name attribute.
	 * @param mapPolicyName the name of the policy to use.
	 * @return the id of the created object
	 * @throws MatrixException if the operation fails
	 */
	private static String createM1BOWithAutoName(Context context, VPLMIntegParamObject vplmIntObj, String mappedBOType, String mapPolicyName) throws MatrixException {
		// Type and policy are passed as aliases, the vault is the context's, and the first
		// revision label is empty when the policy gives none. The value returned by autoName is
		// used by the caller as the new object's id.
		String newId = null;

		String autoNameSeries = vplmIntObj.getAutoNameSeriesValue(context, mappedBOType);
		String policyAlias = null, typeAlias;
		typeAlias = FrameworkUtil.getAliasForAdmin(context, "type", mappedBOType, true);
		policyAlias = FrameworkUtil.getAliasForAdmin(context, "policy", mapPolicyName, true);
		String policyFirstRevId = new Policy(mapPolicyName).getFirstInSequence(context);
		if (null == policyFirstRevId)
			policyFirstRevId = "";
		newId = FrameworkUtil.autoName(context, typeAlias, autoNameSeries, policyAlias,
				context.getVault().getName(), policyFirstRevId, false, true);

		return newId;
	}

	/**
	 * Connects the ENG navigation rels of the children of an object to the matching VPM navigation rels and updates their mapped attributes.
	 *
	 * @param context            The user context.
	 * @param vplmIntParamObj    The VPLMIntegParamObject object.
	 * @param mxRelInstIdsByObj  The ENG child structure dump (one line per child).
	 * @param vpmRelInstIdsByObj The VPM child structure dump (one line per child).
	 * @param parentObj          The parent object.
	 * @param mReportMap         The synchronization report.
	 * @throws MatrixException If the operation fails.
	 */
	public static void connectMatrixAndVPMNavigationRels(Context context, VPLMIntegParamObject vplmIntParamObj, String mxRelInstIdsByObj, String vpmRelInstIdsByObj, BusinessObject parentObj, Map mReportMap) throws MatrixException {
		// The parent type's navigation relationship decides which rel-mapping relationship links
		// EBOM and VPLM instances; without one, nothing happens.
		String navigationRelation = vplmIntParamObj.getNavigationRelation(context, parentObj.getTypeName());

		String relMappingRel = vplmIntParamObj.getRelMappingRelation(context, navigationRelation, true);
		// no mapping rel defined: nothing to connect
		if (null == relMappingRel || relMappingRel.equals(""))
			return;

		// Both dumps are expanded into per-child lists; the linking step can add or remove entries
		// in the EBOM lists, and the attribute step then pairs the changed lists.
		Map<String, List<String>> mxRelIdsToSynchByObjId = getExpandedListOfPublishedChildMatrixRelId(context, mxRelInstIdsByObj);
		Map<String, List<String>> vpmRelIdsToSynchByObjId = getExpandedListOfPublishedChildPLMInstRelId(context, vpmRelInstIdsByObj);
		// Links and quantities are settled before attributes and Find Number are copied, because
		// both steps pair by position over the same lists.
		synchAutoCreatedEBOMandPLMInstances(context, mxRelIdsToSynchByObjId, vpmRelIdsToSynchByObjId, relMappingRel, mReportMap);
		updateMappedRelAttributesToMatrix(context, vplmIntParamObj, mxRelIdsToSynchByObjId, vpmRelIdsToSynchByObjId, mReportMap);
	}

	/**
	 * For each ENG child, EBOM relationship ids (one entry per quantity unit) are paired by
	 * position with the instance ids of its mapped VPLM object, and each pair is linked. Surplus
	 * EBOM entries lower Quantity or remove the relationship. Surplus VPLM instances get new EBOM
	 * relationships or raise the last paired one's Quantity. A child with EBOM entries and no VPLM
	 * list loses its EBOM relationships.
	 */
	private static void synchAutoCreatedEBOMandPLMInstances(Context context, Map<String, List<String>> mxRelIds, Map<String, List<String>> plmRelInstId, String mxRelType, Map mReportMap) throws MatrixException {
		BusinessObject ebomLatestRevisionBO = null;
		BusinessObject vpmLatestRevisionBO = null;

		for (Map.Entry<String, List<String>> entry : mxRelIds.entrySet()) {
			Map<String, Integer> ctrlExistingRelCreated = new Hashtable<String, Integer>();
			Map<String, List<String>> xtraPlmRelInstId = new Hashtable<String, List<String>>();
			String objectId = entry.getKey();
			List<String> mxRelIdsOfOneObject = entry.getValue();
			ebomLatestRevisionBO = new BusinessObject(objectId);
			vpmLatestRevisionBO = getMappedVPLMObjectBO(context, ebomLatestRevisionBO);

			// The VPLM list is found by the id of the VPLM object mapped to this ENG child, which
			// is how the two dumps are matched.
			List<String> plmRelInstIdOfOneObject = plmRelInstId.get(vpmLatestRevisionBO.getObjectId());
			if (null != mxRelIdsOfOneObject && !mxRelIdsOfOneObject.isEmpty() && null != plmRelInstIdOfOneObject && !plmRelInstIdOfOneObject.isEmpty()) {

				Iterator<String> mxRelIter = mxRelIdsOfOneObject.iterator();
				Iterator<String> plmRelIter = plmRelInstIdOfOneObject.iterator();
				String plmRelInstIdToMap = null;
				String mxToRelId = null;
				while (mxRelIter.hasNext()) {
					plmRelInstIdToMap = null;
					mxToRelId = mxRelIter.next();
					if (plmRelIter.hasNext()) {
						plmRelInstIdToMap = plmRelIter.next();
					} else {
						// more EBOM instances than PLM instances: count the ones to remove
						Integer counter = ctrlExistingRelCreated.get(mxToRelId);
						if (null == counter) {
							counter = 1;
						} else {
							counter = counter + 1;

						}
						ctrlExistingRelCreated.put(mxToRelId, counter);
					}
					if (null != mxToRelId && null != plmRelInstIdToMap) {
						// Each pair is linked by the rel-mapping relationship as super user;
						// unpaired EBOM entries are only counted.
						VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, mxRelType, mxToRelId, plmRelInstIdToMap);
					}

				}
				if (plmRelIter.hasNext()) {
					// more PLM instances than EBOM instances: keep the extra ones on the last EBOM rel
					while (plmRelIter.hasNext()) {
						plmRelInstIdToMap = plmRelIter.next();
						List<String> values = xtraPlmRelInstId.get(mxToRelId);
						if (null == values) {
							values = new ArrayList<String>(1);
							xtraPlmRelInstId.put(mxToRelId, values);
						}
						values.add(plmRelInstIdToMap);
					}
				}
				boolean useGenerator = false;
				boolean foundAttr = false;
				// useGenerator is decided from the mapping of the last instance read: once the
				// Find Number mapping is seen, any further mapping entry sets it. The check
				// consumes that next entry from the iterator.
				if (plmRelInstIdToMap != null) {
					Relationship newQtyRel = new Relationship(plmRelInstIdToMap);
					newQtyRel.open(context);
					VPLMIntegParamObject vplmIntObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
					List<?> vplmAttrs = vplmIntObj.getRelationAttributeMapping(context, newQtyRel.getTypeName(), false);
					Iterator<?> iter = vplmAttrs.iterator();
					while (iter.hasNext()) {
						String vplmAttrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(((VPLMIntegAttributeMapInfo) iter.next()).getToAttributeName());
						if (VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER.equalsIgnoreCase(vplmAttrName))
							foundAttr = true;
						// another mapping after the find number one: one EBOM rel per extra instance
						if (foundAttr && iter.hasNext() && iter.next() != null)
							useGenerator = true;
					}
				}
				for (Map.Entry<String, List<String>> extraEntry : xtraPlmRelInstId.entrySet()) {
					String mxToRelName = extraEntry.getKey();
					List<String> plmToRelNames = extraEntry.getValue();

					// With useGenerator, each extra instance gets a new EBOM relationship of the
					// same type between the same objects, linked to that instance as super user.
					if (useGenerator) {
						for (String plmToRel : plmToRelNames) {
							Relationship mxRel = new Relationship(mxToRelName);
							mxRel.open(context);
							BusinessObject bobj = mxRel.getTo();
							RelationshipType rt = mxRel.getRelationshipType();
							Relationship newRel = mxRel.getFrom().connect(context, rt, true, bobj);
							bobj.open(context);
							String msgMapToMatrix = "";
							msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMAdd", SyncReporter.getBOTNRString(bobj));
							SyncReporter.addMessageToReport(msgMapToMatrix, mReportMap);
							bobj.close(context);
							VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, mxRelType, newRel.getName(), plmToRel);
						}
						continue;
					}
					int xtraInstances = plmToRelNames.size();
					Relationship newQtyRel = new Relationship(mxToRelName);
					newQtyRel.open(context);

					Attribute newQtyAtt = newQtyRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
					String intern = newQtyAtt.getValue();
					// The quantity text must contain a decimal point; 3.0 with two extra instances
					// becomes 5. Each extra is then linked to the same relationship, and the id is
					// appended to the child's list so the attribute step pairs it too.
					int finalValue = Integer.parseInt(intern.substring(0, intern.indexOf('.'))) + xtraInstances;

					newQtyAtt.setValue("" + finalValue);

					AttributeList newAttrList = new AttributeList();
					newAttrList.addElement(newQtyAtt);
					newQtyRel.setAttributeValues(context, newAttrList);
					newQtyRel.update(context);
					BusinessObject bo = newQtyRel.getTo();
					bo.open(context);
					String msgMapToMatrix = "";
					msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1QtyUpdate", SyncReporter.getBOTNRString(bo), String.valueOf(finalValue));
					SyncReporter.addMessageToReport(msgMapToMatrix, mReportMap);

					for (String plmToRel : plmToRelNames) {
						VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, mxRelType, mxToRelName, plmToRel);
						mxRelIdsOfOneObject.add(mxToRelName);
					}
				}
				for (Map.Entry<String, Integer> ctrlEntry : ctrlExistingRelCreated.entrySet()) {
					String mxRelId = ctrlEntry.getKey();
					int relsToRemove = ctrlEntry.getValue();
					Relationship qtyRel = new Relationship(mxRelId);
					qtyRel.open(context);
					Attribute qtyAtt = qtyRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
					String intern = qtyAtt.getValue();
					int currentQty = Integer.parseInt(intern.substring(0, intern.indexOf('.')));
					// When every unit lacks a partner, the relationship is removed and the child's
					// list cleared. When fewer lack one, Quantity drops by that count, for example
					// 3 minus 1 gives 2, and that many entries leave the list. More units to
					// remove than the quantity holds throws.
					if (currentQty == relsToRemove) {
						qtyRel.open(context);
						BusinessObject bobj = qtyRel.getTo();
						bobj.open(context);
						qtyRel.remove(context);
						String msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", SyncReporter.getBOTNRString(bobj));
						SyncReporter.addMessageToReport(msgMapToMatrix, mReportMap);
						bobj.close(context);
						mxRelIdsOfOneObject.clear();
						continue;
					}
					if (currentQty > relsToRemove) {
						qtyAtt.setValue("" + (currentQty - relsToRemove));
						AttributeList newAttrList = new AttributeList();
						newAttrList.addElement(qtyAtt);
						qtyRel.setAttributeValues(context, newAttrList);
						qtyRel.update(context);
						for (int i = 0; i < relsToRemove; i++) {
							mxRelIdsOfOneObject.remove(mxRelId);
						}
						continue;
					}
					throw new MatrixException("ERROR: quantity to remove is more than the EBOM quantity. Please contact support.");
				}
				continue;
			}
			// A child with no VPLM list loses each distinct EBOM relationship once, even when its
			// id appears several times in the list.
			if (null == plmRelInstIdOfOneObject && null != mxRelIdsOfOneObject && !mxRelIdsOfOneObject.isEmpty()) {
				// no PLM instance left for this object: remove its EBOM rels
				Set<String> mxRelIdsOfOneObjectUnique = new HashSet<String>();
				String mxToRelId = null;
				for (Iterator<String> mxRelIter = mxRelIdsOfOneObject.iterator(); mxRelIter.hasNext();) {
					mxToRelId = mxRelIter.next();
					if (!mxRelIdsOfOneObjectUnique.contains(mxToRelId)) {
						Relationship tRel = new Relationship(mxToRelId);
						tRel.open(context);
						BusinessObject bobj = tRel.getTo();
						bobj.open(context);
						tRel.remove(context);
						mxRelIdsOfOneObjectUnique.add(mxToRelId);
						String msgMapToMatrix = "";
						msgMapToMatrix = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", SyncReporter.getBOTNRString(bobj));
						SyncReporter.addMessageToReport(msgMapToMatrix, mReportMap);
					}
				}
				mxRelIdsOfOneObject.clear();
			}
		}
	}

	/**
	 * Pairs each child's EBOM and VPLM ids by position, as the linking step does. Each pair copies
	 * mapped attributes and proposes a Find Number; the smallest proposal per EBOM relationship
	 * name is then written.
	 */
	private static void updateMappedRelAttributesToMatrix(Context context, VPLMIntegParamObject vplmIntObj, Map<String, List<String>> mxRelIds, Map<String, List<String>> plmRelInstId, Map mReportMap) throws MatrixException {
		Relationship mxRel = null;
		Relationship vpmRel = null;
		BusinessObject ebomLatestRevisionBO = null;
		BusinessObject vpmLatestRevisionBO = null;

		List<?> mxRelIdsOfOneObject, plmRelInstIdOfOneObject;
		Iterator<?> mxRelIter, plmRelIter;
		String mxToRelId, plmRelInstIdToMap;
		// Keyed by EBOM relationship name, shared across all children and pairs, and holding the
		// smallest Find Number seen so far.
		Map<String, String> relValuesByVaultTreeData = new Hashtable<String, String>();

		for (Map.Entry<String, List<String>> entry : mxRelIds.entrySet()) {
			String objectId = entry.getKey();
			mxRelIdsOfOneObject = entry.getValue();
			ebomLatestRevisionBO = new BusinessObject(objectId);
			vpmLatestRevisionBO = getMappedVPLMObjectBO(context, ebomLatestRevisionBO);

			// Same matching by the mapped VPLM object's id as in the linking step.
			plmRelInstIdOfOneObject = plmRelInstId.get(vpmLatestRevisionBO.getObjectId(context));
			if (null != plmRelInstIdOfOneObject && null != mxRelIdsOfOneObject && !plmRelInstIdOfOneObject.isEmpty() && !mxRelIdsOfOneObject.isEmpty()) {

				mxRelIter = mxRelIdsOfOneObject.iterator();
				plmRelIter = plmRelInstIdOfOneObject.iterator();

				plmRelInstIdToMap = null;
				mxToRelId = null;
				while (mxRelIter.hasNext()) {
					plmRelInstIdToMap = null;
					mxToRelId = (String) mxRelIter.next();
					if (plmRelIter.hasNext()) {
						plmRelInstIdToMap = (String) plmRelIter.next();
					}
					if (null != mxToRelId && null != plmRelInstIdToMap) {
						mxRel = new Relationship(mxToRelId);

						vpmRel = new Relationship(plmRelInstIdToMap);

						relValuesByVaultTreeData = updateMappedRelAttributesToMatrix(context, mxRel, vpmRel, vplmIntObj, relValuesByVaultTreeData);

					}
				}
			}
		}
		// update find numbers
		updateFindNumber(context, relValuesByVaultTreeData, mReportMap);
	}

	public static void deleteProjectionRelsToFirstLevelInstancesOfPrevMinor(Context context, VPLMIntegParamObject vplmIntObj, String mxRelInstIdsByObj, String vpmRelInstIdsByObj) throws MatrixException {

		// For each VPLM child, the ENG object reached by the child type's sync relationship in the
		// to direction is found. Every rel-to-rel link from one of the child's instances to an
		// EBOM relationship listed for that ENG object is removed. Children without an ENG object
		// or without listed EBOM relationships are skipped.
		Map<String, List<String>> mxRelIdsToSynchByObjId = getExpandedListOfPublishedChildMatrixRelId(context, mxRelInstIdsByObj);
		Map<String, List<String>> vpmRelIdsToSynchByObjId = getExpandedListOfPublishedChildPLMInstRelId(context, vpmRelInstIdsByObj);
		for (Map.Entry<String, List<String>> entry : vpmRelIdsToSynchByObjId.entrySet()) {
			String vpmObjectId = entry.getKey();
			List<String> vpmRelIdOfOneObject = entry.getValue();
			if (null == vpmObjectId || null == vpmRelIdOfOneObject || vpmObjectId.isEmpty() || vpmRelIdOfOneObject.isEmpty())
				continue;
			BusinessObject vpmLatestRevisionBO = new BusinessObject(vpmObjectId);
			vpmLatestRevisionBO.open(context);
			String boEBOMRefLinkRelType = vplmIntObj.getMappingRelation(context, vpmLatestRevisionBO.getTypeName());
			List<?> bo = VPLMxIntegrationUtilities.getRelatedBusIds(context, vpmObjectId, boEBOMRefLinkRelType, "to", null);
			if (bo.isEmpty())
				continue;

			String ebomLatestRevisionId = (String) bo.get(0);

			if (null != ebomLatestRevisionId) {
				List<String> mxRelIdOfOneObject = mxRelIdsToSynchByObjId.get(ebomLatestRevisionId);
				if (!(null == mxRelIdOfOneObject || mxRelIdOfOneObject.isEmpty())) {
					Iterator<String> vpmRelIter = vpmRelIdOfOneObject.iterator();

					while (vpmRelIter.hasNext()) {
						String vpmRelInstIdToMap = vpmRelIter.next();
						Relationship tmpRel = new Relationship(vpmRelInstIdToMap);
						tmpRel.open(context);
						String ebomRefLinkRelType = vplmIntObj.getRelMappingRelation(context, tmpRel.getTypeName(), false);
						List<String> values = VPLMxIntegrationUtilities.getRelatedRelIds(context, ebomRefLinkRelType, vpmRelInstIdToMap, "to");
						for (Iterator<String> tmpIter = values.iterator(); tmpIter.hasNext();) {
							String ebomRelId = tmpIter.next();
							// Only links to EBOM relationships in this ENG child's list are
							// removed; the instance's other links are kept.
							if (mxRelIdOfOneObject.contains(ebomRelId)) {
								VPLMxIntegrationUtilities.removeRelFromRelToRel(context, ebomRefLinkRelType, ebomRelId, vpmRelInstIdToMap);
							}

						}
						tmpRel.close(context);
					}
				}
			}
		}
	}

	private static void updateFindNumber(Context context, Map<String, String> remoteVPLMRelToMxObjInstId, Map mReportMap) throws MatrixException {
		// Writes each collected Find Number to its EBOM relationship, which is identified by the
		// map key.
		for (Map.Entry<String, String> entry : remoteVPLMRelToMxObjInstId.entrySet()) {
			String mxInstId = entry.getKey();
			String tmpStr = entry.getValue();
			setFindNumberValue(context, new Relationship(mxInstId), tmpStr, mReportMap);
		}
	}

	private static void setFindNumberValue(Context context, Relationship mxRel, String tmpStr, Map mReportMap) throws MatrixException {
		// Writes only when the value differs and isUpdationRequired agrees, then reports the
		// relationship's parent and child; the relationship and both objects are closed
		// afterwards.
		Attribute newFindNumberAtt = mxRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER);
		if (null != newFindNumberAtt && !newFindNumberAtt.getValue().equals(tmpStr)) {

			if (isUpdationRequired(newFindNumberAtt.getValue(), tmpStr)) {
				newFindNumberAtt.setValue(tmpStr);
				AttributeList newAttrList = new AttributeList();
				newAttrList.addElement(newFindNumberAtt);
				mxRel.open(context);
				mxRel.setAttributeValues(context, newAttrList);
				BusinessObject parent = mxRel.getFrom();
				parent.open(context);
				BusinessObject child  = mxRel.getTo();
				child.open(context);
				String msgAttributeMap = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.BOMNavRelAttrUpdate", VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER, parent.getTypeName() + ' ' + parent.getName() + ' ' + parent.getRevision(), child.getTypeName() + ' ' + child.getName() + ' ' + child.getRevision());
				SyncReporter.addMessageToReport(msgAttributeMap, mReportMap);
				mxRel.close(context);
				parent.close(context);
				child.close(context);
			}
		}
	}

	/**
	 * Returns false when the old value equals the integer half of the new one: new 20 with old 10
	 * keeps 10, while new 20 with old 5 is written. The new value must be numeric.
	 */
	private static boolean isUpdationRequired(String oldFindNumber, String newFindNumber) {
		String oldFindNumber1 = oldFindNumber;
		double newFindNumberDouble = Double.parseDouble(newFindNumber);
		double oldFindNumberDouble = (newFindNumberDouble / 2);
		oldFindNumber1 = String.valueOf((int) oldFindNumberDouble);
		if (oldFindNumber.equals(oldFindNumber1))
			return false;
		return true;
	}

	/**
	 * Reads the mappings of the VPLM instance's type; with none, the map is returned unchanged.
	 * The Find Number mapping only proposes a value, kept when it is the first for this EBOM
	 * relationship or smaller than the one held (20 then 10 keeps 10). Other mappings are applied
	 * directly.
	 */
	private static Map<String, String> updateMappedRelAttributesToMatrix(Context context, Relationship mxRel, Relationship vpmRel, VPLMIntegParamObject vplmIntObj, Map<String, String> relValuesByVaultTreeData) throws MatrixException {

		List<?> rlMapValue;

		String attrName = null;
		vpmRel.open(context);
		String vpmNavRelType = vpmRel.getTypeName();
		VPLMIntegTraceUtil.trace(context, "vpmNavRelType =" + vpmNavRelType);

		rlMapValue = vplmIntObj.getRelationAttributeMapping(context, vpmNavRelType, false);

		if (!rlMapValue.isEmpty()) {

			VPLMIntegAttributeMapInfo nameAttrMapInfo = null;
			mxRel.open(context);
			boolean copyAttributesExceptFindNumber = true;
			Attribute quantityAtt = mxRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);

			if (null != quantityAtt) {
				String mxQty = quantityAtt.getValue();

				// The quantity text is cut at its decimal point, so 2.0 reads 2. Above 1, only
				// Find Number is handled, since one relationship then stands for several
				// instances.
				int mxQtyInt = 1;
				int posPoint = mxQty.indexOf('.');
				if (posPoint > -1) {
					mxQty = mxQty.substring(0, posPoint);
				}
				mxQtyInt = Integer.parseInt(mxQty);
				if (mxQtyInt > 1) {
					copyAttributesExceptFindNumber = false;
				}
			}

			for (Iterator<?> iterator = rlMapValue.iterator(); iterator.hasNext();) {
				nameAttrMapInfo = (VPLMIntegAttributeMapInfo) iterator.next();

				try {
					attrName = nameAttrMapInfo.getToAttributeName();
					if (attrName.equals(VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER)) {
						String newFindNumber = nameAttrMapInfo.getMappedValue(context, vpmRel);

						String currentFindNumber = relValuesByVaultTreeData.get(mxRel.getName());
						double newFindNumberInt = Double.parseDouble(newFindNumber);
						double oldFindNumberInt = 0;
						if (null != currentFindNumber)
							oldFindNumberInt = Double.parseDouble(currentFindNumber);

						if (null == currentFindNumber || newFindNumberInt < oldFindNumberInt)
							relValuesByVaultTreeData.put(mxRel.getName(), newFindNumber);
					} else {
						// other attributes are only copied when the quantity is not above 1
						if (copyAttributesExceptFindNumber) {
							nameAttrMapInfo.updateAttribute(context, vpmRel, mxRel);
						}
					}
				} catch (MatrixException ex) {
					// A failure in any mapping is reported with the attribute name and the
					// relationship's from object.
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefSetAttrFailed", attrName);
					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, mxRel.getFrom()));
				}
			}

		}
		return relValuesByVaultTreeData;
	}

	public static Map<String, List<String>> getExpandedListOfPublishedChildMatrixRelId(Context context, String vplmIntegInstanceObjects) throws MatrixException {

		// Each dump line holds pipe-separated fields: three skipped, the child id, the
		// relationship id and an optional quantity. StringTokenizer drops empty fields, so a line
		// needs five non-empty fields before the quantity.
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.getExpandedListOfChildMatrixRelId");

		Relationship relation = null;
		BusinessObject object = null;

		String childRelationId;
		String childObjectId;
		String token;

		int quantity;

		Map<String, List<String>> expandedListOfPublishedChildMatrixRelId = new Hashtable<String, List<String>>();
		List<String> list;
		StringTokenizer lines = new StringTokenizer(vplmIntegInstanceObjects, "\n");

		while (lines.hasMoreTokens()) {
			token = lines.nextToken();
			// Quantity defaults to 1, and the field 0.0 also gives 1, while 3.0 gives 3.
			// Unparseable text falls back to the relationship's quantity attribute, and to 1 if
			// that read fails.
			quantity = 1;
			StringTokenizer fields = new StringTokenizer(token, "|");
			fields.nextToken();
			fields.nextToken();
			fields.nextToken();
			childObjectId = fields.nextToken(); // ChildId
			childRelationId = fields.nextToken(); // ChildRel
			object = new BusinessObject(childObjectId);
			object.open(context);
			relation = new Relationship(childRelationId);
			relation.open(context);

			if (fields.hasMoreTokens()) {
				try {
					String Quantity = fields.nextToken();
					if (!Quantity.isEmpty() && !"0.0".equals(Quantity)) {
						quantity = (int) Double.parseDouble(Quantity);
					} else {
						quantity = 1;
					}
				} catch (NumberFormatException ne) {
					try {
						quantity = getQuantityFromRelation(context, relation);
					} catch (MatrixException me) {
						quantity = 1;
					}
				}

			}

			// Only children with a mapped VPLM object that are VPM visible are listed. The
			// relationship id is repeated once per unit, so quantity 3 gives three entries and 0
			// from the attribute gives none.
			if ((null != getMappedVPLMObjectBO(context, object)) && isMatrixBOVPMVisible(context, object)) {
				list = expandedListOfPublishedChildMatrixRelId.get(childObjectId);
				if (null == list) {
					list = new ArrayList<String>(quantity);
					expandedListOfPublishedChildMatrixRelId.put(childObjectId, list);
				}

				for (int i = 0; i < quantity; i++) {
					list.add(childRelationId);
				}
			}
		}
		return expandedListOfPublishedChildMatrixRelId;
	}

	public static Map<String, List<String>> getExpandedListOfPublishedChildPLMInstRelId(Context context, String vplmInstanceObjects) throws MatrixException {
		// Same line layout as the EBOM dump, but each instance is listed once, and only when the
		// child passes both VPMUtil BOM visibility checks and the instance relationship is visible
		// too.
		StringTokenizer lines = new StringTokenizer(vplmInstanceObjects, "\n");
		Map<String, List<String>> expandedListOfPublishedChildPLMInstRelId = new Hashtable<String, List<String>>();
		List<String> list;

		while (lines.hasMoreTokens()) {
			String token = lines.nextToken();
			StringTokenizer fields = new StringTokenizer(token, "|");
			fields.nextToken();
			fields.nextToken();
			fields.nextToken();
			String childObjectId = fields.nextToken(); // ChildId
			String childRelationId = fields.nextToken(); // ChildRel
			BusinessObject object = new BusinessObject(childObjectId);
			Relationship relation = new Relationship(childRelationId);
			if (VPMUtil.isVPLMBOVisibleInBOM(context, object) && VPMUtil.isVPLMBOVisibleInBOMApplicative(context, object) && VPMUtil.isVPLMNavigationRelVisibleInBOM(context, relation)) {
				list = expandedListOfPublishedChildPLMInstRelId.get(childObjectId);
				if (null == list) {
					list = new ArrayList<String>(0);
					expandedListOfPublishedChildPLMInstRelId.put(childObjectId, list);
				}
				list.add(childRelationId);
			}
		}
		return expandedListOfPublishedChildPLMInstRelId;
	}

	public static String getNameForCloneOrCreate(Context context, VPLMIntegParamObject vplmIntObj, BusinessObject srcBO, String mappedBOType) throws MatrixException {
		VPLMIntegAttributeMapInfo nameAttrMapInfo;
		String mappedBOName;
		// Uses the $$Name$$ mapping on the source when one exists, otherwise an auto name;
		// toUseAutoName throws when no series is set for the type.
		nameAttrMapInfo = vplmIntObj.getMappedAttributeInfo(context, srcBO.getTypeName(), mappedBOType, "$$Name$$");
		if (null != nameAttrMapInfo) {
			mappedBOName = nameAttrMapInfo.getMappedValue(context, srcBO);
		} else {
			if (toUseAutoName(context, vplmIntObj, mappedBOType)) {
				String sAutoNameSeries = vplmIntObj.getAutoNameSeriesValue(context, mappedBOType);

				String sBOType = FrameworkUtil.getAliasForAdmin(context, "type", mappedBOType, true);

				mappedBOName = getAutoNameForM1BO(context, sBOType, sAutoNameSeries);
			} else
				// else if not auto name!
				mappedBOName = srcBO.getName();
		}
		return mappedBOName;
	}

	public static boolean isPartType(Context context, BusinessObject object) throws MatrixException {
		return (VPLMxIntegDictionaryUtilities.isKindOf(context, object, DomainConstants.TYPE_PART));
	}

	public static boolean isProductionPart(Context context, String sOid) throws MatrixException {
		// Opens the object by id and requires both a Part kind and a production policy.
		BusinessObject obj = new BusinessObject(sOid);
		obj.open(context);

		return (isPartType(context, obj) && MatrixUtil.isProductionPart(context, obj));
	}

	public static boolean isProductionPart(Context context, BusinessObject obj) throws MatrixException {
		Policy p = obj.getPolicy(context);
		// The policy's PolicyClassification admin property must equal Production in any letter
		// case.
		String sClassification = PropertyUtil.getAdminProperty(context, "Policy",p.getName(),"PolicyClassification");
		if (sClassification.equalsIgnoreCase("Production"))
			return true;
		else
			return false;
	}

	public static boolean hasAProductionPartRevision(Context context, BusinessObject part) throws MatrixException {
		// True when any revision's policy is classified Production; every revision is checked.
		boolean result = false;
		BusinessObjectList revisions = part.getRevisions(context);
		for (int revisionIndex = revisions.size() - 1; revisionIndex > -1; revisionIndex--) {
			if (isProductionPart(context, (BusinessObject) revisions.get(revisionIndex)))
				result = true;
		}
		return result;
	}

	public static BusinessObject getConnectedDECObject(Context context, String productId) {
		// Lists the first-level Part Specification children of the product and returns the first
		// one that is a kind of MCAD Model. In each line the second field is the relationship type
		// and the fourth is the object id. Any MatrixException is swallowed and null is returned.
		BusinessObject connectedDECObj = null;
		try {
			String ebomStructure = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, productId, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "from", null, null, null);
			StringTokenizer strTok = new StringTokenizer(ebomStructure, "\n");

			while (strTok.hasMoreTokens()) {
				String line = strTok.nextToken();
				StringTokenizer fields = new StringTokenizer(line, "|");
				fields.nextToken();
				String strRelType = fields.nextToken();
				fields.nextToken();
				String strObjId = fields.nextToken();
				fields.nextToken();

				if (strRelType.equalsIgnoreCase(DomainConstants.RELATIONSHIP_PART_SPECIFICATION)) {
					BusinessObject candidateObj = new BusinessObject(strObjId);
					if (VPLMxIntegDictionaryUtilities.isKindOf(context, candidateObj, "MCAD Model")) {
						return candidateObj;
					}
				}
			}
		} catch (MatrixException e) {
		}
		return connectedDECObj;
	}

	public static boolean isConnectedToDECObject(Context context, String productId) {
		// Same scan as getConnectedDECObject, stopping at the first MCAD Model; errors give false.
		boolean connectedDECObjFound = false;
		try {
			String ebomStructure = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, productId, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "from", null, null, null);
			StringTokenizer strTok = new StringTokenizer(ebomStructure, "\n");

			while (strTok.hasMoreTokens() && !connectedDECObjFound) {
				String line = strTok.nextToken();
				StringTokenizer fields = new StringTokenizer(line, "|");
				fields.nextToken();
				String strRelType = fields.nextToken();
				fields.nextToken();
				String strObjId = fields.nextToken();
				fields.nextToken();

				if (strRelType.equalsIgnoreCase(DomainConstants.RELATIONSHIP_PART_SPECIFICATION)) {
					connectedDECObjFound = VPLMxIntegDictionaryUtilities.isKindOf(context, new BusinessObject(strObjId), "MCAD Model");
				}
			}
		} catch (MatrixException e) {
		}
		return connectedDECObjFound;
	}

	public static boolean isConnectedToVPMObject(Context context, String productId) {
		// Same scan, looking for a Part Specification child that is a kind of the PLM core
		// reference type.
		boolean connectedVPMObjFound = false;
		try {
			String ebomStructure = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, productId, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "from", null, null, null);
			StringTokenizer strTok = new StringTokenizer(ebomStructure, "\n");

			while (strTok.hasMoreTokens() && !connectedVPMObjFound) {
				String line = strTok.nextToken();
				StringTokenizer fields = new StringTokenizer(line, "|");
				fields.nextToken();
				String strRelType = fields.nextToken();
				fields.nextToken();
				String strObjId = fields.nextToken();
				fields.nextToken();

				if (strRelType.equalsIgnoreCase(DomainConstants.RELATIONSHIP_PART_SPECIFICATION)) {
					connectedVPMObjFound = VPLMxIntegDictionaryUtilities.isKindOf(context, new BusinessObject(strObjId), IRPCNaming.TYPE_PLMCOREREFERENCE);
				}
			}
		} catch (MatrixException e) {
		}
		return connectedVPMObjFound;
	}

	public static boolean isChildConnectedToVPMObject(Context context, String productId) {
		// Recursive depth-first search down EBOM children: true as soon as a child at any depth
		// has a Part Specification link to a PLM core reference. An error at one level ends that
		// level's scan with false, and the level above keeps scanning.
		boolean childConnectedVPMObjFound = false;
		try {
			String ebomStructure = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, productId, DomainConstants.RELATIONSHIP_EBOM, "from", null, null, null);
			StringTokenizer strTok = new StringTokenizer(ebomStructure, "\n");

			while (strTok.hasMoreTokens()) {
				String line = strTok.nextToken();
				StringTokenizer fields = new StringTokenizer(line, "|");
				fields.nextToken();
				String strRelType = fields.nextToken();
				fields.nextToken();
				String strObjId = fields.nextToken();
				fields.nextToken();

				if (strRelType.equalsIgnoreCase(DomainConstants.RELATIONSHIP_EBOM)) {
					if (isConnectedToVPMObject(context, strObjId))
						return true;
					else if (isChildConnectedToVPMObject(context, strObjId))
						return true;
				}
			}
		} catch (MatrixException e) {
		}
		return childConnectedVPMObjFound;
	}

	/**
	 * Stores an entry in the string table of the synchronization object.
	 * 
	 * @param theSyncObject  The synchronization object.
	 * @param sKey           The key.
	 * @param objValueString The entry.
	 * @return The synchronization object.
	 */
	public static Map processSyncHashMapEntry(Map theSyncObject, String sKey, VPLMIntegSyncHashMapEntry objValueString) {
		// All table helpers share one inner table stored in the synchronization map under
		// StringHashMapKey and created on first use. The stored value type differs by key, so a
		// key must be read back with the getter that matches how it was written.
		Map<String, VPLMIntegSyncHashMapEntry> syncObjntryTable;
		syncObjntryTable = (Map<String, VPLMIntegSyncHashMapEntry>) theSyncObject.get("StringHashMapKey");
		if (null == syncObjntryTable) {
			syncObjntryTable = new Hashtable<String, VPLMIntegSyncHashMapEntry>();
			// The new table is put back into the synchronization map, so later helpers find it.
			theSyncObject.put("StringHashMapKey", syncObjntryTable);
		}
		syncObjntryTable.put(sKey, objValueString);
		return theSyncObject;
	}

	/**
	 * If the key already holds a list, the new entries are appended to it. Otherwise the caller's
	 * list itself is stored, so later appends under this key also change that list.
	 */
	public static Map processSyncHashMapEntry(Map theSyncObject, String sKey, List<VPLMIntegSyncHashMapEntry> vLinks) {
		Map<String, Object> syncObjntryTable;
		syncObjntryTable = (Map<String, Object>) theSyncObject.get("StringHashMapKey");
		if (null == syncObjntryTable) {
			syncObjntryTable = new Hashtable<String, Object>();
			theSyncObject.put("StringHashMapKey", syncObjntryTable);
		}
		Object currentVector = syncObjntryTable.get(sKey);
		if (currentVector instanceof List) {
			((List<VPLMIntegSyncHashMapEntry>) currentVector).addAll(vLinks);
		} else
			syncObjntryTable.put(sKey, vLinks);
		return theSyncObject;
	}

	/**
	 * Replaces whatever the key held with the given list.
	 */
	public static Map processSyncHashMapEntryReplace(Map theSyncObject, List<VPLMIntegSyncHashMapEntry> objVect, String sKey) {
		Map<String, List<VPLMIntegSyncHashMapEntry>> syncObjntryTable;
		syncObjntryTable = (Map<String, List<VPLMIntegSyncHashMapEntry>>) theSyncObject.get("StringHashMapKey");
		if (null == syncObjntryTable) {
			syncObjntryTable = new Hashtable<String, List<VPLMIntegSyncHashMapEntry>>();
			theSyncObject.put("StringHashMapKey", syncObjntryTable);
		}
		syncObjntryTable.put(sKey, objVect);
		return theSyncObject;
	}

	/**
	 * Returns null when the table or the key is missing.
	 */
	public static List<VPLMIntegSyncHashMapEntry> getSyncHashMapEntryVectorFromTable(Map theSyncObject, String sKey) {

		Map<String, List<VPLMIntegSyncHashMapEntry>> syncObjntryTable;
		List<VPLMIntegSyncHashMapEntry> objValueVector = null;
		syncObjntryTable = (Map<String, List<VPLMIntegSyncHashMapEntry>>) theSyncObject.get("StringHashMapKey");
		if (null != syncObjntryTable) {
			objValueVector = syncObjntryTable.get(sKey);
		}
		return objValueVector;

	}

	/**
	 * Returns null when the table or the key is missing.
	 */
	public static VPLMIntegSyncHashMapEntry getSyncHashMapEntryObjectFromTable(Map theSyncObject, String sKey) {
		Map<String, VPLMIntegSyncHashMapEntry> syncObjntryTable;
		VPLMIntegSyncHashMapEntry objValueString = null;
		syncObjntryTable = (Map<String, VPLMIntegSyncHashMapEntry>) theSyncObject.get("StringHashMapKey");
		if (null != syncObjntryTable) {
			objValueString = syncObjntryTable.get(sKey);
		}
		return objValueString;
	}

	/**
	 * Stores a string value in the string table of the synchronization object.
	 * 
	 * @param sKey          The key.
	 * @param value         The value.
	 * @param theSyncObject The synchronization object.
	 * @return The synchronization object.
	 */
	public static Map syncBlankValueResultHash(String sKey, String value, Map theSyncObject) {
		// Stores a plain string in the same shared table as the entry helpers.
		Map<String, String> syncObjntryTable;

		syncObjntryTable = (Map<String, String>) theSyncObject.get("StringHashMapKey");
		if (null == syncObjntryTable) {
			syncObjntryTable = new Hashtable<String, String>();
			theSyncObject.put("StringHashMapKey", syncObjntryTable);
		}
		syncObjntryTable.put(sKey, value);
		return theSyncObject;
	}

	public static List<String> getBusinessObjectIds(Context context, List<BusinessObject> lst) throws MatrixException {
		// A null list gives an empty list; elements that are not BusinessObject are skipped, so
		// the result can be shorter than the input.
		if (null == lst)
			return new ArrayList<String>(0);
		List<String> string_idLst = new ArrayList<String>(lst.size());
		Object obj = null;
		String objId = null;
		for (Iterator<?> iterator = lst.iterator(); iterator.hasNext();) {
			obj = iterator.next();
			if (obj instanceof BusinessObject) {
				objId = ((BusinessObject) obj).getObjectId(context);
				string_idLst.add(objId);
			}

		}

		return string_idLst;
	}

	// Tells whether a VPLM controlled object is connected through a navigation rel that is not visible in VPM
	public static boolean isLocalObjectInENG(Context context, BusinessObject bo, Relationship rel) throws MatrixException {
		// Returns false only when both arguments are null. Otherwise the object must be VPLM
		// controlled and the relationship not VPM visible. A null relationship counts as not
		// visible, so a controlled object with no relationship gives true.
		if ((null == bo) && (null == rel))
			return false;

		return MappingUtil.isVPLMControlled(context, bo) && !MatrixUtil.isMatrixNavigationRelVPMVisible(context, rel);

	}

	/**
	 * This method obtain the VPM rel instance related to a given SubComponent rel.
	 *
	 * @param context The user context.
	 * @param rel     The EBOM relation.
	 * @return The related VPM rel instance, null if none.
	 * @throws MatrixException if the operation fails.
	 */
	public static Relationship getMappedVPLMRefInstanceRel(Context context, Relationship rel) throws MatrixException {
		List<?> vplmInstObj = null;
		// isNav1LevelRelOpen records whether this method opened the relationship, so finally
		// closes it only in that case and leaves a relationship opened by the caller open.
		boolean isNav1LevelRelOpen = false;

		try {
			if (!rel.isOpen()) {
				rel.open(context);
				isNav1LevelRelOpen = true;
			}
			VPLMIntegParamObject vplmIntParamObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
			RelationshipType ebomType = rel.getRelationshipType();

			// The rel-mapping relationship for the EBOM relationship's type is followed in the
			// from direction; the first linked instance is returned, and none gives null.
			String bomVPMRelationName = vplmIntParamObj.getRelMappingRelation(context, ebomType.getName(), true);

			vplmInstObj = VPLMxIntegrationUtilities.getRelatedRelIds(context, bomVPMRelationName, rel.getName(), "from");

			if (vplmInstObj.isEmpty())
				return null;

			return new Relationship((String) vplmInstObj.get(0));
		} finally {
			if (isNav1LevelRelOpen)
				rel.close(context);
		}

	}

	/**
	 * Removes an entry from the string table of the synchronization object.
	 * 
	 * @param theSyncObject The synchronization object.
	 * @param sKey          The key.
	 * @return The removed entry, null if none.
	 */
	public static VPLMIntegSyncHashMapEntry removeSyncHashMapEntryObjectFromTable(Map theSyncObject, String sKey) {
		// Returns the removed value, or null when the table or the key is absent.
		Map<String, VPLMIntegSyncHashMapEntry> syncObjntryTable;
		VPLMIntegSyncHashMapEntry objValueString = null;
		syncObjntryTable = (Map<String, VPLMIntegSyncHashMapEntry>) theSyncObject.get("StringHashMapKey");
		if (null != syncObjntryTable)
			objValueString = syncObjntryTable.remove(sKey);
		return objValueString;
	}

}
