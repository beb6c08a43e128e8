/*
 * Runs the synchronization engine through the host's "engine" entry on the parts in parts.txt,
 * then checks what it writes to the design side and what it reports. open() loads the data and
 * returns a context, and run() puts the engine name in front of the arguments and returns the
 * result map. mappedReference() and shortReport() read the outcome back. Assertions on writes
 * compare store().changes().size() before and after a run, not absolute counts.
 */
package com.calnera.vplmintegration.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.Test;

public class VPLMIntegSyncManagerWebTest {

    /**
     * Under JUnit 4 each test method gets a new instance, so each test resolves "@" keys against
     * the data its own open() calls loaded.
     */
    private final DataFile data = new DataFile();

    private Context open() throws Exception {
        return HostStart.open(data, new FileInputStream("stubs/example/parts.txt"));
    }

    private Map<?, ?> run(Context context, String... args) throws Exception {
        // The engine name must come first, so ("ROOTID=@P100", "SYNC_DEPTH=ALL") becomes
        // {"MATRIX", "ROOTID=@P100", "SYNC_DEPTH=ALL"}; the "@" keys stay as written and data goes
        // along beside them.
        String[] engineArgs = new String[args.length + 1];
        engineArgs[0] = "MATRIX";
        System.arraycopy(args, 0, engineArgs, 1, args.length);
        return (Map<?, ?>) HostStart.run(context, data, "engine", engineArgs);
    }

    private static HostStore store() {
        return HostStore.get();
    }

    /** @return the design reference mapped to a part through Part Specification */
    private HostStore.Obj mappedReference(String partKey) {
        // With true the connections leading from the part are taken, and toId of the only one is
        // the design reference; the key as assertion message names any part whose mapping count is
        // not exactly one.
        List<HostStore.Conn> specs = store().connectionsOf(data.resolve(partKey), true, "Part Specification");
        assertEquals(partKey, 1, specs.size());
        return store().object(specs.get(0).toId);
    }

    private static List<String> shortReport(Map<?, ?> result, String rootId) {
        return (List<String>) ((Map<?, ?>) result.get(rootId)).get("SHORT_REPORT");
    }

    @Test
    public void thePartStructureIsPublishedToTheDesignSide() throws Exception {
        Context context = open();
        Map<?, ?> result = run(context, "ROOTID=@P100", "SYNC_DEPTH=ALL");

        HostStore.Obj root = mappedReference("@P100");
        HostStore.Obj child1 = mappedReference("@P101");
        HostStore.Obj child2 = mappedReference("@P102");
        assertEquals("10", root.attributes.get("V_Weight"));
        assertEquals("2", child1.attributes.get("V_Weight"));
        assertEquals("3", child2.attributes.get("V_Weight"));
        List<String> children = new ArrayList<String>();
        // P102 stands twice under P100, so it gets two instances of quantity 1 each rather than
        // one of quantity 2; each instance must also have exactly one VPLMInteg-InstanceOfEBOM
        // connection, read in the opposite direction (false).
        for (HostStore.Conn instance : store().connectionsOf(root.id, true, "VPMInstance")) {
            children.add(instance.toId);
            assertEquals("1", instance.attributes.get("V_Quantity"));
            assertEquals(1, store().connectionsOf(instance.id, false, "VPLMInteg-InstanceOfEBOM").size());
        }
        assertEquals(3, children.size());
        assertEquals(1, Collections.frequency(children, child1.id));
        assertEquals(2, Collections.frequency(children, child2.id));

        assertEquals("true", result.get("OPERATION_STATUS"));
        // The 6 in the pipe-separated message matches the count that begins the short report's
        // second line.
        assertEquals("null|SUCCESS|Notify.Success.Title|1|0|0|6|0|0|", result.get("RESULT_MESSAGE"));
        assertTrue(shortReport(result, data.resolve("@P100")).get(1).startsWith("6 "));
    }

    @Test
    public void aSecondRunFindsTheStructureMappedAndUpdatesOnlyWhatChangedInBetween() throws Exception {
        Context context = open();
        run(context, "ROOTID=@P100", "SYNC_DEPTH=ALL");
        // Measured after the first run, so the second run, with nothing changed in between, must
        // add no store change.
        int published = store().changes().size();
        Map<?, ?> result = run(context, "ROOTID=@P100", "SYNC_DEPTH=ALL");
        assertEquals(published, store().changes().size());
        assertEquals("emxVPLMSynchro.Success.SynchroAlreadyDone", ((List<?>) ((Map<?, ?>) result.get(data.resolve("@P100"))).get("STATUS")).get(1));
        assertEquals("null|SUCCESS|Notify.Success.Title|1|0|0|0|0|0|", result.get("RESULT_MESSAGE"));

        // The count is taken after the edit, so the difference holds only the engine's writes, and
        // it must be exactly one: V_Weight on P102's reference.
        store().setAttribute(store().item(data.resolve("@P102")), "Weight", "4");
        int changed = store().changes().size();
        result = run(context, "ROOTID=@P100", "SYNC_DEPTH=ALL", "DETAILED_REPORT=true");
        assertEquals(changed + 1, store().changes().size());
        assertEquals("4", mappedReference("@P102").attributes.get("V_Weight"));
        assertEquals(Collections.singletonList("emxVPLMSynchro.Success.VPLMAttrUpdate"), result.get("Report_Message"));
    }

    @Test
    public void eachRootOfTheListIsSynchronizedAndReportedUnderItsOwnId() throws Exception {
        Context context = open();
        // IDLIST takes the roots comma-separated; each root gets its own entry under its resolved
        // id, with its own counts, 6 for P100 and 3 for P200.
        Map<?, ?> result = run(context, "IDLIST=@P100,@P200", "SYNC_DEPTH=ALL");

        assertNotNull(mappedReference("@P100"));
        assertNotNull(mappedReference("@P200"));
        assertTrue(shortReport(result, data.resolve("@P100")).get(1).startsWith("6 "));
        assertTrue(shortReport(result, data.resolve("@P200")).get(1).startsWith("3 "));
        assertEquals("true", result.get("OPERATION_STATUS"));
    }

    @Test
    public void eachRootReportsOnlyItsOwnMessagesAndCounts() throws Exception {
        Context context = open();
        run(context, "IDLIST=@P100,@P200", "SYNC_DEPTH=ALL");
        store().setAttribute(store().item(data.resolve("@P200")), "Weight", "6");
        // The order is reversed from the first run and entries are looked up by id, so order does
        // not matter; only P200 changed in between.
        Map<?, ?> result = run(context, "IDLIST=@P200,@P100", "SYNC_DEPTH=ALL", "DETAILED_REPORT=true");

        Map<?, ?> changed = (Map<?, ?>) result.get(data.resolve("@P200"));
        assertEquals("emxVPLMSynchro.Success.VPLMSyncSuccess", ((List<?>) changed.get("STATUS")).get(1));
        assertEquals(Collections.singletonList("emxVPLMSynchro.Success.VPLMAttrUpdate"), changed.get("DETAILED_REPORT"));
        // The third short-report line starts with 1 for the edited root and 0 for the untouched
        // one, so the counts are not pooled across roots.
        assertTrue(shortReport(result, data.resolve("@P200")).get(2).startsWith("1 "));
        Map<?, ?> unchanged = (Map<?, ?>) result.get(data.resolve("@P100"));
        assertEquals("emxVPLMSynchro.Success.SynchroAlreadyDone", ((List<?>) unchanged.get("STATUS")).get(1));
        assertEquals(Collections.emptyList(), unchanged.get("DETAILED_REPORT"));
        assertTrue(shortReport(result, data.resolve("@P100")).get(2).startsWith("0 "));
    }

    @Test
    public void anObjectUnderTheVersionPolicyIsSkipped() throws Exception {
        Context context = open();
        // V300 is added after open() under the policy Version; the engine must leave it unchanged
        // yet report SUCCESS for it.
        data.load(new ByteArrayInputStream("object\tV300\tPart\tP-300\tA\tVersion\tV_Name=P-300\tisVPMVisible=TRUE\n"
                .getBytes(StandardCharsets.UTF_8)));
        int loaded = store().changes().size();
        Map<?, ?> result = run(context, "ROOTID=@V300");

        assertEquals(loaded, store().changes().size());
        assertEquals("SUCCESS", ((List<?>) ((Map<?, ?>) result.get(data.resolve("@V300"))).get("STATUS")).get(0));
        assertEquals("true", result.get("OPERATION_STATUS"));
    }

    @Test
    public void theEngineRefusesACloudEnvironmentAndArgumentErrors() throws Exception {
        Context context = open();
        // HostStart.run calls the engine reflectively, so its exceptions arrive inside
        // InvocationTargetException, with the engine's message on getCause().
        context.setCustomData("isCloud", "true");
        try {
            run(context, "ROOTID=@P100");
            fail("synchronized on a cloud environment");
        } catch (InvocationTargetException e) {
            assertEquals("emxVPLMSynchro.Error.SyncBlockOnCloudEnvironement", e.getCause().getMessage());
        }
        assertTrue(store().connectionsOf(data.resolve("@P100"), true, "Part Specification").isEmpty());

        // A fresh context, so the runs below do not carry the isCloud flag set above.
        context = open();
        try {
            run(context, "ROOTID=@P100", "IDLIST=@P200");
            fail("took both ROOTID and IDLIST");
        } catch (InvocationTargetException e) {
            // Argument errors are wrapped twice: the engine's Initialize message, with the detail
            // naming the conflict beneath it.
            assertEquals("emxVPLMSynchro.Error.Initialize", e.getCause().getMessage());
            assertEquals("Both ROOTID and IDLIST passed in the arguments", e.getCause().getCause().getMessage());
        }
        try {
            run(context, "SYNC_DEPTH=1");
            fail("ran without ROOTID and IDLIST");
        } catch (InvocationTargetException e) {
            assertEquals("Neither ROOTID nor IDLIST needs to be passed in the arguments", e.getCause().getCause().getMessage());
        }
    }
}
