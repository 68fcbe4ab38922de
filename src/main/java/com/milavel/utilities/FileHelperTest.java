package com.milavel.utilities;

import java.io.File;

import junit.framework.TestCase;

public class FileHelperTest extends TestCase {

    public void testFilesEqual() throws Exception {
        File file1 = ClassPathHelper.getFile("filecomp1.txt");
        File file2 = ClassPathHelper.getFile("filecomp1.txt");
        StringBuffer comparison = new StringBuffer();
        assertTrue(FileHelper.compare(file1, file2, comparison));
    }

    public void testdeleteNonExistentFile() throws Exception {
        // create a file, then delete it. attempt to delete it again.
        File file = File.createTempFile("hello", "world");
        file.delete();
        assertFalse(file.exists());

        FileHelper.recursiveDelete(file);
        // just not supposed to throw an exception
        assertTrue(true);
    }
}
