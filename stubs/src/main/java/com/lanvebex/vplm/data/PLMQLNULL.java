// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.data;

/** The value of an attribute that holds no value (an attribute set to null). */
public class PLMQLNULL {

    @Override
    public String toString() {
        return "";
    }
}
