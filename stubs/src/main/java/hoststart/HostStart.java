// Stands in for the host server's part in a run (plain in-memory stand-in, not the real server).
package hoststart;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import hostprograms.MCADEBOMHybridSynchronize;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.JPO;

/**
 * Does what the host does to run the program: loads the program's parameter object and a data
 * file into the store, opens a Context for a user and calls one job's entry by class name, as the
 * host calls it; then prints what came back and what the run changed in the store.
 * <pre>
 * HostStart DATAFILE JOB ARGS...
 *   procedure ID... [KEY=VALUE]...     the synchronize procedure
 *   engine RUNMODE [KEY=VALUE]...      VPLM, VPLM_Direct, VPLM_API, MATRIX or MATRIX_API engine
 *   collab [KEY=VALUE]...              the structural collaboration engine
 *   validate ID                        the mapping customization validator
 *   refresh                            reload the parameter objects
 *   request ID [KEY=VALUE]...          resolve a sync request (or take an object with its options)
 *   rightversion ID                    the part revision a design object is mapped to
 * </pre>
 * An id may be given as @KEY, a key of the data file. IDLIST takes ids separated by commas.
 */
public final class HostStart {

    /** The program's parameter object, shipped with the main code. */
    public static final String PARAMETERS = "/vplm-parameters.txt";

    private HostStart() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostStart DATAFILE JOB ARGS...");
            System.exit(2);
        }
        DataFile data = new DataFile();
        Context context = open(data, new FileInputStream(args[0]));
        int loaded = HostStore.get().changes().size();
        Object result;
        try {
            result = run(context, data, args[1], Arrays.copyOfRange(args, 2, args.length));
        } catch (InvocationTargetException e) {
            result = "ERROR: " + e.getCause();
        }
        System.out.println("RESULT: " + show(result));
        List<String> changes = HostStore.get().changes();
        for (String change : changes.subList(loaded, changes.size())) {
            System.out.println("CHANGE: " + change);
        }
    }

    /** Loads the parameter object and the data into a new store and opens a Context. */
    public static Context open(DataFile data, InputStream dataFile) throws Exception {
        HostStore.reset();
        // the host's own programs that the program calls by name
        HostStore.get().registerProgram(MCADEBOMHybridSynchronize.NAME, MCADEBOMHybridSynchronize.class);
        InputStream parameters = HostStart.class.getResourceAsStream(PARAMETERS);
        if (parameters != null) {
            data.load(parameters);
        }
        data.load(dataFile);
        Context context = new Context();
        context.resetContext("creator", "", "vplm");
        context.resetRole("VPLMAdmin");
        return context;
    }

    /** Calls one job's entry as the host calls it. */
    public static Object run(Context context, DataFile data, String job, String[] args) throws Exception {
        List<String> ids = new ArrayList<String>();
        Map<String, Object> options = new Hashtable<String, Object>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                ids.add(data.resolve(arg));
            } else if ("IDLIST".equals(arg.substring(0, eq))) {
                List<String> list = new ArrayList<String>();
                for (String id : arg.substring(eq + 1).split(",")) {
                    list.add(data.resolve(id));
                }
                options.put("IDLIST", list);
            } else {
                options.put(arg.substring(0, eq), data.resolve(arg.substring(eq + 1)));
            }
        }
        List<String> optionStrings = new ArrayList<String>();
        for (Map.Entry<String, Object> option : options.entrySet()) {
            optionStrings.add(option.getKey() + "=" + option.getValue());
        }
        if ("procedure".equals(job)) {
            Object procedure = Class.forName("com.calnera.vplmintegration.remoteProc.VPMBOMProcSynchronize").newInstance();
            return call(procedure, "doInvoke", context,
                    Arrays.asList(ids.toArray(new Object[0]), optionStrings.toArray(new String[0])));
        }
        if ("engine".equals(job) || "collab".equals(job)) {
            String factory = "engine".equals(job) ? "com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngineFactory"
                    : "com.calnera.vplmintegration.engine.MDCollabSynchronizeEngineFactory";
            Object engine = callStatic(factory, "getSynchronizerEngine", context, "engine".equals(job) ? ids.get(0) : "VPLM_Direct");
            call(engine, "initialize", context, JPO.packArgs(options));
            try {
                return call(engine, "execute", context);
            } finally {
                call(engine, "finalizeSync", context);
            }
        }
        if ("validate".equals(job)) {
            Object validator = Class.forName("com.calnera.vplmintegration.util.VPLMIntegMappingCustomizationValidator").newInstance();
            return call(validator, "validate", context, ids.get(0));
        }
        if ("refresh".equals(job)) {
            return Arrays.asList(callStatic("com.calnera.vplmintegration.util.VPLMIntegParamObject", "updateParamObjectTable", context),
                    callStatic("com.calnera.vplmintegration.util.MDCollabParamObject", "updateParamObjectTable", context));
        }
        if ("request".equals(job)) {
            Object session = callStatic("com.lanvebex.vplm.modeler.PLMCoreModelerSession", "getPLMCoreModelerSessionFromContext", context);
            Object modeler = call(session, "getModeler", "com.calnera.vplmintegration.modeler.PLMxIntegSyncRequestModeler");
            // the options of an object that is no request come "&"-separated in args[2]
            String[] requestArgs = { ids.get(0), "", String.join("&", optionStrings) };
            Map<String, Object> ctx = new TreeMap<String, Object>();
            Object objectIds = call(modeler, "getObjectIdsToSynchFromRequestInput", context, session, requestArgs, ctx);
            // the host stores its result on the request, as the modeler's setResultMessage does
            if (ctx.get("SYNC_REQ_OID") != null) {
                callStatic(modeler.getClass().getName(), "setResultMessage", context, ctx.get("SYNC_REQ_OID"),
                        "Objects to synchronize: " + show(objectIds));
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("IDS", objectIds);
            result.put("OPTIONS", ctx);
            return result;
        }
        if ("rightversion".equals(job)) {
            Object utility = Class.forName("com.calnera.vplmintegration.util.VPLMIntegCollaborationMappingUtility").newInstance();
            return call(utility, "getMappedRightVersionPartID", context, ids.get(0));
        }
        throw new IllegalArgumentException("unknown job '" + job + "'");
    }

    private static Object callStatic(String className, String method, Object... args) throws Exception {
        return invoke(Class.forName(className), null, method, args);
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                // the host calls through the public type the factory declares
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static String show(Object result) {
        if (result instanceof Object[]) {
            return show(Arrays.asList((Object[]) result));
        }
        if (result instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object element : (List<?>) result) {
                text.append(text.length() > 1 ? ", " : "").append(show(element));
            }
            return text.append("]").toString();
        }
        return String.valueOf(result);
    }
}
