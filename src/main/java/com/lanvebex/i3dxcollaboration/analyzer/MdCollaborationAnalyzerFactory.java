package com.lanvebex.i3dxcollaboration.analyzer;

/**
 * This is the factory to get the Analyzer Services
 */
public class MdCollaborationAnalyzerFactory {
    /**
     * Each call builds a fresh analyzer, so callers share no analyzer state.
     */
    public static MdCollaborationObjectAnalyzer getObjectAnalyzerService(){
    	return new MdCollaborationObjectAnalyzer();
    }
    public static MdCollaborationConnectionAnalyzer getConnectionAnalyzerService(){
    	return new MdCollaborationConnectionAnalyzer();
    }
}
