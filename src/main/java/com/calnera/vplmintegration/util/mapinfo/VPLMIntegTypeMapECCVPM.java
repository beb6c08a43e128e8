/*
 * Builds the type, relationship and policy mapping either from a fixed comma list or from a named
 * JPO method called for each business object. The constructor chooses the form by looking for
 * "[JPO" and fills the inherited fields. The lookup then returns those fields, after first letting
 * the JPO result overwrite them when there is one. Because JPO results are written back to the
 * fields, the instance keeps state between calls, and a later call without a business object
 * returns whatever the last JPO call stored.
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

public class VPLMIntegTypeMapECCVPM extends VPLMIntegTypeMapInfo
{
	/**
	 * Constructor
	 * @param toString	: relationship,Type,Policy[,ReleasePhase[,Change Controlled]]
	 *                    or a "[JPO" entry of the form relationship,...:JPOName,MethodName plus one closing character
	 */
	public VPLMIntegTypeMapECCVPM(String toString)
	{
		super(toString);
		StringTokenizer stok;
		if (_toString.indexOf("[JPO")!=-1)
		{
			_isJPO = true;
			// Splitting on ':' separates the relationship part from the JPO part. For example,
			// "Rel,[JPO:MyJpo,getInfo]" yields relationship "Rel", JPO "MyJpo" and method
			// "getInfo" once the last character is cut. A missing ':' or comma makes the tokenizer
			// or substring throw.
			stok = new StringTokenizer(_toString, ":");
			while (stok.hasMoreTokens())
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
		else
		{
			// Relationship, type and policy must all be present, or nextToken throws. Release
			// phase and change control are optional and otherwise keep the base defaults
			// "Development" and "False".
			stok = new StringTokenizer(toString, ",");
			while (stok.hasMoreTokens())
			{
				_relationshipName = stok.nextToken();
				_typeName = stok.nextToken();
				_policyName = stok.nextToken();
				if (stok.hasMoreTokens())
					_releasePhaseAtt = stok.nextToken();
				if (stok.hasMoreTokens())
					_changeControlledAtt = stok.nextToken();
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
		Map<String,String> kmap = null;
		// Without a business object no JPO is called, and the stored field values are returned as
		// they are.
		if (_isJPO && (null != busObject))
		{
			Map<String,String> map = new Hashtable<String,String>(1);
			String[] arg = null;

			// Build the Map
			map.put("OBJECT_ID", busObject.getIdForADK());

			try 
			{
				arg = JPO.packArgs(map);
			} 
			catch (Exception ex) 
			{
				throw new VPLMIntegException(ex);
			}

			//Map of ECC::Attributes
			try {
				kmap = (Map<String, String>) (JPO.invoke(context, _jpoName, null, _methodName, arg, Hashtable.class));
			} catch (MatrixException ex) {
				throw new VPLMIntegException(ex);
			}

			// Type and policy are taken as returned when present, while release phase and change control
			// replace the current value only when non-empty. These writes persist in the fields
			// for later calls.
			if (kmap!=null)
			{
				//assign Variables
				if (null != kmap.get("TYPE_NAME"))
					_typeName = kmap.get("TYPE_NAME");
				if (null != kmap.get("POLICY_NAME"))
					_policyName = kmap.get("POLICY_NAME");
				if (null != kmap.get("RELEASE_PHASE") && !kmap.get("RELEASE_PHASE").isEmpty())
					_releasePhaseAtt = kmap.get("RELEASE_PHASE");
				if (null != kmap.get("Change Controlled") && !kmap.get("Change Controlled").isEmpty())
					_changeControlledAtt = kmap.get("Change Controlled");
			}
		}
		//construct a Hashtable
		if (kmap==null)
			kmap = new Hashtable<String,String>(3);

		// These puts override the same keys in the JPO result with the fields, which now hold the
		// JPO values where those were present. Any other keys the JPO returned pass through
		// unchanged.
		kmap.put("TYPE_NAME",_typeName);
		kmap.put("POLICY_NAME",_policyName);
		kmap.put("RELATIONSHIP_NAME", _relationshipName);
		kmap.put("RELEASE_PHASE", _releasePhaseAtt);
		kmap.put("Change Controlled", _changeControlledAtt);
		
		return kmap;
	}

}
