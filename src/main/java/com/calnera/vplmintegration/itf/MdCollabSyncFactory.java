/*
 * Maps a business object's type to a synchronizer extension class and creates an instance of it by
 * reflection. getSynchronizerExtension passes a factory kind to getSynchronizer, which walks from
 * the object's own type through its base types. For each type, getFactoryNameFromType reads the
 * type-to-class mapping from the "VPLMInteg-SynchParameters" parameters and caches the class name
 * in static maps shared by every caller. The first type whose class loads and instantiates wins;
 * if none does, a NoSynchronizer error is thrown.
 */
package com.calnera.vplmintegration.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegrationitf.itf.ISynchronizerExtensionBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Factory class to instantiate synchronizers, and extensions
 * 
 *
 */
public final class MdCollabSyncFactory {

	/**
	 * Selects both the part of a mapping value that is used and which cache holds it.
	 */
	private static final int BASE_FACTORY = 0;
	private static final int EXTENSION_FACTORY = 1;

	private MdCollabSyncFactory() {
	}

	// mapping management storage
	private static final Map<String, String> baseCache = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Entries are only added here, never removed, so a cached class name outlives later changes to
	 * the mapping.
	 */
	private static final Map<String, String> extCache = Collections.synchronizedMap(new HashMap<String, String>());

	
	public static ISynchronizerExtensionBase getSynchronizerExtension(final Context context, final VPLMBusObject vBaseObj) throws VPLMIntegException {

		// The result is cast to the extension interface, so the mapped class must implement it.
		return (ISynchronizerExtensionBase) getSynchronizer(context, vBaseObj, EXTENSION_FACTORY);
	}

	private static Object getSynchronizer(final Context context, final VPLMBusObject vBaseObj, final int factoryType) throws VPLMIntegException {

		final MDCollabParamObject paramObj = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
				"vplm");

		Object synchronizer = null;
		if (vBaseObj != null) {
			String typeName = vBaseObj.getBasicTypeName();
			List baseTypesList = MdCollabDictionaryUtilities.getBaseTypesList(context, typeName);

			// Gives -1 when the type is absent from its own base list, so the first fallback
			// becomes list entry 0.
			int index = baseTypesList.indexOf(typeName);
			// we need to ask for current type and any base type after
			// this allow for customer client overriding of synchro behavior.
			do {
				try {

					String className = getFactoryNameFromType(context, paramObj, typeName, factoryType);

					if (className != null) {
						if (factoryType == BASE_FACTORY) {
							synchronizer = ((IMDCollabSynchronizer) Class.forName(className).newInstance());

						} else {
							synchronizer = (ISynchronizerExtensionBase) Class.forName(className).newInstance();

						}
					}

				} catch (ClassNotFoundException e) {
					synchronizer = null;
				} catch (InstantiationException e) {
					synchronizer = null;
				} catch (IllegalAccessException e) {
					synchronizer = null;
				}
				// A missing mapping and a class that fails to load or instantiate both fall
				// through to the next base type.
				if (synchronizer == null) {
					index++;
					if (index < baseTypesList.size()) {
						typeName = (String) baseTypesList.get(index);
					} else {
						break; // no luck looking for bases
					}
				}
				// else we found it
			} while (synchronizer == null);
		}
		// Also reached when vBaseObj is null, since the lookup loop is then skipped.
		if (synchronizer == null) {
			throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.NoSynchronizer", new Object[] { vBaseObj });
		}

		return synchronizer;

	}

	private static String getFactoryNameFromType(final Context context, final MDCollabParamObject paramObj, final String typeName, final int factoryType) throws VPLMIntegException {

		String className = null;
		if (factoryType == BASE_FACTORY) {
			className = baseCache.get(typeName);
		} else {
			className = extCache.get(typeName);

		}

		if (className == null) {

			// The value holds a base class and an optional extension class separated by a comma.
			className = paramObj.getMappedValue(context, typeName, "VPLMInteg-TypeClassMapping");
			if (className != null) {
				int index = className.indexOf(',');
				// For "a.Sync,a.Ext" the base part is "a.Sync" and the extension part is "a.Ext";
				// for "a.Sync" alone the base part is the whole value and the extension part is
				// null.
				if (factoryType == BASE_FACTORY) {
					if (index > 0) {
						className = className.substring(0, index);
					} // else we have just a value...no ext.
					baseCache.put(typeName, className);
				} else {
					if (index > 0) {
						className = className.substring(index + 1);
					} else {
						className = null; // no extension
					}
					extCache.put(typeName, className);
				}
			}
		}

		return className;
	}

}
