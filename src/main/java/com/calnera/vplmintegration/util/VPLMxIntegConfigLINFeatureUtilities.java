package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgVariabilitySpaceEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This object implements utilities for synchronization of LIN Features and their organization.
 * Only LIN features having a VPLM Projection are taken into account.
 */
public class VPLMxIntegConfigLINFeatureUtilities {

	/**
	 * This function browses the LIN tree from the selected busId and checks
	 * that the structure of LIN features has a correct FRS structure below.
	 * 
	 * @param context Context passed to query database
	 * @param session PLM Core Session
	 * @param busId id of the LIN feature parent
	 * @param environment VPLM Config context 
	 * @param flags map of the boolean parameters
	 * @param featureInfo map holding the current marketing feature barrier and its name
	 * @param messages map receiving warning messages
	 * @throws MatrixException
	 */
	public static void checkFeatureListInLINTree(Context context, PLMCoreModelerSession session  , String busId, PLMxCfgEnvironment environment, Map<String, Boolean> flags, Map featureInfo, Map messages) throws MatrixException {
		String cmd			= "";
		String res 			= "";

		// expand the LIN items below the object
		cmd = "expand bus " + busId + " relationship \"Feature List To\" select relationship dump % terse recordsep &&;";
		// Folding "%&&" into "&&" removes an empty trailing field, so the text after the last '%'
		// is the selected value rather than an empty string. StringTokenizer treats "&&" as a set
		// of characters: every '&' splits, and empty tokens are skipped. An empty result therefore
		// visits no child.
		res = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");

		StringTokenizer st	 	= new StringTokenizer (res,"&&");
		String line				= "";

		// check if each of them is allowed in case there are LIN features above
		while (st.hasMoreElements ()) {
			line = st.nextToken ();
			// The text after the last '%' of each record becomes the child's busId. This method's
			// busId is passed on as the child's connectionId, so the walk alternates between
			// feature list objects and features.
			checkFeatureInLINTree (context, session, line.substring (line.lastIndexOf ('%') + 1), busId, environment, flags, featureInfo, messages);
		} // end of while (st.hasMoreElements ())
	}   

	/**
	 * This function recursively checks the tree below a given bus id 
	 * 
	 * @param context Context passed to query database
	 * @param session PLM Core Session
	 * @param busId id of the feature
	 * @param connectionId id of the feature list object
	 * @param environment VPLM Config context 
	 * @param flags map of boolean parameters
	 * @param featureInfo map holding the current marketing feature barrier and its name
	 * @param messages map receiving warning messages
	 * @throws MatrixException
	 */
	public static void checkFeatureInLINTree(Context context, PLMCoreModelerSession session  , String busId, String connectionId, PLMxCfgEnvironment environment, Map<String, Boolean> flags, Map featureInfo, Map messages) throws MatrixException {
		String cmd			= "";
		String res			= "";
		StringTokenizer st	= null;
		String line			= "";

		// Flags handling for tree traversal
		boolean flagBarrier	= (Boolean)featureInfo.get("value");
		// The entry values of the three flags are saved here and restored at the end, so each one
		// describes only the path from the root to this node. hasAbove turns TRUE once a LIN or
		// equipment feature is met going down, and the barrier turns TRUE once a Marketing feature
		// list is met. flags must hold non-null Booleans under "hasAbove" and "hasBelow", and
		// featureInfo one under "value", or unboxing throws NullPointerException.
		boolean previousAbove	= flags.get("hasAbove").booleanValue ();
		boolean previousBelow 	= flags.get("hasBelow").booleanValue ();

		// hasBelow is cleared before descending, so after the recursion below it tells whether any
		// LIN or equipment feature exists in this node's own subtree. The entry value is OR-ed
		// back in at the end, so earlier siblings still count for the parent.
		flags.put("hasBelow", Boolean.FALSE);

		// displays the current information to complete the jobs
		cmd = "print bus " + connectionId + " select " +
				"attribute[Feature Type] " +
				"attribute[Minimum Quantity] " +
				"attribute[Maximum Quantity] " +
				"dump % terse;";
		res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);	

		st = new StringTokenizer (res,"%");
		String attrVal	= "";
		// The values come back in selection order: feature type, minimum, maximum. StringTokenizer
		// skips empty fields, so each attribute must be non-empty. Otherwise the fields shift, and
		// a missing token throws NoSuchElementException.
		String featType	= st.nextToken ();

		// Gets Min and Max quantities
		String minQuantity	= st.nextToken ();
		String maxQuantity	= st.nextToken ();

		// if there is nothing to do, we just return
		if ("None".equals (featType)) {
			flags.put("hasBelow", Boolean.valueOf (previousBelow));
			return;
		} else if ("Marketing".equals (featType)) {
			// initialise the problem object 
			featureInfo.put("value", Boolean.TRUE);
			attrVal = VPLMxIntegConfigUtilities.getBOName (context, busId);
			featureInfo.put("featName", attrVal);
		} // end of if ("None".equals ((String)featType))

		// check if the object is allowed below another feature
		List<String> linTypes	= new ArrayList<String>(5);
		linTypes.add ("LIN Feature");
		VPLMxIntegConfigUtilities.createPublishableTypeList (context,linTypes.get (0), linTypes);

		List<String> equipTypes	= new ArrayList<String>(5);
		equipTypes.add ("Equipment Feature");
		VPLMxIntegConfigUtilities.createPublishableTypeList (context,equipTypes.get (0), equipTypes);

		List<String> typeList	= new ArrayList<String>(linTypes);
		typeList.addAll (equipTypes);

		cmd = "print bus " + busId + " select type dump % terse;";
		// Line breaks are stripped so that the MQL output can match the type names in typeList.
		String busType	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("\n","");

		// A type outside typeList is an error only when a LIN or equipment feature lies above it
		// on the current path. Otherwise the node is crossed silently and its children are still
		// visited.
		if (!typeList.contains (busType)) {
			// tries to go under a non LIN feature which is not allowed
			if (flags.get("hasAbove").booleanValue ()) {
				attrVal = VPLMxIntegConfigUtilities.getBOName (context, busId);
				String[] params = {attrVal};
				String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.LINBadStructure",params);
				
				throw new MatrixException (errorMessage);
			} // end of if (((Boolean)flags.get("hasAbove")).booleanValue ())
		} else {
			flags.put("hasAbove", Boolean.TRUE);

			// it is a LIN or equipment feature, no marketing feature is allowed above it
			if (((Boolean)featureInfo.get("value")).booleanValue ()) {
				String[] params = {(String)featureInfo.get("featName")};
				String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.LINInvalidFeatureType",params);
				throw new MatrixException (errorMessage);
			} // end of if (((Boolean)featureInfo.get("value")).booleanValue ())

			// it is an allowed feature, check its variability space
			List listRelProj	= VPLMxIntegrationUtilities.getRelatedBusIds (context, busId,"VPLM Projection","from",null);
			// Features without a VPLM Projection skip the variability space check. When there are
			// several projections, only the first is loaded.
			if (!listRelProj.isEmpty()) {

				// Gets the VPM objects linked to the projection and verifies they are visible
				PLMxReferenceEntity entity=VPMUtil.loadVPLMReference(context, session,new BusinessObject ((String)listRelProj.get (0)));
				if (entity==null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));

				PLMxCfgVariabilitySpaceEntity variabilitySpace		= null;
				PLMxCfgEnvironment			ctxNLS	= null;

				IConfigLoadingServices configuration	= null;

				try {
					configuration	= (IConfigLoadingServices)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
				} catch (Exception ex) {
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
				} // end of catch (Exception ex)

				if (configuration==null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

				// Gets the configuration environment of the reference
				ctxNLS	= configuration.getConfigEnvironment (entity,session);

				if (ctxNLS==null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));

				// Gets the variability space
				variabilitySpace	= ctxNLS.getVS ();

				if (variabilitySpace==null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));

				// checks that there is only one variability space
				PLMxCfgVariabilitySpaceEntity envVariabilitySpace	= environment.getVS (); 
				PLMxCfgVariabilitySpaceEntity refVariabilitySpace	= variabilitySpace;

				// Every projected LIN or equipment feature must share the environment's
				// variability space. The comparison is made on PLM identifiers, not on the entity
				// objects.
				if (!envVariabilitySpace.getPLMIdentifier ().equals (refVariabilitySpace.getPLMIdentifier ())) {
					attrVal = VPLMxIntegConfigUtilities.getBOName (context, busId);
					String[] params = {attrVal};
					String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.LINSeveralContexts",params);
					throw new MatrixException (errorMessage);
				} // end of if (!envVariabilitySpace.getPLMIdentifier ().equals (refVariabilitySpace.getPLMIdentifier ()))
			} // end of if (!listRelProj.isEmpty())
		} // end of if (!typeList.contains (busType))

		// go down to its relations
		cmd = "expand bus " + busId + " relationship \"Feature List From\" select relationship dump % terse recordsep &&;";
		res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");

		if (res.length () > 0) {
			st	= new StringTokenizer (res,"&&");
			line = "";

			// check if the features next below are OK
			while (st.hasMoreElements ()) {
				line = st.nextToken ();
				checkFeatureListInLINTree (context, session, line.substring (line.lastIndexOf ('%') + 1),environment, flags, featureInfo, messages);
			} // end of while (st.hasMoreElements ())
		} // end of if (res.length () > 0)

		// a LIN or equipment feature, or a feature with one below, must have quantities of 1
		if (typeList.contains (busType) || flags.get ("hasBelow").booleanValue ()) {
			if (!"1.0".equals (minQuantity)) {
				String featureName	= VPLMxIntegConfigUtilities.getFeatureNameFromFeatureList (context,connectionId);
				String[] params		= {featureName};
				String errorMsg		= VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.InvalidMinQuantity",params);
				throw new MatrixException (errorMsg);
			}
			
			if (!"1.0".equals (maxQuantity)) {
				String featureName	= VPLMxIntegConfigUtilities.getFeatureNameFromFeatureList (context,connectionId);
				String[] params		= {featureName};
				String errorMsg		= VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.InvalidMaxQuantity",params);
				throw new MatrixException (errorMsg);
			}
			
		} // end of if (typeList.contains (busType) || flags.get ("hasBelow").booleanValue ())

		// the current object is not a LIN feature, nor equipment, but has one below

		if (!typeList.contains (busType) && flags.get ("hasBelow").booleanValue ()) {
			// no inclusion rule is allowed on the features below
			cmd = "print bus " + busId + " select relationship[Feature List From].to.relationship[Left Expression] dump % terse;";
			res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);
			// Any "True" in the output rejects the node. One feature below carrying a Left
			// Expression relationship is enough.
			if (res.indexOf("True")>=0) {
				attrVal = VPLMxIntegConfigUtilities.getBOName (context, busId);
				String[] params = {attrVal};
				String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.UnauthorizedInclusionRule",params);
				
				throw new MatrixException (errorMessage);
			}
			cmd = "expand bus " + busId + " relationship \"GBOM From\" dump % terse recordsep &&;";
			res = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");

			if (res.length () > 0 ) {
				// A GBOM does not stop the check. The warning is stored under the single "message"
				// key, so a later warning replaces an earlier one.
				attrVal = VPLMxIntegConfigUtilities.getBOName (context, busId);
				// Warning about the presence of a GBOM under the object
				messages.put ("message", String.valueOf (VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.Info.LINBOMWarning",new String[]{attrVal})));
			} // end of if (res.length () > 0)

		} // if (!typeList.contains (busType) && flags.get ("hasBelow").booleanValue ())

		if (typeList.contains (busType)) {
			// the current feature is a LIN or equipment feature
			flags.put("hasBelow", Boolean.TRUE);
		}

		// This is the value the parent sees. hasBelow is TRUE if this node is a LIN or equipment
		// feature, if anything below it was, or if an earlier sibling had already set it on entry.
		if (previousBelow) {
			flags.put("hasBelow", Boolean.TRUE);
		}

		// Only this node can have raised hasAbove. Lowering it again keeps its siblings and the
		// parent from seeing it.
		if (!previousAbove) {
			flags.put("hasAbove", Boolean.FALSE);
		}

		// in case we do not have to consider the current barrier
		if (!flagBarrier) {
			// The barrier and its feature name are cleared only if no Marketing feature list was
			// on the path before this node.
			featureInfo.put("value", Boolean.FALSE);
			featureInfo.put("featName", "");
		} // end of if (!flagBarrier)
	}

	/**
	 * This function checks if all the objects on a LIN Feature tree can be deleted during a unpublish operation
	 * 
	 * @param context Context passed to query database
	 * @param session copy session
	 * @param busId bus id of the LIN feature
	 * @throws MatrixException
	 */
	public static void checkFeatureListInLINTreeForUnpublish (Context context, PLMCoreModelerSession session  , String busId) throws MatrixException {
		String						cmd	= "";
		String						res	= "";

		// expand the LIN items below the object
		cmd = "expand bus " + busId + " relationship \"Feature List To\" select relationship dump % terse recordsep &&;";
		res = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");

		StringTokenizer st	 	= new StringTokenizer (res,"&&");
		String line				= "";

		// make sure all lin features below are OK
		while (st.hasMoreElements ()) {
			line = st.nextToken ();
			checkFeatureInLINTreeForUnpublish (context, session, line.substring (line.lastIndexOf ('%') + 1));
		} // end of while (st.hasMoreElements ())
	}

	/**
	 * This function checks if all the objects on the next level can be deleted during a unpublish operation.
	 * Two checks are done :
	 * - No relations VPMConnection with V_lsVPLMControlled
	 * - VPLM instances controlled
	 * 
	 * @param context Context passed to query database
	 * @param session copy session
	 * @param busId bus id of the LIN feature
	 * @throws MatrixException
	 */
	public static void checkFeatureInLINTreeForUnpublish (Context context, PLMCoreModelerSession session  , String busId) throws MatrixException {
		// This method and checkFeatureListInLINTreeForUnpublish call each other. The first
		// VPLM-controlled connection or instance found ends the whole walk with an exception.
		String cmd			= "";
		String res			= "";
		String[] words	= null;
		String busType = "";
		String busName = "";
		String busProjId = "";

		// Gets the type, the projected object and the name
		cmd = "print bus " +  busId + " select type relationship[VPLM Projection].to.id name dump %;";
		res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);		

		words = res.split("%");
		
		// The fields are type, projection id and name, in that order. With fewer than three, the
		// controlled checks are skipped, but the feature lists below are still visited.
		if ( words.length >=3 ){

			busType		= words[0];
			busProjId	= words[1];
			busName		= words[2];
			
			// retrieve the related controlled objects
			List<String> linTypes	= new ArrayList<String>(5);
			linTypes.add ("LIN Feature");
			VPLMxIntegConfigUtilities.createPublishableTypeList (context,"LIN Feature", linTypes);

			List<String> equipTypes	= new ArrayList<String>(5);
			equipTypes.add ("Equipment Feature");
			VPLMxIntegConfigUtilities.createPublishableTypeList (context,"Equipment Feature", equipTypes);

			List<String> typeList	= new ArrayList<String>();
			for (int i = 0; i < linTypes.size(); i++) {
				String typeElement = linTypes.get(i);
				typeList.add (typeElement);
			}
			for(int i = 0; i < equipTypes.size(); i++) {
				String typeElement = equipTypes.get(i);
				typeList.add (typeElement);
			}
			
			
			if (typeList.contains (busType)){
				
				PLMxReferenceEntity linReference = null;
				try {
					linReference = VPMUtil.loadVPLMReference(context, session, new BusinessObject(busProjId));
				} catch (Exception ex) {
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}

				if (linReference == null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));



				cmd = "print bus " +  busProjId + " select "+
						// if modifiable through V_Relations, then bus is VPLM-controlled
						"relationship[" + "VPLMrel" + "/" + "PLMConnection" + "/" + "V_Owner" +  "].to.attribute[" + IRPCNaming.ATTRIB_PLMCONNECTION_V_ISVPLMCONTROLLED + "] " +
						"relationship[" + "VPLMrel" + "/" + "PLMConnection" + "/" + "V_Owner" +  "].to.type " +
						"dump %;";
				res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);		
				words = res.split("%");
				// the first half of the results holds the controlled flags, the second half the owner types

				int size =words.length/2;
				for (int i=0 ; i<size ; i++) {
					String isVPLMControlledStr = words[i];
					String ownerTypeName = words[size+i];
					
					// Any value other than exactly "FALSE", including an empty one, counts as
					// controlled and blocks the unpublish.
					if (!"FALSE".equals(isVPLMControlledStr)) {
						// keep the type name after the last //
						int sepIndex = ownerTypeName.lastIndexOf ("//");
						if (sepIndex >= 0)
							ownerTypeName = ownerTypeName.substring (sepIndex+2);
						
						// Both slashes are skipped, so "A//B" becomes "B". A name without "//"
						// is kept whole.
						String[] params = {busName,ownerTypeName};
						String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.ModifyVPMConnection",params);
						
						throw new MatrixException (errorMessage);
					}  // end of if (!"FALSE".equals(isVPLMControlledStr))
				}
				
				
				

				// check all relations of type CfgReference are not modified
				StringTokenizer attribut=VPLMxIntegConfigUtilities.getInstancesIDsFromRefInDB (context, linReference,true);
				while (attribut.hasMoreTokens()) {
					String connectionId	= attribut.nextToken ();
					
					// Get all CfgReference relationship parts and check the V_lsVPLMControlled value 
					cmd = "print connection " + connectionId +  
					" select " + VPLMIntegrationConstants.getSelectableAttributeConstant (IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED) +
					" from.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]" +
					" to.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "] dump %;";
					res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);		
					StringTokenizer st	= new StringTokenizer (res,"%");

					// StringTokenizer skips empty fields, so a blank external id on either end
					// also ends here with the MQL-command error.
					if (st.countTokens () < 3)
						throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));

					String isControlled	= st.nextToken ();
					String fromName		= st.nextToken ();
					String toName		= st.nextToken ();

					// busName, an object name, is compared with the PLM_ExternalID of each end.
					// When neither end matches, a controlled instance does not block the
					// unpublish.
					if (!"FALSE".equals (isControlled)) {
						// there is a relation occurrence with V_IsVPLMControlled == TRUE
						if (busName.equals (fromName)) {
							String[] params = {busName,toName};
							String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwned",params);
							
							throw new MatrixException (errorMessage);
						}  // end of if (busName.equals (fromName))
						if (busName.equals (toName)) {
							String[] params = {busName,fromName};
							String errorMessage = VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwning",params);
							
							throw new MatrixException (errorMessage);
						}  // end of if (busName.equals (toName))
					} // end of if (!"FALSE".equals (isControlled))
				}
			} // end of if (typeList.contains (busType))
		} // end of if ( words.length >=3 )

		String expandCommand	= "expand bus " + busId + " relationship \"Feature List From\" select relationship dump % terse recordsep &&;";
		String expandResult	= VPLMxIntegConfigUtilities.runMQLCommand(context,expandCommand).replaceAll ("%&&","&&");

		StringTokenizer records	 	= new StringTokenizer (expandResult,"&&");
		String record			= "";

		// make sure all lin features below are OK
		while (records.hasMoreElements ()) {
			record = records.nextToken ();
			checkFeatureListInLINTreeForUnpublish (context, session, record.substring (record.lastIndexOf ('%') + 1));
		} // end of while (records.hasMoreElements ())
	}
	
	/**
	 * This function browses the LIN tree from the selected busId and synchronizes
	 * the LIN features below.
	 * 
	 * @param context Context passed to query database
	 * @param session copy session
	 * @param busId id of the LIN feature parent
	 * @param parentEntity entity of the parent LIN feature
	 * @param environment VPLM Config context 
	 * @param syncMap synchronization map
	 * @param entryMap map of the synchronized entries
	 * @param params integration parameters
	 * @param linSynched ids of the LIN features already synchronized
	 * @throws MatrixException
	 */
	public static void synchFeatureListInLINTree (Context context, PLMCoreModelerSession session  , String busId, PLMxReferenceEntity parentEntity, PLMxCfgEnvironment environment, Map syncMap, Map entryMap, VPLMIntegParamObject params, List<String> linSynched) throws MatrixException {
		String cmd	= "";
		String res	= "";

		// start by testing if it is possible to add a VPLM instance
		cmd = "print bus " + busId + " select " + "attribute[Feature Type]" + " dump;";
		res	= VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);

		// nothing to do when the feature type is None
		if ("None".equals (res)) {
			return ;
		}// end of if ("None".equals (res))

		///////////////////////////////////////////////////////////
		// expand the Feature List To  items below the object
		///////////////////////////////////////////////////////////
		cmd = "expand bus " + busId + " relationship \"" + "Feature List To" + "" +
				"\" select relationship dump % terse recordsep &&;";
		res = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");

		StringTokenizer st	 	= new StringTokenizer (res,"&&");
		String line				= "";

		// synchronize each feature below
		while (st.hasMoreElements ()) {
			line = st.nextToken ();
			// busId is the feature list object here. It becomes connectionId, the key under which
			// the new instance is recorded.
			synchFeatureInLINTree (context, session  , line.substring (line.lastIndexOf ('%') + 1), busId, parentEntity, environment, syncMap,entryMap, params, linSynched);
		} // end of while (st.hasMoreElements ())
	}

	/**
	 * This function synchronize a given LIN feature located below the root object of the traversed LIN feature tree
	 * 
	 * @param context Context passed to query database
	 * @param session copy session
	 * @param busId busid of the current LIN feature
	 * @param connectionId id of the feature list object
	 * @param linEntityParent entity of the parent LIN feature
	 * @param environment VPLM Config context 
	 * @param syncMap synchronization map
	 * @param entryMap map of the synchronized entries
	 * @param params integration parameters
	 * @param linSynched ids of the LIN features already synchronized
	 * @return true if the feature was synchronized
	 * @throws MatrixException
	 */
	public static boolean synchFeatureInLINTree(Context context, 
			PLMCoreModelerSession session,
			String busId, String connectionId,
			PLMxReferenceEntity linEntityParent, PLMxCfgEnvironment environment, Map syncMap, Map entryMap,
			VPLMIntegParamObject params, List<String> linSynched)
					throws MatrixException {
		// The return value only reports whether the type matched. The features below are visited
		// in both cases.
		boolean			synchronizable	= false;

		PLMxReferenceEntity		linEntity;

		linEntity		= null;

		List<String> linTypes		= new ArrayList<String>(5);
		linTypes.add ("LIN Feature");
		VPLMxIntegConfigUtilities.createPublishableTypeList (context,"LIN Feature", linTypes);

		List<String> equipTypes	= new ArrayList<String>(5);
		equipTypes.add ("Equipment Feature");
		VPLMxIntegConfigUtilities.createPublishableTypeList (context,"Equipment Feature", equipTypes);

		List<String> typeList	= new ArrayList<String>();
		for (int i = 0; i < linTypes.size(); i++) {
			String typeElement = linTypes.get(i);
			typeList.add (typeElement);
		}
		for(int i = 0; i < equipTypes.size(); i++) {
			String typeElement = equipTypes.get(i);
			typeList.add (typeElement);
		}
		// gets the type of the current object
		String typReceived	= VPLMxIntegConfigUtilities.runMQLCommand (context,"print bus " + busId + " select type dump;");

		//the object is allowed to be synchronized
		if(typeList.contains (typReceived)){
			// Only LIN and equipment types are synchronized. For any other type, linEntity stays
			// null, so the features below get no parent entity and are not instantiated under
			// anything.
			synchronizable	= true;

			linEntity = synchLINFeature(context, session, busId,connectionId, linEntityParent, environment, syncMap, entryMap, params, linSynched);
			
		}

		////////////////////////
		// go down to its relations
		///////////////////////
		String cmd = "expand bus " + busId + " relationship \"" +
				"Feature List From" +"" +
				"\" select relationship dump % terse recordsep &&;";
		String res	= VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);

		if (res.length () > 0) {

			String lessResults	= res.replaceAll ("%&&","&&");
			StringTokenizer records	= new StringTokenizer (lessResults,"&&");
			String record		= "";

			// synchronize the features next below
			while (records.hasMoreElements ()) {
				record = records.nextToken ();
				// linEntity, which is null when this feature was not synchronized, becomes the
				// parent for the next level.
				synchFeatureListInLINTree (context, session, record.substring (record.lastIndexOf ('%') + 1), linEntity, environment,syncMap,entryMap, params, linSynched);
			} // end of while (records.hasMoreElements ())
		} // end of if (res.length () > 0)
		///////////////////////////////
		return synchronizable;
	}

	/**
	 * Synchronizes a LIN feature and instantiates it below its parent.
	 * 
	 * @param context
	 * @param session
	 * @param busId
	 * @param connectionId
	 * @param parentEntity
	 * @param environment
	 * @param syncMap
	 * @param entryMap
	 * @param params
	 * @param linSynched
	 * @return the VPLM reference of the LIN feature
	 * @throws MatrixException
	 */
	public static PLMxReferenceEntity synchLINFeature(Context context,PLMCoreModelerSession session, String busId,String connectionId,
			PLMxReferenceEntity parentEntity, PLMxCfgEnvironment environment, Map syncMap, Map entryMap,
			VPLMIntegParamObject params, List<String> linSynched)
					throws MatrixException {
		BusinessObject linBusObj=null,busObj=null;

		PLMxReferenceEntity linEntity;
		PLMxRefInstanceEntity instanceEntity;

		// Gets the objects from DS db
		linBusObj = new BusinessObject (busId);
		linBusObj.open (context);
		try {
		
		// linSynched limits the work below to once per feature, even when several feature lists
		// lead to it. busId is added at the end of this method, which runs before
		// synchFeatureInLINTree descends. A later visit therefore reuses the entity, which may
		// still be instantiated under another parent. That entity is read from the map held in
		// entryMap under "StringHashMapKey", keyed by busId; a missing entry throws
		// NullPointerException.
		if (!linSynched.contains (busId)) {
			//Look for a matching projection connected on the LIN feature
			List projectionList=VPLMxIntegrationUtilities.getRelatedBusIds (context, busId, "VPLM Projection", "from", null);

			if (projectionList.isEmpty ()) {
				// the LIN feature has no VPLM projection, create a VPLM reference
				linEntity = VPMUtil.createVPLMReference (context, session, params, linBusObj, "VPLM Projection",syncMap);

				MatrixUtil.processSyncHashMapEntry (entryMap,busId, new VPLMIntegSyncHashMapEntry ("VPLM Projection", linEntity,false));

				// "_LINSize" in syncMap counts LIN references that were created, updated or
				// deleted in unpublishFeatureInLINTree. An absent value starts it at 1.
				Integer nbOfSynch	= (Integer)syncMap.get ("_LINSize");
				if (nbOfSynch != null)
					nbOfSynch = Integer.valueOf (nbOfSynch.intValue ()+1);
				else
					nbOfSynch	= Integer.valueOf (1);
				syncMap.put ("_LINSize",nbOfSynch);

				// Creates the variability context
				IConfigOperations configurator = null;
				// The modeler is looked up by class name, and a failure or a null result is
				// reported as the get-modeler error. The new reference then gets a context on the
				// environment's variability space, the same space checkFeatureInLINTree requires
				// of existing projections.
				try {
					configurator	= (IConfigOperations)session.getModeler ("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
				} catch (Exception ex) {
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
				}

				if (configurator==null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

				// add the context to the reference
				configurator.createContext (session,linEntity,environment.getVS (),new Hashtable<> ());

			} else {
				// get the first projection found
				busObj = new BusinessObject ((String)projectionList.get (0));
				// Only the first connected projection is used.
				busObj.open (context,true);
				try {

				// loads the first entity
				linEntity = VPMUtil.loadVPLMReference (context, session,busObj);

				// update attributes on the objects and notify in the report
				if (VPLMxIntegConfigUtilities.copyAttributestoVPLMConfigRef (context,session, params, linBusObj, busObj, null,true)) {
					// Counting and reporting happen only when copyAttributestoVPLMConfigRef
					// returns true. The entryMap entry below is written either way.
					MatrixUtil.processSyncHashMapEntry (syncMap,linBusObj.getObjectId (context), new VPLMIntegSyncHashMapEntry ("", linEntity,false));

					Integer nbOfSynch	= (Integer)syncMap.get ("_LINSize");
					if (nbOfSynch != null)
						nbOfSynch = Integer.valueOf (nbOfSynch.intValue ()+1);
					else
						nbOfSynch	= Integer.valueOf (1);
					syncMap.put ("_LINSize",nbOfSynch);

					String[] reportArgs = new String[] {(String)linEntity.getAttributes().get("PLM_ExternalID")};
					VPLMxIntegConfigUtilities.fillSynchReport (context,syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductUpdated", reportArgs);
				} // end of if (VPLMxIntegConfigUtilities.copyAttributestoVPLMConfigRef (...))

				// update the map accordingly
				MatrixUtil.processSyncHashMapEntry (entryMap,linBusObj.getObjectId (context), new VPLMIntegSyncHashMapEntry ("", linEntity,false));
				busObj.update (context);
				} finally {
					busObj.close (context);
				}
			}

			//synchronizes GBOM below the object
			String response = VPLMxIntegConfigUtilities.runMQLCommand(context, "expand bus "+busId + " relationship \""+ "GBOM From" + "\" dump % terse recordsep &&;");
			response= response.replaceAll ("%&&","&&");

			if (!response.isEmpty ()) {
				StringTokenizer responseTkz	= new StringTokenizer (response,"&&");
				String line = "";
				while (responseTkz.hasMoreElements ()) {
					line = responseTkz.nextToken ();
					VPLMxIntegConfigUtilities.synchGBOM (context, session,line.substring (line.lastIndexOf ('%') + 1), linEntity,environment, syncMap, entryMap);
				}
			} // if (!response.isEmpty ())

			// checkForRemovedGBOMs runs only for a reference that existed before this call; a
			// freshly created one has nothing to remove.
			if (!projectionList.isEmpty ()) {
				// look for removed relations under one projection found
				VPLMxIntegConfigUtilities.checkForRemovedGBOMs (context, session,linEntity,syncMap);
			}

		} else { // LIN feature already synched on the same tree
		  // Find entity 
			linEntity = (PLMxReferenceEntity)((Map<String,VPLMIntegSyncHashMapEntry>)entryMap.get ("StringHashMapKey")).get (busId).getEntity ();
		}

		// Instantiate logic below if required  
		if (parentEntity != null) {
			int compt = 0;
			instanceEntity	= null;

			// Gets the instances of the product
			StringTokenizer st	= VPLMxIntegConfigUtilities.getInstancesIDsFromRefInDB (context,linEntity, false);

			// the result is valid
			if (st.hasMoreTokens ()) {
				String physicalIds[], instanceId="";
				String parentIDString="";
				String parentID	= null;
				// countTokens counts only the tokens not yet read, so it must be taken before the
				// loop consumes them.
				int countInstances = st.countTokens ();

				// browse through the instances found until one is under our parent
				while (st.hasMoreElements ()) {
					instanceId	= st.nextToken ();
					String strCmdOccurence ="print connection "+instanceId+
															" select attribute[VPLMsys/PHYSICALID]"+
															" from.attribute[VPLMsys/PHYSICALID]"+
															" dump %;";
					
					// Both forms of the command return the same two fields, instance first and
					// from side second; only the selectables differ.
					if(((VPLMIntegrationEnvVariable.isNativePIDLIDActivate()))){
		        VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!"); 
		        strCmdOccurence ="print connection "+instanceId+" select physicalid from.physicalid dump %;";
	        }

					parentIDString	= VPLMxIntegConfigUtilities.runMQLCommand (context, strCmdOccurence);
					physicalIds			= parentIDString.split("%");
					if (physicalIds.length < 2)
						throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));

					// physicalIds[0] is the instance's own physical id, and physicalIds[1] that of its
					// from side. The instance is reused only when that from side is parentEntity.
					parentID		= physicalIds[0];

					if (physicalIds[1].equals (VPMUtil.getUIDfromEntity (parentEntity))) {
						compt++;

						// the instance is found in the STRUCTURE
						// Loads the instance into memory
						instanceEntity = VPMUtil.loadVPLMInstance (context, session,instanceId, parentID);
						if (instanceEntity==null)
							throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
						// Only the first instance found under this parent is used, so compt ends
						// as 0 or 1.
						break;
					} // end of if (physicalIds[1].equals (VPMUtil.getUIDfromEntity (parentEntity)))
				} // end of while (st.hasMoreElements ())

				// no instance found under the parent
				if (compt==0) {
					// instantiate it
					int countVPLMRef = VPLMxIntegConfigUtilities.countInstancesFromRefInTable (linEntity, syncMap);

					// This builds the name suffix of the new instance. Example: two instances in
					// the database and one recorded in syncMap give ".4".
					instanceEntity = VPMUtil.instantiateVPLMReference (context, session, params, null, parentEntity, linEntity,"."+Integer.toString (countVPLMRef + countInstances+1), new Hashtable<> (),syncMap);

					// instantiation failed
					if (instanceEntity == null)
						throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorSys.SynchPartInstance",null));

					// updates the sync hash map table for integration report
					MatrixUtil.processSyncHashMapEntry (syncMap,connectionId, new VPLMIntegSyncHashMapEntry ("VPLM Projection", instanceEntity,false));
					// Both maps are keyed by connectionId, the feature list object, not by the
					// feature.
					MatrixUtil.processSyncHashMapEntry (entryMap,connectionId, new VPLMIntegSyncHashMapEntry ("VPLM Projection", instanceEntity,false));

					String[] reportArgs= {(String)linEntity.getAttributes().get("PLM_ExternalID"),
							(String)parentEntity.getAttributes().get("PLM_ExternalID")};
					VPLMxIntegConfigUtilities.fillSynchReport (context,syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductInstantiated", reportArgs);
				} // end of if (compt==0)
			} else {
				// instantiate it
				// Get the count instance 
				int countVPLMRef = VPLMxIntegConfigUtilities.countInstancesFromRefInTable (linEntity, syncMap);


				// No instance exists in the database here, so only those recorded in syncMap
				// count. With one recorded, the suffix is ".2".
				instanceEntity = VPMUtil.instantiateVPLMReference (context, session, params, null, parentEntity, linEntity, "." + Integer.toString(countVPLMRef+1), new Hashtable<> (),syncMap);

				// instantiation failed
				if (instanceEntity == null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorSys.SynchPartInstance",null));

				// updates the sync hash map table for integration report
				// for relation relationship, must display projection type as well
				MatrixUtil.processSyncHashMapEntry (syncMap,connectionId, new VPLMIntegSyncHashMapEntry ("VPLM Projection", instanceEntity,false));
				MatrixUtil.processSyncHashMapEntry (entryMap,connectionId, new VPLMIntegSyncHashMapEntry ("VPLM Projection", instanceEntity,false));

				String[] reportArgs= {(String)linEntity.getAttributes().get("PLM_ExternalID"),
						(String)parentEntity.getAttributes().get("PLM_ExternalID")};
				VPLMxIntegConfigUtilities.fillSynchReport (context,syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductInstantiated", reportArgs);
			} 

			/////////////////////////////
			// Synchronize the inclusion rule with extra parameters
			VPLMxIntegConfigUtilities.synchInclusionRule (context, session, connectionId, environment, instanceEntity, parentEntity, syncMap,entryMap,false);
		} // if parentEntity != null

		} finally {
			linBusObj.close (context);
		}

		linSynched.add (busId);
		return linEntity;
	}
	
	/**
	 * This function unpublishes the LIN features below the given object
	 * 
	 * @param context Context passed to query database
	 * @param session copy session
	 * @param busId busid of the current LIN feature
	 * @param syncMap synchronization map
	 * @throws MatrixException
	 */
	public static void unpublishFeatureListInLINTree (Context context, PLMCoreModelerSession session  , String busId, Map syncMap) throws MatrixException
	{
		String cmd	= "";
		String res	= "";

		///////////////////////////////////////////////////////////
		// expand the Feature List To  items below the object
		///////////////////////////////////////////////////////////
		cmd = "expand bus " + busId +
				" relationship \"" + "Feature List To" + "\"" +
				" select relationship dump % terse recordsep &&;";
		res = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");

		StringTokenizer st	 	= new StringTokenizer (res,"&&");
		String line				= "";

		// unpublish each feature below
		while (st.hasMoreElements ()) {
			line = st.nextToken ();
			unpublishFeatureInLINTree (context, session  , line.substring (line.lastIndexOf ('%')+1), syncMap);
		} // end of while (st.hasMoreElements ())
	}


	/**
	 * This function unpublishes a given LIN feature and the features below it
	 * 
	 * @param context Context passed to query database
	 * @param session copy session
	 * @param busId busid of the current LIN feature
	 * @param syncMap synchronization map
	 * @throws MatrixException
	 */
	public static void unpublishFeatureInLINTree(Context context, PLMCoreModelerSession session, String busId, Map syncMap) throws MatrixException {
		String cmd			= "";
		String res			= "";
		String Id			= "";
		String[] words		= null;
		
		PLMxCfgEffectivityEntity effectivity = null;
		IConfigOperations modeler=null;
		PLMxReferenceEntity refEntity = null;
		PLMxRefInstanceEntity instanceEntity = null;
		// Get modeler
		try {
			// The modeler is fetched before the type is known, so a missing modeler fails even for
			// nodes that are not LIN or equipment features.
			modeler	= (IConfigOperations)session.getModeler ("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception ex) {
			throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		if (modeler==null)
			throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		// gets the type and the projected object of the current node
		cmd = "print bus " +  busId + " select type " + "relationship[VPLM Projection].to.id" + " dump %;";
		res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);		
		words	= res.split("%");
		
		// The fields are type and projected reference id. With fewer than two, the effectivity
		// handling and the final deletion are skipped, but the features below are still
		// unpublished.
		if (words.length >= 2 ){
			String busType	= words[0];
			Id		= words[1];


			List<String> linTypes	= new ArrayList<String>(5);
			linTypes.add ("LIN Feature");
			VPLMxIntegConfigUtilities.createPublishableTypeList (context,"LIN Feature", linTypes);

			List<String> equipTypes	= new ArrayList<String>(5);
			equipTypes.add ("Equipment Feature");
			VPLMxIntegConfigUtilities.createPublishableTypeList (context,"Equipment Feature", equipTypes);

			List<String> typeList	= new ArrayList<String>();
			for (int i = 0; i < linTypes.size(); i++) {
				String typeElement = linTypes.get(i);
				typeList.add (typeElement);
			}
			for(int i = 0; i < equipTypes.size(); i++) {
				String typeElement = equipTypes.get(i);
				typeList.add (typeElement);
			}

			if (typeList.contains (busType)){
				// loads the VPLM reference

				try {
					refEntity = VPMUtil.loadVPLMReference (context, session, new BusinessObject (Id));
				} catch (Exception ex) {
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}

				if (refEntity==null)
					throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));


				StringTokenizer attribut=VPLMxIntegConfigUtilities.getInstancesIDsFromRefInDB (context, refEntity, true);

				while (attribut.hasMoreTokens()) {
					// for each instance, delete Effectivity : use commands to get it quickly
					String connectionId	= attribut.nextToken ();

					cmd = "print connection " + connectionId + " select attribute[VPLMsys/PHYSICALID] dump %;";
					if(((VPLMIntegrationEnvVariable.isNativePIDLIDActivate()))){
	          VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!"); 
	          cmd = "print connection " + connectionId + " select physicalid dump %;";
          }
					res = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd);
					// res holds the connection's physical id, selected as in synchLINFeature, and
					// is passed unchanged to loadVPLMInstance.
					instanceEntity = VPMUtil.loadVPLMInstance (context,session, connectionId, res);

					if (instanceEntity==null)
						throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));


					try {
						effectivity = ((IConfigLoadingServices)modeler).retrieveEffectivityFromInstance (instanceEntity.getPLMIdentifier ());

					} catch (Exception ex) {
						throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,"emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed",null));
					}

					if (effectivity != null) {
						// convert the reference
						String[] m1Ids;
						try
						{
							PLMxIntegUtilityModeler integUtilityModeler;
							
							try {
								integUtilityModeler = (PLMxIntegUtilityModeler)(Object)session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
							} catch (Exception ex) {
								throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
							}
							if ( integUtilityModeler == null) {
								throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
							}

							m1Ids = integUtilityModeler.PLMIDtoM1ID(Arrays.asList((String)effectivity.getPLMIdentifier())); // getting M1 id of the effectivity 

							if (m1Ids.length <= 0) {
								throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
							}
						}
						catch(Exception e)
						{
							throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
						}

						// update the map
						cmd	= "print bus " + m1Ids[0] +
								" select relationship[VPLM Projection].from.id" +	" dump %;";
						// The from side of the effectivity's VPLM Projection is passed with an
						// empty value to syncBlankValueResultHash.
						MatrixUtil.syncBlankValueResultHash (VPLMxIntegConfigUtilities.runMQLCommand (context,cmd),"",syncMap);
						
						String[] params = {(String)instanceEntity.getAttributes().get("PLM_ExternalID")};
						VPLMxIntegConfigUtilities.fillSynchReport (
								context, syncMap,
								"emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityDeleted",
								params);

						SyncReporter.addMessageToReport (SyncReporter.getMessage (context, "emxVPLMSynchroCfgStringResource","emxVPLMSynchro.Info.EffectivityDeleted",params),syncMap);
						// Effectivities are counted under "_incRuleSize", not "_LINSize". Each one
						// also gets two report entries, under different message keys.
						Integer nbOfSynch = (Integer)syncMap.get ("_incRuleSize");
						if (nbOfSynch != null)
							nbOfSynch = Integer.valueOf (nbOfSynch.intValue ()+1);
						else
							nbOfSynch = Integer.valueOf (1);
						syncMap.put ("_incRuleSize",nbOfSynch);

					} // if (effectivity != null)
				} // while (attribut.hasMoreTokens())         
			} // end of if (typeList.contains (busType))
		} // end of if (words.length >= 2 ){

		////////////////////
		// go down to its relations
		////////////////////
		cmd = "expand bus " + busId +
				" relationship \"" + "Feature List From" +
				"\" select relationship dump % terse recordsep &&;";
		res	= VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).replaceAll ("%&&","&&");
		StringTokenizer records	= new StringTokenizer (res,"&&");

		String lin			= "";

		// unpublish the features next below
		while (records.hasMoreElements ()) {
			lin = records.nextToken ();
			unpublishFeatureListInLINTree (context, session  , lin.substring (lin.lastIndexOf ('%')+1), syncMap);
		} // end of while (records.hasMoreElements ())

		//delete now all instances once we have removed the effectivity
		if (refEntity != null) {          
			
			// This step runs only after every instance's effectivity was handled and the features
			// below were unpublished. refEntity is non-null only when this node is a LIN or
			// equipment feature whose reference loaded.
			VPLMxIntegConfigUtilities.fillSynchReport (context,syncMap, "emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.ProductDeleted",new String[]{ (String)refEntity.getAttributes ().get ("PLM_ExternalID")});

			PLMxReferenceEntity children=null;
			try {
				children = session.getVPLMAccess ().getChildrenInstances (refEntity,false);
			} catch (Exception ex) {
				throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
			}

			PLMxRefInstanceEntity[] elements=children.getRefInstances ();

			if (elements!=null) {
				for (int i=0;i<elements.length;i++) {
					PLMxRefInstanceEntity instance=elements[i];
					
					// should be supported by the report
					VPLMxIntegConfigUtilities.fillSynchReport (context,syncMap, "emxVPLMSynchroCfgStringResource","emxVPLMSynchro.Success.VPLMInstDelete",new String[]{ (String)instance.getAttributes ().get ("PLM_ExternalID")});
				}
			} // end of if (elements!=null)
			// The deletion runs once, on the reference returned with its child instances, after
			// each child has been written to the report.
			modeler.deleteProduct (children);

			// maps properly the references
			MatrixUtil.syncBlankValueResultHash (Id, "", syncMap);

			Integer nbOfSynch=(Integer)syncMap.get ("_LINSize");
			if (nbOfSynch != null)
				nbOfSynch = Integer.valueOf (nbOfSynch.intValue ()+1);
			else
				nbOfSynch = Integer.valueOf (1);

			syncMap.put ("_LINSize",nbOfSynch);
		} // End of instance Delete
	}


}
