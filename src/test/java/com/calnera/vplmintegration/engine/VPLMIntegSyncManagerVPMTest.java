/*
 * Runs the engine from the design side, in VPLM and VPLM_API modes, on the design stub data and
 * checks the part assembly it builds. Each design reference should give a part with its weight.
 * Each distinct child should give one EBOM with the summed quantity, and that EBOM is mapped back
 * to every design instance it came from. The tests also cover the depth limit, the lookup of a
 * synchronizer through base types, and argument errors. Argument errors come back wrapped in an
 * InvocationTargetException, and the tests check that the store's change log does not grow when
 * they occur.
 */
package com.calnera.vplmintegration.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.Test;

public class VPLMIntegSyncManagerVPMTest {

    /** A grandchild under prd-102, for the depth limit. */
    private static final String GRANDCHILD = "object\tR103\tVPMReference\tprd-103\tA\tVPLM_SMB\tV_Weight=7"
            + "\tV_isVPLMControlled=TRUE\tV_InEBOMUser=TRUE\tV_DerivedFrom=\tV_hasConfigContext=FALSE\n"
            + "connection\tI4\tVPMInstance\tR102\tR103\tV_TreeOrder=10\tV_Quantity=1\tV_InEBOMUser=TRUE\n";

    private final DataFile data = new DataFile();

    private Context open(String more) throws Exception {
        // Loads the shipped design data first and then the extra lines, which can add types and
        // objects that refer to it; keys from both resolve through the one DataFile.
        Context context = HostStart.open(data, new FileInputStream("stubs/example/design.txt"));
        data.load(new ByteArrayInputStream(more.getBytes(StandardCharsets.UTF_8)));
        return context;
    }

    private Map<?, ?> run(Context context, String runMode, String... args) throws Exception {
        // Puts the run mode first and the options after it, for example VPLM, ROOTID=@R100,
        // SYNC_DEPTH=ALL.
        String[] engineArgs = new String[args.length + 1];
        engineArgs[0] = runMode;
        System.arraycopy(args, 0, engineArgs, 1, args.length);
        return (Map<?, ?>) HostStart.run(context, data, "engine", engineArgs);
    }

    /** @return the error the engine reports for the arguments */
    private Throwable failure(Context context, String... args) throws Exception {
        // The host start calls the engine reflectively, so the engine's error arrives as the cause
        // of an InvocationTargetException; any cause other than a VPLMIntegException fails the
        // assertion.
        try {
            run(context, "VPLM", args);
        } catch (InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof VPLMIntegException);
            return e.getCause();
        }
        // A run that returns normally fails the test; the return after fail is never reached.
        fail("no error for " + java.util.Arrays.toString(args));
        return null;
    }

    private static HostStore store() {
        return HostStore.get();
    }

    /** @return the part mapped to a design reference (Part Specification), null when none */
    private HostStore.Obj part(String referenceKey) {
        List<HostStore.Conn> specs = store().connectionsOf(data.resolve(referenceKey), false, "Part Specification");
        // More than one specification would make the mapped part ambiguous, so it fails the test.
        assertTrue(referenceKey, specs.size() <= 1);
        return specs.isEmpty() ? null : store().object(specs.get(0).fromId);
    }

    /** @return the EBOM connections from a part to another */
    private static List<HostStore.Conn> ebom(HostStore.Obj parent, HostStore.Obj child) {
        List<HostStore.Conn> result = new java.util.ArrayList<HostStore.Conn>();
        // The true flag reads connections that leave the parent; only those ending at the child
        // are kept.
        for (HostStore.Conn conn : store().connectionsOf(parent.id, true, "EBOM")) {
            if (conn.toId.equals(child.id)) {
                result.add(conn);
            }
        }
        return result;
    }

    /** @return the design instances an EBOM connection is mapped to */
    private static List<String> instancesOf(HostStore.Conn ebom) {
        List<String> ids = new java.util.ArrayList<String>();
        for (HostStore.Conn mapping : store().connectionsOf(ebom.id, true, "VPLMInteg-InstanceOfEBOM")) {
            ids.add(mapping.toId);
        }
        // Sorted so the comparison does not depend on the order in which the store lists
        // connections.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void theDesignStructureBecomesAPartAssemblyAndASecondRunFindsItMapped() throws Exception {
        Context context = open("");
        // DETAILED_REPORT makes Report_Message list one entry per operation, which the message
        // counts below rely on.
        Map<?, ?> result = run(context, "VPLM", "ROOTID=@R100", "SYNC_DEPTH=ALL", "DETAILED_REPORT=true");

        HostStore.Obj root = part("@R100");
        HostStore.Obj child1 = part("@R101");
        HostStore.Obj child2 = part("@R102");
        assertEquals("prd-100 A EC Part", root.name + " " + root.revision + " " + root.policy);
        assertEquals("10", root.attributes.get("Weight"));
        assertEquals("2", child1.attributes.get("Weight"));
        assertEquals("3", child2.attributes.get("Weight"));
        // the child used twice: one EBOM of quantity 2, mapped to both instances
        List<HostStore.Conn> twice = ebom(root, child1);
        assertEquals(1, twice.size());
        assertEquals("2", twice.get(0).attributes.get("Quantity"));
        List<String> expected = new java.util.ArrayList<String>();
        Collections.addAll(expected, data.resolve("@I1"), data.resolve("@I2"));
        Collections.sort(expected);
        assertEquals(expected, instancesOf(twice.get(0)));
        List<HostStore.Conn> once = ebom(root, child2);
        assertEquals("1", once.get(0).attributes.get("Quantity"));
        assertEquals(Collections.singletonList(data.resolve("@I3")), instancesOf(once.get(0)));

        assertEquals("true", result.get("OPERATION_STATUS"));
        List<?> messages = (List<?>) result.get("Report_Message");
        // Three created parts and two added EBOMs give five operations, the count that the root's
        // short report starts with.
        assertEquals(3, Collections.frequency(messages, "emxVPLMSynchro.Success.M1BOCreated"));
        assertEquals(2, Collections.frequency(messages, "emxVPLMSynchro.Success.M1BOMAdd"));
        Map<?, ?> rootReport = (Map<?, ?>) result.get(data.resolve("@R100"));
        assertTrue(String.valueOf(rootReport), ((List<?>) rootReport.get("SHORT_REPORT")).get(1).toString().startsWith("5 "));

        // The second run, in VPLM_API mode, must write nothing: the change log keeps its size, and
        // any new entries are printed as the assertion message.
        int before = store().changes().size();
        result = run(context, "VPLM_API", "ROOTID=@R100", "SYNC_DEPTH=ALL");
        assertEquals(store().changes().subList(before, store().changes().size()).toString(), before, store().changes().size());
        assertEquals("true", result.get("OPERATION_STATUS"));
        assertEquals("emxVPLMSynchro.Success.SynchroAlreadyDone",
                ((List<?>) ((Map<?, ?>) result.get(data.resolve("@R100"))).get("STATUS")).get(1));
    }

    @Test
    public void theArgumentsAreChecked() throws Exception {
        Context context = open("");
        int loaded = store().changes().size();
        // Giving both ROOTID and IDLIST, or neither, is rejected before any write, as the
        // unchanged change count confirms.
        assertEquals("Both ROOTID and IDLIST passed in the arguments",
                failure(context, "ROOTID=@R100", "IDLIST=@R101", "SYNC_DEPTH=ALL").getMessage());
        assertEquals("Neither ROOTID nor IDLIST needs to be passed in the arguments",
                failure(context, "SYNC_DEPTH=ALL").getMessage());
        assertEquals(loaded, store().changes().size());
    }

    @Test
    public void theSynchronizerIsLookedUpThroughTheBaseTypes() throws Exception {
        // Each type line names a type and its parent: Shape Reference derives from VPMReference,
        // and Document has none.
        Context context = open("type\tShape Reference\tVPMReference\ntype\tDocument\t\n"
                + "object\tS1\tShape Reference\tshp-1\tA\tVPLM_SMB\tV_Weight=5\tV_isVPLMControlled=TRUE\tV_InEBOMUser=TRUE"
                + "\tV_DerivedFrom=\tV_hasConfigContext=FALSE\n"
                + "object\tD1\tDocument\tdoc-1\tA\tEC Part\t\n");
        run(context, "VPLM", "ROOTID=@S1", "SYNC_DEPTH=ALL");
        assertEquals("5", part("@S1").attributes.get("Weight"));

        int before = store().changes().size();
        Throwable error = failure(context, "ROOTID=@D1", "SYNC_DEPTH=ALL");
        // With no synchronizer for Document or any base type, the error ends with the object's
        // type, name and revision and the NoSynchronizer key.
        assertTrue(error.getMessage(), error.getMessage().endsWith("Document doc-1 A|emxVPLMSynchro.Error.NoSynchronizer"));
        assertEquals(before, store().changes().size());
    }

    @Test
    public void theDepthLimitsTheLevelsSynchronized() throws Exception {
        Context context = open(GRANDCHILD);
        // SYNC_DEPTH=1 maps the root and its children, but @R103, two levels down, stays unmapped,
        // and the part of @R102 gets no EBOM.
        run(context, "VPLM", "ROOTID=@R100", "SYNC_DEPTH=1");
        assertTrue(part("@R101") != null && part("@R102") != null);
        assertNull(part("@R103"));
        assertTrue(store().connectionsOf(part("@R102").id, true, "EBOM").isEmpty());

        context = open(GRANDCHILD);
        // An empty depth goes down every level, reaching @R103 with its weight of 7.
        run(context, "VPLM", "ROOTID=@R100", "SYNC_DEPTH=");
        assertEquals("7", part("@R103").attributes.get("Weight"));
        assertEquals(1, ebom(part("@R102"), part("@R103")).size());
    }

    @Test
    public void anIdOfTheListThatDesignatesNoObjectIsReportedAsNotFound() throws Exception {
        Context context = open("");
        // One id in the list names no object, so the run fails with InputObjectNotFound, yet the
        // part of the valid @R100 is still present with weight 10.
        Throwable error = failure(context, "IDLIST=@R100,99999.99999.99999.99999", "SYNC_DEPTH=ALL");
        assertEquals("emxVPLMSynchro.Failed.InputObjectNotFound", error.getMessage());
        assertEquals("10", part("@R100").attributes.get("Weight"));
    }
}
