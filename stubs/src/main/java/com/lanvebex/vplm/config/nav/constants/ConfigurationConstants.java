// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.nav.constants;

/** Constants of the configuration navigation API. */
public final class ConfigurationConstants {

    private ConfigurationConstants() {
    }

    /** The criteria a configured entity can be filtered on. */
    public enum Criteria {
        UNITS
    }
}
