/*
 * Holds string constants used as keys and values: names of object and connection operations, four
 * phantom-structure classifications, keys for object- and connection-based configuration
 * processing, the names of the analysed-object and analysed-connection lists, and two
 * synchronisation flags.
 */
package com.lanvebex.i3dxcollaboration.utils;

public final class MdCollaborationConstants {
	public static final String					CREATE_OBJ_OPERATION	= "CREATE_OBJECT";
	public static final String					MODIFY_OBJ_OPERATION	= "MODIFY_OBJECT";
	public static final String					REVISE_OBJ_OPERATION	= "REVISE_OBJECT";
	/**
	 * Unlike the other operation values, this string keeps its _OPERATION suffix, so matching must
	 * use the constant rather than a hand-written literal.
	 */
	public static final String					MOVE_TO_BSF_MINOR_OPERATION			= "MOVE_TO_BSF_MINOR_OPERATION";
	public static final String					CLONE_OBJ_OPERATION				= "CLONE_OBJECT";
	
	public static final String					TRANSFER_CONTROL_OPERATION				= "TRANSFER_CONTROL";
	public static final String					ADD_REL_OPERATION				= "ADD_REL";
	public static final String					MODIFY_REL_OPERATION				= "MODIFY_REL";
	public static final String					REPLACE_REL_OPERATION				= "REPLACE_REL";
	/**
	 * Each of these four classification values is identical to its constant name.
	 */
	public static final String					NON_PHANTOM_PARENT  = "NON_PHANTOM_PARENT";	
	public static final String					PHANTOM_OBJECT  = "PHANTOM_OBJECT";
	public static final String					LEAF_PHANTOM_OBJECT = "LEAF_PHANTOM_OBJECT";
	public static final String					NON_PHANTOM_CHILD = "NON_PHANTOM_CHILD"; 
	
	public static final String					DEL_REL_OPERATION	= "DEL_REL";
	public static final String					OBJECT_CONFIGURATION  = "PROCESS_OBJECT_CONFIGURATION";
	// connection based configuration
	public static final String					CONNECTION_CONFIGURATION  = "PROCESS_CONNECTION_CONFIGURATION";
	
	// lists of analysed objects and connections
	public static final String					LIST_ANALYZED_OBJECTS  = "ListOfAnalyzedObjects";
	public static final String					LIST_ANALYZED_CONNECTIONS  = "ListOfAnalyzedConnections";
	
	/**
	 * Both flag values equal their constant names; nothing here gives them a value beyond the key.
	 */
	public static final String					IS_IN_REVISION_SYNC = "IS_IN_REVISION_SYNC";
	public static final String					IS_IN_CLONE_SYNC = "IS_IN_CLONE_SYNC";
}
