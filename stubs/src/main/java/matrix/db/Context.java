// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.calnera.jdl.MatrixSession;

import matrix.util.MatrixException;

/**
 * A user's session on the host: user, role, vault, application, custom data, the transaction
 * (whose abort undoes the store changes made since its start), its frame contexts and the trace
 * types it was asked to trace. All contexts share the one store.
 */
public class Context {

    /** Transaction types as the host reports them. */
    static final int NO_TRANSACTION = 0;
    static final int READ_TRANSACTION = 1;
    static final int UPDATE_TRANSACTION = 2;

    private static final String DEFAULT_USER = "creator";
    private static final String DEFAULT_VAULT = "vplm";

    private final Set<String> traceTypes = new HashSet<String>();
    private final List<String> traceLines = new ArrayList<String>();

    private String user = DEFAULT_USER;
    private String password = "";
    private String role = "";
    private Vault vault = new Vault(DEFAULT_VAULT);
    private String application = "";
    private final Locale locale = Locale.US;
    private final Map<String, String> customData = new LinkedHashMap<String, String>();
    private final Map<String, Context> frameContexts = new LinkedHashMap<String, Context>();
    private final List<String> clientTasks = new ArrayList<String>();
    private int transactionType = NO_TRANSACTION;
    private Transaction transaction;

    public boolean checkTrace(String traceType) {
        return traceTypes.contains(traceType.toLowerCase());
    }

    public void printTrace(String traceType, String message) throws MatrixException {
        if (checkTrace(traceType)) {
            traceLines.add(traceType + ": " + message);
        }
    }

    // ---------------------------------------------------------------- user, role, vault, application

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getRole() {
        return role;
    }

    public Vault getVault() {
        return vault;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) throws MatrixException {
        this.application = application == null ? "" : application;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Switches the session to another user and vault; the role is cleared as on a new login. */
    public void resetContext(String user, String password, String vault) throws MatrixException {
        if (Kernel.isEmpty(user)) {
            throw new MatrixException("No user name given for the context");
        }
        if (!user.equals(this.user)) {
            this.role = "";
        }
        this.user = user;
        this.password = password == null ? "" : password;
        this.vault = new Vault(vault == null ? "" : vault);
    }

    public void resetRole(String role) throws MatrixException {
        this.role = role == null ? "" : role;
    }

    public void resetVault(String vault) throws MatrixException {
        this.vault = new Vault(vault == null ? "" : vault);
    }

    public void setVault(String vault) {
        this.vault = new Vault(vault == null ? "" : vault);
    }

    /** @return whether the user of the session is the given user or holds it as its role */
    public boolean isAssigned(String name) throws MatrixException {
        return name != null && (name.equals(user) || name.equals(role) || ("ctx::" + name).equals(role));
    }

    /** @return the session as the host's session object (user, role, language, host) */
    public MatrixSession getSession() {
        return new MatrixSession(user, role, locale.getLanguage(), getClientHost());
    }

    // ---------------------------------------------------------------- session facts

    public String getClientHost() {
        return "localhost";
    }

    public String getIPAddress() {
        return "127.0.0.1";
    }

    public String getMACAddress() {
        return "";
    }

    public String getProtocol() {
        return "in-process";
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("role", role);
        properties.setProperty("vault", vault.getName());
        properties.setProperty("application", application);
        return properties;
    }

    public String getServerTime() {
        return Kernel.now();
    }

    public String getServerType() {
        return "in-memory host stand-in";
    }

    /** @return the path below the temporary directory where the session's workspace lies */
    public String getWorkspacePath() {
        return "hostworkspace" + File.separator + user;
    }

    /** Creates the session's workspace directory. @return its full path */
    public String createWorkspace() throws MatrixException {
        File dir = new File(System.getProperty("java.io.tmpdir"), getWorkspacePath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MatrixException("Cannot create the workspace " + dir.getPath());
        }
        return dir.getPath();
    }

    // ---------------------------------------------------------------- custom data, client tasks, frames

    public String getCustomData(String name) {
        return customData.get(name);
    }

    public void setCustomData(String name, String value) throws MatrixException {
        customData.put(name, value);
    }

    public void removeFromCustomData(String name) throws MatrixException {
        customData.remove(name);
    }

    /** Records a notice for the client (as the MQL error/warning/notice commands do). */
    void addClientTask(String task) {
        clientTasks.add(task);
    }

    public void clearClientTasks() throws MatrixException {
        clientTasks.clear();
    }

    /**
     * @return the frame context of that name: a separate session of the same user, role, vault
     *         and application, outside this context's transaction
     */
    public Context getFrameContext(String name) throws MatrixException {
        Context frame = frameContexts.get(name);
        if (frame == null) {
            frame = new Context();
            frameContexts.put(name, frame);
        }
        frame.user = user;
        frame.password = password;
        frame.role = role;
        frame.vault = new Vault(vault.getName());
        frame.application = application;
        frame.traceTypes.addAll(traceTypes);
        return frame;
    }

    // ---------------------------------------------------------------- transactions

    /** Starts a transaction: an update transaction when update is true, else a read one. */
    public void start(boolean update) throws MatrixException {
        if (transactionType != NO_TRANSACTION) {
            throw new MatrixException("A transaction is already active");
        }
        transactionType = update ? UPDATE_TRANSACTION : READ_TRANSACTION;
        transaction = new Transaction(Kernel.store());
    }

    public void commit() throws MatrixException {
        if (transactionType == NO_TRANSACTION) {
            throw new MatrixException("No transaction active");
        }
        transactionType = NO_TRANSACTION;
        transaction = null;
    }

    /** Ends the transaction and undoes the store changes made since its start. */
    public void abort() throws MatrixException {
        if (transactionType == NO_TRANSACTION) {
            throw new MatrixException("No transaction active");
        }
        Transaction t = transaction;
        transactionType = NO_TRANSACTION;
        transaction = null;
        if (t != null) {
            t.rollback();
        }
    }

    public boolean isTransactionActive() throws MatrixException {
        return transactionType != NO_TRANSACTION;
    }

    /** @return whether a read-only transaction is active (writes are refused then) */
    boolean isReadTransaction() {
        return transactionType == READ_TRANSACTION;
    }

    /** @return 0 with no transaction, 1 in a read transaction, 2 in an update transaction */
    public int getTransactionType() throws MatrixException {
        return transactionType;
    }

    @Override
    public String toString() {
        return "Context[user=" + user + ", role=" + role + ", vault=" + vault.getName() + ", application=" + application + "]";
    }

    /** What a transaction needs to undo the store changes made during it. */
    private static final class Transaction {
        private final HostStore store;
        private final int changeCount;
        private final Map<String, ItemState> states = new LinkedHashMap<String, ItemState>();

        Transaction(HostStore store) {
            this.store = store;
            this.changeCount = store.changes().size();
            for (HostStore.Item item : Kernel.allItems()) {
                states.put(item.id, new ItemState(item));
            }
        }

        void rollback() {
            if (store != HostStore.get()) {
                return; // the store was replaced meanwhile: nothing of it to undo
            }
            for (HostStore.Item item : Kernel.allItems()) {
                if (!states.containsKey(item.id) && store.find(item.id) != null) {
                    store.delete(item.id);
                }
            }
            List<String> lost = new ArrayList<String>();
            for (ItemState state : states.values()) {
                if (store.find(state.item.id) == state.item) {
                    state.restore();
                } else {
                    lost.add(store.describe(state.item));
                }
            }
            List<String> changes = store.changes();
            while (changes.size() > changeCount) {
                changes.remove(changes.size() - 1);
            }
            for (String item : lost) {
                changes.add("deleted " + item + " (kept by the aborted transaction: the store cannot restore it)");
            }
        }
    }

    /** The values of an item at the start of a transaction. */
    private static final class ItemState {
        final HostStore.Item item;
        private final String type;
        private final String owner;
        private final String modified;
        private final Map<String, String> attributes;
        private final Set<String> interfaces;
        private String[] basics;
        private String fromId;
        private String toId;

        ItemState(HostStore.Item item) {
            this.item = item;
            this.type = item.type;
            this.owner = item.owner;
            this.modified = item.modified;
            this.attributes = new LinkedHashMap<String, String>(item.attributes);
            this.interfaces = new java.util.LinkedHashSet<String>(item.interfaces);
            if (item instanceof HostStore.Obj) {
                HostStore.Obj o = (HostStore.Obj) item;
                basics = new String[] { o.name, o.revision, o.policy, o.current, o.vault, o.description, o.organization, o.project };
            } else {
                HostStore.Conn c = (HostStore.Conn) item;
                fromId = c.fromId;
                toId = c.toId;
            }
        }

        void restore() {
            item.type = type;
            item.owner = owner;
            item.modified = modified;
            item.attributes.clear();
            item.attributes.putAll(attributes);
            item.interfaces.clear();
            item.interfaces.addAll(interfaces);
            if (item instanceof HostStore.Obj) {
                HostStore.Obj o = (HostStore.Obj) item;
                o.name = basics[0];
                o.revision = basics[1];
                o.policy = basics[2];
                o.current = basics[3];
                o.vault = basics[4];
                o.description = basics[5];
                o.organization = basics[6];
                o.project = basics[7];
            } else {
                HostStore.Conn c = (HostStore.Conn) item;
                c.fromId = fromId;
                c.toId = toId;
            }
        }
    }
}
