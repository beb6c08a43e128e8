// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.interfaces;

/** Identifies the change action that a modeler session runs its modifications under. */
public interface IPLMActionIdentifier {

    /** @return the PLM identifier of the change */
    String getPLMIdentifier();
}
