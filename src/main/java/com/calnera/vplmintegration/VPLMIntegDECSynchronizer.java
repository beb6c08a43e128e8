package com.calnera.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.SyncReporter;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.JPO;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.util.MatrixException;

/**
 * Delegates synchronization to the "MCADEBOMHybridSynchronize" JPO. It then reports each returned
 * part as created or updated and records which one is the connected root, in the run's result
 * under the object's id and through getConnectedRootPartId.
 */
public class VPLMIntegDECSynchronizer extends VPLMIntegDECSynchronizerBase implements IVPLMIntegSynchronizer {
	private static final String PART_CREATED = "PartCreated";
	private static final String PART_UPDATED = "PartUpdated";
	
	/**
     * The Operating System type of the client machine("true" or "false").
     */
    private String isOSWindows = null;
	
	/**
     * The Language name for the context. 
     */
    private String languageName = null;
    
	/**
     * Used to retrieve the locale specific message
     */
    private Map	messageStringTable = null;
    
    private String connectedRootPartId = null;
    
	
	@Override
	public void initialize(VPLMIntegCollaborationSession iCollabSession, Map iInputArgs) throws VPLMIntegException {
		super.initialize(iCollabSession, iInputArgs);
		// Language of the session locale, passed to the JPO as "LanguageName".
		languageName = context.getLocale().getLanguage();
		// Always "true" here, whatever the client machine; passed as "IsClientOSWindows".
		isOSWindows = "true";
        messageStringTable = new Hashtable();
        messageStringTable.put(PART_CREATED,	"emxVPLMSynchro.Success.M1BOCreated");
        messageStringTable.put(PART_UPDATED,	"emxVPLMSynchro.Success.M1BOUpdated");
        // Reset on every initialize, so the getter returns "" until a synchronize call selects a
        // root part.
        connectedRootPartId = "";
	}

	@Override
	public boolean synchronize(String iObjectId) throws MatrixException {
		boolean result = true;
		try {
			 // The JPO constructor gets no arguments; the object id, language and OS flag go to
			 // "execute" only.
			 String[] emptyArgs = JPO.packArgs(new Hashtable());
			 Map inputArgs = new Hashtable();
			 inputArgs.put("OBJECTID", iObjectId);
			 inputArgs.put("LanguageName", languageName);		   		   	
	       	 inputArgs.put("IsClientOSWindows", isOSWindows);
			 String[] packArgs = JPO.packArgs(inputArgs);
			 Map resultHash = (Hashtable)JPO.invoke(context, "MCADEBOMHybridSynchronize",
					                                              emptyArgs, "execute",
					                                              packArgs, Hashtable.class);
			 // An empty result leaves the root part id as it was.
			 if( ! resultHash.isEmpty() ) {
				 updateSyncReporter(iObjectId, resultHash);
			 }
		} catch (Exception e) {
			throw new MatrixException(e);
		}
		return result;
	}
	
	/**
	 * Reports each returned part's message and counts it as created or updated, then picks the
	 * root part. If the object has an incoming "Part Specification" relationship, the
	 * root is the returned part whose name equals that relationship's from-object name, ignoring
	 * case. Otherwise the root is the first non-empty entry in the Hashtable's iteration order.
	 */
	private void  updateSyncReporter(String iObjectId, Map resultHash) throws MatrixException{
		String partSpecName = "";
		setConnectedRootPartId("");
		BusinessObject boLastRevision = new BusinessObject(iObjectId);
		boLastRevision.open(context);
		RelationshipList relList = boLastRevision.getToRelationship(context);
		for (int i = 0; i < relList.size(); i++) {
			Relationship rel = (Relationship) relList.get(i);
			// With several "Part Specification" relationships, the name from the last one
			// wins.
			if ( "Part Specification".equals(rel.getTypeName())) {
				BusinessObject boMaster = rel.getFrom();
				boMaster.open(context);
				partSpecName = boMaster.getName();
				boMaster.close(context);
			}
		}
		boLastRevision.close(context);
		boolean rootSet = true;
		Set docIds = resultHash.keySet();
		for (Iterator iterator = docIds.iterator(); iterator.hasNext();) {
			String partId = (String) iterator.next();
			try{
				List partInfo = (List)resultHash.get(partId);
				if (null != partInfo && ! partInfo.isEmpty() ){
					// Index 3 of each part's list holds the part name. A shorter non-empty list
					// throws IndexOutOfBoundsException, which is not caught here.
					String partName = (String) partInfo.get(3);
					String status = (String) partInfo.get(0);
					SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							(String) messageStringTable.get(status), partInfo.get(1) + " " + partName + " " + partInfo.get(2)),
							this.resultHash);
					if (PART_CREATED.equals(status)) {
						reporter.incrNumCreated();
					} else {
						reporter.incrNumUpdated();
					}
					if( null != partSpecName && ! partSpecName.isEmpty() ) {
						// If several parts match, the last one iterated becomes the root.
						if ( partSpecName.equalsIgnoreCase(partName) ) {
							setConnectedRootPartId(partId); 
						}
					}else if ( rootSet ){
						// Only the first non-empty entry is taken when no specification name is
						// known.
						rootSet = false;
						setConnectedRootPartId(partId); 
					}
				}
			} catch (ClassCastException e) { 
				// A value that is not a List is taken as a message key string. It is thrown as an
				// error and stops processing of the remaining entries.
				String messageKey = (String) resultHash.get(partId);
				throw new MatrixException(messageKey);
			}
		}
		this.resultHash.put(iObjectId, connectedRootPartId);
	}

	public String getConnectedRootPartId() {
		return connectedRootPartId;
	}

	public void setConnectedRootPartId(String rootPartId) {
		this.connectedRootPartId = rootPartId;
	}
}
