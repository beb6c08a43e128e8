package com.lanvebex.i3dxcollaboration.analyzer;

import com.lanvebex.i3dxcollaboration.analyzer.connections.MdCollabAddRelConnectionOpIdentifierHandler;
import com.lanvebex.i3dxcollaboration.analyzer.connections.MdCollabDeleteRelOpIdentifierHandler;
import com.lanvebex.i3dxcollaboration.analyzer.connections.MdCollabModifyRelOpIdentifierHandler;
import com.lanvebex.i3dxcollaboration.analyzer.connections.MdCollabReplaceRelOpIdentifierHandler;
import com.lanvebex.i3dxcollaboration.analyzer.connections.MdConnectionOpIdentifierHandlerBase;
import com.lanvebex.i3dxcollaboration.analyzer.objects.MdCollabCloneObjOpIdentifier;
import com.lanvebex.i3dxcollaboration.analyzer.objects.MdCollabCreateObjOpIdentifierHandler;
import com.lanvebex.i3dxcollaboration.analyzer.objects.MdCollabModifyObjOpIdentifierHandler;
import com.lanvebex.i3dxcollaboration.analyzer.objects.MdCollabObjOpIdentifierHandlerBase;
import com.lanvebex.i3dxcollaboration.analyzer.objects.MdCollabRevisionOpIdentifierBase;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabConnectionOperationIndentifier;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabObjectOperationIndentifier;

/**
 * This is the factory method to get the appropriate mrkup operation
 */
public class MdCollabOpIdentifierFactory {

	/**
	 * This method is to get the type of the Object Operation
	 * @param strOperation
	 * @return the identifier for the operation, or null if the operation is unknown
	 */
	public static IMdCollabObjectOperationIndentifier getObjOpIndentifier(String strOperation){
		// Matching ignores case, so "create_object" selects the same handler as "CREATE_OBJECT".
		// The name must not be null, because equalsIgnoreCase is called on it.
		MdCollabObjOpIdentifierHandlerBase opIdentifierHandler = null;
		// The checks are separate ifs rather than else-ifs. The names differ, so at most one of
		// them assigns. Any other name leaves the result null, and callers must check for that.
		if(strOperation.equalsIgnoreCase("CREATE_OBJECT")){
			opIdentifierHandler = new MdCollabCreateObjOpIdentifierHandler();
		}
		if(strOperation.equalsIgnoreCase("MODIFY_OBJECT")){
			opIdentifierHandler = new MdCollabModifyObjOpIdentifierHandler();
		}
		if(strOperation.equalsIgnoreCase("REVISE_OBJECT")){
			opIdentifierHandler = new MdCollabRevisionOpIdentifierBase();
		}
		if(strOperation.equalsIgnoreCase("CLONE_OBJECT")){
			opIdentifierHandler = new MdCollabCloneObjOpIdentifier();
		}
		return opIdentifierHandler;
	}
	
	/**
	 * This method is to get the Type of the Connection Operation
	 * @param strOperation
	 * @return the identifier for the operation, or null if the operation is unknown
	 */
	public static IMdCollabConnectionOperationIndentifier getConnectionOpIndentifier(String strOperation){
		// Matching ignores case, and a null name throws. An unknown name returns null.
		MdConnectionOpIdentifierHandlerBase opIdentifierHandler = null;
		if(strOperation.equalsIgnoreCase("ADD_REL")){
			opIdentifierHandler = new MdCollabAddRelConnectionOpIdentifierHandler();
		}
		if(strOperation.equalsIgnoreCase("MODIFY_REL")){
			opIdentifierHandler = new MdCollabModifyRelOpIdentifierHandler();
		}
		if(strOperation.equalsIgnoreCase("REPLACE_REL")){
			opIdentifierHandler = new MdCollabReplaceRelOpIdentifierHandler();
		}
		if(strOperation.equalsIgnoreCase("DEL_REL")){
			opIdentifierHandler = new MdCollabDeleteRelOpIdentifierHandler();
		}
		if(strOperation.equalsIgnoreCase("REPLACE_REL")){
			opIdentifierHandler = new MdCollabReplaceRelOpIdentifierHandler();
		}

		return opIdentifierHandler;
	}

}
