// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

/** A navigation element that knows the store item it stands for. */
public interface IOxIdentifiable {

    Oxid getOxid();
}
