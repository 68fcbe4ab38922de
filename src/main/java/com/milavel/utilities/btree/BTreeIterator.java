package com.milavel.utilities.btree;

import java.io.IOException;

/**
 * BTreeIterator to iterate through values.
 */
public interface BTreeIterator {

    public byte[] next() throws IOException;

    public void close() throws IOException;
}
