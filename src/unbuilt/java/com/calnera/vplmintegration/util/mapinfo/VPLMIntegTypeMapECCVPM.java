/*
 * Gives the relationship, type and policy for a target, either fixed in the map string or chosen
 * by a JPO at lookup time. The constructor parses one of the two forms. When a JPO is configured
 * and the id is non-empty, getTypeRelationshipAndPolicyInfo calls it and caches the returned type
 * and policy in the fields for later calls.
 */
package com.calnera.vplmintegration.util.mapinfo;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class VPLMIntegTypeMapECCVPM extends VPLMIntegTypeMapInfo {

    public VPLMIntegTypeMapECCVPM(String map) {
        super(map);

        if ((_toString.indexOf("[JPO") != -1)) // JPO to get the type:
                                               // "relationshipName,[JPO:jpoName,methodName]"
        {
            _isJPO = true;
            // Splitting on ':' gives "relationshipName,[JPO" and "jpoName,methodName]"; the
            // relationship is the text before the first comma, and the method name loses its
            // trailing ']'. For example "Rel,[JPO:prog,method]" gives relationship Rel, JPO prog
            // and method method.
            StringTokenizer startTokenizer = new StringTokenizer(_toString, ":");
            while (startTokenizer.hasMoreTokens()) {
                // Relationship name
                String stringTemp = startTokenizer.nextToken();
                _relationshipName = stringTemp.substring(0, stringTemp.indexOf(','));
                // JPO name and method name
                stringTemp = startTokenizer.nextToken();
                StringTokenizer mainTokenizer = new StringTokenizer(stringTemp, ",");
                while (mainTokenizer.hasMoreTokens()) {
                    _jpoName = mainTokenizer.nextToken();
                    _methodName = mainTokenizer.nextToken();
                    _methodName = _methodName.substring(0, _methodName.length() - 1);
                }
            }
        } else // No JPO: "relationshipName,typeName,policyName"
        {
            // Without a JPO, the map string is read in comma-separated triples, and a later triple
            // overwrites an earlier one; a token count that is not a multiple of three throws
            // NoSuchElementException.
            StringTokenizer tokenizer = new StringTokenizer(map, ",");

            while (tokenizer.hasMoreTokens()) {
                _relationshipName = tokenizer.nextToken();
                _typeName = tokenizer.nextToken();
                _policyName = tokenizer.nextToken();
            }
        }
    }

    @Override
    public String getRelationshipName() {
        return _relationshipName;
    }

    @Override
    public Map<String, String> getTypeRelationshipAndPolicyInfo(Context context, String sObjectRevisionId)
            throws MatrixException {
        Map<String, String> mapTypeInfo = null;
        // The JPO receives a packed map holding only OBJECT_ID, and packing errors are wrapped in
        // MatrixException.
        if (_isJPO && (null != sObjectRevisionId) && !sObjectRevisionId.isEmpty()) {
            Map<String, String> programMap = new Hashtable<String, String>();
            String[] arrJPOArgs = null;
            programMap.put("OBJECT_ID", sObjectRevisionId);
            try {
                arrJPOArgs = JPO.packArgs(programMap);
            } catch (Exception e) {
                throw new MatrixException(e);
            }

            mapTypeInfo = (Map<String, String>) JPO.invoke(context, _jpoName, null, _methodName, arrJPOArgs,
                    Hashtable.class);

            // The JPO result replaces the stored type and policy, so later calls without an id
            // reuse them. A result lacking TYPE_NAME or POLICY_NAME keeps the previous value.
            if (mapTypeInfo != null) {
                if (mapTypeInfo.get("TYPE_NAME") != null) {
                    _typeName = mapTypeInfo.get("TYPE_NAME");
                }
                if (mapTypeInfo.get("POLICY_NAME") != null) {
                    _policyName = mapTypeInfo.get("POLICY_NAME");
                }
            }
        }
        // Whatever the JPO returned, including other keys, is kept and completed with the stored
        // names; RELATIONSHIP_NAME is put unconditionally, so it must be non-null for the
        // Hashtable.
        if (mapTypeInfo == null) {
            mapTypeInfo = new Hashtable<String, String>();
        }
        if (_typeName != null) {
            mapTypeInfo.put("TYPE_NAME", _typeName);
        }
        if (_policyName != null) {
            mapTypeInfo.put("POLICY_NAME", _policyName);
        }
        mapTypeInfo.put("RELATIONSHIP_NAME", _relationshipName);
        return mapTypeInfo;
    }

}
