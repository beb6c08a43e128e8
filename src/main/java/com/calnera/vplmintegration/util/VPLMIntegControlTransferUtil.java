/*
 * Sets the controlled flag to TRUE or FALSE on a set of business objects and a set of business
 * connections. The one public method wraps each incoming item in its platform type and splits the
 * items by whether the caller's context has modify access. It then hands both groups to a bulk
 * helper: connections first, then objects. Items without modify access are written while a
 * super-user context is pushed, and the pop sits in a finally so the caller's context comes back
 * even when a write throws. Each business object also passes the same value to every minor
 * revision that the revision utility returns for it.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Set;

import matrix.db.Context;

/**
 * Class which groups services used when transfering a control of an object.
 *
 */
@SuppressWarnings("restriction")
public class  VPLMIntegControlTransferUtil

{

   /**
    * Private constructor
    */
   private VPLMIntegControlTransferUtil()
   {
   }
   
   /**
    * Update the design control value for the business objects and Business connections
    * @param context the ENOVIA context
    * @param collabParamObject the CAT connection object 
    * @param busObjectsToTransfer the business objects to be updated
    * @param busConnectionsToTransfer the business connection to be updated
    * @param controlValue the new control value, true if controlled by the connector
    * @throws VPLMIntegException if the attribute update fails
    * @throws CommonWebException on platform model errors
    */
   public static void modifyDesignControl(final Context context, final MDCollabParamObject collabParamObject, final Set<INavBusObject> busObjectsToTransfer, final Set<INavBusConnection> busConnectionsToTransfer, final boolean controlValue) throws VPLMIntegException, CommonWebException
   {
      VPLMIntegTraceUtil.trace(context, ">> VPLMIntegControlTransferUtil.modifyDesignControl" ); 

      VPLMIntegTraceUtil.trace(context, "controlValue = " + controlValue); 
      VPLMIntegTraceUtil.trace(context, "busObjectsToTransfer = " + busObjectsToTransfer);
      // Boolean.toString gives "true" or "false", so the attribute always receives "TRUE" or
      // "FALSE", for example false becomes "FALSE".
      String controlValueString = Boolean.toString(controlValue).toUpperCase();
      // A null or empty connection set skips connection handling entirely, so no wrapper objects
      // are built and no context is pushed.
      if(null!=busConnectionsToTransfer && !busConnectionsToTransfer.isEmpty()){
            ArrayList<VPLMBusConnection> masterBusConnToModify = new ArrayList<VPLMBusConnection>()  ;
            ArrayList<VPLMBusConnection> slaveBusConnToModify = new ArrayList<VPLMBusConnection>()  ;
         for(INavBusConnection navBusConnection:busConnectionsToTransfer){
            VPLMBusConnection vplmConnection = new VPLMBusConnection(context, navBusConnection);
            // Connections the current user cannot modify go to the master list, which is written
            // under the super-user context; the rest are written with the caller's own rights.
            if(!vplmConnection.hasModifyAccess()) 
           	 masterBusConnToModify.add(vplmConnection);
            else slaveBusConnToModify.add(vplmConnection);
         }
         // Connections are updated before objects; if a connection write throws, no business
         // object is touched.
         setConnectionControlValueBulk(context, masterBusConnToModify, slaveBusConnToModify,controlValueString);

      }
     // Same split as for connections: a null or empty object set does nothing, and the method just
     // traces its exit.
     if (null != busObjectsToTransfer && ! busObjectsToTransfer.isEmpty())
     {
    	 ArrayList<VPLMBusObject> masterBusobjectsToModify = new ArrayList<VPLMBusObject>()  ;
         ArrayList<VPLMBusObject> slaveBusobjectsToModify = new ArrayList<VPLMBusObject>()  ;

         for (final INavBusObject busObject :busObjectsToTransfer)
         {
            VPLMBusObject vplmBusObj = new VPLMBusObject(context, busObject);
            if(!vplmBusObj.hasModifyAccess()) 
           	 masterBusobjectsToModify.add(vplmBusObj);
            else slaveBusobjectsToModify.add(vplmBusObj);
         }
         transferBusObjectControlBulk(context, masterBusobjectsToModify, slaveBusobjectsToModify,controlValueString);

      }
      VPLMIntegTraceUtil.trace(context, "<< VPLMIntegControlTransferUtil.modifyDesignControl" ); 
   }


   private static void  transferBusObjectControlBulk(final Context context, final      ArrayList<VPLMBusObject> masterBusobjectsToModify,final      ArrayList<VPLMBusObject> slaveBusobjectsToModify,final String controlValueString) throws VPLMIntegException
   {
      VPLMIntegTraceUtil.trace(context, ">> VPLMIntegControlTransferUtil.transferBusObjectControl" ); 
      // The super-user push and pop happen only when at least one object lacks modify access, so a
      // call with only writable objects never changes the context.
      if (!masterBusobjectsToModify.isEmpty())
      {

         // The push and the try are adjacent so that every successful push is matched by exactly
         // one pop in the finally.
         MDCollabSessionUtils.pushContextSuperUser(context);
         try {
         for(VPLMBusObject busObject:masterBusobjectsToModify)
         {
            VPLMIntegTraceUtil.trace(context, "busObject = " + busObject.toString()); 

            busObject.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, controlValueString);

            // Each minor revision gets the same value as its object; the ascending flag only
            // affects the order of the writes, not which objects are written.
            for (final VPLMBusObject vpmMinorBusObj : VPLMIntegRevisionUtil.getAllMinorRevisions( context, busObject, true))
            {
               VPLMIntegTraceUtil.trace(context, "vpmMinorBusObj = " + vpmMinorBusObj.toString()); 
               vpmMinorBusObj.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, controlValueString);

            }

         }
         } finally {
            // A failing write leaves the remaining master objects and every slave object
            // unwritten, and the exception reaches the caller after the context is restored.
            MDCollabSessionUtils.popContext(context);
         }

      }
      // Slave objects are written after the super-user context has been popped, so they use the
      // caller's own access rights.
      for(VPLMBusObject busObject:slaveBusobjectsToModify)
      {
         VPLMIntegTraceUtil.trace(context, "busObject = " + busObject.toString()); 

         busObject.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, controlValueString);

         for (final VPLMBusObject vpmMinorBusObj : VPLMIntegRevisionUtil.getAllMinorRevisions( context, busObject, true))
         {
            VPLMIntegTraceUtil.trace(context, "vpmMinorBusObj = " + vpmMinorBusObj.toString()); 
            vpmMinorBusObj.setAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, controlValueString);

         }

      }


      VPLMIntegTraceUtil.trace(context, "<< VPLMIntegControlTransferUtil.transferBusObjectControl" ); 
   }


   private static void setConnectionControlValueBulk(Context context, ArrayList<VPLMBusConnection> masterBusConn, ArrayList<VPLMBusConnection> slaveBusConn, String controlValueString) throws VPLMIntegException
   {
	   // Unlike business objects, connections are written slave-first and then master, and only
	   // the instance attribute is set, with no revision walk.
	   if(!slaveBusConn.isEmpty()){
		   for (VPLMBusConnection vplmBusConnection : slaveBusConn) {
			   VPLMIntegTraceUtil.trace(context, "connection = " + vplmBusConnection.toString());
			   vplmBusConnection.setAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED,controlValueString);
		   }
		   
	   }
	   if(!masterBusConn.isEmpty()){
		   // Only pushed when a master connection exists; the finally pops it even if a write
		   // throws, leaving later masters unwritten.
		   MDCollabSessionUtils.pushContextSuperUser(context);
		   try {
			for (VPLMBusConnection vplmBusConnection : masterBusConn) {
				   VPLMIntegTraceUtil.trace(context, "connection = " + vplmBusConnection.toString());
				   vplmBusConnection.setAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED,controlValueString);
			   }
		   } finally {
		   MDCollabSessionUtils.popContext(context);
		   }
	   }
		   
   }
}
