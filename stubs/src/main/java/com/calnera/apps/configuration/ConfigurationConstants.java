// Stands in for the host server's product configuration API (plain in-memory stand-in, not the real server).
package com.calnera.apps.configuration;

/** Names of the configuration schema items, and the configuration criteria of an instance. */
public interface ConfigurationConstants {

    String TYPE_PRODUCTS = "Products";
    String TYPE_CONFIGURATION_FEATURES = "Configuration Features";
    String TYPE_LOGICAL_FEATURE = "Logical Feature";

    String RELATIONSHIP_CONFIGURATION_STRUCTURES = "Configuration Structures";
    String RELATIONSHIP_LOGICAL_FEATURES = "Logical Features";
    String RELATIONSHIP_GBOM = "GBOM";

    /** A configuration criteria that can be enabled on an instance. */
    enum Criteria {
        UNITS
    }
}
