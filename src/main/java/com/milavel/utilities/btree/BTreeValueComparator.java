/*
 * Contract for ordering a key against a length-byte slice of data.
 */
package com.milavel.utilities.btree;

public interface BTreeValueComparator {

    public int compareBTreeValues(byte[] key, byte[] data, int dataOffset, int length);

}
