// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.data.interfaces;

/** A PLM identifier: the entity's "modeler/type" and its physical id. */
public interface PLMIDInterface {

    /** @return "modeler/type", null when unknown */
    String getTypeName();

    /** @return the physical id */
    String getPid();

    /** @return the identifier in its text form */
    String toPLMQLFormat();
}
