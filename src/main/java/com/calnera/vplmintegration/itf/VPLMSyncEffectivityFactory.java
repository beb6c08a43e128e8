/*
 * Builds the effectivity implementation for a relationship. The relationship's type name is turned
 * into a class name under com.calnera.vplmintegration.impl, and that class is instantiated through
 * its no-argument constructor. When no such class exists, the next entry of the type's base
 * relationship types is tried recursively. Other reflection failures are printed and yield null,
 * so callers can receive null.
 */
package com.calnera.vplmintegration.itf;

import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.List;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public final class VPLMSyncEffectivityFactory
{
    private VPLMSyncEffectivityFactory() {
    }
    
    public static IVPLMCollabEffectivity getSyncEffectivityAbstraction(final Context context, final String converterName) throws MatrixException {
        // converterName is used as the relationship id; the relationship is closed in finally even
        // if reading its type fails.
        final Relationship busObj = new Relationship(converterName);
        busObj.open(context);
        final String type;
        try {
            type = busObj.getTypeName();
        }
        finally {
            busObj.close(context);
        }
        return retrieveImplementedType(context, type);
    }
    
    private static IVPLMCollabEffectivity retrieveImplementedType(final Context context, final String type) throws MatrixException {
        final String className = getFactoryNameFromType(type);
        IVPLMCollabEffectivity factory = null;
        try {
            factory = (IVPLMCollabEffectivity)Class.forName(className).getDeclaredConstructor((Class<?>[])new Class[0]).newInstance(new Object[0]);
        }
        catch (ClassNotFoundException e) {
            // No implementation for this type: fall back to the parent relationship type
            final List<String> parentsList = VPLMxIntegDictionaryUtilities.getBaseRelTypesList(context, type);
            // If type is not in the list, indexOf gives -1 and index becomes 0, so the search
            // restarts at the list's first entry.
            final int index = parentsList.indexOf(type) + 1;
            if (parentsList.size() > index) {
                factory = retrieveImplementedType(context, parentsList.get(index));
            }
            else {
                e.printStackTrace();
            }
        }
        catch (NoSuchMethodException e2) {
            e2.printStackTrace();
        }
        catch (IllegalArgumentException e4) {
            e4.printStackTrace();
        }
        catch (Exception e3) {
            e3.printStackTrace();
        }
        return factory;
    }
    
    private static String getFactoryNameFromType(String type) {
        String className = null;
        // For example, type "A B/C" becomes "A_B_C" and, with no suffix appended, class
        // com.calnera.vplmintegration.impl.VPLMSyncEffectivityForA_B_C.
        type = type.replace(' ', '_');
        type = type.replace('/', '_');
        VPLMIntegTraceUtil.trace(null, "effectivity factory type Name : " + type + "\n");
        final String testSerialization = VPLMIntegrationEnvVariable.isXMLEffectivityActivate();
        // A non-null value from the environment setting is appended to the type as a class-name
        // suffix.
        if (testSerialization != null) {
            VPLMIntegTraceUtil.trace(null, "XML Support");
            type = type + testSerialization;
        }
        className = "com.calnera.vplmintegration.impl.VPLMSyncEffectivityFor" + type;
        return className;
    }
}
