package com.calnera.vplmintegration.util;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

/**
 * Probe that measures elapsed time and JVM memory between beginEvent and endEvent. It writes one
 * trace line per endEvent when statistics are active.
 */
public class VPLMIntegStatistic {
	
	/**
	 * Field used to identify this trace
	 */
	private String probeName;
	
	/**
	 * Elapse time start
	 */
	private long startTime;
	
	/**
	 * Elapse time
	 */
	private long estimatedTime;
	
	/**
	 * Object source 
	 */
	private Object source;
	
	/**
	 * Total memory of the JVM
	 */
	private long _totalMemory;
	
	/**
	 * Free memory of the JVM
	 */
	private long _freeMemory;

	/**
	 * Memory used in the JVM
	 */
	private long _usedMemory;
	
	/**
	 * Whether statistic traces are activated
	 * 
	 */
	private static final boolean _isActive = VPLMIntegrationEnvVariable.statIsActive();

	/**
	 * Method used to know if statistic traces are activated
	 * 
	 *@return boolean
	 */
	private static boolean statIsActive() {
		// The flag is read once at class initialisation, so later changes to the setting are not
		// seen.
		return _isActive;
	}

	/**
	 * Constructor of the probe statistic
	 * @param name probe name 
	 */
	public VPLMIntegStatistic(String name) {
		// Every new probe traces the activation state, even when statistics are off.
		if (statIsActive()) {
			VPLMIntegTraceUtil.trace(null,"INFO: Synchronization statistic traces activated for this session.");
		} else {
			VPLMIntegTraceUtil.trace(null,"INFO: Synchronization statistic traces not activated for this session.");
		}
		
		this.probeName = "";
		this.startTime = 0;
		this.estimatedTime = 0;
		this.source = null;
		this._totalMemory = 0;
		this._freeMemory = 0;
		this._usedMemory = 0;
		
		setProbeName(name);
	}

	public VPLMIntegStatistic(String name, Object source) {
		
		if (statIsActive()) {
			VPLMIntegTraceUtil.trace(null,"INFO: Synchronization statistic traces activated for this session.");
		} else {
			VPLMIntegTraceUtil.trace(null,"INFO: Synchronization statistic traces not activated for this session.");
		}
		
		this.probeName = "";
		this.startTime = 0;
		this.estimatedTime = 0;
		this.source = null;
		this._totalMemory = 0;
		this._freeMemory = 0;
		this._usedMemory = 0;
		
		setProbeName(name);
		this.source = source;
	}
	
	/**
	 * Setter used to store the name of the probe
	 * @param probeName String
	 */
	private void setProbeName(String probeName) {
		this.probeName = probeName;
	}

	public VPLMIntegStatistic beginEvent() {
		if (statIsActive()) {
			this.startTime = System.currentTimeMillis();
		}

		return this;
	}

	public void endEvent() {
		if (!statIsActive()) {
			return;
		}
		
		// Without an earlier beginEvent, startTime is 0 and the result is the current epoch
		// milliseconds.
		this.estimatedTime = System.currentTimeMillis() - this.startTime;
		
		// Divided by 1000, not 1024, and traced as "ko". Example: 5,000,000 bytes gives 5000.
		_totalMemory = Runtime.getRuntime().totalMemory() / 1000L;
		_freeMemory = Runtime.getRuntime().freeMemory() / 1000L;
		_usedMemory = _totalMemory - _freeMemory;
		
		write();
	}

	private void write() {
		
		String className = "null"; 
		if (this.source != null) {
			className = this.source.getClass().getName();	
		}
	
		StringBuffer sb =new StringBuffer();

		sb.append("PLMStatistic class:");
		sb.append(className);
		sb.append(" Probe:");
		sb.append(this.probeName);
		sb.append(" Telaps:");
		sb.append(this.estimatedTime);
		sb.append("(ms)");
		sb.append(" Mused:");
		sb.append(this._usedMemory + "(ko)");
		
		String message = sb.toString();

		VPLMIntegTraceUtil.trace(null, message);
	}
}
