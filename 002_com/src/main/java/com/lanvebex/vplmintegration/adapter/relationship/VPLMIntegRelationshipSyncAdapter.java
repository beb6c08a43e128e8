package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.SyncReporter;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * VPLMIntegRelationshipSyncAdapter
 *
 * <p>EBOM, VPM Synch Adds, Removes and Updates the Relationships
 */

public abstract class VPLMIntegRelationshipSyncAdapter extends VPLMIntegSynchronizerObject
{

    /*
	 * method:disconnect()
	 */
	protected static void disconnect(Context context, Relationship disconnectRelationship, Relationship paramConnectRelationship, String paramFromId, Map aReportMap) throws MatrixException
	{
		// The current connection and the child connection are compared by their string forms, so
		// disconnectRelationship must already identify an existing connection.
		String connectId = disconnectRelationship.toString();
		String connectFromId = paramFromId;
		String childConnectId = paramConnectRelationship.toString();

		// One MQLCommand is reused for every candidate, so getResult always reads the output of
		// the latest executeCommand.
		MQLCommand cmdLine = new MQLCommand();
		String selects = "tomid.id";
		// Lists the ids on the tomid.id select of the child connection, split on "|"; an empty
		// result skips the loop and removes nothing.
		StringTokenizer st = new StringTokenizer(MqlUtil.mqlCommand(context, "print connection $1 select $2 dump $3", new String[] {childConnectId, selects, "|"}), "|");

		Relationship inst = null;
        while(st.hasMoreElements())
        {
           String connectTo = st.nextToken();
           // If the command fails, that candidate is skipped rather than aborting the whole
           // disconnect.
           if(cmdLine.executeCommand(context, "print connection $1 select type $2 dump $3", new String[] {connectTo, "fromrel.id", "|"}))
           {
	           String res = cmdLine.getResult();
	           StringTokenizer st1 = new StringTokenizer(res, "|");
	           // Both nextToken calls throw when the dump holds fewer than two fields.
	           String connectTo1 = st1.nextToken();
	           String cc1_object_attach = st1.nextToken();
	           /* The first token is the type, the second the id of the "from" relationship */
	           if(connectTo1.equals(connectFromId) && cc1_object_attach.equals(connectId))
	           {
	           	inst = new Relationship(connectTo);
	           	inst.open(context);
	            	BusinessObject tobj = inst.getTo();
	            	String tobotnr = SyncReporter.getBOTNRString(tobj);
	               	// The report entry is built before remove, while the connection is still open
	               	// and its to-object can be read.
	               	SyncReporter.addMessageToReport(context, aReportMap,"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", tobotnr);
	               	inst.remove(context);


	               	// Both relationships passed in are updated only when a matching connection was
	               	// removed.
	               	disconnectRelationship.update(context);
	               	paramConnectRelationship.update(context);

	               	// At most one matching connection is removed per call.
	               	break;
	           }

           }
       }
	}

    /*
	 * method:removeRelationshipsInList()
	 */
	protected static void removeRelationshipsInList(Context context, List<String>aRelIdList)throws MatrixException
	{
    	// Removes each id with no report entry and no counter change; an empty list does nothing.
    	for(String connectId: aRelIdList)
    	{
    		Relationship myRel = new Relationship(connectId);
    		myRel.open(context);
    		myRel.remove(context);
    	}
	}

	protected static void removeRelationships(Context context, SyncReporter reporter, List<Relationship>aRelList, Map aReportMap)throws MatrixException
	{
    	for(Relationship myRel: aRelList)
    	{
    		myRel.open(context);

    		BusinessObject tobj = myRel.getTo();
            String tobotnr = SyncReporter.getBOTNRString(tobj);
            // Reported before remove so the to-object is read while the relationship still exists.
            SyncReporter.addMessageToReport(context, aReportMap,"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", tobotnr);
            myRel.remove(context);
    		// Counts one deletion per relationship, after its removal succeeded.
    		reporter.incrNumDeleted();
    	}
	}
}
