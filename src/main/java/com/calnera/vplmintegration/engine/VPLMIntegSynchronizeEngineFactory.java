package com.calnera.vplmintegration.engine;

import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import matrix.db.Context;

/**
 * Factory of synchronizers.
 * This class creates 3DSpace or VPM synchronizers.
 */
public final class VPLMIntegSynchronizeEngineFactory {
    private VPLMIntegSynchronizeEngineFactory() {
	// empty constructor
    }

    /**
     * @param _runMode
     *            Possible values :<br>
     *            MATRIX, MATRIX_API : VPLMIntegSyncManagerWeb<br>
     *            or<br>
     *            VPLM, VPLM_Direct, VPLM_API : VPLMIntegSyncManagerVPM
     * @return A synchronizer according to run mode, or null for any other run mode.
     */
    public static VPLMIntegSynchronizeEngine getSynchronizerEngine(
	    final String _runMode) {
	return getSynchronizerEngine(null, _runMode);
    }

    /**
     * @param _runMode
     *            Possible values :<br>
     *            MATRIX, MATRIX_API : VPLMIntegSyncManagerWeb<br>
     *            or<br>
     *            VPLM, VPLM_Direct, VPLM_API : VPLMIntegSyncManagerVPM
     * @return A synchronizer according to run mode, or null for any other run mode.
     */
    public static VPLMIntegSynchronizeEngine getSynchronizerEngine(
	    final Context _context, final String _runMode) {
	VPLMIntegTraceUtil.trace(_context,
		">>VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine");

	VPLMIntegSynchronizeEngine result = null;

	if ("VPLM_Direct".equals(_runMode) || "VPLM".equals(_runMode)
		|| "VPLM_API".equals(_runMode)) {
	    result = new VPLMIntegSyncManagerVPM();
	} else if ("MATRIX".equals(_runMode) || "MATRIX_API".equals(_runMode)) {
	    result = new VPLMIntegSyncManagerWeb();
	}
	VPLMIntegTraceUtil.trace(_context,
		"<<VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine");
	return result;
    }

}
