/*
 * Declares the contract of the object synchronizers that the factory in this package hands out.
 * publish serves an object that has no counterpart yet, and synchronize serves one that already
 * has one; each returns a result map.
 */
package com.lanvebex.vplmintegration.util.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public interface VPLMIntegObjectSynchronizerItf {

	/**
	 * The implementations shown return a Hashtable, and objTable is a table shared with the caller
	 * that they may change.
	 */
	public Map synchronize(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, BusinessObject parent,
			BusinessObject child, Relationship navRel, BusinessObject toSyncObj, PLMxReferenceEntity mappedRerenceObj, String actionFlag,
			Map objTable, SyncReporter reporter) throws MatrixException;
	
	/**
	 * vplmType and attrList describe what to create; the engineering implementation returns the
	 * result under MAPPED_REFERENCE_OBJECT and the VPLM one under MAPPED_BUSINESS_OBJECT.
	 */
	public Map publish(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, BusinessObject parent,
			BusinessObject child, Relationship navRel, String vplmType, Map attrList,
			SyncReporter reporter) throws MatrixException;
}
