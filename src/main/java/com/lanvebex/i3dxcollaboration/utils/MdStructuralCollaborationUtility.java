/*
 * Static helpers for structural collaboration. They decide whether an object or connection is
 * driven from the WEB or the VPLM side, using the application type of its structure type. For
 * VPLM-side objects they swap in the best-so-far revision as the collaboration tree root. They
 * also check whether a business object or relationship id exists, wrapping database failures in
 * VPLMIntegException. getDirectionforRel and getBSFRootForCollaboration both depend on
 * getDirectionforBO.
 */
package com.lanvebex.i3dxcollaboration.utils;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/*
 * This Class has method to validate BO availability, Relation availability
 * It has a method to get the Dir of the BO- from vplm or web
 * Getting collab root.
 */

public class MdStructuralCollaborationUtility {

	/*
	 * function to check if the object is a VPLM object or WEB object.
	 */
	// Return true if the WEB , False if VPLM.
	public static boolean getDirectionforBO(Context context, MDCollabParamObject parameters,
			INavBusObject bo) throws VPLMIntegException {
		// Starts as VPLM (false); only an application type equal to WEB, ignoring case, gives
		// true, so an unrecognised type also gives false.
		boolean isDirFromWEB = false;
		String busPhyId = ((IOxIdentifiable) bo).getOxid().getPhysicalid();
		MDCollabSynchronizerObject.StructureTypes structureType = MDCollabSynchronizerObject.StructureTypes.getStructureType(context, parameters, new VPLMBusObject(context, busPhyId));
		String applicationType = structureType.getApplicationType();
		if (applicationType.equalsIgnoreCase("WEB")) {
			isDirFromWEB = true;
		} else if (applicationType.equalsIgnoreCase("VPLM")) {
			isDirFromWEB = false;
		}
		return isDirFromWEB;
	}

	// Return true if the WEB , False if VPLM.
	public static boolean getDirectionforRel(Context context, MDCollabParamObject parameters,
			INavBusConnection rel) throws VPLMIntegException {
		boolean isDirFromWEB = false;
		// A connection's direction is taken from its from-end object alone; the to-end is never
		// inspected.
		isDirFromWEB = getDirectionforBO(context, parameters, rel.getFrom());
		return isDirFromWEB;
	}

	public static INavBusCollabObject getBSFRootForCollaboration(Context context,
			MDCollabParamObject parameters, INavBusCollabObject boToCheck) throws VPLMIntegException {
		INavBusCollabObject boToSend = boToCheck;
		boolean isDirFromWEB = getDirectionforBO(context, parameters, boToCheck);
		// WEB-side objects are returned unchanged; only VPLM-side objects may be redirected to
		// their best-so-far revision.
		if (!isDirFromWEB) {
			String bosphyid = boToCheck.getOxid().getPhysicalid();
			String bestsofar = null;
			try {
				// With dump, print bus returns just the selected value, the best-so-far revision's
				// physical id, with $1 and $2 bound to the array entries.
				bestsofar = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] { bosphyid,
						"bestsofar.physicalid" });
				if (null != bestsofar) {
					String bosfphyid = bestsofar;
					// If the object is already its own best-so-far revision, it is returned and no
					// tree root changes. Otherwise the best-so-far object becomes its own tree
					// root, and the checked object's root is set to it.
					if (!bosfphyid.equals(bosphyid)) {
						boToSend = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
								boToCheck.getOxid().getType(), bosfphyid);
						boToSend.setTreeRoot(boToSend);
						MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
								boToCheck.getOxid().getType(), bosphyid).setTreeRoot(boToSend);
					}
				}
			} catch (FrameworkException e) {
				throw new VPLMIntegException(e);
			}
		}

		return boToSend;
	}

	public static boolean isObjectExist(Context context, String busid) throws VPLMIntegException {
		boolean isexist = false;
		int nullcount = 1;
		try {
			BusinessObject testbo = new BusinessObject(busid);
			// A missing id gives false; only a database error raises VPLMIntegException.
			isexist = testbo.exists(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
		return isexist;
	}

	public static boolean isRelatiohshipExist(Context context, String relid)
			throws VPLMIntegException {
		int nullcount = 1;
		Relationship testrel = new Relationship(relid);
		boolean isexist = false;
		try {
			isexist = testrel.exists(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
		return isexist;
	}

}
