// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain;

/** Names of the schema items and selects the applications use. */
public interface DomainConstants {

    String TYPE_PART = "Part";
    String TYPE_CAD_MODEL = "CAD Model";

    String RELATIONSHIP_EBOM = "EBOM";
    String RELATIONSHIP_PART_SPECIFICATION = "Part Specification";

    String POLICY_EC_PART = "EC Part";
    String STATE_PART_RELEASE = "Release";

    String ATTRIBUTE_QUANTITY = "Quantity";
    String ATTRIBUTE_UNIT_OF_MEASURE = "Unit of Measure";
    String ATTRIBUTE_ORIGINATOR = "Originator";
    String ATTRIBUTE_PRIMARY_IMAGE = "Primary Image";

    String FORMAT_GENERIC = "generic";

    String SELECT_ID = "id";
    String SELECT_TYPE = "type";
    String SELECT_NAME = "name";
    String SELECT_REVISION = "revision";
    String SELECT_CURRENT = "current";
    String SELECT_ATTRIBUTE_QUANTITY = "attribute[" + ATTRIBUTE_QUANTITY + "]";
}
