// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.interfaces;

/** A modeler a session hands out by class name. */
public interface IPLMCoreAbstractModeler {
}
