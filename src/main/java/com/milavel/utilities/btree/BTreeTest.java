package com.milavel.utilities.btree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

/**
 * Enough values to split nodes many times over, with a commit in the middle, so that later inserts
 * read nodes back from the data file.
 */
public class BTreeTest extends TestCase {

    public BTreeTest(String name) {
        super(name);
    }

    public void testInsertFindsEveryValueAcrossSplitsAndCommits() throws Exception {
        File dataFile = File.createTempFile("btree.", ".temp");
        dataFile.deleteOnExit();
        List values = new ArrayList();
        for (int i = 0; i < 3000; i++) {
            // the first byte runs past 127, so values compare as unsigned bytes
            values.add((char) (100 + i % 50) + Long.toString(i * 7919L, 36));
        }
        Collections.shuffle(values, new Random(7));

        BTree tree = new BTree(dataFile, 924, 33);
        for (int i = 0; i < values.size(); i++) {
            assertNull(tree.insert(value((String) values.get(i))));
            if (1500 == i) {
                tree.commitTransaction();
            }
        }
        tree.commitTransaction();
        for (int i = 0; i < values.size(); i++) {
            byte[] expected = value((String) values.get(i));
            assertEquals(new String(expected, "ISO-8859-1"), new String(tree.insert(expected), "ISO-8859-1"));
        }
        tree.close();
        tree.close();
    }

    /**
     * 33 bytes, padded with zero bytes.
     */
    private static byte[] value(String text) throws Exception {
        byte[] value = new byte[33];
        byte[] bytes = text.getBytes("ISO-8859-1");
        System.arraycopy(bytes, 0, value, 0, bytes.length);
        return value;
    }
}
