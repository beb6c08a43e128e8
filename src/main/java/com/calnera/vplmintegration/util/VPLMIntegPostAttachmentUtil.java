/*
 * Finds an existing object to attach to a parent during post attachment, then finds existing
 * instance relationships to reuse between attached objects, and clears the V_isVPLMControlled flag
 * on references and instances. existingObjToConnect picks a revision and calls
 * getExistingBOIdToConnect. That method builds a query from the parent type's attribute mapping
 * rules and records each match as parent id to matched id in mapConxData under
 * "OBJS_ATTACHED_BY_POST_ATTACHMENT". getExistingVPMInstanceId and getExistingBOMInstID search
 * only when both ends of the mapping relationship are keys of that map, so attachment must run for
 * parent and child first. Each one lists the relationship ids it reuses in its own mapConxData
 * list, so no instance is handed out twice.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class VPLMIntegPostAttachmentUtil {
    private VPLMIntegPostAttachmentUtil() {
        /* private constructor to hide the implicit public one */
    }

    /**
     *
     * @param ctx                 Context
     * @param strBOType           String
     * @param strBOName           String
     * @param m1Parent             BusinessObject
     * @param paramObj            VPLMIntegParamObject
     * @param isProductionContext boolean
     * @param mapConxData         Map
     * @return String
     * @throws MatrixException Exception
     */
    @SuppressWarnings("unchecked")
    public static String existingObjToConnect(final matrix.db.Context ctx, 
			final String strBOType,
			final String strBOName, 
			final matrix.db.BusinessObject m1Parent,
			final VPLMIntegParamObject paramObj,
			final boolean isProductionContext, 
			final Map mapConxData)
            throws MatrixException {
        // Stays empty when no candidate is found, and callers get "" back.
        String expIdToConnect = "";
        // Auto-name mode cannot rely on the object name, so matching falls to the mapping rules
        // alone.
        boolean isAutoNameSeriesActive = paramObj.isAutoNameSeriesActive(isProductionContext);

        // Name and revision go in empty, so getExistingBOIdToConnect skips the revision filter at
        // its length check.
        final String strBOMoid = "";
        final String rev = "";
        if (isAutoNameSeriesActive) {
            expIdToConnect = getExistingBOIdToConnect(ctx, strBOType, strBOMoid, rev, m1Parent,
                    isProductionContext, mapConxData);
        } else {
            String objects = "";
            String oid = "";

            // Getting the existing BO OIDs from the Matrix side
            final MQLCommand mqlCmd = new MQLCommand();
            // Any revision of type and name is matched, selecting id with "|" as the dump
            // separator, so each result line reads type|name|revision|id.
            final String[] args = { strBOType, strBOName, "*", "id", "|" };
            if (mqlCmd.executeCommand(ctx, "temp query bus $1 $2 $3 select $4 dump $5", args)) {
                // If the command fails, objects stays empty and no query runs, so the method
                // returns "".
                objects = mqlCmd.getResult();
            }

            // Parsing the result, only the first line is used
            final String strSep = "\n";
            if (null != objects && objects.length() > 0) {
                final StringTokenizer st = new StringTokenizer(objects, strSep);
                if (st.hasMoreElements()) {
                    final String line = st.nextToken();
                    final StringTokenizer st2 = new StringTokenizer(line, "|");
                    st2.nextToken(); // type
                    st2.nextToken(); // name
                    st2.nextToken(); // rev
                    oid = st2.nextToken();
                }
                // The major revisions of the first match decide which revision the later query is
                // limited to.
                List<String> connObjs = VPLMIntegRevisionUtil.getAllMajorRevisionsIds(ctx, new BusinessObject(oid));

                String potentialRevision = "";

                // If the latest revision is a production part, use the first available production revision
                if (MatrixUtil.isProductionPart(ctx, connObjs.get(connObjs.size() - 1))) {
                    // Otherwise potentialRevision stays "" and the query takes every revision of
                    // the name.
                    potentialRevision = getFirstAvailableECPartPolicyObjectRevision(ctx, connObjs);
                }

                // The real name is passed here, so a "Name" rule narrows the query to it.
                expIdToConnect = getExistingBOIdToConnect(ctx, strBOType, strBOName, potentialRevision,
                        m1Parent, isProductionContext, mapConxData);
            }
        }

        return expIdToConnect;
    }

    /**
     *
     * @param mlContext           Context
     * @param boIds               List
     * @return String
     * @throws MatrixException Exception
     */
    private static String getFirstAvailableECPartPolicyObjectRevision(final Context mlContext,
            final List<String> boIds) throws MatrixException {
        // If no id is a production part, the loop runs to the end and the last id's revision is
        // returned. For example, [A not production, B production, C production] gives B's
        // revision.
        String objId = "";
        for (final Iterator<String> itr = boIds.iterator(); itr.hasNext();) {
            objId = itr.next();
            if (MatrixUtil.isProductionPart(mlContext, objId)) {
                break;
            }
        }
        final BusinessObject bo = new BusinessObject(objId);
        // The revision is read from the opened object, and the object is closed again right after.
        bo.open(mlContext);
        final String revision = bo.getRevision();
        bo.close(mlContext);
        return revision;
    }

    /**
     * @param ctx                 Context
     * @param strBOType           String
     * @param strBOName           String
     * @param strRev              String
     * @param m1Parent            BusinessObject
     * @param isProductionContext boolean
     * @param mapConxData         Map
     * @return String
     * @throws MatrixException Exception
     */
    @SuppressWarnings("unchecked")
    public static String getExistingBOIdToConnect(final matrix.db.Context ctx,
			final String strBOType,
			final String strBOName, 
			final String strRev,
			final matrix.db.BusinessObject m1Parent,
			final boolean isProductionContext,
			final Map mapConxData)
            throws MatrixException {
        // Returns "" when the parent type has no rules or nothing matches. In that case
        // mapConxData is left untouched.
        String expObjectIdToConnect = "";
        // Each rule is a map whose first key names the value to read from the parent (the handler)
        // and whose value names what to compare on the candidates.
        final List listRules = VPLMIntegParamObject.getPostAttachAttributeMapping(ctx, m1Parent.getTypeName(),
                isProductionContext);
        if (!listRules.isEmpty()) {
            Map<String, String> matchingObjsMap = new HashMap<>();
            // Holds values keyed like "$$Owner$$", looked up when a handler name starts with "$$".
            final Map systemAttributeMap = getSystemAttributeValues(ctx, m1Parent);

            // Build query
            final Query query = new Query();
            // An empty type or revision leaves that query field unset, so it does not filter.
            if (null != strBOType && strBOType.length() > 0) {
                query.setBusinessObjectType(strBOType);
            }
            if (null != strRev && strRev.length() > 0) {
                query.setBusinessObjectRevision(strRev);
            }

            StringBuilder whereExpression = new StringBuilder();

            String queryValue = null;
            String queryAttrib = "";
            Map<?, ?> mapAttribHandlerToMatrix;
            String strIsSystemAttr = "";
            boolean isSystemAttribute = false;
            String concatWhereExpression = "";
            for (int i = 0; i < listRules.size(); i++) {
                mapAttribHandlerToMatrix = (Map<?, ?>) listRules.get(i);
                // Only the first key of each rule map is read.
                queryAttrib = (String) new ArrayList<>(mapAttribHandlerToMatrix.keySet()).get(0); // handler
                strIsSystemAttr = (String) mapAttribHandlerToMatrix.get(queryAttrib); // matrix
                if (queryAttrib.indexOf("$$") == 0) { // Get the handler real value from the system values
                    queryValue = (String) systemAttributeMap.get(queryAttrib);
                } else {
                    // A plain attribute handler is read directly from the parent object.
                    queryValue = m1Parent.getAttributeValues(ctx, queryAttrib, true).getValue();
                }
                if (strIsSystemAttr.indexOf("$$") == 0) {
                    // Strips the leading "$$" and the trailing two characters, so "$$owner$$"
                    // becomes "owner". It is then compared as a basic select instead of
                    // attribute[...].
                    String temp = strIsSystemAttr.substring(2);
                    strIsSystemAttr = temp.substring(0, temp.length() - 2);
                    isSystemAttribute = true;
                }
                if (strIsSystemAttr.equalsIgnoreCase("Name")) {
                    // A Name rule sets the query's name field to strBOName rather than adding a
                    // where clause, so the parent's own value for that rule goes unused.
                    query.setBusinessObjectName(strBOName);
                } else {
                    if (whereExpression.length() > 0) {
                        // Once the builder holds a clause, every later clause is joined with "&&".
                        concatWhereExpression = "&&";
                    }
                    if (isSystemAttribute) {
                        // For a system rule "$$owner$$" whose parent value is o'x, this appends
                        // (owner==CONST'o\'x').
                        whereExpression.append(concatWhereExpression).append('(').append(strIsSystemAttr)
                                .append("==CONST'").append(quoteConstValue(queryValue)).append("')");
                    } else {
                        whereExpression.append(concatWhereExpression).append("(attribute[")
                                .append(strIsSystemAttr).append("]==CONST'")
                                .append(quoteConstValue(queryValue)).append("')");
                    }

                }
                // Reset per rule so a system rule does not make the next rule a basic select too.
                isSystemAttribute = false;
            }

            // Candidates of a VPMReference kind are limited to the best-so-far revision.
            if (VPLMxIntegDictionaryUtilities.isKindOf(ctx, strBOType, IRPCNaming.TYPE_VPMREFERENCE)) {
                if (whereExpression.length() > 0) {
                    concatWhereExpression = "&&";
                }
                whereExpression.append(concatWhereExpression).append("(isbestsofar==true)");
            }
            if (whereExpression.length() > 0) {
                // The whole expression is wrapped in one more pair of parentheses. An empty
                // builder leaves the query with no where clause.
                whereExpression.insert(0, '(');
                whereExpression.append(')');
                query.setWhereExpression(whereExpression.toString());
            }

            BusinessObjectWithSelect selObj = null;
            QueryIterator queryIt = null;
            String selEid = "";
            String selMO = "";
            // The order select becomes the key of matchingObjsMap, using majororder for
            // VPMReference kinds and minororder otherwise. The visibility attribute also differs
            // between the two cases.
            String strMajorOrder = "minororder";
            String strVisAttrib = "";
            boolean isVisible = false;
            if (VPLMxIntegDictionaryUtilities.isKindOf(ctx, strBOType, IRPCNaming.TYPE_VPMREFERENCE)) {
                strMajorOrder = "majororder";
                strVisAttrib = "attribute[" + IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER + "]";
            } else { // DPM
                strVisAttrib = "attribute[isVPMVisible]";
            }
            try {
                final StringList slSelectTable = new StringList();
                slSelectTable.addElement("id");
                slSelectTable.addElement(strMajorOrder);
                slSelectTable.addElement(strVisAttrib);
                queryIt = query.getIterator(ctx, slSelectTable, (short) 0);
                while (null != queryIt && queryIt.hasNext()) {

                    selObj = queryIt.next();
                    if (null != selObj) {
                        selEid = selObj.getSelectData("id");
                        selMO = selObj.getSelectData(strMajorOrder);
                        // Only a value equal to "false", ignoring case, hides the object, so an
                        // empty value counts as visible.
                        isVisible = !selObj.getSelectData(strVisAttrib).equalsIgnoreCase("false");
                        // If we want to add a bus id to the map, we must first ensure that the bus is visible to the user
                        if (isVisible) {
                            // Two matches with the same order value share a key, and the later one
                            // replaces the earlier.
                            matchingObjsMap.put(selMO, selEid);
                        } else{
			                // A single hidden match aborts the whole lookup with an error naming
			                // the translated types of the parent and the match.
			                BusinessObject prodBo = new BusinessObject(selEid);
			                prodBo.open(ctx);
			                String strTypeNameVPLM = SyncReporter.getTranslatedTypeName(ctx, m1Parent);
			                String strTypeNameMatrix = SyncReporter.getTranslatedTypeName(ctx, prodBo);

			                final String[] objNames = { strTypeNameVPLM, strTypeNameMatrix };
			                throw new MatrixException(SyncReporter.getMessage(ctx,
			                		"emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ConnObjectNotVisible", objNames));
			            } 
                    }
                }
            } finally {
                // Runs even when the hidden-object error is thrown, so the query and iterator are
                // always closed.
                query.close(ctx);
                if (null != queryIt) {
                    queryIt.close();
                }
            }
            if (!matchingObjsMap.isEmpty() && matchingObjsMap.size() > 0) {
                expObjectIdToConnect = returnUnConnEarliestRevObjId(ctx, matchingObjsMap, m1Parent);
            }
        }
        // The parent's object id maps to the chosen id. A later call for the same parent replaces
        // the earlier entry, and the map is created on first use.
        if ((null != expObjectIdToConnect) && (expObjectIdToConnect.length() > 0)) {
            Map<String, String> attached = (Map<String, String>) mapConxData
                    .get("OBJS_ATTACHED_BY_POST_ATTACHMENT");
            if (null == attached) {
                attached = new HashMap<>();
            }
            attached.put(m1Parent.getObjectId(ctx), expObjectIdToConnect);
            mapConxData.put("OBJS_ATTACHED_BY_POST_ATTACHMENT", attached);
        }
        return expObjectIdToConnect;
    }

    /**
     * Escapes backslashes and single quotes of a value placed inside a quoted
     * CONST literal of a where expression.
     *
     * @param value String
     * @return String
     */
    private static String quoteConstValue(final String value) {
        if (null == value) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns the id of the object with the earliest revision order.
     * If only one object matches, it is returned.
     * If several objects match, they must all be major revisions of the same object,
     * otherwise an error is raised.
     * 
     * @param ctx        Context
     * @param matchingObjsMap       Map
     * @param m1Parent       BusinessObject
     * @return String
     * @throws MatrixException Exception
     */
    private static String returnUnConnEarliestRevObjId(final Context ctx,
			Map<String, String> matchingObjsMap, final BusinessObject m1Parent)
            throws MatrixException {
        String objectIdToReturn = "";

        // Order values are sorted as text, so with keys "0", "1" and "2" the key "0" comes first.
        final List<String> revisions = new ArrayList<>(matchingObjsMap.keySet());
        Collections.sort(revisions);

        String objId = matchingObjsMap.get(revisions.get(0));
        if (revisions.size() > 1) {
            // Several matches are only accepted when every matched id is among the major revisions
            // of the lowest-sorted match.
            final List<String> connObjs = VPLMIntegRevisionUtil
                    .getAllMajorRevisionsIds(ctx, new BusinessObject(objId));
            int connObjCount = 0;
            // One id missing from that revision list sets the count to 0 and stops the loop. The
            // count ends at 1 only when every id is found.
            for(String rev:revisions){
            	if(!connObjs.contains(matchingObjsMap.get(rev))){
            		connObjCount =0;
            		break;
            	} else {
            		connObjCount = 1;
            	}
            }

            // Matching objects that are not revisions of the same object => error
            if (0 == connObjCount) {
                final String sMessage = SyncReporter.getMessage(ctx, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Error.MultiPleResults", m1Parent.getTypeName(), m1Parent.getName(),
                        m1Parent.getRevision());
                throw new MatrixException(SyncReporter.buildErrorReportMessage(ctx, sMessage, m1Parent));
            } else {
                // Returns the id under the lowest sorted key, which is the same id as objId.
                objectIdToReturn = findEarliestUnConnectedRev(matchingObjsMap);
            }
        } else {
            objectIdToReturn = objId;
        }

        return objectIdToReturn;
    }

    /**
     * Return the object id mapped to the lowest sorted revision order
     * 
     * @param matchingObjsMap       Map
     * @return String
     */
    private static String findEarliestUnConnectedRev(final Map<String, String> matchingObjsMap) {
        final List<String> sortedKeys = new ArrayList<>(matchingObjsMap.keySet());
        String objId = "";
        Collections.sort(sortedKeys);
        // The loop breaks after one step, so only the lowest sorted key's id is taken. An empty
        // map returns "".
        for (Iterator<String> itr = sortedKeys.iterator(); itr.hasNext();) {
            objId = matchingObjsMap.get(itr.next());
            break;
        }
        return objId;
    }

    /**
     * Get system attributes value
     *
     * @param ctx                   Context
     * @param m1BO                  BusinessObject
     * @return Map
     * @throws MatrixException      Exception
     */
    private static Map<String, String> getSystemAttributeValues(final matrix.db.Context ctx,
			final matrix.db.BusinessObject m1BO)
            throws MatrixException {

        // Modified and originated strings are parsed with this context date format, so they can be
        // compared as epoch seconds.
        final SimpleDateFormat sdf = DateFormatUtil.initDateFormat(ctx);

        final Map<String, String> sysAttribValue = new HashMap<>();
        // Keys keep the "$$...$$" form because rule handler names are looked up in this map
        // verbatim.
        sysAttribValue.put("$$Owner$$", m1BO.getOwner(ctx).getName());
        String str = null;

        // VPLM types keep their description in the V_description attribute, while other types use
        // the basic description.
        if (IRPCNaming.isVPLMType(ctx, m1BO.getTypeName())) {
            str = m1BO.getAttributeValues(ctx, IRPCNaming.ATTRIB_V_DESCRIPTION).getValue();
        } else {
            str = m1BO.getDescription(ctx);
        }
        sysAttribValue.put("$$Description$$", str);

        sysAttribValue.put("$$Name$$", m1BO.getName());
        sysAttribValue.put("$$Modified$$", parseDateFormat(m1BO.getModified(ctx), sdf));
        sysAttribValue.put("$$Originated$$", parseDateFormat(m1BO.getCreated(ctx), sdf));
        sysAttribValue.put("$$Vault$$", m1BO.getVault());
        sysAttribValue.put("$$Policy$$", m1BO.getPolicy(ctx).getName());
        sysAttribValue.put("$$Revision$$", m1BO.getRevision());
        // Organization and project are read through an MQL print select. A failed read throws
        // rather than storing an empty value.
        sysAttribValue.put("$$Organization$$", mqlGetSingleBasicAttribute(ctx, m1BO,
                "organization"));
        sysAttribValue.put("$$Project$$",
                mqlGetSingleBasicAttribute(ctx, m1BO, "project"));
        sysAttribValue.put("$$ObjectId$$", m1BO.getObjectId(ctx));
        sysAttribValue.put("$$Type$$", m1BO.getTypeName());
        return sysAttribValue;

    }

    /**
     * Get system attributes value from MQL
     * 
     * @param context       Context
     * @param m1BO          BusinessObject
     * @param strAttribute  String
     * @return String
     * @throws MatrixException Exception
     */
    private static String mqlGetSingleBasicAttribute(matrix.db.Context context,
			matrix.db.BusinessObject m1BO,
			String strAttribute)
            throws MatrixException {
        final MQLCommand mqlCmd = new MQLCommand();
        // Reads a basic property through a basic select. Failure throws
        // GetSystemValueFailed instead of returning empty.
        if (mqlCmd.executeCommand(context, "print bus $1 select $2 dump;",
                new String[] { m1BO.getObjectId(context), strAttribute })) {
            // Every newline is removed, so a value that spans several lines comes back as one
            // string.
            return (mqlCmd.getResult()).replaceAll("\n", "");
        } else {
            String sMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed", strAttribute);

            throw new MatrixException(SyncReporter.buildErrorReportMessage(context, sMessage, m1BO));
        }
    }

    /**
     * 
     * @param str                   String
     * @param sdf                   SimpleDateFormat
     * @return String
     */
    private static String parseDateFormat(final String str, final SimpleDateFormat sdf) {
        String strtmp;
        try {
            Date d = sdf.parse(str);
            if (d == null) {
                strtmp = str;
            } else {
                // Milliseconds are divided down to whole seconds, so 5250 ms gives "5".
                strtmp = Long.toString(d.getTime() / 1000);
            }
        } catch (final ParseException e) {
            // Text that cannot be parsed is returned unchanged, so the where clause compares the
            // raw string.
            strtmp = str;
            e.printStackTrace();
        }
        return strtmp;
    }

    // ----------------------------------------------------------------------------------------------
    // Methods to update Specific CATIA Control Attributes
    // ----------------------------------------------------------------------------------------------

    /**
     * @param ctx                    Context
     * @param extensionEntity        PLMxReferenceEntity
     * @param matrixInstanceRelation BusinessObject
     * @throws MatrixException          Exception
     * @throws PLMxModelerException     Exception
     */
    public static void updateRefAndInstVPMControlValue(final Context ctx,
							final PLMxReferenceEntity extensionEntity,
							final BusinessObject matrixInstanceRelation)
            throws MatrixException,PLMxModelerException {

        // A null relation makes the call a no-op, and the entity is left unchanged too.
        if (null != matrixInstanceRelation) {

            matrixInstanceRelation.open(ctx);
            String valForVPMControlAttMatrix = (String) matrixInstanceRelation
                    .getAttributeValues(ctx, IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED).getValue();
            // Only update when the value on the matrix side is not already false
            if (!(Boolean.FALSE.toString()).equalsIgnoreCase(valForVPMControlAttMatrix)) {

                // The entity is updated before the database attribute. If this call throws, the
                // attribute keeps its old value.
                extensionEntity.updateAttribute("V_isVPLMControlled", Boolean.FALSE.toString());

                final AttributeType atType = new AttributeType(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);
                final Attribute att = new Attribute(atType, Boolean.FALSE.toString());
                final AttributeList attList = new AttributeList();
                attList.addElement(att);
                matrixInstanceRelation.setAttributeValues(ctx, attList);
                // setAttributeValues is followed by update so the new value is written.
                matrixInstanceRelation.update(ctx);
            }
        }
    }

    /**
     * @param ctx                     Context
     * @param fmtPathXML              VPLMIntegParamObject
     * @param m1MappingRelationShip   Relationship
     * @param relToAvoid              PLMxReferenceEntity
     * @param mapConxData             Map
     * @param isProductionContext     boolean
     * @return String
     * @throws MatrixException               Exception
     */
    @SuppressWarnings("unchecked")
    public static String getExistingVPMInstanceId(final matrix.db.Context ctx,
			final VPLMIntegParamObject fmtPathXML,
			final matrix.db.Relationship m1MappingRelationShip, 
			final PLMxReferenceEntity relToAvoid,
			final Map mapConxData,
			final boolean isProductionContext)
            throws MatrixException {
        String instanceId = "";

        // Without a mapping relationship there is nothing to compare, so "" is returned with no
        // map changes.
        if (m1MappingRelationShip == null) {
            return instanceId;
        }

        final Map attachedObjs = (HashMap<String, String>) mapConxData
                .get("OBJS_ATTACHED_BY_POST_ATTACHMENT");
        // Relationship ids already reused in this run. A new list is stored back only when a match
        // is found.
        List<String> attachedViaThisNightlyRun = (List<String>) mapConxData
                .get("VPM_RELS_ATTACHED_BY_POST_ATTACHMENT");

        if (null == attachedViaThisNightlyRun) {
            attachedViaThisNightlyRun = new ArrayList<>();
        }
        BusinessObject m1Parent = null;
        BusinessObject m1Child = null;
        // Remembers whether the relationship was already open, so it is closed below only if this
        // method opened it.
        final boolean wasOpen = m1MappingRelationShip.isOpen();
        m1MappingRelationShip.open(ctx);
        m1Parent = m1MappingRelationShip.getFrom();
        m1Child = m1MappingRelationShip.getTo();

        if (null != attachedObjs) {
            final List<String> oids = new ArrayList<>(attachedObjs.keySet());
            // Both ends of the mapping relationship must have been post-attached before any
            // instance is searched for.
            if (oids.contains(m1Parent.getObjectId(ctx)) && oids.contains(m1Child.getObjectId(ctx))) {
                // Get the VPM object of the entity and its type
                String vpmId = VPMUtil.getM1IDfromEntity(ctx, relToAvoid);
                m1Parent = new BusinessObject(vpmId);
                m1Parent.open(ctx);
                final String m1ParentType = m1Parent.getTypeName();
                m1Parent.close(ctx);
                m1Parent = null;

                final String strNavRel = fmtPathXML.getNavigationRelation(ctx, m1ParentType);
                String relatedRelIds = null;
                // We try to get the possible instance based on the relation
                relatedRelIds = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(ctx, vpmId,
                        strNavRel, "from", null, null, null);

                // Each line reads type|name|revision|childId|relId. The last two fields are the
                // child and the instance relationship.
                final StringTokenizer st = new StringTokenizer(relatedRelIds, "\n");
                while (st.hasMoreTokens()) {
                    final String line = st.nextToken();
                    final StringTokenizer st2 = new StringTokenizer(line, "|");
                    st2.nextToken(); // type
                    st2.nextToken(); // name
                    st2.nextToken(); // revision
                    final String childId = st2.nextToken(); // id for the child
                    final String oid = st2.nextToken(); // id for rel
                    final Relationship instance = new Relationship(oid);
                    // Ignore navigation relations that are not visible in the BOM
                    if (VPMUtil.isVPLMNavigationRelVisibleInBOM(ctx, instance)) {
                        // We look for an instance that is not connected to a PRC
                        final List<String> lPRCIds = VPLMxIntegrationUtilities.getRelatedRelIds(ctx,
                                fmtPathXML.getRelMappingRelation(ctx, m1MappingRelationShip.getTypeName(),
                                        isProductionContext),
                                oid, "to");
                        // The instance child must be the object previously attached to the mapped child
                        if (null != attachedObjs) {
                            final String mappedId = (String) attachedObjs.get(m1Child.getObjectId(ctx));
                            if (null != mappedId) {
                                // An instance is reused only when it has no related mapping
                                // relationship, its child is the object attached for the mapped
                                // child, and it has not been reused earlier in this run. For
                                // example, if child C was attached to V, only an instance whose
                                // child is V qualifies.
                                if (lPRCIds.isEmpty() && mappedId.equals(childId)
                                        && !attachedViaThisNightlyRun.contains(oid)) {
                                    instanceId = oid;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!wasOpen) {
            m1MappingRelationShip.close(ctx);
        }
        if (!instanceId.isEmpty()) {
            // Recording the id keeps a second mapping relationship from claiming the same
            // instance.
            attachedViaThisNightlyRun.add(instanceId);
            mapConxData.put("VPM_RELS_ATTACHED_BY_POST_ATTACHMENT", attachedViaThisNightlyRun);
        }
        return instanceId;
    }

    /**
     * @param ctx                    Context
     * @param fmtPathXML             VPLMIntegParamObject
     * @param m1MappingRelationShip  Relationship
     * @param m1MEParent             BusinessObject
     * @param mapConxData            Map
     * @param isProductionContext    boolean
     * @return String
     * @throws MatrixException              Exception
     */
    @SuppressWarnings("unchecked")
    public static String getExistingBOMInstID(final matrix.db.Context ctx,
								final VPLMIntegParamObject fmtPathXML,
								final matrix.db.Relationship m1MappingRelationShip,
								final matrix.db.BusinessObject m1MEParent,
								final Map mapConxData,
								final boolean isProductionContext)
            throws MatrixException {
        // Works like getExistingVPMInstanceId but on the BOM side. It takes m1MEParent as the
        // parent, follows related relationships in the "from" direction and keeps its own list
        // under "BOM_RELS_ATTACHED_BY_POST_ATTACHMENT".
        String instanceId = "";
        final Map attachedObjs = (HashMap<String, String>) mapConxData
                .get("OBJS_ATTACHED_BY_POST_ATTACHMENT");
        List<String> attachedViaThisNightlyRun = (List<String>) mapConxData
                .get("BOM_RELS_ATTACHED_BY_POST_ATTACHMENT");
        if (null == attachedViaThisNightlyRun) {
            attachedViaThisNightlyRun = new ArrayList<>();
        }
        BusinessObject m1Parent = null;
        BusinessObject m1Child = null;
        m1MappingRelationShip.open(ctx);
        m1Parent = m1MappingRelationShip.getFrom();
        m1Child = m1MappingRelationShip.getTo();
        if (null != attachedObjs) {
            final List<String> oids = new ArrayList<>(attachedObjs.keySet());
            if (oids.contains(m1Parent.getObjectId(ctx)) && oids.contains(m1Child.getObjectId(ctx))) {
                final String strENONavRel = fmtPathXML.getNavigationRelation(ctx, m1MEParent.getTypeName());
                String firstLevelChildAndRelIds = null;
                firstLevelChildAndRelIds = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(ctx,
                        m1MEParent.getObjectId(ctx), strENONavRel, "from", null, null, null);
                final StringTokenizer st = new StringTokenizer(firstLevelChildAndRelIds, "\n");
                while (st.hasMoreTokens()) {
                    final String line = st.nextToken();
                    final StringTokenizer st2 = new StringTokenizer(line, "|");
                    st2.nextToken(); // type
                    st2.nextToken(); // name
                    st2.nextToken(); // revision
                    final String childId = st2.nextToken(); // id for the child
                    final String oid = st2.nextToken(); // id for rel
                    final Relationship instance = new Relationship(oid);
                    // Only navigation relationships visible on the VPM side are considered.
                    if (MatrixUtil.isMatrixNavigationRelVPMVisible(ctx, instance)) {
                        final List lPRCIds = VPLMxIntegrationUtilities.getRelatedRelIds(ctx,
                                fmtPathXML.getRelMappingRelation(ctx, m1MappingRelationShip.getTypeName(),
										isProductionContext),
                                oid, "from");
                        if (null != attachedObjs) {
                            final String mappedId = (String) attachedObjs.get(m1Child.getObjectId(ctx));
                            if (null != mappedId) {
                                if (lPRCIds.isEmpty() && mappedId.equals(childId)
                                        && !attachedViaThisNightlyRun.contains(oid)) {

                                    instanceId = oid;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Closed here however the relationship was open when the method was called.
        m1MappingRelationShip.close(ctx);
        if (!instanceId.isEmpty()) {
            attachedViaThisNightlyRun.add(instanceId);
            mapConxData.put("BOM_RELS_ATTACHED_BY_POST_ATTACHMENT", attachedViaThisNightlyRun);
        }
        return instanceId;
    }

    /**
     * @param ctx                     Context
     * @param listPLMxRefInstanceEnty List
     */
    public static void transferControlOfInstances(final matrix.db.Context ctx,
										final List<PLMxRefInstanceEntity> listPLMxRefInstanceEnty) {
        String vpmId = "";
        Relationship instance = null;
        // A failure on one entity is printed and the loop goes on to the next entity.
        for (final PLMxRefInstanceEntity currentEntity : listPLMxRefInstanceEnty) {
            try {
                vpmId = VPMUtil.getM1IDfromEntity(ctx, currentEntity);
                instance = new Relationship(vpmId);
                instance.open(ctx);
                final String instanceVPMControlAtt = (String) instance.getAttributeValues(ctx,
                        IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED).getValue();
                // Entity and relationship are only changed when the relationship's flag is not
                // already false.
                if (!(Boolean.FALSE.toString()).equalsIgnoreCase(instanceVPMControlAtt)) {
                    currentEntity.updateAttribute("V_isVPLMControlled",
                            Boolean.FALSE.toString());

                    final AttributeType atType = new AttributeType(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED);
                    final Attribute att = new Attribute(atType, Boolean.FALSE.toString());
                    final AttributeList attList = new AttributeList();
                    attList.addElement(att);
                    instance.setAttributeValues(ctx, attList);
                    instance.update(ctx);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                if (null != instance) {
                    try {
                        instance.close(ctx);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared so the next iteration does not close this relationship again if its own
                // lookup fails.
                instance = null;
            }
        }
    }

}
