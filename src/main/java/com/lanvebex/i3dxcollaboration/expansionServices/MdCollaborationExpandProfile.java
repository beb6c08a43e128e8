/*
 * Holds the settings of one collaboration expansion: depth, config filter, where clauses for
 * objects and for relationships, and comma-separated patterns of relationship names and business
 * types. The patterns are built once in the constructor. Values are fixed after construction and
 * are only read back through the getters, and a null where clause becomes an empty string.
 */
package com.lanvebex.i3dxcollaboration.expansionServices;

import com.lanvebex.platform.model.implement.ExpandProfileAdapter;
import com.lanvebex.platform.model.itf.IExpandProfileInternal;

import java.util.List;

import matrix.util.StringList;

public class MdCollaborationExpandProfile extends ExpandProfileAdapter implements
    IExpandProfileInternal {

  /** Depth in structure to expand */
  private short depthLevel;

  /**
   * An empty string means no clause, and the constructor keeps this default when given null.
   */
  private String businessObjectsWhereClause = "";
  private String relationshipsWhereClause = "";
  private String compiledConfigFilter;
  private String relationshipsPattern = "";
  private String businessTypesPattern = "";
  private StringList iBusinessObjectSelectList;
  
	public String getProfileName() {
		return "collaborationExpandProfile";
	}


	/**
	 * @param iDepthLevel - depth of the expansion
	 * @param iCompiledConfigFilter - object level filtering
	 * @param iBusObjWhereClause
	 * @param iRelWhereClause
	 * @param iRelNames - List of names for relationships to expand
	 * @param iBusTypes List of Business objects types to expand
	 */
	public MdCollaborationExpandProfile(short iDepthLevel, String iCompiledConfigFilter, String iBusObjWhereClause, String iRelWhereClause, List<String> iRelNames,List<String> iBusTypes) {
		
	  // Each list is folded into a comma-separated pattern in first-seen order with duplicates
	  // dropped; an empty list gives an empty pattern.
	  String aRelPattern = "";
	  String aBusPattern = "";
	  
	  for (String iRelName : iRelNames) {
		  aRelPattern = appendTypePattern(aRelPattern, iRelName);
      }
		
		for (String iBusType : iBusTypes) {
		  aBusPattern = appendTypePattern(aBusPattern, iBusType);
      }
		
			this.depthLevel = iDepthLevel;
			this.compiledConfigFilter = iCompiledConfigFilter;
			if(null != iBusObjWhereClause) {
				businessObjectsWhereClause = iBusObjWhereClause;
			}
			if(null != iRelWhereClause) {
				relationshipsWhereClause = iRelWhereClause;
			}
			if(null != aBusPattern) {
				relationshipsPattern = aRelPattern;
			}
			if(null != aBusPattern) {
				businessTypesPattern  = aBusPattern;
			}
	}
	
	
	
	/**
	 * Adds iBusType to a comma-separated pattern unless it is already there as a whole entry. A
	 * null or empty iBusType leaves a non-empty pattern unchanged.
	 */
	private String appendTypePattern(String iTypePattern, String iBusType) {
      StringBuilder aPatternBld;
      if(iTypePattern == null || iTypePattern.isEmpty()) {
        
          // An empty pattern starts with the new value, with no duplicate check needed.
          aPatternBld = new StringBuilder(iBusType);
      }
      else {
        aPatternBld = new StringBuilder(iTypePattern);
        if(null != iBusType && !iBusType.isEmpty()) {
        	// Wrapping both sides in commas matches whole entries only. Example: adding B to A,AB
        	// checks ,A,AB, for ,B,, finds none and gives A,AB,B; adding A finds ,A, and leaves
        	// the pattern unchanged.
        	if (!("," + iTypePattern + ",").contains("," + iBusType + ",")) {
        		aPatternBld.append(',');
        		aPatternBld.append(iBusType);
        	}
        }
      }
      
      return aPatternBld.toString();
    }
	

	@Override
	public short getDepthLevel() {

		return this.depthLevel;
	}

	@Override
	public String getRelationshipsPattern() {

		return this.relationshipsPattern;
	}

	@Override
	public String getBusinessTypesPattern() {

		return this.businessTypesPattern;
	}

	@Override
	public String getRelationshipsWhereClause() {

		return this.relationshipsWhereClause;
	}

	@Override
	public String getBusinessObjectsWhereClause() {

		return this.businessObjectsWhereClause;
	}

	public String getFilterExpression() {

		return this.compiledConfigFilter;
	}

	public StringList getBusinessObjectsSelectStatements() {

		return this.iBusinessObjectSelectList;
	}

	
}
