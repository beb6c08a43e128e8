// Stands in for the host server's data loading (plain in-memory stand-in, not the real server).
package hoststart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.HostStore;

/**
 * Loads a data file into the host store. One record a line, fields separated by tabs, `#` starts
 * a comment; in values `\n` stands for a new line and `\t` for a tab:
 * <pre>
 * type          NAME  PARENT  [attr=default ...]
 * relationship  NAME  PARENT  [FROMTYPES  TOTYPES]
 * policy        NAME  STATE,STATE,...
 * object        KEY   TYPE  NAME  REVISION  POLICY  [attr=value ...]
 * connection    KEY   TYPE  FROMKEY  TOKEY  [attr=value ...]
 * set           KEY[,KEY...]  attr=value ...
 * interface     KEY   NAME
 * env           NAME  VALUE
 * </pre>
 * In attribute lists the names current, vault, owner, description, project and organization set
 * those basics of an object. A key names the item for later lines and for the command line (@KEY).
 * The attributes of a type record are declared for the type: a new object of it or of a type
 * derived from it gets them with that default value.
 */
public final class DataFile {

    private final Map<String, String> keys = new LinkedHashMap<String, String>();

    /** @return the store id of a key, or the text itself when it is no key */
    public String resolve(String text) {
        if (text.startsWith("@") && keys.containsKey(text.substring(1))) {
            return keys.get(text.substring(1));
        }
        return text;
    }

    public Map<String, String> keys() {
        return keys;
    }

    public void load(InputStream in) throws IOException {
        HostStore store = HostStore.get();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].replace("\\n", "\n").replace("\\t", "\t");
            }
            String kind = f[0];
            if ("type".equals(kind)) {
                store.addType(f[1], f.length > 2 ? f[2] : "");
                for (int i = 3; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    store.addAttribute(f[1], f[i].substring(0, eq), f[i].substring(eq + 1));
                }
            } else if ("relationship".equals(kind)) {
                store.addRelationshipType(f[1], f.length > 2 ? f[2] : "");
                if (f.length > 4) {
                    store.setRelationshipEnds(f[1], f[3], f[4]);
                }
            } else if ("policy".equals(kind)) {
                store.addPolicy(f[1], Arrays.asList(f.length > 2 ? f[2].split(",") : new String[0]));
            } else if ("object".equals(kind)) {
                HostStore.Obj obj = store.createObject(f[2], f[3], f[4], f[5], null);
                setAttributes(store, obj, f, 6);
                keys.put(f[1], obj.id);
            } else if ("connection".equals(kind)) {
                HostStore.Conn conn = store.connect(f[2], resolve("@" + f[3]), resolve("@" + f[4]));
                setAttributes(store, conn, f, 5);
                keys.put(f[1], conn.id);
            } else if ("set".equals(kind)) {
                for (String key : f[1].split(",")) {
                    setAttributes(store, store.item(resolve("@" + key)), f, 2);
                }
            } else if ("interface".equals(kind)) {
                store.item(resolve("@" + f[1])).interfaces.add(f[2]);
            } else if ("env".equals(kind)) {
                store.environment().put(f[1], f.length > 2 ? f[2] : "");
            } else {
                throw new IOException("line " + number + ": unknown record '" + kind + "'");
            }
        }
    }

    private static void setAttributes(HostStore store, HostStore.Item item, String[] f, int from) {
        for (int i = from; i < f.length; i++) {
            int eq = f[i].indexOf('=');
            String name = f[i].substring(0, eq);
            String value = f[i].substring(eq + 1);
            if (item instanceof HostStore.Obj && setBasic((HostStore.Obj) item, name, value)) {
                continue;
            }
            item.attributes.put(name, value);
        }
    }

    private static boolean setBasic(HostStore.Obj obj, String name, String value) {
        if ("current".equals(name)) {
            obj.current = value;
        } else if ("vault".equals(name)) {
            obj.vault = value;
        } else if ("owner".equals(name)) {
            obj.owner = value;
        } else if ("description".equals(name)) {
            obj.description = value;
        } else if ("project".equals(name)) {
            obj.project = value;
        } else if ("organization".equals(name)) {
            obj.organization = value;
        } else {
            return false;
        }
        return true;
    }
}
