/*
 * Checks the design-object synchronizer in two ways. The first runs the host program's engine on a
 * root and reads the status and short report from the result table it returns. The second asks the
 * sync factory for the synchronizer that the mapping gives, initializes it as a caller does, and
 * calls synchronize on it directly. Each test opens the store from the dec stub data. A direct run
 * writes into one result map and one reporter, and the test reads them back afterwards together
 * with the connected root part id.
 */
package com.calnera.vplmintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.util.SyncReporter;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;
import org.junit.Test;

public class VPLMIntegDECSynchronizerTest {

    private final DataFile data = new DataFile();

    /** The synchronizer that the mapping gives for the design object, initialized as a caller does. */
    private VPLMIntegDECSynchronizer synchronizer(Context context, String designKey, Map resultHash, SyncReporter reporter)
            throws Exception {
        // The factory picks the synchronizer from the design object's type, so the cast at the
        // return only holds while the mapping sends these objects to VPLMIntegDECSynchronizer;
        // otherwise the test fails with a ClassCastException.
        IVPLMIntegSynchronizer synchronizer = VPLMIntegSyncFactory.getSynchronizer(context, new BusinessObject(data.resolve(designKey)));
        // The parameter table is an empty Hashtable; the result map and reporter are the caller's,
        // so what synchronize writes into them can be checked afterwards.
        synchronizer.initialize(context, PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context), new Hashtable(),
                resultHash, reporter);
        return (VPLMIntegDECSynchronizer) synchronizer;
    }

    @Test
    public void theHostProgramConnectsAPartToTheDesignObjectAndItsRootPartIsReported() throws Exception {
        Context context = HostStart.open(data, new FileInputStream("stubs/example/dec.txt"));
        // Runs the whole engine as the host program would, in MATRIX mode on @D100; the result
        // table is keyed both by status names and by root id.
        Map<?, ?> result = (Map<?, ?>) HostStart.run(context, data, "engine", new String[] { "MATRIX", "ROOTID=@D100" });

        assertEquals("true", result.get("OPERATION_STATUS"));
        Map<?, ?> root = (Map<?, ?>) result.get(data.resolve("@D100"));
        // STATUS and SHORT_REPORT are lists whose second entry holds the message key; the short
        // report puts the count in front of it, here one created object.
        assertEquals("emxVPLMSynchro.Success.VPLMSyncSuccess", ((List<?>) root.get("STATUS")).get(1));
        assertEquals("1 emxVPLMSynchro.Notify.Success.ObjCreated", ((List<?>) root.get("SHORT_REPORT")).get(1));
        HostStore.Obj part = HostStore.get().find("Part", "dsg-100", "A");
        // The false flag reads connections that end at @D100, so its single Part Specification
        // must start at the part found by type, name and revision.
        List<HostStore.Conn> specs = HostStore.get().connectionsOf(data.resolve("@D100"), false, "Part Specification");
        assertEquals(1, specs.size());
        assertEquals(part.id, specs.get(0).fromId);

        Map resultHash = new Hashtable();
        SyncReporter reporter = new SyncReporter();
        // The direct run on @D200 updates a part that is already mapped instead of creating one,
        // which gives one BO-updated message and a 1 in the sixth field of the CATIA report.
        VPLMIntegDECSynchronizer synchronizer = synchronizer(context, "@D200", resultHash, reporter);
        assertTrue(synchronizer.synchronize(data.resolve("@D200")));
        assertEquals(data.resolve("@P200"), synchronizer.getConnectedRootPartId());
        assertEquals(data.resolve("@P200"), resultHash.get(data.resolve("@D200")));
        assertEquals(Collections.singletonList("emxVPLMSynchro.Success.M1BOUpdated"), resultHash.get("Report_Message"));
        assertEquals("SUCCESS|0|0|0|0|1|0", reporter.getReportForCATIA());
    }

    @Test
    public void aRootPartOfThePreviousObjectIsNotRecordedForAnObjectWhoseSpecificationMatchesNoPart() throws Exception {
        Context context = HostStart.open(data, new FileInputStream("stubs/example/dec.txt"));
        // a design object specified by two parts: the host program returns the first, whose name
        // is not that of the last specification
        HostStore store = HostStore.get();
        String design = store.createObject("MCAD Model", "dsg-400", "A", "Design TEAM Definition", "vplm").id;
        for (String name : new String[] { "dsg-400", "dsg-400-old" }) {
            HostStore.Obj part = store.createObject("Part", name, "A", "EC Part", "vplm");
            store.setAttribute(part, "V_Name", name);
            store.connect("Part Specification", part.id, design);
        }

        // Reusing one synchronizer for both objects checks that the root part id of the first run
        // does not carry over to the second.
        Map resultHash = new Hashtable();
        VPLMIntegDECSynchronizer synchronizer = synchronizer(context, "@D200", resultHash, new SyncReporter());
        assertTrue(synchronizer.synchronize(data.resolve("@D200")));
        assertEquals(data.resolve("@P200"), synchronizer.getConnectedRootPartId());
        assertTrue(synchronizer.synchronize(design));
        // No part matches the last specification, so the id is empty and is recorded as an empty
        // string under the design id, while the entry for @D200 stays.
        assertEquals("", synchronizer.getConnectedRootPartId());
        assertEquals("", resultHash.get(design));
        assertEquals(data.resolve("@P200"), resultHash.get(data.resolve("@D200")));
    }

    @Test
    public void aFailureOfTheHostProgramIsReportedAsItReportsIt() throws Exception {
        Context context = HostStart.open(data, new FileInputStream("stubs/example/dec.txt"));
        // Creating the part of @D300 collides with an existing Part dsg-300 A, and the engine
        // turns that into a false status that carries the host's message.
        Map<?, ?> result = (Map<?, ?>) HostStart.run(context, data, "engine", new String[] { "MATRIX", "ROOTID=@D300" });

        assertEquals("false", result.get("OPERATION_STATUS"));
        assertEquals("Business Object 'Part dsg-300 A' already exists", result.get("ERROR_MESSAGE"));

        VPLMIntegDECSynchronizer synchronizer = synchronizer(context, "@D300", new Hashtable(), new SyncReporter());
        // Called directly, the same failure surfaces as the MatrixException itself with its
        // message unchanged, and the root part id is left empty.
        try {
            synchronizer.synchronize(data.resolve("@D300"));
            fail("the host program's failure was not reported");
        } catch (MatrixException e) {
            assertEquals("Business Object 'Part dsg-300 A' already exists", e.getMessage());
        }
        assertEquals("", synchronizer.getConnectedRootPartId());
    }
}
