package com.calnera.vplmintegration.util.mapinfo;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

/**
 * A type map whose type and policy names come from a JPO method called for each object. Only the
 * relationship name and the JPO and method names are read from the map string.
 */
public class VPLMIntegTypeMapJPO extends VPLMIntegTypeMapInfo {

    /**
     * Default Constructor
     * 
     * @param buffer The string representing the type map with information on JPO to use to compute the PLM Type.
     */
    public VPLMIntegTypeMapJPO(String buffer) {
        super(buffer);

        /*
         * *************************************************************************
         * Sections are separated by ':'. The relationship name is the part of a section before its first ','.
         * The next section holds jpoName,methodName; the last character of the method name is dropped.
         * *************************************************************************
         */

        StringTokenizer tokenizer = new StringTokenizer(_toString, ":");
        String token;
        // Sections must come in pairs, or the second nextToken throws. With several pairs, each
        // pass overwrites the fields, so only the last pair is kept.
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            // Each relationship section must contain ','. Otherwise indexOf returns -1 and
            // substring throws.
            _relationshipName = token.substring(0, token.indexOf(','));
            token = tokenizer.nextToken();

            StringTokenizer jpoTokenizer = new StringTokenizer(token, ",");
            while (jpoTokenizer.hasMoreTokens()) {
                _jpoName = jpoTokenizer.nextToken();
                _methodName = jpoTokenizer.nextToken();
                // Example: "R,a:J,mX" gives relationship "R", JPO "J" and method "m".
                _methodName = _methodName.substring(0, _methodName.length() - 1);
            }
        }
    }

    @Override
    public String getRelationshipName() {
        return _relationshipName;
    }

    /*
     * Compute the Type Name, Policy and Relationship that an object must belong depending of its characteristics (Name, Family, PLM Type, PLM
     * Revision Index, VPM extension, ...).
     * (non-Javadoc)
     * @see
     * com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapInfo#getTypeRelationshipAndPolicyInfo(matrix.db.Context, java.lang.String)
     */
    @Override
    public Map<String, String> getTypeRelationshipAndPolicyInfo(Context context, String sInstanceId) throws MatrixException {
        Map<String, String> result = null;

        Map<String, String> argsMap = new Hashtable<String, String>();
        String[] packedArgs = null;
        argsMap.put("OBJECT_ID", sInstanceId);
        try {
            // packArgs declares a generic Exception. Wrapping it keeps this method's throws clause
            // to MatrixException.
            packedArgs = JPO.packArgs(argsMap);
        } catch (Exception e) {
            throw new MatrixException(e);
        }

        result = (Map<String, String>)JPO.invoke(context, _jpoName, null, _methodName, packedArgs, Hashtable.class);

        if (result != null) {
            // These fields hold the values of the latest call only. A missing key sets them to
            // null.
            _typeName = result.get("TYPE_NAME");
            _policyName = result.get("POLICY_NAME");

        } else {
            // With no JPO result the map carries only the relationship name. If that name is null,
            // Hashtable.put throws.
            result = new Hashtable<String, String>();
        }
        // The map returned by the JPO is written to here, so it must accept put.
        result.put("RELATIONSHIP_NAME", _relationshipName);

        return result;
    }
}
