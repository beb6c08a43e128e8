/*
 * Parses a fixed relationship, type and policy from the inherited _toString and hands them back
 * unchanged on each lookup.
 */
package com.calnera.vplmintegration.util.mapinfo;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMIntegTypeMap extends VPLMIntegTypeMapInfo {

	public VPLMIntegTypeMap(String map) {
		super(map);
		// the string can be one of three
		// type
		// relationship,type
		// relationship,type,policy
		StringTokenizer tokenizer = new StringTokenizer(_toString, ",");

		// One token gives a type with an empty relationship, two give relationship and type, and
		// three add a policy; any other count assigns none of the fields here.
		if (tokenizer.countTokens() == 1) {
			_typeName = tokenizer.nextToken();
			_relationshipName = "";
		} else
			if (tokenizer.countTokens() == 2) {
				_relationshipName = tokenizer.nextToken();
				_typeName = tokenizer.nextToken();
			} else
				if (tokenizer.countTokens() == 3) {
					_relationshipName = tokenizer.nextToken();
					_typeName = tokenizer.nextToken();
					_policyName = tokenizer.nextToken();
				}
	}

	@Override
	public String getRelationshipName() {
		return _relationshipName;
	}

	@Override
	public Map<String,String> getTypeRelationshipAndPolicyInfo(
			Context context, String objectId) throws MatrixException {
			// context and objectId are not used, and the put throws NullPointerException if any of
			// the three names is null, including a policy left unset by the one- and two-token
			// forms.
			Map<String,String> typeInfo = new Hashtable<String,String>();
			typeInfo.put("TYPE_NAME",_typeName);
			typeInfo.put("POLICY_NAME", _policyName);
			typeInfo.put("RELATIONSHIP_NAME", _relationshipName);
		
		return typeInfo;
	}
}
