package com.calnera.vplmintegration.util;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

/**
 * 
 *  VPLMIntegStatistic : Statistic collector
 *
 */
public class VPLMIntegStatistic
{
   // Active statistic ?
   private final boolean _isActive = VPLMIntegrationEnvVariable.statIsActive();

   // Indicates if statistic is active
   private boolean statIsActive()
   {
      return _isActive;
   }

   // Probe name
   private String probeName;

   // Start time
   private long startTime;
   // Elaps time
   private long estimatedTime;

   // Source of probing
   private Object source;

   private long _totalMemory;
   private long _freeMemory;
   private long _usedMemory;

   /**
    * - Constructor
    * @param iProbeName : probe name. Default value is empty.
    */
   public VPLMIntegStatistic (final String iProbeName)
   {
      // This INFO line is traced on every construction, whether statistics are active or not.
      if (_isActive)
      {
         VPLMIntegTraceUtil.trace(null, "INFO: Synchronization statistic traces activated for this session.");
      }
      else
      {
         VPLMIntegTraceUtil.trace(null, "INFO: Synchronization statistic traces not activated for this session.");
      }

      // Every field is reset before the name is set. A null probe name is later written as "null".
      this.probeName = "";
      this.startTime = 0;
      this.estimatedTime = 0;
      this.source = null;
      this._totalMemory = 0;
      this._freeMemory = 0;
      this._usedMemory = 0;

      setProbeName(iProbeName);
   }

   /**
    * - Constructor
    * @param iProbeName : probe name. Default value is empty.
    * @param iSource : source of probing
    */
   public VPLMIntegStatistic(final String iProbeName, final Object iSource)
   {
      if (_isActive)
      {
         VPLMIntegTraceUtil.trace(null, "INFO: Synchronization statistic traces activated for this session.");
      }
      else
      {
         VPLMIntegTraceUtil.trace(null, "INFO: Synchronization statistic traces not activated for this session.");
      }

      this.probeName = "";
      this.startTime = 0;
      this.estimatedTime = 0;
      this.source = null;
      this._totalMemory = 0;
      this._freeMemory = 0;
      this._usedMemory = 0;

      setProbeName(iProbeName);
      source = iSource;
   }

   /**
    * - Sets the probe name
    * @param iProbeName : probe name
    */
   private void setProbeName(final String iProbeName)
   {
      probeName = iProbeName;
   }

   /**
    * - Start time counting
    * @return this
    */
   public VPLMIntegStatistic beginEvent()
   {
      if (statIsActive())
      {
         // startTime is left at 0 when inactive. endEvent also returns early in that case, so it
         // is never used.
         this.startTime = System.currentTimeMillis();
      }
      return this;
   }

   /**
    * - End time counting and writes collected traces
    */
   public void endEvent() 
   {
      // Without a prior beginEvent, startTime is 0, so the elapsed time equals the current epoch
      // milliseconds.
      if (!statIsActive()) return;

      // Elaps time estimation
      estimatedTime = System.currentTimeMillis() - startTime;

      // Estimates of memory occuped
      _totalMemory = Runtime.getRuntime().totalMemory()/1000;
      // Divides by 1000, not 1024. Example: 256,000,000 total and 56,000,000 free gives 200000
      // used. This is a JVM-wide snapshot, not a change over the event.
      _freeMemory = Runtime.getRuntime().freeMemory()/1000;
      _usedMemory = _totalMemory - _freeMemory;

      write();
   }

   /**
    * - Writes collected traces
    */
   private void write()
   {
      // Source (class name)
      String strValue = "null";
      // Probe name
      String probe = probeName;

      // With no source, the class part of the trace reads "null".
      if (source != null)
      {
         strValue = source.getClass().getName();
      }

      // Writes one line, for example: PLMStatistic class:X Probe:p Telaps:12(ms) Mused:200000(ko)
      VPLMIntegTraceUtil.trace(null,                
         new StringBuffer("PLMStatistic class:").
            append(strValue).
            append(" Probe:").
            append(probe).
            append(" Telaps:").
            append(estimatedTime).append("(ms)").
            append(" Mused:").
            append(_usedMemory + "(ko)").
            toString()
         );
   }
}
