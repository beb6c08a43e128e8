// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

/** Hands out the dictionary. */
public final class VPLMCoreDictionaryFactory {

    private VPLMCoreDictionaryFactory() {
    }

    public static VPLMCoreDictionaryFactory createInstance() {
        return new VPLMCoreDictionaryFactory();
    }

    public IVPLMCoreDictionary getDictionary() {
        return new StoreDictionary();
    }
}
