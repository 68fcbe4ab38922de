package com.milavel.utilities.btree;

/**
 * compares the key with the data at the offset as unsigned bytes
 */
public class DefaultBTreeValueComparator implements BTreeValueComparator {

    public int compareBTreeValues(byte[] key, byte[] data, int dataOffset, int length) {
        int result = 0;
        for (int i = 0; 0 == result && i < length; i++) {
            int keyByte = key[i] & 0xff;
            int dataByte = data[dataOffset + i] & 0xff;
            result = keyByte - dataByte;
        }
        return result;
    }
}
