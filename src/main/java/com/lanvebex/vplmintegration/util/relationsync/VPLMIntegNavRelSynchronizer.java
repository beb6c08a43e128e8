package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;

/**
* Base class of the NavRel synchronizers
* for every particular object type
* 
*/

class VPLMIntegNavRelSynchronizer extends VPLMIntegSynchronizerObject {

	/**
	 * Key name shared by the synchronizer subclasses, given as a fixed literal.
	 */
	public static final String XML_DICTIONARY = "xmlDictionary";

}
