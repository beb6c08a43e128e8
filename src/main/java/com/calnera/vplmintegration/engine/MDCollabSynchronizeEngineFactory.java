package com.calnera.vplmintegration.engine;

import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import matrix.db.Context;

/**
 * Factory class to create Synchronization Engines.
 *
 */
public final class MDCollabSynchronizeEngineFactory {

	private MDCollabSynchronizeEngineFactory(){}

	/**
	 * Open an engine synch according synchId
	 * 
	 * @param synchId
	 *            : requested engine
	 * @return a synchronizer engine, null in case of error.
	 */	
	public static MdCollabSynchronizeEngine getSynchronizerEngine(final String synchId) {
		// Passes no context, so tracing receives null.
		return getSynchronizerEngine(null, synchId);
	}
	
	/**
	 * open an engine synch according synchId
	 * 
	 * @param context
	 * @param synchId
	 *            : requested engine
	 * @return a synchronizer engine, null in case of error.
	 */
	public static MdCollabSynchronizeEngine getSynchronizerEngine(final Context context, final String synchId) {

		MdCollabSynchronizeEngine engine = null;

		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine");

		// The same engine class is loaded whatever synchId holds. Any failure to load, instantiate
		// or cast it becomes a null return, so callers must check for null.
		try {
			// Standard Structural Sync engine created
			engine = (MdCollabSynchronizeEngine)Class.forName("com.lanvebex.i3dxcollaboration.engine.MdStructuralCollaborationEngine").newInstance();

		} catch (Exception e) {
			engine = null;
		}

		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine");
		return engine;
	}

}
