/*
 * Resolves a business object's type to a synchronizer or synchronizer-extension instance by
 * reading a type-to-class mapping from the "VPLMInteg-SynchParameters" parameters and
 * instantiating the named class by reflection. Both public getters share one private resolver that
 * differs only in the factoryType code. That code picks the base or extension half of the mapped
 * value and the cache the half is stored in. When the object's own type yields no class that can
 * be instantiated, the resolver retries with the following entries of its base-types list. If none
 * works, it throws a MatrixException carrying a reported message.
 */
package com.calnera.vplmintegration.itf;

import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.itf.ISynchronizerExtensionBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public final class VPLMIntegSyncFactory
{
    /**
     * factoryType codes, passed by the public getters.
     */
    public static final int BASE_FACTORY = 0;
    public static final int EXTENSION_FACTORY = 1;
    /**
     * Class names already split from the mapping, keyed by type name and shared by every caller;
     * the static block wraps both maps as synchronized maps. A stored null reads back the same as
     * a miss, so that type's mapping is looked up again on the next call.
     */
    private static final Map<String, String> baseCache;
    private static final Map<String, String> extCache;
    
    private VPLMIntegSyncFactory() {
    }
    
    public static IVPLMIntegSynchronizer getSynchronizer(final Context context, final BusinessObject businessObject) throws MatrixException {
        // The cast relies on the base half of the mapping naming an IVPLMIntegSynchronizer
        // implementation.
        return (IVPLMIntegSynchronizer)getSynchronizer(context, businessObject, BASE_FACTORY);
    }
    
    public static ISynchronizerExtensionBase getSynchronizerExtension(final Context context, final BusinessObject businessObject) throws MatrixException {
        return (ISynchronizerExtensionBase)getSynchronizer(context, businessObject, EXTENSION_FACTORY);
    }
    
    private static Object getSynchronizer(final Context context, final BusinessObject businessObject, final int factoryType) throws MatrixException {
        // Fetched on every call, even when the type's class names are already cached.
        final VPLMIntegParamObject jParamObj = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        Object synchro = null;
        if (businessObject != null) {
            String objType = businessObject.getTypeName();
            final List typeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, objType);
            // If objType is missing from the list, idx starts at -1, so after the first failure
            // the walk resumes at entry 0.
            int idx = typeList.indexOf(objType);
            // Walk up the base types until a synchronizer class can be instantiated
            do {
                try {
                    // A type without a mapping and the three reflection exceptions below move on
                    // to the next type. A MatrixException from the mapping lookup propagates out
                    // of this method.
                    final String factoryName = getFactoryNameFromType(context, jParamObj, objType, factoryType);
                    if (factoryName == null) {
                        // a type that no mapping names: no class to instantiate
                        synchro = null;
                    }
                    else if (factoryType == BASE_FACTORY) {
                        // newInstance needs an accessible no-argument constructor; without one,
                        // InstantiationException or IllegalAccessException sends the walk on to
                        // the next type.
                        synchro = (IVPLMIntegSynchronizer)Class.forName(factoryName).newInstance();
                    }
                    else {
                        synchro = (ISynchronizerExtensionBase)Class.forName(factoryName).newInstance();
                    }
                }
                catch (ClassNotFoundException e) {
                    synchro = null;
                }
                catch (InstantiationException e) {
                    synchro = null;
                }
                catch (IllegalAccessException e) {
                    synchro = null;
                }
                if (synchro == null) {
                    // Stop once the list is used up; for a three-entry list with objType at index
                    // 0, at most three types are tried.
                    if (++idx >= typeList.size()) {
                        break;
                    }
                    objType = (String)typeList.get(idx);
                }
            } while (synchro == null && idx < typeList.size());
        }
        // A null businessObject also ends here, because no lookup is attempted.
        if (synchro == null) {
            final String errorMsg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.NoSynchronizer");
            final String detailedMsg = SyncReporter.buildErrorReportMessage(context, errorMsg, businessObject);
            throw new MatrixException(detailedMsg);
        }
        return synchro;
    }
    
    // The mapped value is "baseClass,extensionClass"; the extension part is optional
    private static String getFactoryNameFromType(final Context context, final VPLMIntegParamObject jParamObj, final String objType, final int factoryType) throws MatrixException {
        String factoryName = null;
        if (factoryType == BASE_FACTORY) {
            factoryName = VPLMIntegSyncFactory.baseCache.get(objType);
        }
        else {
            factoryName = VPLMIntegSyncFactory.extCache.get(objType);
        }
        // Only a cache miss consults the parameter object; the split half, or null, is then stored
        // under objType in the cache that matches factoryType.
        if (factoryName == null) {
            factoryName = jParamObj.getMappedValue(context, objType, "VPLMInteg-TypeClassMapping");
            // A comma at index 0 counts as no comma. For example, "a.B,a.C" gives base
            // "a.B" and extension "a.C", while "a.B" alone gives extension null.
            final int commaIdx = factoryName == null ? -1 : factoryName.indexOf(',');
            if (factoryType == BASE_FACTORY) {
                if (commaIdx > 0) {
                    factoryName = factoryName.substring(0, commaIdx);
                }
                VPLMIntegSyncFactory.baseCache.put(objType, factoryName);
            }
            else {
                if (commaIdx > 0) {
                    factoryName = factoryName.substring(commaIdx + 1);
                }
                else {
                    factoryName = null;
                }
                VPLMIntegSyncFactory.extCache.put(objType, factoryName);
            }
        }
        return factoryName;
    }
    
    static {
        baseCache = Collections.synchronizedMap(new HashMap<String, String>());
        extCache = Collections.synchronizedMap(new HashMap<String, String>());
    }
}
