package com.milavel.aqueduct;

/**
 * An Faucet with a long timeout, and automated compression/decompression
 * 
 *
 */
public class CompressingNioFaucet extends NioFaucet {
// set compression=true

    public CompressingNioFaucet() {
        setCompression(true);
        // Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
        setTimeout(10 * 60 * 1000L);
    }

}
