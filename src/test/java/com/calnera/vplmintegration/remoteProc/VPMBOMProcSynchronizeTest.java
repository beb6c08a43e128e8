/*
 * Tests the remote synchronize procedure both directly through doInvoke and through the host's
 * "procedure" entry. The setup loads only one Part, P1, and the sync test replaces it with
 * collab.txt. Argument errors surface as VPLMIntegException. The answer is a pipe-separated string
 * wrapped in a list of arrays, which procedure() unwraps.
 */
package com.calnera.vplmintegration.remoteProc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.Before;
import org.junit.Test;

public class VPMBOMProcSynchronizeTest {

    private Context context;
    private DataFile data;

    @Before
    public void open() throws Exception {
        data = new DataFile();
        context = HostStart.open(data, new ByteArrayInputStream(
                "type\tPart\t\npolicy\tEC Part\tPreliminary\nobject\tP1\tPart\tP-1\tA\tEC Part\tV_Name=P-1\n".getBytes("UTF-8")));
    }

    private void assertRefused(List<?> args, String message) throws Exception {
        try {
            new VPMBOMProcSynchronize().doInvoke(context, args);
            fail("accepted " + args);
        } catch (VPLMIntegException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private String procedure(String... args) throws Exception {
        // The entry returns a list whose first element is an Object[] with the result string at
        // index 0.
        return (String) ((Object[]) ((List<?>) HostStart.run(context, data, "procedure", args)).get(0))[0];
    }

    @Test
    public void theProcedureSynchronizesTheIdsGivenAndReportsTheCounts() throws Exception {
        // Replaces the setup's data with collab.txt before any call is made.
        data = new DataFile();
        context = HostStart.open(data, new FileInputStream("stubs/example/collab.txt"));
        HostStore store = HostStore.get();
        // an id without a dot is taken as a PLM id
        String result = procedure(store.item(data.resolve("@P100")).physicalId, "DETAILED_REPORT=true");
        assertTrue(result, result.startsWith("NEW|SUCCESS|null|1|0|0|2|1|0|DETAILEDMSG|NewRoot|SUCCESS|Assembly Part P-100 A "));
        assertEquals(1, store.connectionsOf(data.resolve("@P102"), true, "Part Specification").size());
        // The run also sets R101's V_Weight to 5.
        assertEquals("5", store.item(data.resolve("@R101")).attributes.get("V_Weight"));

        // the licence check of a design-side root is refused: the result reports it
        assertEquals("NEW|ERROR|null|1|1|0|0|0|0|DETAILEDMSG|emxVPLMSynchro.Error.EBOMLicensesNotGranted|", procedure("@R100"));
    }

    @Test
    public void refusesArgumentsThatAreNotIdsAndOptions() throws Exception {
        // Four shapes are refused: null, an empty list, a first element that is not an array, and
        // a second element that is not a String array.
        assertRefused(null, "Invalid input arguments to procedure.");
        assertRefused(Arrays.asList(new Object[0]), "Invalid input arguments to procedure.");
        assertRefused(Arrays.asList("id", new String[0]), "First argument should be an array");
        assertRefused(Arrays.asList(new Object[] { data.resolve("@P1") }, "opt"), "Second argument should be option string array");
    }

    @Test
    public void dummyOutputRequestReturnsTheFileTextWithOptionsSplitAtTheFirstEqualSign() throws Exception {
        // The '=' in the file name tests the split: for a path such as /tmp/du=mmy1.txt,
        // "DUMMY_OUTPUT_FILE=/tmp/du=mmy1.txt" splits at its first '=' into the key and the whole
        // path, while "noequal", which has no '=', does not fail the call.
        File file = File.createTempFile("du=mmy", ".txt");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("NEW|SUCCESS|dummy");
        // Closing flushes the text before doInvoke reads the file.
        writer.close();
        Object result = new VPMBOMProcSynchronize().doInvoke(context,
                Arrays.asList(new Object[] { data.resolve("@P1") }, new String[] { "DUMMY_OUTPUT_FILE=" + file.getPath(), "noequal" }));
        // The file text comes back unchanged as the result string.
        assertEquals("NEW|SUCCESS|dummy", ((Object[]) ((List<?>) result).get(0))[0]);
    }

    @Test
    public void aDummyOutputRequestWithoutIdsReturnsTheFileText() throws Exception {
        File file = File.createTempFile("dummy", ".txt");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("NEW|SUCCESS|no ids");
        writer.close();
        // the host passes an empty id array
        assertEquals("NEW|SUCCESS|no ids", procedure("DUMMY_OUTPUT_FILE=" + file.getPath()));
    }
}
