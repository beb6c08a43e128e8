/*
 * Turns a synchronization request or input into the list of object ids to synchronize, filling a
 * context map supplied by the caller with options along the way. For request and input types, the
 * owning reference is loaded and its description is parsed into key=value options. getPointedIds
 * then follows the reference's PLMBOMSynchronization connections to the referenced objects,
 * passing each connection's relations on for deletion once they are read. Any other object is
 * returned as its own single id, with options taken from args[2]. setResultMessage separately
 * writes a result string into an object's description attribute.
 */
package com.calnera.vplmintegration.modeler;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class PLMxIntegSyncRequestModeler extends PLMCoreAbstractModeler
{
    protected IPLMSecurityToken getSecurityToken() {
        return PLMxMxIntSecurityToken.token;
    }
    
    public String getModelerPackageName() {
        return "PLMBOMSynchronization";
    }
    
    public String getModelerName() {
        return "PLMBOMSynchronization Modeler";
    }
    
    /**
     * Collects the M1 ids of the objects that the reference's PLMBOMSynchronization connections
     * point to. It returns null, dropping any ids already gathered, in these cases: getConnections
     * throws a modeler exception, the connection array is null, or a connection or relation entry
     * is null. A null result from getConnections or from getRelations throws a MatrixException
     * instead.
     */
    private List<String> getPointedIds(final Context context, final PLMxReferenceEntity reference) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getPointedIds");
        PLMxReferenceEntity syncReq = null;
        final List<String> ids = new ArrayList<String>();
        try {
            VPLMIntegTraceUtil.trace(context, "Calling getConnections...");
            syncReq = (PLMxReferenceEntity)this.getConnections(reference, new String[] { "PLMBOMSynchronization" });
        }
        catch (PLMxModelerException e) {
            e.printStackTrace();
            return null;
        }
        if (syncReq == null) {
            VPLMIntegTraceUtil.trace(context, "ERROR: getConnections returned NULL!");
            throw new MatrixException("ERROR: getConnections returned NULL!");
        }
        final PLMxConnectionEntity[] connections = syncReq.getConnections();
        if (connections == null) {
            return null;
        }
        for (int i = 0; i < connections.length; ++i) {
            final PLMxConnectionEntity connection = connections[i];
            if (connection == null) {
                return null;
            }
            PLMxSemanticRelation currentRelation = null;
            final PLMxSemanticRelation[] semanticRelations = connection.getRelations();
            if (semanticRelations == null) {
                throw new MatrixException("ERROR: getRelations returned NULL!");
            }
            for (int j = 0; j < semanticRelations.length; ++j) {
                currentRelation = semanticRelations[j];
                if (currentRelation == null) {
                    return null;
                }
                if ("Reference".equals(currentRelation.getSemantic())) {
                    final PLMxEntityDef[] paths = currentRelation.getPath();
                    if (paths != null && paths.length > 0) {
                        // Only the last entity of the path is used, so a path of [A, B, C] gives
                        // C's PLM identifier, converted to an M1 id; relations with other
                        // semantics or empty paths add nothing.
                        final String plmId = paths[paths.length - 1].getPLMIdentifier();
                        ids.add(VPMUtil.getM1IDfromReference(context, plmId));
                    }
                }
            }
            // This runs after the inner loop, so every relation of this connection has already
            // been read before being passed for deletion.
            try {
                this.deleteRelationsOnExistingConnection(connection.getPLMIdentifier(), semanticRelations);
            }
            catch (PLMxModelerException e) {
                throw new MatrixException(e);
            }
        }
        VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getPointedIds");
        return ids;
    }
    
    /**
     * Opens the object, overwrites its IRPCNaming.ATTRIB_V_DESCRIPTION attribute with result and
     * updates it; the object is closed even when the write fails.
     */
    public static void setResultMessage(final Context context, final String objectId, final String result) throws MatrixException {
        final BusinessObject object = new BusinessObject(objectId);
        object.open(context, true);
        try {
            final Attribute body = object.getAttributeValues(context, IRPCNaming.ATTRIB_V_DESCRIPTION);
            body.setValue(result);
            final AttributeList list = new AttributeList();
            list.addElement(body);
            object.setAttributes(context, list);
            object.update(context);
        }
        finally {
            object.close(context);
        }
    }
    
    /**
     * args[0] is the selected object's id, and args[2], when present, is an "&"-separated option
     * string. Parsed options go into ctx and overwrite existing keys. The returned list is never
     * empty, because the request branch throws when it finds nothing to synchronize.
     */
    public List<String> getObjectIdsToSynchFromRequestInput(final Context context, final PLMCoreModelerSession modelerSession, final String[] args, final Map ctx) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getObjectIdsToSynchFromRequestInput");
        final List<String> retList = new ArrayList<String>();
        String referenceID = null;
        boolean isWithSyncRequest = false;
        final BusinessObject selectedObject = new BusinessObject(args[0]);
        selectedObject.open(context);
        try {
        // Types such as "VPLMtyp/PLMBOMSyncRequest" or "PLMBOMSyncInput" take this branch. A type
        // that starts with one of these prefixes but contains neither "PLMBOMSyncInput" nor
        // "PLMBOMSyncRequest" leaves referenceID null and ends in the error below.
        if (selectedObject.getTypeName().startsWith("VPLMtyp/PLMBOMSync") || selectedObject.getTypeName().startsWith("PLMBOMSync")) {
            final MQLCommand mql = new MQLCommand();
            if (selectedObject.getTypeName().indexOf("PLMBOMSyncInput") >= 0) {
                // The owner is found through V_Owner. Output rows are dumped with "|", and only
                // the text after the last "|" in the whole result is kept, so with several
                // rows the final id wins.
                mql.executeCommand(context, "expand bus $1 rel $2 to terse select bus $3 dump $4;", new String[] { args[0], "VPLMrel/PLMConnection/V_Owner", "id", "|" });
                final String sResult = mql.getResult();
                // Example: a result of "x|y|R1" gives referenceID "R1", while a result without any
                // "|" is kept whole after trimming.
                referenceID = sResult.substring(sResult.lastIndexOf('|') + 1).trim();
                VPLMIntegTraceUtil.trace(context, "[SYNC REF ID]:" + referenceID);
                isWithSyncRequest = true;
            }
            else if (selectedObject.getTypeName().indexOf("PLMBOMSyncRequest") >= 0) {
                referenceID = selectedObject.getObjectId(context);
                VPLMIntegTraceUtil.trace(context, "[SYNC REF ID]:" + referenceID);
                isWithSyncRequest = true;
            }
            if (referenceID != null && isWithSyncRequest) {
                final PLMxReferenceEntity reference = VPMUtil.loadVPLMReference(context, modelerSession, new BusinessObject(referenceID));
                // Each pair is split at its last '=', so "a=b=c" gives key "a=b" and value
                // "c". Tokens without '=' are ignored, and a repeated key keeps its last value.
                final String description = (String)reference.getAttributes().get("V_description");
                if (description != null) {
                    // Description holds "&"-separated key=value pairs
                    final StringTokenizer tokenizer = new StringTokenizer(description, "&");
                    while (tokenizer.hasMoreElements()) {
                        final String pair = tokenizer.nextToken();
                        final int eqIdx = pair.lastIndexOf('=');
                        if (eqIdx > -1) {
                            ctx.put(pair.substring(0, eqIdx), pair.substring(eqIdx + 1));
                        }
                    }
                }
                final List<String> linkedObjects = this.getPointedIds(context, reference);
                if (linkedObjects != null && !linkedObjects.isEmpty()) {
                    // SYNC_REQ_OID is only recorded when at least one linked id was found.
                    ctx.put("SYNC_REQ_OID", referenceID);
                    retList.addAll(linkedObjects);
                }
            }
            // This also fails when the only id found is the request reference itself, for example
            // a list of just [referenceID].
            if (retList.isEmpty() || (retList.size() == 1 && retList.get(0).equals(referenceID))) {
                final String errorMsg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.FailedToFindObjectToSync");
                final String detailedMsg = SyncReporter.buildErrorReportMessage(context, errorMsg, selectedObject);
                throw new MatrixException(detailedMsg);
            }
            for (int i = 0; i < retList.size(); ++i) {
                VPLMIntegTraceUtil.trace(context, "[ID TO SYNC]:" + retList.get(i));
            }
        }
        else {
            // The selected object is itself the object to synchronize; its options come from
            // args[2] instead of a description, parsed by the same last-'=' rule.
            retList.add(args[0]);
            if (args.length > 2 && args[2] != null) {
                final StringTokenizer tokenizer = new StringTokenizer(args[2], "&");
                while (tokenizer.hasMoreElements()) {
                    final String pair = tokenizer.nextToken();
                    final int eqIdx = pair.lastIndexOf('=');
                    if (eqIdx > -1) {
                        ctx.put(pair.substring(0, eqIdx), pair.substring(eqIdx + 1));
                    }
                }
            }
        }
        }
        finally {
            // Closed in finally, after the error message has already used selectedObject.
            selectedObject.close(context);
        }
        VPLMIntegTraceUtil.trace(context, "PLMxIntegSyncRequestModeler.getObjectIdsToSynchFromRequestInput");
        return retList;
    }
}
