package com.lanvebex.i3dxcollaboration.analyzer;

/**
 * Baseline of a control transfer, kept per physical id by the structure analyzer.
 */
public class MdTransferControlBaseline {
}
