package com.milavel.aqueduct;

/**
 * A RipTide with automated compression/decompression.
 *
 */
public class CompressingRipTide extends RipTide {
    public CompressingRipTide() {
        // Only compression differs; other RipTide settings keep their defaults.
        setCompression(true);
    }
}
