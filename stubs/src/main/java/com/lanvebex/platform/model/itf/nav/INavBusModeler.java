// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

/** The modifiable side of a navigation element. */
public interface INavBusModeler {

    /** @return what identifies the element while it is worked on (its oxid) */
    Object getWorkingForm();
}
