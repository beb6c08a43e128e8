// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.data.stream;

/** A stream of a representation: its kind and its bytes. */
public class PLMxByteData {

    private final int kind;
    private final byte[] data;

    public PLMxByteData(int kind, byte[] data) {
        this.kind = kind;
        this.data = data == null ? new byte[0] : data.clone();
    }
}
