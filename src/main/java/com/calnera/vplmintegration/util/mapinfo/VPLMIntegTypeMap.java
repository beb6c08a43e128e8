/*
 * Parses a comma-separated mapping string into fixed type, relationship and policy names and
 * returns them as a five-key map without using the context or business object. The constructor
 * fills the inherited fields once, and each lookup copies them into a new Hashtable.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;

public class VPLMIntegTypeMap extends VPLMIntegTypeMapInfo
{
	/**
	 * Constructor
	 * @param toString	: Type, or relationship,Type, or relationship,Type,Policy
	 */
	public VPLMIntegTypeMap(String toString)
	{
		super(toString);
		
		StringTokenizer toks = new StringTokenizer( _toString, "," );
		
		// One token is a bare type with no relationship, two are relationship then type, and three
		// add a policy. Any other count leaves the inherited defaults in place, so "A,B,C,D" sets
		// none of the three names.
		if (toks.countTokens() == 1)
		{
			_typeName = toks.nextToken();
			_relationshipName = "";
		}
		else if (toks.countTokens() == 2)
		{
			_relationshipName = toks.nextToken();			
			_typeName = toks.nextToken();
		}
		else if (toks.countTokens() == 3)
		{
			_relationshipName = toks.nextToken();			
			_typeName = toks.nextToken();
			_policyName = toks.nextToken();
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapInfo#getRelationshipName()
	 */
	public String getRelationshipName() 
	{
		return _relationshipName;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapInfo#getTypeRelationshipAndPolicyInfo(matrix.db.Context, VPLMBusObject)
	 */
	public Map<String,String> getTypeRelationshipAndPolicyInfo(Context context, VPLMBusObject busObject) throws VPLMIntegException 
	{
		// Each value here starts non-null in the base class and is only ever set from a token,
		// which matters because a Hashtable rejects null values.
		Map<String,String> kmap = new Hashtable<String,String>(3);
		kmap.put("TYPE_NAME",_typeName);
		kmap.put("POLICY_NAME",_policyName);
		kmap.put("RELATIONSHIP_NAME", _relationshipName);
		kmap.put("RELEASE_PHASE", _releasePhaseAtt);
		kmap.put("Change Controlled", _changeControlledAtt);
		
		return kmap;
	}

}
