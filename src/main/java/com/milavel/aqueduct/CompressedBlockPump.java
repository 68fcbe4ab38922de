/*
 * A Pump whose run copies everything from in into out through a CompressedBlockOutputStream of
 * 32768-byte blocks, then closes the writer. Both constructors hand their arguments unchanged to
 * Pump.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressedBlockPump extends Pump {
    
    public CompressedBlockPump(InputStream in) throws IOException {
        super(in);
    }

    public CompressedBlockPump(InputStream inputStream, boolean allowOverflow) throws IOException {
        super(inputStream, allowOverflow);
    }

    public void run(InputStream in, OutputStream out) throws IOException {

        // Each call to run wraps the given out in a new compressing stream, so nothing is shared
        // between runs.
        CompressedBlockOutputStream compressedOut = new CompressedBlockOutputStream(out, 32768);

        StreamWriter streamWriter = new StreamWriter(compressedOut);
        streamWriter.write(in);
        streamWriter.close();

    }

}
