package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.Map;

import matrix.db.Context;

/**
 * Base for the mapping entries. It stores the raw string for the subclass constructors to parse
 * and holds the parsed names. Release phase and change control default to "Development" and
 * "False" when nothing sets them.
 */
public abstract class VPLMIntegTypeMapInfo 
{
	/**
	 * Constructor
	 * @param toString	: the full mapping string 
	 */
	public VPLMIntegTypeMapInfo(String toString)
	{
		// Set here before any subclass parsing, since each subclass reads _toString right after
		// super returns.
		_toString = toString;
	}
	
	/**
	 * Get the name of the relationship. Empty string means no relationship.
	 * @return String 	Relationship Name
	 */
	public abstract String getRelationshipName();
	
	
	/**
	 * Get the name of the type,policy, relationship and all attributes or an Map of JPO Attributes
	 * @param context	: The Context for ADK
	 * @param busObject	: Input Business object
	 * @return Map<String,String> : Assigns Type,Policy,Relationship and all Values (TYPE_NAME,POLICY_NAME,RELATIONSHIP_NAME,RELEASE_PHASE,Change Controlled)
	 *
	 * @throws VPLMIntegException	: if ECC JPO has an error
	 */
	public abstract Map<String,String> getTypeRelationshipAndPolicyInfo(Context context, VPLMBusObject busObject) throws VPLMIntegException;

	/**
	 * Same as {@link #getTypeRelationshipAndPolicyInfo(Context, VPLMBusObject)} for an object id.
	 * @param context	: The Context for ADK
	 * @param objectId	: Id of the input business object
	 * @return Map<String,String> : Type, Policy, Relationship and all values
	 * @throws VPLMIntegException	: if the object can't be read or ECC JPO has an error
	 */
	public Map<String,String> getTypeRelationshipAndPolicyInfo(Context context, String objectId) throws VPLMIntegException
	{
		return getTypeRelationshipAndPolicyInfo(context, new VPLMBusObject(context, objectId));
	}


	/**
	* Stored original full string
	*/
	protected String _toString		= "";
	/**
	* Stored ECC JPO string
	*/
	protected String _jpoName		= "";
	/**
	* Stored ECC JPO Method string
	*/
	protected String _methodName	= "";
	/**
	* Stored Type string
	*/
	protected String _typeName		= "";
	/**
	* Stored Relationship string
	*/
	protected String _relationshipName = "";
	/**
	* Stored Policy string
	*/
	protected String _policyName	= "";
	/**
	 * Set Release Phase attribute
	 */
	protected String _releasePhaseAtt = "Development";
	/**
	 * Set Change Controlled attribute
	 */
	protected String _changeControlledAtt = "False";
	/**
	 * Set bool, if the Map is a JPO call
	 */
	protected boolean _isJPO = false;
}
