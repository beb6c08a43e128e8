/*
 * Synchronizer for parents that are kinds of PLMCoreReference, working on Matrix business objects.
 * publish creates the mapped Matrix objects for a VPLM object and returns the first one, opened.
 * synchronize copies attributes onto an existing object and adds a report message listing what
 * changed. Both return their target under MAPPED_BUSINESS_OBJECT, and both accept a null reporter.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegObjectSynchronizerItf;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegVPLMObjectSynchronizer extends
		VPLMIntegObjectSynchronizer implements VPLMIntegObjectSynchronizerItf {

	public VPLMIntegVPLMObjectSynchronizer() {
		// Nothing to do
	}

	public Hashtable publish(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, BusinessObject parent,
			BusinessObject child, Relationship navRel, String vplmType,
			Map attrList, SyncReporter reporter) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegVPLMObjectSynchronizer.publish");

		String configuration_mode = "DEFAULT";

		// Configured mode is used only when no child is given and the parent has a configuration
		// context; otherwise the mode stays DEFAULT.
		if ((child == null) && hasConfigurationContext(context, parent))
			configuration_mode = "CONFIGURED";

		Hashtable returnMap = new Hashtable();

		List busIDList = MatrixUtil.createMappedMatrixObjectFromVPLM(context,
				param, parent, child, vplmType, attrList, configuration_mode);
		// Only the first id becomes the returned object, so the list must hold at least one id.
		String busId = (String) busIDList.get(0);
		BusinessObject mappedBusinessObject = new BusinessObject(busId);
		mappedBusinessObject.open(context);

		returnMap.put("MAPPED_BUSINESS_OBJECT", mappedBusinessObject);

		// For reporting
		if (reporter != null) {
			// Each created id counts as one creation, so a list of three ids adds three.
			for (int i = 0; i < busIDList.size(); i++) {
				reporter.incrNumCreated();
			}
		}

		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegVPLMObjectSynchronizer.publish");

		return returnMap;
	}

	/**
	 * Changes are counted at most once per call, and toSyncObj is returned under
	 * MAPPED_BUSINESS_OBJECT whether or not anything changed.
	 */
	public Hashtable synchronize(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, BusinessObject parent,
			BusinessObject child, Relationship navRel, BusinessObject toSyncObj,
			PLMxReferenceEntity mappedReferenceObj, String actionFlag,
			Map objTable, SyncReporter reporter) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegVPLMObjectSynchronizer.synchronize");

		Hashtable returnMap = new Hashtable();

		List attModList = MatrixUtil.copyAttributes(context, param, parent,
				child, toSyncObj, false);

		// An empty list means nothing changed, so there is no update count and no message.
		if (!attModList.isEmpty()) {
			if (reporter != null)
				reporter.incrNumUpdated();

			StringBuffer traceTk = new StringBuffer();

			for (Iterator iterator = attModList.iterator(); iterator.hasNext();) {
				String element = (String) iterator.next();
				if (traceTk.length() > 0)
					traceTk.append(", ");

				// Entries are joined with ", " after every "$$" pair is removed; for example,
				// "$$Title$$" and "Weight" give "Title, Weight".
				traceTk.append(element.replaceAll("[$][$]", ""));
			}
			// Character 32 is a space, appended after the last entry.
			traceTk.append((char) 32);

			// The message is stored in the shared objTable and takes the string getBOTNRString
			// builds for toSyncObj plus the joined attribute list as its arguments.
			SyncReporter.addMessageToReport(SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.M1AttrUpdate",
					SyncReporter.getBOTNRString(toSyncObj),
					traceTk.toString()), objTable);
		}

		// Update return tables 
		returnMap.put("MAPPED_BUSINESS_OBJECT", toSyncObj);

		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegVPLMObjectSynchronizer.synchronize");

		return returnMap;
	}
}
