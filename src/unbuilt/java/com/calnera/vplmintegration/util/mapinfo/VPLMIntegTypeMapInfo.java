package com.calnera.vplmintegration.util.mapinfo;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class represents the Type Mao information. There are many subclass depends of the typke of information to be got from.
 */
public abstract class VPLMIntegTypeMapInfo {
    /*
     * *************************************************************************
     * The raw string the type map information was built from
     */
    protected String  _toString         = null;

    protected String  _jpoName          = null;
    protected String  _methodName       = null;
    protected String  _typeName         = null;
    protected String  _relationshipName = null;
    /**
     * Unlike the other names, the policy starts as an empty string rather than null. A subclass
     * may still replace it with null.
     */
    protected String  _policyName       = "";

    protected boolean _isJPO            = false;

    /**
     * Default Constructor
     * 
     * @param typeMapInfoStr The string representing the type map
     */
    public VPLMIntegTypeMapInfo(String typeMapInfoStr) {
        // Subclasses parse this raw string after this constructor returns, so it is stored before
        // any subclass field is set.
        _toString = typeMapInfoStr;
    }

    /**
     * This method is used to compute the Type Name, Policy Name and Relationship that an object must belong depending of its characteristics (Name,
     * Family, PLM Type, PLM Revision Index, VPM extension, ...).
     * 
     * @param context The context to use
     * @param sInstanceId The Object id which information must be computed
     * 
     * @return The type Name to use.
     * @throws MatrixException
     */
    public abstract Map<String, String> getTypeRelationshipAndPolicyInfo(Context context, String sInstanceId) throws MatrixException;

    public abstract String getRelationshipName();
}
