// Stands in for the host server's change log API (plain in-memory stand-in, not the real server).
package com.lanvebex.i3dx.changelog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The user facts of one logging, as the change log recorded them. */
public class Scope {

    private final List<Userfact> userfacts;

    Scope(List<Userfact> userfacts) {
        this.userfacts = Collections.unmodifiableList(new ArrayList<Userfact>(userfacts));
    }

    @Override
    public String toString() {
        return "scope of " + userfacts;
    }
}
