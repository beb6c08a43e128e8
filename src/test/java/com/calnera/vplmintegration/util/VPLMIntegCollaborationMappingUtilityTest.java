package com.calnera.vplmintegration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import org.junit.Test;

public class VPLMIntegCollaborationMappingUtilityTest {

    @Test
    public void ofTwoPartRevisionsOnADesignObjectTheRightVersionIsTheOneOfTheSameOrder() throws Exception {
        // revisions A and B of P-101 both stand on prd-101, whose only revision is A
        DataFile data = new DataFile();
        Context context = HostStart.open(data, new FileInputStream("stubs/example/services.txt"));
        assertEquals(data.resolve("@P101"), HostStart.run(context, data, "rightversion", new String[] { "@R101" }));
        VPLMIntegCollaborationMappingUtility utility = new VPLMIntegCollaborationMappingUtility();
        assertTrue(utility.isConnectedToRightVersion(context, data.resolve("@P101")));
        assertFalse(utility.isConnectedToRightVersion(context, data.resolve("@P101B")));
        // a design object mapped to no part
        assertNull(HostStart.run(context, data, "rightversion", new String[] { "@R100" }));
        // prd-103 A.1 is an older minor revision of A.2: its part is not on the right version
        assertFalse(utility.isConnectedToRightVersion(context, data.resolve("@P103")));
        assertNull(HostStart.run(context, data, "rightversion", new String[] { "@R103" }));
        assertTrue(utility.isConnectedToRightVersion(context, data.resolve("@P103B")));
    }
}
