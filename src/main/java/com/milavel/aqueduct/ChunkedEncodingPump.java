/*
 * Pump whose run copies all of the input into the output through a ChunkedOutputStream wrapped in
 * a StreamWriter with a 32768 size argument, then closes the writer; both constructors only pass
 * their arguments to Pump.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChunkedEncodingPump extends Pump {

    public ChunkedEncodingPump(InputStream from) throws IOException {
        super(from);
    }

    public ChunkedEncodingPump(InputStream from, boolean detectOverflow) throws IOException {
        super(from, detectOverflow);
    }

    public void run(final InputStream in , OutputStream out) throws IOException {
        final StreamWriter writer = new StreamWriter(new ChunkedOutputStream(out), 32768);
        writer.write(in);
        writer.close();
    }

}
