// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf;

/** What an expansion follows: how deep, which relationships and which object types. */
public interface IExpandProfileInternal {

    /** @return number of levels to expand; 0 expands all levels */
    short getDepthLevel();

    /** @return comma separated relationship types to follow (derived types included); empty for all */
    String getRelationshipsPattern();

    /** @return comma separated object types to reach (derived types included); empty for all */
    String getBusinessTypesPattern();

    String getRelationshipsWhereClause();

    String getBusinessObjectsWhereClause();
}
