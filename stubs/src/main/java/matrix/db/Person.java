// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * A person. The store keeps no admin data: what is known of a person is what its sessions carry,
 * so the assignments of the session's user are its current role.
 */
public class Person extends User {

    private Context openedIn;

    public Person(String name) {
        super(name);
    }

    public void open(Context context) throws MatrixException {
        openedIn = context;
    }

    public void close(Context context) throws MatrixException {
        openedIn = null;
    }

    /** @return the assignments (roles) of the person: the role of the session when it is this person's */
    public List<User> getAssignments(Context context) throws MatrixException {
        Context c = context != null ? context : openedIn;
        List<User> assignments = new ArrayList<User>();
        if (c != null && getName().equals(c.getUser()) && !c.getRole().isEmpty()) {
            assignments.add(new User(c.getRole()));
        }
        return assignments;
    }

    /** @return the design responsibility of the session's person: none, as the store keeps no person settings */
    public static String getDesignResponsibility(Context context) throws MatrixException {
        return "";
    }
}
