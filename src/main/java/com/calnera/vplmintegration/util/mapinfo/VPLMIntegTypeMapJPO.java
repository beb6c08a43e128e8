/*
 * Resolves the type and policy for a relationship by calling a configured JPO method with the
 * business object's id and merging its answer with stored defaults. The constructor only extracts
 * the relationship, JPO name and method name. Every lookup calls the JPO and writes the returned
 * type, policy, release phase and change control into the inherited fields, so these persist
 * across calls.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class VPLMIntegTypeMapJPO extends VPLMIntegTypeMapInfo
{
	/**
	 * Constructor
	 * @param toString	: relationshipName,...:JPOName,MethodName plus one closing character
	 */
	public VPLMIntegTypeMapJPO(String toString)
	{
		super(toString);
		// For example, "Rel,x:MyJpo,getInfo]" gives relationship "Rel", JPO "MyJpo" and method
		// "getInfo" after the last character is dropped.
		StringTokenizer stok = new StringTokenizer( _toString, ":" );

		while( stok.hasMoreTokens() )
		{
			String entries = stok.nextToken();
			_relationshipName = entries.substring(0,entries.indexOf(','));

			String mNames = stok.nextToken();
			StringTokenizer stokJPOs = new StringTokenizer(mNames, ",");
			while (stokJPOs.hasMoreTokens())
			{
				_jpoName = stokJPOs.nextToken();

				_methodName = stokJPOs.nextToken();
				_methodName = _methodName.substring(0,_methodName.length()-1);
			}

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
		Map<String,String> map = new Hashtable<String,String>(1);
		String[] arg = null;

		// Build the Map; a Hashtable cannot hold a null value, so no id is passed without an object
		if (busObject != null)
			map.put("OBJECT_ID", busObject.getIdForADK());

		// Call the JPO
		try 
		{
			arg = JPO.packArgs(map);
		}
		catch (Exception ex) 
		{
			throw new VPLMIntegException(ex);
		}

		//get all attributes from JPO
		Map<String, String> kmap = null;
		try {
			// The JPO is invoked even without a business object, and in that case it receives an
			// empty argument map.
			kmap = (Map<String, String>) (JPO.invoke(context,_jpoName, null, _methodName, arg, Hashtable.class));
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
		
		if (kmap!= null)
		{
			//assign Variables
			_typeName = kmap.get("TYPE_NAME");
			_policyName = kmap.get("POLICY_NAME");
			if (null != kmap.get("RELEASE_PHASE") && !kmap.get("RELEASE_PHASE").isEmpty())
				_releasePhaseAtt = kmap.get("RELEASE_PHASE");
			if (null != kmap.get("Change Controlled") && !kmap.get("Change Controlled").isEmpty())
				_changeControlledAtt = kmap.get("Change Controlled");

			//reassign to map
			if (_typeName != null)
				kmap.put("TYPE_NAME",_typeName);
			if (_policyName != null)
				kmap.put("POLICY_NAME",_policyName);
			kmap.put("Change Controlled", _changeControlledAtt);
			kmap.put("RELEASE_PHASE", _releasePhaseAtt);
		}
		else
			kmap = new Hashtable<String,String>(1);

		// When the JPO returns nothing, the result holds only this key.
		kmap.put("RELATIONSHIP_NAME", _relationshipName);
		return kmap;
	}

}
