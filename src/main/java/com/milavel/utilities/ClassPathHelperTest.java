/*
 * Exercises ClassPathHelper against resources expected on the test class path: dotted,
 * extensionless and plain names at the root, in a package, in a subpackage and in a folder whose
 * name has spaces, plus folder listings, stream reads and a "data" folder whose tests are named as
 * reading from a jar. Results are checked only for existence, count, exact content or equality
 * with getFile.
 */
package com.milavel.utilities;

import java.io.File;
import java.io.InputStream;

import junit.framework.TestCase;

public class ClassPathHelperTest extends TestCase {
    public ClassPathHelperTest(String name) {
        super(name);
    }
    
    public void testGetFileWithClassLoader() throws Exception {
        File actual = null;
        
        // two.txt must be invisible to the default loader, so a successful lookup here fails the
        // test.
        try {
            actual = ClassPathHelper.getFile("two.txt");
            fail("expected NotFoundInClassPathException");
        } catch (NotFoundInClassPathException e) { }
        
        // TestClassLoader must resolve the same name to a file inside a folder named samepackage.
        actual = ClassPathHelper.getFile("two.txt", new TestClassLoader());
        assertTrue(actual.exists());
        
        assertEquals("samepackage", actual.getParentFile().getName());
    }
    
    public void testGetFileWithExtension() throws Exception {
        File actual = ClassPathHelper.getFile("with.extension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileWithNoExtension() throws Exception {
        File actual = ClassPathHelper.getFile("noextension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileWithPeriodInName() throws Exception {
        File actual = ClassPathHelper.getFile("period.in.name");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInPackageWithExtension() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage", "with.extension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInPackageWithNoExtension() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage", "noextension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInPackageWithPeriodInName() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage", "period.in.name");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInSubPackageWithExtension() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage.subpackage", "subwith.extension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInSubPackageWithNoExtension() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage.subpackage", "subnoextension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInSubPackageWithPeriodInName() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage.subpackage", "subperiod.in.name");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInPackageWithSpaceWithExtension() throws Exception {
        // Spaces pass through constructFilePath unchanged and rely on getFile turning %20 back
        // into a space.
        File actual = ClassPathHelper.getFile("testpackage.space in package", "space with.extension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInPackageWithSpaceWithNoExtension() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage.space in package", "space noextension");
        assertTrue(actual.exists());
    }
    
    public void testGetFileInPackageWithSpaceWithPeriodInName() throws Exception {
        File actual = ClassPathHelper.getFile("testpackage.space in package", "space period.in.name");
        assertTrue(actual.exists());
    }
    
    public void testGetFilesInPackage() throws Exception {
        // With one argument the name is the folder itself, looked up at the root of every class
        // path entry; the counting loop only requires at least one file, each of which must exist.
        File[] actual = ClassPathHelper.getFilesInPackage("testpackage");
        
        int count = 0;
        for (int index = 0; index < actual.length; index++) {
            assertTrue(actual[index].exists());
            count++;
        }
        
        assertTrue(count > 0);
    }
    
    public void testListFiles() throws Exception {
        // Same folder, but through the loader's first match only.
        File[] actual = ClassPathHelper.listFiles("testpackage");
        
        int count = 0;
        for (int index = 0; index < actual.length; index++) {
            assertTrue(actual[index].exists());
            count++;
        }
        
        assertTrue(count > 0);
    }
    
        public void testGetFileContentsFromJarNoPackage() throws Exception {
                InputStream in = ClassPathHelper.openStream("test.txt");
        
                StringBuffer fileContents = new StringBuffer();
                byte[] buffer = new byte[1024];
                int bytesRead = -1;
        
                // read returns -1 at the end of the stream; each chunk is decoded with the
                // platform charset on its own.
                while ((bytesRead = in.read(buffer)) > -1) {
                        fileContents.append(new String(buffer, 0, bytesRead));
                }
        
                in.close();
                assertEquals("<test></test>", fileContents.toString());
        }
        
        public void testGetFileContentsFromJarWithPackage() throws Exception {
                InputStream in = ClassPathHelper.openStream("data", "test.txt");
        
                StringBuffer fileContents = new StringBuffer();
                byte[] buffer = new byte[1024];
                int bytesRead = -1;
        
                while ((bytesRead = in.read(buffer)) > -1) {
                        fileContents.append(new String(buffer, 0, bytesRead));
                }
        
                in.close();
                // Prefixing both sides with "\n" leaves the comparison unchanged: the content must
                // be exactly "<test></test>".
                assertEquals("\n<test></test>", "\n"+ fileContents.toString());
        }
        
        public void testListFilesFromJar() throws Exception {
                File[] files = ClassPathHelper.listFiles("data");
                
                // Exactly three direct entries are expected, in the jar's entry order, since
                // listFilesInJarFolder does not sort.
                assertEquals(3, files.length);
                
                File expected1 = ClassPathHelper.getFile("data", "test.txt");
                File expected2 = ClassPathHelper.getFile("data", "test2.txt");
                File expected3 = ClassPathHelper.getFile("data", "test3.txt");
                
                // File equality compares path names, so listFiles must build the same jar-style
                // paths that getFile returns.
                assertEquals(expected1, files[0]);
                assertEquals(expected2, files[1]);
                assertEquals(expected3, files[2]);
        }
        
        /**
         * JUnit 3 runs only methods whose names begin with "test", so this one runs only when
         * called by hand; it prints the first-match listing and then the merged, sorted listing of
         * samepackage/more.
         */
        public void xtestGetFilesInPackageAcrossClassPaths() throws Exception {
                File[] files = ClassPathHelper.listFiles("samepackage", "more");
                
                for (int index = 0; index < files.length; index++) {
                        System.out.println(files[index]);
                }
                
                // Here "samepackage" is the dotted prefix and "more" the folder name under it.
                files = ClassPathHelper.getFilesInPackage("samepackage", "more");
                System.out.println("");
                
                for (int index = 0; index < files.length; index++) {
                        System.out.println(files[index]);
                }
        }
}
