package com.calnera.vplmintegration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import org.junit.Test;

public class VPLMIntegCollaborationMappingUtilityTest {

    @Test
    public void aDesignObjectGivesThePartItIsMappedTo() throws Exception {
        DataFile data = new DataFile();
        Context context = HostStart.open(data, new FileInputStream("stubs/example/structure.txt"));
        assertEquals(data.resolve("@P101"), HostStart.run(context, data, "rightversion", new String[] { "@R101" }));
        assertNull(HostStart.run(context, data, "rightversion", new String[] { "@R100" }));
    }
}
