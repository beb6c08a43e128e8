/*
 * Synchronizer chosen for part-type parents. publish creates a VPLM reference from the parent
 * object and returns it. synchronize copies attributes from the parent and the object to sync onto
 * an already mapped reference. Each piece of work is timed by a VPLMIntegStatistic event and
 * counted in the SyncReporter, and paired trace calls bracket each method.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegObjectSynchronizerItf;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegENGObjectSynchronizer extends
		VPLMIntegObjectSynchronizer implements VPLMIntegObjectSynchronizerItf {

	public VPLMIntegENGObjectSynchronizer()
	{
		//Nothing to do
	}
	
	public Hashtable publish(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, BusinessObject parent,
			BusinessObject child, Relationship navRel, String vplmType,
			Map attrList, SyncReporter reporter) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegENGObjectSynchronizer.publish");
		
		Hashtable returnMap = new Hashtable();

		VPLMIntegStatistic stk = new VPLMIntegStatistic(
				"Publish.createVPLMReference");
		stk.beginEvent();
		// The reference built from the parent, vplmType and attrList goes under
		// MAPPED_REFERENCE_OBJECT.
		returnMap.put("MAPPED_REFERENCE_OBJECT", VPMUtil.createVPLMReference(context, ses, param, parent,
				vplmType, attrList));
		// One creation is counted per call; reporter is used without a null check, so it must be
		// given.
		reporter.incrNumCreated();
		stk.endEvent();

		VPLMIntegTraceUtil.trace(context, "VPLMIntegENGObjectSynchronizer.publish");
		
		return returnMap;
	}

	public Hashtable synchronize(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, BusinessObject parent,
			BusinessObject child, Relationship navRel, BusinessObject toSyncObj,
			PLMxReferenceEntity mappedRerenceObj, String actionFlag, Map objTable,
			SyncReporter reporter) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegENGObjectSynchronizer.synchronize");

		Hashtable returnMap = new Hashtable();
		
        VPLMIntegStatistic stk = new VPLMIntegStatistic("Synchro.copyAttributes");
        stk.beginEvent();
        // The returned count is the number of changes made.
        int nbChange =  VPMUtil.copyAttributestoVPLM(context, ses, param, parent, toSyncObj, mappedRerenceObj, objTable);
        stk.endEvent();
        
        // Any positive count adds exactly one update, so three changed attributes still add 1.
        if (nbChange > 0)
            reporter.incrNumUpdated();
        
        // The MAPPED_REFERENCE_OBJECT entry is cleared from the shared objTable only after the
        // copy has run, and the map returned by this method stays empty.
        objTable.remove("MAPPED_REFERENCE_OBJECT");

		VPLMIntegTraceUtil.trace(context, "VPLMIntegENGObjectSynchronizer.synchronize");
		
		return returnMap;
	}

}
