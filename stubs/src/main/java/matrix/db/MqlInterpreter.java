// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * The host's command language (MQL) over the store. It answers the command forms that the
 * program sends:
 * <ul>
 * <li>{@code print bus|connection ID (or T N R) select S... [dump [SEP]] [recordsep R]}</li>
 * <li>{@code print type|relationship|policy|interface|attribute|role|vault|context ... select ...}</li>
 * <li>{@code temp query bus T N R [vault V] [where W] [expandtype] [limit N] [select ...]
 * [dump [SEP]] [recordsep R] [terse]}</li>
 * <li>{@code query connection [type T] [where W] [select ...] [dump [SEP]] [recordsep R]}</li>
 * <li>{@code expand bus ID [from|to] [relationship P] [type P...] [recurse to N|all] [terse]
 * [select bus S...] [select relationship S...] [dump [SEP]] [recordsep R]}</li>
 * <li>{@code mod|modify bus|connection ID ...} (attributes, basics, ends, interfaces, history),
 * {@code add connection ... [select S... [dump [SEP]]]} (selects on the new connection),
 * {@code connect bus}, {@code delete connection}, {@code revise bus}</li>
 * <li>{@code set env [global] N V}, {@code unset env [global] N}, {@code get env [global] N},
 * {@code error|warning TEXT}, {@code list type|relationship [P]}</li>
 * </ul>
 * {@code $1}, {@code $2} ... (and {@code ?} in turn) stand for the arguments; each argument is one
 * token. With dump the values are separated by the separator (default ","); an explicit record
 * separator ends every record, by default records are separated by new lines. Commands that the
 * host would refuse fail with an error text ({@link Failure}); forms this stand-in does not
 * implement raise {@link NotSupported}.
 */
final class MqlInterpreter {

    /** A command the host refuses: executeCommand returns false with this error text. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    /** A command form that the host stand-in does not implement. */
    static final class NotSupported extends MatrixException {
        private static final long serialVersionUID = 1L;

        NotSupported(String what) {
            super("MQL: " + what + " is not supported by the host stand-in");
        }
    }

    private static final Set<String> STOP = new LinkedHashSet<String>();

    static {
        for (String s : new String[] { "dump", "recordsep", "terse", "select", "output", "tcl" }) {
            STOP.add(s);
        }
    }

    private final Context context;
    private final List<String> toks;
    private int p;

    private MqlInterpreter(Context context, List<String> toks) {
        this.context = context;
        this.toks = toks;
    }

    /** Runs a command. @return its output */
    static String run(Context context, String command, String[] args) throws Failure, MatrixException {
        List<String> toks = tokenize(command == null ? "" : command, args == null ? new String[0] : args);
        if (toks.isEmpty()) {
            return "";
        }
        return new MqlInterpreter(context, toks).command();
    }

    // ---------------------------------------------------------------- tokens

    private static List<String> tokenize(String command, String[] args) throws Failure {
        String c = command.trim();
        while (c.endsWith(";")) {
            c = c.substring(0, c.length() - 1).trim();
        }
        List<String> toks = new ArrayList<String>();
        int question = 0;
        int i = 0;
        while (i < c.length()) {
            char ch = c.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            String tok;
            if (ch == '"' || ch == '\'') {
                int end = c.indexOf(ch, i + 1);
                if (end < 0) {
                    throw new Failure("Syntax error: unclosed quote in '" + command + "'");
                }
                tok = c.substring(i + 1, end);
                i = end + 1;
            } else {
                int start = i;
                int depth = 0;
                while (i < c.length() && (depth > 0 || !Character.isWhitespace(c.charAt(i)))) {
                    if (c.charAt(i) == '[') {
                        depth++;
                    } else if (c.charAt(i) == ']') {
                        depth--;
                    }
                    i++;
                }
                tok = c.substring(start, i);
                if (tok.equals("?")) {
                    if (question >= args.length) {
                        throw new Failure("No argument for '?' number " + (question + 1));
                    }
                    tok = args[question++];
                    toks.add(tok == null ? "" : tok);
                    continue;
                }
            }
            toks.add(substitute(tok, args));
        }
        List<String> result = new ArrayList<String>();
        for (String t : toks) {
            if (!t.isEmpty()) {
                result.add(t);
            }
        }
        return result;
    }

    private static String substitute(String tok, String[] args) throws Failure {
        if (tok.indexOf('$') < 0) {
            return tok;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < tok.length()) {
            char ch = tok.charAt(i);
            if (ch == '$' && i + 1 < tok.length() && Character.isDigit(tok.charAt(i + 1))) {
                int j = i + 1;
                while (j < tok.length() && Character.isDigit(tok.charAt(j))) {
                    j++;
                }
                int n = Integer.parseInt(tok.substring(i + 1, j));
                if (n < 1 || n > args.length) {
                    throw new Failure("No argument for $" + n);
                }
                out.append(args[n - 1] == null ? "" : args[n - 1]);
                i = j;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    private boolean more() {
        return p < toks.size();
    }

    private String peek() {
        return more() ? toks.get(p) : null;
    }

    private String next(String what) throws Failure {
        if (!more()) {
            throw new Failure("Syntax error: " + what + " expected");
        }
        return toks.get(p++);
    }

    /** @return whether the token is the keyword or an abbreviation of it at least min long */
    private static boolean is(String tok, String keyword, int min) {
        if (tok == null) {
            return false;
        }
        String t = tok.toLowerCase(Locale.ROOT);
        return t.length() >= min && keyword.startsWith(t);
    }

    private boolean peekIs(String keyword, int min) {
        return is(peek(), keyword, min);
    }

    private static boolean isStop(String tok) {
        return tok != null && STOP.contains(tok.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- dispatch

    private String command() throws Failure, MatrixException {
        String verb = next("command");
        if (is(verb, "print", 3)) {
            return print();
        }
        if (is(verb, "temporary", 4)) {
            if (!is(next("query"), "query", 3) || !is(next("bus"), "businessobject", 3)) {
                throw new Failure("Syntax error: temp query bus expected");
            }
            return tempQuery();
        }
        if (is(verb, "query", 3)) {
            if (!is(next("connection"), "connection", 4)) {
                // Only the query connection form is handled in this stub. Any other token after
                // query raises NotSupported rather than being reported as a syntax error.
                throw new NotSupported("'query " + toks.get(p - 1) + "'");
            }
            return queryConnection();
        }
        if (is(verb, "expand", 3)) {
            if (!is(next("bus"), "businessobject", 3)) {
                throw new NotSupported("'expand " + toks.get(p - 1) + "'");
            }
            return expand();
        }
        if (is(verb, "modify", 3)) {
            String what = next("bus or connection");
            if (is(what, "businessobject", 3)) {
                return modifyBus();
            }
            if (is(what, "connection", 4)) {
                return modifyConnection();
            }
            throw new NotSupported("'modify " + what + "'");
        }
        if (is(verb, "add", 3)) {
            String what = next("connection");
            if (is(what, "connection", 4)) {
                return addConnection();
            }
            // Only add connection works in this stub. Host MQL also creates business objects and
            // admin objects such as types with add, and those forms raise NotSupported here.
            throw new NotSupported("'add " + what + "'");
        }
        if (is(verb, "connect", 4)) {
            if (!is(next("bus"), "businessobject", 3)) {
                throw new Failure("Syntax error: connect bus expected");
            }
            return connectBus();
        }
        if (is(verb, "delete", 3)) {
            return delete();
        }
        if (is(verb, "revise", 3)) {
            if (!is(next("bus"), "businessobject", 3)) {
                throw new Failure("Syntax error: revise bus expected");
            }
            return revise();
        }
        if (is(verb, "set", 3) || is(verb, "unset", 5) || is(verb, "get", 3)) {
            return environment(verb.toLowerCase(Locale.ROOT));
        }
        if (is(verb, "error", 5) || is(verb, "warning", 4)) {
            StringBuilder text = new StringBuilder();
            while (more()) {
                text.append(text.length() == 0 ? "" : " ").append(next("text"));
            }
            context.addClientTask(verb.toLowerCase(Locale.ROOT) + ": " + text);
            if (is(verb, "error", 5)) {
                throw new Failure(text.toString());
            }
            return "";
        }
        if (is(verb, "list", 3)) {
            return list();
        }
        if (is(verb, "execute", 4)) {
            String what = next("program");
            String name = next("program name");
            if (!is(what, "program", 4)) {
                throw new NotSupported("'execute " + what + "'");
            }
            if (HostStore.get().program(name) == null) {
                throw new Failure("Program '" + name + "' does not exist");
            }
            // In this stub, execute program never runs a program, even one that exists. Programs
            // run only through JPO.invoke, whereas host MQL runs the named program.
            throw new NotSupported("'execute program' (programs are called through JPO.invoke)");
        }
        throw new Failure("Unknown MQL command '" + verb + "'");
    }

    // ---------------------------------------------------------------- output options

    /** The select and output options of a print, query or expand. */
    private static final class Options {
        final List<String> busSelects = new ArrayList<String>();
        final List<String> relSelects = new ArrayList<String>();
        boolean busSelectGiven;
        boolean relSelectGiven;
        boolean dump;
        String separator = ",";
        String recordSeparator;
        boolean terse;
    }

    /** Reads select, dump, recordsep and terse; in expand mode select bus/relationship. */
    private Options options(Options o, boolean expandMode) throws Failure, MatrixException {
        while (more()) {
            String t = peek();
            if (is(t, "select", 3)) {
                p++;
                List<String> target = o.busSelects;
                if (expandMode && (peekIs("businessobject", 3))) {
                    p++;
                    o.busSelectGiven = true;
                } else if (expandMode && (peekIs("relationship", 3) || peekIs("connection", 4))) {
                    p++;
                    target = o.relSelects;
                    o.relSelectGiven = true;
                } else {
                    o.busSelectGiven = true;
                }
                while (more() && !isStop(peek())) {
                    target.add(next("select"));
                }
            } else if (is(t, "dump", 4)) {
                p++;
                o.dump = true;
                if (more() && !isStop(peek())) {
                    o.separator = next("separator");
                }
            } else if (is(t, "recordsep", 7)) {
                p++;
                o.recordSeparator = next("record separator");
            } else if (is(t, "terse", 5)) {
                p++;
                o.terse = true;
            } else if (is(t, "output", 3) || is(t, "tcl", 3)) {
                // The output and tcl clauses raise NotSupported in this stub, whereas host MQL
                // accepts both in print and query commands.
                throw new NotSupported("'" + t + "'");
            } else {
                return o;
            }
        }
        return o;
    }

    /** Reads the select and output options that stand next; fails when none does. */
    private void requireOptions(Options o, boolean expandMode) throws Failure, MatrixException {
        int before = p;
        options(o, expandMode);
        if (p == before) {
            throw new Failure("Syntax error near '" + peek() + "'");
        }
    }

    private void noMore() throws Failure {
        if (more()) {
            throw new Failure("Syntax error near '" + peek() + "'");
        }
    }

    /** @return the records, each ended by an explicit record separator, else one per line */
    private static String records(List<String> records, Options o) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
            if (o.recordSeparator != null) {
                out.append(records.get(i)).append(o.recordSeparator);
            } else {
                out.append(i == 0 ? "" : "\n").append(records.get(i));
            }
        }
        return out.toString();
    }

    /** @return the values of the selects on an item: one dump field each, or "name = value" lines */
    private static List<String[]> selectValues(String id, List<String> selects) throws MatrixException {
        List<String[]> out = new ArrayList<String[]>();
        for (String select : selects) {
            for (String value : Kernel.select(id, select)) {
                out.add(new String[] { select, value });
            }
        }
        return out;
    }

    private static String record(List<String> fields, List<String[]> values, Options o, String header) {
        StringBuilder out = new StringBuilder();
        if (o.dump) {
            List<String> all = new ArrayList<String>(fields);
            for (String[] v : values) {
                all.add(v[1]);
            }
            for (int i = 0; i < all.size(); i++) {
                out.append(i == 0 ? "" : o.separator).append(all.get(i));
            }
            return out.toString();
        }
        out.append(header);
        for (String[] v : values) {
            out.append("\n    ").append(o.terse ? "" : v[0] + " = ").append(v[1]);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- targets

    /** Reads an object given by id (or physical id) or by type, name and revision. */
    private HostStore.Obj objectTarget() throws Failure {
        String first = next("business object");
        HostStore.Item item = Kernel.store().find(first);
        if (item != null && !item.isConnection()) {
            return (HostStore.Obj) item;
        }
        if (p + 1 < toks.size() && !isStop(peek())) {
            String name = next("name");
            String revision = next("revision");
            HostStore.Obj obj = Kernel.find(first, name, revision);
            if (obj == null) {
                throw new Failure("Business Object '" + first + " " + name + " " + revision + "' does not exist");
            }
            return obj;
        }
        throw new Failure("Business Object '" + first + "' does not exist");
    }

    private HostStore.Conn connectionTarget() throws Failure {
        String id = next("connection id");
        HostStore.Item item = Kernel.store().find(id);
        if (item == null || !item.isConnection()) {
            throw new Failure("Connection '" + id + "' does not exist");
        }
        return (HostStore.Conn) item;
    }

    // ---------------------------------------------------------------- print

    private String print() throws Failure, MatrixException {
        String what = next("what to print");
        if (is(what, "businessobject", 3)) {
            HostStore.Obj obj = objectTarget();
            Options o = options(new Options(), false);
            noMore();
            return printItem(obj, o, "business object " + obj.type + " " + obj.name + " " + obj.revision);
        }
        if (is(what, "connection", 4)) {
            HostStore.Conn conn = connectionTarget();
            Options o = options(new Options(), false);
            noMore();
            return printItem(conn, o, "connection " + conn.id);
        }
        if (is(what, "context", 4)) {
            Options o = options(new Options(), false);
            noMore();
            return printAdmin("context", "", o);
        }
        String name = next(what + " name");
        Options o = options(new Options(), false);
        noMore();
        String kind = what.toLowerCase(Locale.ROOT);
        if (is(kind, "type", 4)) {
            kind = "type";
        } else if (is(kind, "relationship", 3)) {
            kind = "relationship";
        } else if (is(kind, "policy", 3)) {
            kind = "policy";
        } else if (is(kind, "interface", 5)) {
            kind = "interface";
        } else if (is(kind, "attribute", 4)) {
            kind = "attribute";
        } else if (is(kind, "role", 4)) {
            kind = "role";
        } else if (is(kind, "vault", 3)) {
            kind = "vault";
        } else if (is(kind, "dimension", 3)) {
            // Every dimension is reported as missing in this stub, whereas host MQL prints the
            // dimensions defined in its schema.
            throw new Failure("Dimension '" + name + "' does not exist");
        } else {
            throw new NotSupported("'print " + what + "'");
        }
        return printAdmin(kind, name, o);
    }

    private String printItem(HostStore.Item item, Options o, String header) throws MatrixException {
        List<String> selects = o.busSelects;
        if (!o.busSelectGiven) {
            selects = new ArrayList<String>();
            selects.add("type");
            if (!item.isConnection()) {
                selects.add("name");
                selects.add("revision");
                selects.add("policy");
                selects.add("current");
                selects.add("vault");
            }
            selects.add("owner");
            selects.add("originated");
            selects.add("modified");
            selects.add("attribute");
        }
        List<String> one = new ArrayList<String>();
        one.add(record(new ArrayList<String>(), selectValues(item.id, selects), o, header));
        return records(one, o);
    }

    // ---------------------------------------------------------------- admin objects

    private String printAdmin(String kind, String name, Options o) throws Failure, MatrixException {
        HostStore store = Kernel.store();
        if ("type".equals(kind) && !store.hasType(name)) {
            throw new Failure("Type '" + name + "' does not exist");
        }
        if ("relationship".equals(kind) && !store.hasRelationshipType(name)) {
            throw new Failure("Relationship '" + name + "' does not exist");
        }
        if ("policy".equals(kind) && !store.policies().contains(name)) {
            throw new Failure("Policy '" + name + "' does not exist");
        }
        if ("interface".equals(kind) && !Kernel.interfaceKnown(name)) {
            throw new Failure("Interface '" + name + "' does not exist");
        }
        if ("attribute".equals(kind) && !Kernel.attributeKnown(name)) {
            throw new Failure("Attribute '" + name + "' does not exist");
        }
        if ("vault".equals(kind) && !Kernel.vaultKnown(name)) {
            throw new Failure("Vault '" + name + "' does not exist");
        }
        String[] role = null;
        if ("role".equals(kind)) {
            role = roleParts(name);
            if (role == null) {
                throw new Failure("Role '" + name + "' does not exist");
            }
        }
        List<String[]> values = new ArrayList<String[]>();
        List<String> selects = o.busSelects;
        if (!o.busSelectGiven) {
            selects = new ArrayList<String>();
            selects.add("name");
        }
        for (String select : selects) {
            for (String value : adminSelect(kind, name, role, select)) {
                values.add(new String[] { select, value });
            }
        }
        List<String> one = new ArrayList<String>();
        one.add(record(new ArrayList<String>(), values, o, kind + " " + name));
        return records(one, o);
    }

    /** @return role name, organization and project of a role "[ctx::]Role.Organization.Project", or null */
    private static String[] roleParts(String role) {
        String r = role.startsWith("ctx::") ? role.substring(5) : role;
        String[] parts = r.split("\\.");
        if (parts.length < 3) {
            return null;
        }
        String project = parts[parts.length - 1];
        StringBuilder organization = new StringBuilder();
        for (int i = 1; i < parts.length - 1; i++) {
            organization.append(i == 1 ? "" : ".").append(parts[i]);
        }
        return new String[] { parts[0], organization.toString(), project };
    }

    private List<String> adminSelect(String kind, String name, String[] role, String select) throws MatrixException {
        HostStore store = Kernel.store();
        List<String> out = new ArrayList<String>();
        String s = select.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if ("context".equals(kind)) {
            String[] parts = roleParts(context.getRole());
            if (lower.equals("user") || lower.equals("person") || lower.equals("user.name")) {
                out.add(context.getUser());
            } else if (lower.equals("role") || lower.equals("role.name")) {
                out.add(context.getRole());
            } else if (lower.equals("vault") || lower.equals("vault.name")) {
                out.add(context.getVault().getName());
            } else if (lower.equals("application")) {
                out.add(context.getApplication());
            } else if (lower.startsWith("role.")) {
                if (parts != null) {
                    out.addAll(adminSelect("role", context.getRole(), parts, s.substring(5)));
                }
            } else {
                throw new NotSupported("'print context select " + s + "'");
            }
            return out;
        }
        if (lower.equals("name")) {
            out.add(name);
            return out;
        }
        if ("role".equals(kind)) {
            if (lower.equals("project") || lower.equals("project.name")) {
                out.add(role[2]);
            } else if (lower.equals("organization") || lower.equals("organization.name")) {
                out.add(role[1]);
            } else if (lower.startsWith("project.property[") || lower.startsWith("property[")
                    || lower.startsWith("organization.property[")) {
                // the store keeps no admin properties: the property has no value
            } else {
                throw new NotSupported("'print role select " + s + "'");
            }
            return out;
        }
        if (lower.equals("derived") || lower.equals("parent")) {
            out.add(store.parentOf(name));
        } else if (lower.equals("derivative")) {
            out.addAll(store.derivatives(name));
        } else if (lower.startsWith("derivative[")) {
            String other = inside(s);
            out.add(!other.equals(name) && store.isKindOf(other, name) ? "TRUE" : "FALSE");
        } else if (lower.startsWith("kindof[")) {
            out.add(store.isKindOf(name, inside(s)) ? "TRUE" : "FALSE");
        } else if (lower.equals("attribute") || lower.startsWith("attribute[")) {
            Collection<String> attributes = attributesOf(kind, name);
            if (lower.equals("attribute") || lower.equals("attribute.name")) {
                out.addAll(attributes);
            } else {
                String attribute = inside(s);
                String rest = s.substring(s.indexOf(']') + 1);
                if (rest.equalsIgnoreCase(".name")) {
                    if (attributes.contains(attribute)) {
                        out.add(attribute);
                    }
                } else if (rest.isEmpty()) {
                    out.add(attributes.contains(attribute) ? "TRUE" : "FALSE");
                } else {
                    throw new NotSupported("'select " + s + "' on a " + kind);
                }
            }
        } else if ("attribute".equals(kind) && lower.equals("dimension")) {
            out.add(""); // the store keeps no dimensions: the attribute has none
        } else if ("relationship".equals(kind) && (lower.equals("fromtype") || lower.equals("totype")
                || lower.equals("fromrel") || lower.equals("torel"))) {
            String declared = lower.endsWith("type") ? store.relationshipEnds(name, lower.startsWith("from")) : null;
            if (declared != null) {
                out.addAll(Arrays.asList(declared.split(",")));
                return out;
            }
            Set<String> types = new LinkedHashSet<String>();
            for (HostStore.Conn conn : store.connections()) {
                if (store.isKindOf(conn.type, name)) {
                    HostStore.Item end = store.find(lower.startsWith("from") ? conn.fromId : conn.toId);
                    if (end != null && end.isConnection() == lower.endsWith("rel")) {
                        types.add(end.type);
                    }
                }
            }
            out.addAll(types);
        } else if ("policy".equals(kind) && lower.equals("type")) {
            Set<String> types = new LinkedHashSet<String>();
            for (HostStore.Obj obj : store.objects()) {
                if (obj.policy.equals(name)) {
                    types.add(obj.type);
                }
            }
            out.addAll(types);
        } else if ("policy".equals(kind) && (lower.equals("revision") || lower.equals("sequence"))) {
            out.add(Kernel.firstLabel(name));
        } else if ("policy".equals(kind) && lower.equals("state")) {
            out.addAll(store.statesOf(name));
        } else {
            throw new NotSupported("'select " + s + "' on a " + kind);
        }
        return out;
    }

    private static Collection<String> attributesOf(String kind, String name) {
        if ("interface".equals(kind)) {
            return Kernel.attributesOfInterface(name);
        }
        if ("type".equals(kind)) {
            return Kernel.attributesOfType(name, false);
        }
        if ("relationship".equals(kind)) {
            return Kernel.attributesOfType(name, true);
        }
        return new ArrayList<String>();
    }

    private static String inside(String select) {
        int a = select.indexOf('[');
        int b = select.indexOf(']', a + 1);
        return a < 0 || b < 0 ? "" : select.substring(a + 1, b);
    }

    private String list() throws Failure, MatrixException {
        String what = next("what to list");
        String pattern = more() ? next("pattern") : "*";
        noMore();
        Collection<String> names;
        if (is(what, "type", 4)) {
            names = Kernel.store().types();
        } else if (is(what, "relationship", 3)) {
            names = Kernel.store().relationshipTypes();
        } else {
            // In this stub, list covers only types and relationships. Host MQL also lists other
            // admin kinds such as policies and attributes, and those raise NotSupported here.
            throw new NotSupported("'list " + what + "'");
        }
        StringBuilder out = new StringBuilder();
        for (String n : names) {
            if (Kernel.matches(pattern, n)) {
                out.append(out.length() == 0 ? "" : "\n").append(n);
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- queries

    private String tempQuery() throws Failure, MatrixException {
        String type = next("type pattern");
        String name = next("name pattern");
        String revision = next("revision pattern");
        String vault = "*";
        String where = "";
        boolean expandType = false;
        int limit = Integer.MAX_VALUE;
        Options o = new Options();
        while (more()) {
            String t = peek();
            if (is(t, "vault", 5)) {
                p++;
                vault = next("vault pattern");
            } else if (is(t, "where", 5)) {
                p++;
                where = next("where clause");
            } else if (is(t, "expandtype", 6)) {
                p++;
                expandType = true;
            } else if (is(t, "limit", 5)) {
                p++;
                limit = number(next("limit"));
            } else {
                requireOptions(o, false);
            }
        }
        List<String> records = new ArrayList<String>();
        for (HostStore.Obj obj : Query.find(type, name, revision, vault, "*", where, expandType)) {
            if (records.size() >= limit) {
                break;
            }
            List<String> fields = new ArrayList<String>();
            if (o.terse) {
                fields.add(obj.id);
            } else {
                fields.add(obj.type);
                fields.add(obj.name);
                fields.add(obj.revision);
            }
            records.add(record(fields, selectValues(obj.id, o.busSelects), o,
                    o.terse ? obj.id : obj.type + " " + obj.name + " " + obj.revision));
        }
        return records(records, o);
    }

    private String queryConnection() throws Failure, MatrixException {
        String type = "*";
        String where = "";
        int limit = Integer.MAX_VALUE;
        Options o = new Options();
        while (more()) {
            String t = peek();
            if (is(t, "type", 4)) {
                p++;
                type = next("relationship type");
            } else if (is(t, "where", 5)) {
                p++;
                where = next("where clause");
            } else if (is(t, "limit", 5)) {
                p++;
                limit = number(next("limit"));
            } else {
                requireOptions(o, false);
            }
        }
        Where clause = new Where(where);
        List<String> records = new ArrayList<String>();
        for (HostStore.Conn conn : Kernel.store().connections()) {
            if (records.size() >= limit) {
                break;
            }
            if (Kernel.typeMatches(type, conn.type, true) && clause.test(conn.id)) {
                List<String> fields = new ArrayList<String>();
                fields.add(conn.id);
                records.add(record(fields, selectValues(conn.id, o.busSelects), o, "connection " + conn.id));
            }
        }
        return records(records, o);
    }

    private static int number(String text) throws Failure {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Failure("'" + text + "' is not a number");
        }
    }

    // ---------------------------------------------------------------- expand

    private String expand() throws Failure, MatrixException {
        HostStore.Obj root = objectTarget();
        boolean from = false;
        boolean to = false;
        String relPattern = "*";
        StringBuilder typePattern = new StringBuilder();
        String where = "";
        int recurse = 1;
        int limit = Integer.MAX_VALUE;
        Options o = new Options();
        while (more()) {
            String t = peek();
            if (is(t, "from", 4)) {
                p++;
                from = true;
            } else if (is(t, "to", 2)) {
                p++;
                to = true;
            } else if (is(t, "relationship", 3) || is(t, "connection", 4)) {
                p++;
                relPattern = next("relationship pattern");
            } else if (is(t, "type", 4)) {
                p++;
                while (more() && !isExpandKeyword(peek())) {
                    typePattern.append(typePattern.length() == 0 ? "" : ",").append(next("type"));
                }
            } else if (is(t, "recurse", 3)) {
                p++;
                if (peekIs("to", 2)) {
                    p++;
                    String n = next("recurse level");
                    recurse = is(n, "all", 3) ? Integer.MAX_VALUE : number(n);
                } else {
                    recurse = Integer.MAX_VALUE;
                }
            } else if (is(t, "where", 5)) {
                p++;
                where = next("where clause");
            } else if (is(t, "limit", 5)) {
                p++;
                limit = number(next("limit"));
            } else {
                requireOptions(o, true);
            }
        }
        if (!from && !to) {
            from = true;
            to = true;
        }
        Where clause = new Where(where);
        List<String> records = new ArrayList<String>();
        List<String> path = new ArrayList<String>();
        path.add(root.id);
        expandLevel(root, 1, recurse, from, to, relPattern, typePattern.toString(), clause, o, records, path, limit);
        return records(records, o);
    }

    private static boolean isExpandKeyword(String t) {
        return isStop(t) || is(t, "from", 4) || is(t, "to", 2) || is(t, "relationship", 3) || is(t, "recurse", 3)
                || is(t, "where", 5) || is(t, "limit", 5) || is(t, "type", 4);
    }

    private void expandLevel(HostStore.Obj obj, int level, int maxLevel, boolean from, boolean to, String relPattern,
            String typePattern, Where clause, Options o, List<String> records, List<String> path, int limit)
            throws MatrixException {
        HostStore store = Kernel.store();
        List<HostStore.Conn> conns = new ArrayList<HostStore.Conn>();
        if (from) {
            conns.addAll(store.connectionsOf(obj.id, true));
        }
        if (to) {
            conns.addAll(store.connectionsOf(obj.id, false));
        }
        for (HostStore.Conn conn : conns) {
            if (records.size() >= limit) {
                return;
            }
            boolean outgoing = conn.fromId.equals(obj.id) && from;
            HostStore.Item other = store.find(outgoing ? conn.toId : conn.fromId);
            if (other == null || other.isConnection() || !Kernel.typeMatches(relPattern, conn.type, true)) {
                continue;
            }
            HostStore.Obj related = (HostStore.Obj) other;
            if (!typePattern.isEmpty() && !Kernel.typeMatches(typePattern, related.type, true)) {
                continue;
            }
            if (!clause.test(related.id)) {
                continue;
            }
            List<String> fields = new ArrayList<String>();
            fields.add(String.valueOf(level));
            fields.add(conn.type);
            fields.add(outgoing ? "to" : "from");
            if (o.terse) {
                fields.add(related.id);
            } else {
                fields.add(related.type);
                fields.add(related.name);
                fields.add(related.revision);
            }
            List<String[]> values = selectValues(related.id, o.busSelects);
            if (o.busSelectGiven && o.busSelects.isEmpty()) {
                values.add(new String[] { "", "" });
            }
            values.addAll(selectValues(conn.id, o.relSelects));
            if (o.relSelectGiven && o.relSelects.isEmpty()) {
                values.add(new String[] { "", "" });
            }
            String header = level + " " + conn.type + " " + (outgoing ? "to" : "from") + " "
                    + (o.terse ? related.id : related.type + " " + related.name + " " + related.revision);
            records.add(record(fields, values, o, header));
            if (level < maxLevel && !path.contains(related.id)) {
                path.add(related.id);
                expandLevel(related, level + 1, maxLevel, from, to, relPattern, typePattern, clause, o, records, path, limit);
                path.remove(path.size() - 1);
            }
        }
    }

    // ---------------------------------------------------------------- modifications

    private String modifyBus() throws Failure, MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj obj = objectTarget();
        HostStore store = Kernel.store();
        if (!more()) {
            throw new Failure("Syntax error: nothing to modify");
        }
        while (more()) {
            String t = next("modification");
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("add") || lower.equals("remove")) {
                modifyCommon(obj, lower, next("what to " + lower));
            } else if (lower.equals("owner")) {
                obj.owner = next("owner");
                store.touch(obj, "owner=" + obj.owner);
            } else if (lower.equals("description")) {
                obj.description = next("description");
                store.touch(obj, "description=" + obj.description);
            } else if (lower.equals("policy")) {
                obj.policy = next("policy");
                store.touch(obj, "policy=" + obj.policy);
            } else if (lower.equals("current") || lower.equals("state")) {
                String state = next("state");
                if (!store.statesOf(obj.policy).contains(state)) {
                    throw new Failure("State '" + state + "' is not a state of policy '" + obj.policy + "'");
                }
                obj.current = state;
                store.touch(obj, "current=" + state);
            } else if (lower.equals("name")) {
                obj.name = next("name");
                store.touch(obj, "name=" + obj.name);
            } else if (lower.equals("revision")) {
                obj.revision = next("revision");
                store.touch(obj, "revision=" + obj.revision);
            } else if (lower.equals("vault")) {
                obj.vault = next("vault");
                store.touch(obj, "vault=" + obj.vault);
            } else if (lower.equals("type")) {
                obj.type = next("type");
                store.touch(obj, "type=" + obj.type);
            } else if (lower.equals("organization")) {
                obj.organization = next("organization");
                store.touch(obj, "organization=" + obj.organization);
            } else if (lower.equals("project")) {
                obj.project = next("project");
                store.touch(obj, "project=" + obj.project);
            } else {
                store.setAttribute(obj, attributeName(t), next("value of " + t));
            }
        }
        return "";
    }

    private String modifyConnection() throws Failure, MatrixException {
        Kernel.checkWrite(context);
        HostStore.Conn conn = connectionTarget();
        HostStore store = Kernel.store();
        if (!more()) {
            throw new Failure("Syntax error: nothing to modify");
        }
        while (more()) {
            String t = next("modification");
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("add") || lower.equals("remove")) {
                modifyCommon(conn, lower, next("what to " + lower));
            } else if (lower.equals("from") || lower.equals("fromrel") || lower.equals("to") || lower.equals("torel")) {
                String id = next(lower + " id");
                HostStore.Item end = store.find(id);
                if (end == null || end.isConnection() != lower.endsWith("rel")) {
                    throw new Failure((lower.endsWith("rel") ? "Connection '" : "Business Object '") + id + "' does not exist");
                }
                if (lower.startsWith("from")) {
                    conn.fromId = end.id;
                } else {
                    conn.toId = end.id;
                }
                store.touch(conn, lower + "=" + end.id);
            } else if (lower.equals("type")) {
                conn.type = next("type");
                store.touch(conn, "type=" + conn.type);
            } else if (lower.equals("owner")) {
                conn.owner = next("owner");
                store.touch(conn, "owner=" + conn.owner);
            } else {
                store.setAttribute(conn, attributeName(t), next("value of " + t));
            }
        }
        return "";
    }

    /** add/remove interface I [attr value ...] and add history EVENT [comment TEXT]. */
    private void modifyCommon(HostStore.Item item, String action, String what) throws Failure {
        HostStore store = Kernel.store();
        if (is(what, "interface", 5)) {
            String name = next("interface");
            if ("add".equals(action)) {
                if (!item.interfaces.add(name)) {
                    throw new Failure("Interface '" + name + "' is already on '" + item.id + "'");
                }
            } else if (!item.interfaces.remove(name)) {
                throw new Failure("Interface '" + name + "' is not on '" + item.id + "'");
            }
            store.touch(item, action + " interface " + name);
        } else if (is(what, "history", 4) && "add".equals(action)) {
            String event = next("history event");
            String comment = "";
            if (peekIs("comment", 4)) {
                p++;
                comment = next("comment");
            }
            Kernel.addHistory(context, item, event, comment);
        } else {
            throw new Failure("Syntax error: '" + action + " " + what + "'");
        }
    }

    /** @return the attribute name of "attribute[X]" or of a plain name */
    private static String attributeName(String token) {
        if (token.toLowerCase(Locale.ROOT).startsWith("attribute[") && token.endsWith("]")) {
            return token.substring(10, token.length() - 1);
        }
        return token;
    }

    private String addConnection() throws Failure, MatrixException {
        Kernel.checkWrite(context);
        String type = next("relationship type");
        String fromId = null;
        String toId = null;
        List<String[]> attributes = new ArrayList<String[]>();
        HostStore store = Kernel.store();
        Options o = new Options();
        while (more()) {
            if (isStop(peek())) {
                requireOptions(o, false);
                continue;
            }
            String t = next("connection end");
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("from") || lower.equals("fromrel") || lower.equals("to") || lower.equals("torel")) {
                String id = next(lower + " id");
                HostStore.Item end = store.find(id);
                if (end == null || end.isConnection() != lower.endsWith("rel")) {
                    throw new Failure((lower.endsWith("rel") ? "Connection '" : "Business Object '") + id + "' does not exist");
                }
                if (lower.startsWith("from")) {
                    fromId = end.id;
                } else {
                    toId = end.id;
                }
            } else {
                attributes.add(new String[] { attributeName(t), next("value of " + t) });
            }
        }
        if (fromId == null || toId == null) {
            throw new Failure("Syntax error: add connection needs a from and a to end");
        }
        HostStore.Conn conn = store.connect(type, fromId, toId);
        conn.owner = context.getUser();
        for (String[] a : attributes) {
            store.setAttribute(conn, a[0], a[1]);
        }
        if (!o.busSelectGiven) {
            return "";
        }
        List<String> one = new ArrayList<String>();
        one.add(record(new ArrayList<String>(), selectValues(conn.id, o.busSelects), o, "connection " + conn.id));
        return records(one, o);
    }

    private String connectBus() throws Failure, MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj obj = objectTarget();
        String type = null;
        String otherId = null;
        boolean outgoing = true;
        List<String[]> attributes = new ArrayList<String[]>();
        HostStore store = Kernel.store();
        while (more()) {
            String t = next("connect option");
            if (is(t, "relationship", 3)) {
                type = next("relationship type");
            } else if (is(t, "to", 2) || is(t, "from", 4)) {
                outgoing = is(t, "to", 2);
                String id = next("business object");
                HostStore.Item other = store.find(id);
                if (other == null || other.isConnection()) {
                    throw new Failure("Business Object '" + id + "' does not exist");
                }
                otherId = other.id;
            } else {
                attributes.add(new String[] { attributeName(t), next("value of " + t) });
            }
        }
        if (type == null || otherId == null) {
            throw new Failure("Syntax error: connect bus needs a relationship and an other end");
        }
        HostStore.Conn conn = outgoing ? store.connect(type, obj.id, otherId) : store.connect(type, otherId, obj.id);
        conn.owner = context.getUser();
        for (String[] a : attributes) {
            store.setAttribute(conn, a[0], a[1]);
        }
        return "";
    }

    private String delete() throws Failure, MatrixException {
        Kernel.checkWrite(context);
        String what = next("connection");
        if (is(what, "connection", 4)) {
            HostStore.Conn conn = connectionTarget();
            noMore();
            Kernel.store().delete(conn.id);
            return "";
        }
        // Only connections can be deleted in this stub. Host MQL also deletes business objects,
        // and that form raises NotSupported here.
        throw new NotSupported("'delete " + what + "'");
    }

    private String revise() throws Failure, MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj source = objectTarget();
        String revision = null;
        String vault = null;
        Integer minorOrder = null;
        Options o = new Options();
        while (more()) {
            String t = peek();
            if (is(t, "revision", 3) || is(t, "name", 4)) {
                p++;
                String value = next(t);
                if (is(t, "name", 4)) {
                    throw new NotSupported("'revise bus ... name'");
                }
                revision = value;
            } else if (is(t, "vault", 5)) {
                p++;
                vault = next("vault");
            } else if (is(t, "minororder", 10)) {
                p++;
                minorOrder = Integer.valueOf(number(next("minor order")));
            } else {
                requireOptions(o, false);
            }
        }
        List<HostStore.Obj> chain = Kernel.store().revisions(source);
        if (minorOrder != null && minorOrder.intValue() != chain.size()) {
            throw new NotSupported("'revise bus ... minororder " + minorOrder + "' (the store chains revisions in creation order, the next is "
                    + chain.size() + ")");
        }
        String rev = revision != null ? revision : Kernel.nextLabel(chain.get(chain.size() - 1).revision, source.policy);
        HostStore.Obj created = Creation.copy(context, source, source.type, source.name, rev, vault == null ? source.vault : vault);
        Kernel.addHistory(context, created, "revise", "revised from " + source.revision);
        if (!o.busSelectGiven) {
            return "";
        }
        List<String> one = new ArrayList<String>();
        one.add(record(new ArrayList<String>(), selectValues(created.id, o.busSelects), o,
                "business object " + created.type + " " + created.name + " " + created.revision));
        return records(one, o);
    }

    // ---------------------------------------------------------------- environment

    private String environment(String verb) throws Failure {
        if (!is(next("env"), "environment", 3)) {
            throw new Failure("Syntax error: '" + verb + " env' expected");
        }
        if (peekIs("global", 4)) {
            p++;
        }
        String name = next("variable name");
        if (verb.startsWith("set")) {
            String value = more() ? next("value") : "";
            noMore();
            Kernel.store().environment().put(name, value);
            return "";
        }
        noMore();
        if (verb.startsWith("unset")) {
            Kernel.store().environment().remove(name);
            return "";
        }
        String value = Kernel.store().environment().get(name);
        return value == null ? "" : value;
    }
}
