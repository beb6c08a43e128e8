// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * What the kernel classes share on top of the store: lookups that fail as the host does, name
 * patterns, select evaluation with the few selectables the store leaves to the kernel (history,
 * revision order, dates in the host's format), revision labels and the history of items.
 */
final class Kernel {

    /** Start of the host clock: the store's clock tick n is this time plus n seconds. */
    private static final long CLOCK_START = 1704067200000L; // 1/1/2024 0:00 UTC

    private static final Map<HostStore.Item, List<String>> HISTORY = new WeakHashMap<HostStore.Item, List<String>>();

    private Kernel() {
    }

    static HostStore store() {
        return HostStore.get();
    }

    // ---------------------------------------------------------------- lookups

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static HostStore.Item item(String id) throws MatrixException {
        HostStore.Item item = isEmpty(id) ? null : store().find(id.trim());
        if (item == null) {
            throw new MatrixException("Business object or connection '" + id + "' does not exist");
        }
        return item;
    }

    static HostStore.Obj object(String id) throws MatrixException {
        HostStore.Item item = item(id);
        if (item.isConnection()) {
            throw new MatrixException("'" + id + "' is a connection, not a business object");
        }
        return (HostStore.Obj) item;
    }

    static HostStore.Conn connection(String id) throws MatrixException {
        HostStore.Item item = isEmpty(id) ? null : store().find(id.trim());
        if (item == null || !item.isConnection()) {
            throw new MatrixException("Connection '" + id + "' does not exist");
        }
        return (HostStore.Conn) item;
    }

    /** @return the object of type, name and revision (no patterns), or null */
    static HostStore.Obj find(String type, String name, String revision) {
        for (HostStore.Obj obj : store().objects()) {
            if (obj.type.equals(type) && obj.name.equals(name) && obj.revision.equals(revision == null ? "" : revision)) {
                return obj;
            }
        }
        return null;
    }

    /** A write needs an update transaction or none; a read transaction refuses it. */
    static void checkWrite(Context context) throws MatrixException {
        if (context != null && context.isReadTransaction()) {
            throw new MatrixException("Cannot modify the database within a read-only transaction");
        }
    }

    // ---------------------------------------------------------------- patterns

    /**
     * @return whether the value matches the host pattern: a comma list of alternatives, each with
     *         '*' for any text and '?' for one character; an empty pattern matches everything
     */
    static boolean matches(String pattern, String value) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return true;
        }
        String v = value == null ? "" : value;
        for (String alternative : pattern.split(",")) {
            String a = alternative.trim();
            if (a.equals("*") || wildcard(a, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wildcard(String pattern, String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return value.matches(regex.toString());
    }

    /** @return whether a type matches a type pattern, derived types included when expandType */
    static boolean typeMatches(String pattern, String type, boolean expandType) {
        if (matches(pattern, type)) {
            return true;
        }
        if (expandType && pattern != null) {
            for (String alternative : pattern.split(",")) {
                String a = alternative.trim();
                if (!a.contains("*") && !a.contains("?") && store().isKindOf(type, a)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- selects

    /**
     * Evaluates a select expression on an item. The store evaluates the expression; the kernel
     * adds what only it knows: {@code history}, {@code minororder}/{@code majororder} (position in
     * the revision chain), {@code isbestsofar} and {@code bestsofar} (the last revision),
     * {@code id[connection]}, {@code exists}, {@code versionid} and {@code majorid} (shared by the
     * revisions of an object), {@code frommid[R]}/{@code tomid[R]} on connections, and dates in the host's format for
     * {@code modified}/{@code originated}.
     */
    static List<String> select(String id, String expression) throws MatrixException {
        String expr = expression == null ? "" : expression.trim();
        HostStore.Item item = isEmpty(id) ? null : store().find(id.trim());
        if ("exists".equals(expr)) {
            return Collections.singletonList(item == null ? "FALSE" : "TRUE");
        }
        if (item == null) {
            throw new MatrixException("Business object or connection '" + id + "' does not exist");
        }
        // frommid[R] / tomid[R] on a connection: the connections of type R whose from / to end
        // is this connection (relationships between relationships)
        if (item.isConnection() && (expr.startsWith("frommid") || expr.startsWith("tomid"))) {
            boolean from = expr.startsWith("frommid");
            String rest = expr.substring(from ? 7 : 5);
            String kind = null;
            if (rest.startsWith("[")) {
                kind = rest.substring(1, rest.indexOf(']'));
                rest = rest.substring(rest.indexOf(']') + 1);
            }
            rest = rest.startsWith(".") ? rest.substring(1) : rest;
            List<String> values = new ArrayList<String>();
            for (HostStore.Conn mid : store().connectionsOf(item.id, from)) {
                if (kind == null || store().isKindOf(mid.type, kind)) {
                    values.addAll(rest.isEmpty() ? Collections.singletonList(mid.id) : select(mid.id, rest));
                }
            }
            return values;
        }
        expr = expr.replaceAll("(^|\\.)bestsofar(?=\\.|$)", "$1last");
        int cut = lastStepStart(expr);
        String prefix = cut == 0 ? "" : expr.substring(0, cut - 1);
        String last = expr.substring(cut);
        String lastName = last.replaceAll("\\[.*$", "").toLowerCase();
        if (isKernelStep(last)) {
            List<String> targets = new ArrayList<String>();
            if (prefix.isEmpty()) {
                targets.add(item.id);
            } else {
                targets.addAll(storeSelect(item.id, prefix));
            }
            List<String> values = new ArrayList<String>();
            for (String target : targets) {
                HostStore.Item t = store().find(target);
                if (t != null) {
                    values.addAll(kernelStep(t, last));
                }
            }
            return values;
        }
        List<String> values = storeSelect(item.id, expr);
        if ("modified".equals(lastName) || "originated".equals(lastName)) {
            List<String> dates = new ArrayList<String>();
            for (String v : values) {
                dates.add(hostDate(v));
            }
            return dates;
        }
        return values;
    }

    private static List<String> storeSelect(String id, String expression) throws MatrixException {
        try {
            return store().select(id, expression);
        } catch (IllegalArgumentException e) {
            throw new MatrixException(e.getMessage());
        }
    }

    /** @return where the last step of a select expression starts (dots inside [] do not count) */
    private static int lastStepStart(String expr) {
        int depth = 0;
        int start = 0;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '.' && depth == 0) {
                start = i + 1;
            }
        }
        return start;
    }

    private static boolean isKernelStep(String step) {
        String s = step.toLowerCase();
        return s.equals("history") || s.equals("minororder") || s.equals("majororder") || s.equals("isbestsofar")
                || s.equals("id[connection]") || s.equals("attribute[vplmsys/physicalid]") || s.equals("versionid") || s.equals("majorid");
    }

    private static List<String> kernelStep(HostStore.Item item, String step) {
        String s = step.toLowerCase();
        List<String> out = new ArrayList<String>();
        if (s.equals("history")) {
            out.addAll(history(item));
        } else if (s.equals("id[connection]")) {
            if (item.isConnection()) {
                out.add(item.id);
            }
        } else if (s.equals("attribute[vplmsys/physicalid]")) {
            // the host keeps the physical id of every design-side entity in this system attribute
            String value = item.attributes.get("VPLMsys/PHYSICALID");
            if (value == null && PLMxEntityStore.kindOf(item) != null) {
                value = item.physicalId;
            }
            out.add(value == null ? "" : value);
        } else if (item.isConnection() && (s.equals("versionid") || s.equals("majorid"))) {
            out.add(item.physicalId);
        } else if (!item.isConnection()) {
            HostStore.Obj obj = (HostStore.Obj) item;
            List<HostStore.Obj> revisions = store().revisions(obj);
            if (s.equals("isbestsofar")) {
                out.add(revisions.get(revisions.size() - 1) == obj ? "TRUE" : "FALSE");
            } else if (s.equals("versionid") || s.equals("majorid")) {
                // the revisions of an object share one version and major id (that of the first revision)
                out.add(revisions.get(0).physicalId);
            } else {
                out.add(String.valueOf(revisions.indexOf(obj)));
            }
        }
        return out;
    }

    /** @return a store clock value as a date in the host's format (other text unchanged) */
    static String hostDate(String clockValue) {
        if (clockValue == null || !clockValue.matches("\\d+")) {
            return clockValue;
        }
        return format().format(new Date(CLOCK_START + Long.parseLong(clockValue) * 1000L));
    }

    /** @return the current time of the host clock in the host's format */
    static String now() {
        return format().format(new Date());
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format;
        try {
            format = DateFormatUtil.initDateFormat(null);
        } catch (MatrixException e) {
            throw new IllegalStateException(e);
        }
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ---------------------------------------------------------------- history

    static List<String> history(HostStore.Item item) {
        synchronized (HISTORY) {
            List<String> lines = HISTORY.get(item);
            return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
        }
    }

    /** Adds a history entry (at the store clock's time) such as {@code (synchronize) - user: u  time: t  comment: c}. */
    static void addHistory(Context context, HostStore.Item item, String event, String comment) {
        String user = context == null ? "" : context.getUser();
        // the entry takes its time from the store clock, as the item's modified date does
        store().touch(item, "history " + event);
        String line = "(" + event + ") - user: " + user + "  time: " + hostDate(item.modified) + "  comment: "
                + (comment == null ? "" : comment);
        synchronized (HISTORY) {
            List<String> lines = HISTORY.get(item);
            if (lines == null) {
                lines = new ArrayList<String>();
                HISTORY.put(item, lines);
            }
            lines.add(line);
        }
    }

    // ---------------------------------------------------------------- revisions

    /**
     * @return the label that follows a revision label: the last run of digits or letters counts
     *         up (1 -> 2, 09 -> 10, A -> B, Z -> AA, A.1 -> A.2); an empty label is followed by
     *         the first label of the policy
     */
    static String nextLabel(String label, String policy) {
        if (isEmpty(label)) {
            return firstLabel(policy);
        }
        int end = label.length();
        int start = end;
        char last = label.charAt(end - 1);
        if (Character.isDigit(last)) {
            while (start > 0 && Character.isDigit(label.charAt(start - 1))) {
                start--;
            }
            String digits = label.substring(start, end);
            String next = new java.math.BigInteger(digits).add(java.math.BigInteger.ONE).toString();
            while (next.length() < digits.length()) {
                next = "0" + next;
            }
            return label.substring(0, start) + next;
        }
        if (Character.isLetter(last)) {
            while (start > 0 && Character.isLetter(label.charAt(start - 1))) {
                start--;
            }
            return label.substring(0, start) + nextLetters(label.substring(start, end));
        }
        return label + "1";
    }

    private static String nextLetters(String letters) {
        char[] c = letters.toCharArray();
        for (int i = c.length - 1; i >= 0; i--) {
            char base = Character.isUpperCase(c[i]) ? 'A' : 'a';
            if (c[i] - base < 25) {
                c[i]++;
                return new String(c);
            }
            c[i] = base;
        }
        char base = Character.isUpperCase(letters.charAt(0)) ? 'A' : 'a';
        return base + new String(c);
    }

    /**
     * @return the first revision label of a policy: the revision that the first revisions of the
     *         policy's objects carry, "A" when the policy governs no object yet
     */
    static String firstLabel(String policy) {
        for (HostStore.Obj obj : store().objects()) {
            if (obj.policy.equals(policy) && !obj.revision.isEmpty() && store().revisions(obj).get(0) == obj) {
                return obj.revision;
            }
        }
        return "A";
    }

    /** @return the n-th label (0 = the first) of the policy's revision sequence */
    static String nthLabel(String policy, int n) {
        String label = firstLabel(policy);
        for (int i = 0; i < n; i++) {
            label = nextLabel(label, policy);
        }
        return label;
    }

    // ---------------------------------------------------------------- schema read from the data

    /** @return the attribute names that the items of a type (or of its derived types) carry */
    static Set<String> attributesOfType(String type, boolean connections) {
        Set<String> names = new LinkedHashSet<String>();
        List<? extends HostStore.Item> items = connections ? store().connections() : store().objects();
        for (HostStore.Item item : items) {
            if (store().isKindOf(item.type, type)) {
                names.addAll(item.attributes.keySet());
            }
        }
        return names;
    }

    /** @return the attribute names that the items carrying an interface have */
    static Set<String> attributesOfInterface(String businessInterface) {
        Set<String> names = new LinkedHashSet<String>();
        for (HostStore.Item item : allItems()) {
            if (item.interfaces.contains(businessInterface)) {
                names.addAll(item.attributes.keySet());
            }
        }
        return names;
    }

    static boolean interfaceKnown(String businessInterface) {
        for (HostStore.Item item : allItems()) {
            if (item.interfaces.contains(businessInterface)) {
                return true;
            }
        }
        return false;
    }

    static boolean attributeKnown(String attribute) {
        for (HostStore.Item item : allItems()) {
            if (item.attributes.containsKey(attribute)) {
                return true;
            }
        }
        return false;
    }

    /** The vaults the store knows are the vaults its objects are in. */
    static boolean vaultKnown(String vault) {
        for (HostStore.Obj obj : store().objects()) {
            if (obj.vault.equals(vault)) {
                return true;
            }
        }
        return false;
    }

    static List<HostStore.Item> allItems() {
        List<HostStore.Item> items = new ArrayList<HostStore.Item>(store().objects());
        items.addAll(store().connections());
        return items;
    }

    /** @return the direct parent of a type as a list (empty for none) */
    static List<String> parents(String type) {
        List<String> parents = new ArrayList<String>();
        String parent = store().parentOf(type);
        if (!parent.isEmpty()) {
            parents.add(parent);
        }
        return parents;
    }
}
