// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.dbutil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The users (persons, roles, groups) that an admin object lists, by name. */
public class SelectUser {

    private final List<String> users;

    public SelectUser(List<String> users) {
        this.users = new ArrayList<String>(users);
    }

    public Iterator<String> iterator() {
        return users.iterator();
    }
}
