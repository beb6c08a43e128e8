/*
 * Checks which effectivity class the factory returns for connections of the relationship types in
 * DATA, where EBOM derives from GBOM and Assembly EBOM derives from EBOM. Each test opens a fresh
 * context over that text, and of() resolves a connection key and asks the factory for it.
 */
package com.calnera.vplmintegration.itf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.impl.VPLMSyncEffectivityForGBOM;
import com.calnera.vplmintegration.impl.VPLMSyncEffectivityForLogical_Features;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import org.junit.Before;
import org.junit.Test;

/** The implementing class is named after the relationship type of the connection, else of its parents. */
public class VPLMSyncEffectivityFactoryTest {

    /**
     * Relationship lines give the name and then the parent, empty for none; connection lines give
     * key, type, from and to, and here all of them run from A to B.
     */
    private static final String DATA = "type\tPart\t\n"
            + "relationship\tGBOM\t\n"
            + "relationship\tEBOM\tGBOM\n"
            + "relationship\tAssembly EBOM\tEBOM\n"
            + "relationship\tLogical Features\t\n"
            + "relationship\tLogical/Features\t\n"
            + "relationship\tPart Specification\t\n"
            + "policy\tEC Part\tPreliminary\n"
            + "object\tA\tPart\tA\tA\tEC Part\t\n"
            + "object\tB\tPart\tB\tA\tEC Part\t\n"
            + "connection\tG\tGBOM\tA\tB\t\n"
            + "connection\tE\tEBOM\tA\tB\t\n"
            + "connection\tAE\tAssembly EBOM\tA\tB\t\n"
            + "connection\tLF\tLogical Features\tA\tB\t\n"
            + "connection\tLS\tLogical/Features\tA\tB\t\n"
            + "connection\tPS\tPart Specification\tA\tB\t\n";

    private DataFile data;
    private Context context;

    @Before
    public void open() throws Exception {
        data = new DataFile();
        context = HostStart.open(data, new ByteArrayInputStream(DATA.getBytes("UTF-8")));
    }

    private IVPLMCollabEffectivity of(String key) throws Exception {
        return VPLMSyncEffectivityFactory.getSyncEffectivityAbstraction(context, data.resolve("@" + key));
    }

    @Test
    public void theClassIsNamedAfterTheTypeWithSpacesAndSlashesAsUnderscores() throws Exception {
        assertEquals(VPLMSyncEffectivityForGBOM.class, of("G").getClass());
        assertEquals(VPLMSyncEffectivityForLogical_Features.class, of("LF").getClass());
        // Logical Features and Logical/Features both lead to the one class name Logical_Features.
        assertEquals(VPLMSyncEffectivityForLogical_Features.class, of("LS").getClass());
    }

    @Test
    public void aTypeWithoutAClassTakesThatOfTheNearestParentThatHasOne() throws Exception {
        assertEquals(VPLMSyncEffectivityForGBOM.class, of("E").getClass());
        // Neither Assembly EBOM nor EBOM has a class, so the lookup climbs two levels to GBOM.
        assertEquals(VPLMSyncEffectivityForGBOM.class, of("AE").getClass());
        // A type with no class anywhere up its chain gives null, not an exception.
        assertNull(of("PS"));
    }
}
