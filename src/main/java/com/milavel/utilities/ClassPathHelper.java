/*
 * Finds files and streams on the class path by package and name, through a ClassLoader that
 * defaults to the one that loaded this class. Every entry point first builds a slash-separated
 * resource path with constructFilePath, then asks the loader for one match (getFile, openStream,
 * listFiles) or for all matches (getFilesInPackage). Resource URLs become File objects from their
 * path text; when that path is not a directory it is taken to lie inside a jar, and
 * listFilesInJarFolder walks up to the jar, opens it and lists the folder's direct entries. A
 * missing single resource raises NotFoundInClassPathException.
 */
package com.milavel.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClassPathHelper {
    /**
     * Resource names and jar entry paths use forward slashes whatever the platform's
     * File.separator.
     */
    private final static String urlSeparator = "/";
    private final static char urlSeparatorChar = '/';
    
    public static File[] getFilesInPackage(String packageName) throws NotFoundInClassPathException, IOException {
        // The default loader is the one that loaded ClassPathHelper.
        return getFilesInPackage(null, packageName, ClassPathHelper.class.getClassLoader());
    }
    
    /**
     * packagePath is the dotted prefix and packageName the folder name under it, so ("a.b", "c")
     * searches for a/b/c.
     */
    public static File[] getFilesInPackage(String packagePath, String packageName) throws NotFoundInClassPathException, IOException {
        return getFilesInPackage(packagePath, packageName, ClassPathHelper.class.getClassLoader());
    }
    
    public static File[] getFilesInPackage(String packageName, ClassLoader classLoader) throws NotFoundInClassPathException, IOException {
        return getFilesInPackage(null, packageName, classLoader);
    }
    
    /**
     * Merges one folder found under several class path roots: for each file name the first File
     * seen, in the loader's order, is kept and later duplicates are ignored, then the result is
     * sorted by name. If no root has the folder, the result is an empty array.
     */
    public static File[] getFilesInPackage(String packagePath, String packageName, ClassLoader classLoader) throws NotFoundInClassPathException, IOException {
        String filePath = constructFilePath(packagePath, packageName);
        Enumeration enumeration = classLoader.getResources(filePath);
        
        File[] fileList = null;
        HashMap fileMap = new HashMap();
        File folder = null;
        File file = null;
        
        while (enumeration.hasMoreElements()) {
            String absPath = ((URL)enumeration.nextElement()).getFile();
            // Only %20 is turned back into a space, so folders such as "space in package" resolve
            // to a real directory; other escapes stay as they are.
            absPath = absPath.replaceAll("%20", " ");
            folder = new File(absPath);
            
            if (folder.isDirectory()) {
                fileList = folder.listFiles();
            } else {
                fileList = listFilesInJarFolder(folder);
            }
            
            int size = fileList.length;
            for (int index = 0; index < size; index++) {
                file = fileList[index];
                if (!fileMap.containsKey(file.getName())) {
                    fileMap.put(file.getName(), file);
                }
            }
        }
        
        fileList = new File[fileMap.size()];
        ArrayList sortedKeySet = new ArrayList(fileMap.keySet());
        Collections.sort(sortedKeySet);
        Iterator iterator = sortedKeySet.iterator();
        
        int index = 0;
        while (iterator.hasNext()) {
            fileList[index++] = (File)fileMap.get(iterator.next());
        }
        
        return fileList;
    }
    
    public static File[] listFiles(String foldername) throws NotFoundInClassPathException, IOException {
        return listFiles(null, foldername);
    }
    
    /**
     * Unlike getFilesInPackage, only the loader's first match is listed, unsorted; a missing
     * folder makes getFile throw NotFoundInClassPathException.
     */
    public static File[] listFiles(String packageName, String foldername) throws NotFoundInClassPathException, IOException {
        File folder = null;
        File[] fileList = null;
        
        folder = getFile(packageName, foldername);
        
        if (folder.isDirectory()) {
            fileList = folder.listFiles();
        } else {
            // load from jar
            fileList = listFilesInJarFolder(folder);
        }
        
        return fileList;
    }
    
    /**
     * Precondition: the folder's path has an ancestor whose name ends in ".jar!", as in the path
     * of a jar: resource URL; without one getParentFile returns null and the loop fails. Example:
     * "file:/x/lib.jar!/data" gives the relative path "data/" and the jar "/x/lib.jar".
     */
    private static File[] listFilesInJarFolder(File folder) throws IOException {
        File[] fileList = null;
        
        // used to work up the file structure from the resource file to the jar file.
        String name = folder.getName();
        File parent = folder;
        StringBuffer relativeJarPathBuffer = new StringBuffer();
        
        // go up until we reach the jar file
        while (!name.endsWith(".jar!")) {
            // add the directory name to the path
            parent = parent.getParentFile();
            // Prepending keeps the names top-down, each followed by a slash: sub, then data, gives
            // "data/sub/".
            relativeJarPathBuffer.insert(0, name +urlSeparator);
            name = parent.getName();
        }
        
        // the path in the jar (always uses forward slashes)
        String relativeJarPath = relativeJarPathBuffer.toString();
        // the jar file path
        String jarFilePath = parent.getPath();
        // munge the jar file path so that it matches the path that
        // java expects it to be
        // chop off the '!' character from the end
        String mungedJarFilePath = jarFilePath.substring(0, jarFilePath.length() - 1);
        if (mungedJarFilePath.startsWith("file:")) {
            // JarFile expects a plain path without the file: prefix
            mungedJarFilePath = mungedJarFilePath.substring(5);
        }
        JarFile jarFile = new JarFile(mungedJarFilePath);
        Enumeration enumeration = jarFile.entries();
        
        // create an array list to hold the jar entries
        // that lie directly in the folder
        ArrayList list = new ArrayList();
        
        // iterate through every entry in the zip: a folder's entries need not stand together
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)enumeration.nextElement();
            name = entry.getName();
            // this particular entry is in the same path
            // as the folder the resources were loaded from
            if (name.startsWith(relativeJarPath)) {
                // Keeps only direct children: with prefix "data/", "data/test.txt" has its last
                // slash at 4, the prefix's last index, so it is kept, while "data/sub/a.txt" and
                // the subfolder entry "data/sub/" have it at 8 and are skipped; the folder entry
                // "data/" itself fails the equality test.
                if  ((!name.equals(relativeJarPath)) && ((name.lastIndexOf('/')) == (relativeJarPath.length() - 1))) {
                    // add the entry to the list
                    list.add(new File(jarFilePath +File.separator+ name.replace('/', File.separatorChar)));
                }
            }
        }
        // The returned Files are just path names built from jarFilePath, still with its "file:"
        // and "!" parts, so they need no open jar and can be compared with getFile results; their
        // order is the jar's entry order, not sorted.
        jarFile.close();
        
            fileList = new File[list.size()];
        
            fileList = (File[])list.toArray(fileList);
        
        return fileList;
    }
    
    public static File getFile(String fileName) throws NotFoundInClassPathException {
        return getFile(null, fileName, ClassPathHelper.class.getClassLoader());
    }
    
    public static File getFile(String packageName, String fileName) throws NotFoundInClassPathException {
        return getFile(packageName, fileName, ClassPathHelper.class.getClassLoader());
    }
    
    public static File getFile(String fileName, ClassLoader classLoader) throws NotFoundInClassPathException {
            return getFile(null, fileName, classLoader);
        }
    
        /**
         * Takes the loader's first match only; for a resource inside a jar the path keeps the jar
         * part up to and past "!", which listFilesInJarFolder later relies on.
         */
        public static File getFile(String packageName, String fileName, ClassLoader classLoader) throws NotFoundInClassPathException {
        String filePath = constructFilePath(packageName, fileName);
        URL fileUrl = classLoader.getResource(filePath);
        
            // The exception carries the built resource path, for example
            // "testpackage/with.extension".
            if (null == fileUrl) { throw new NotFoundInClassPathException(filePath); }
        String absPath = fileUrl.getFile();
        
        absPath = absPath.replaceAll("%20", " ");
            return new File(absPath);
        }
        
    
    public static InputStream openStream(String fileName) throws NotFoundInClassPathException {
        return openStream(null, fileName, ClassPathHelper.class.getClassLoader());
    }
    
    public static InputStream openStream(String packageName, String fileName) throws NotFoundInClassPathException {
        return openStream(packageName, fileName, ClassPathHelper.class.getClassLoader());
    }
    
        /**
         * The caller owns the returned stream and must close it.
         */
        public static InputStream openStream(String packageName, String fileName, ClassLoader classLoader) throws NotFoundInClassPathException {
                String filePath = constructFilePath(packageName, fileName);
                InputStream inputStream = classLoader.getResourceAsStream(filePath);
        
                if (null == inputStream) { throw new NotFoundInClassPathException(filePath); }
        
                return inputStream;
        }


        /**
         * Turns dots in the package into slashes and appends the file name:
         * ("testpackage.subpackage", "x.txt") gives "testpackage/subpackage/x.txt"; a null package
         * yields the file name alone, and dots inside fileName are left as they are.
         */
        private static String constructFilePath(String packageName, String fileName) {
                StringBuffer filePath = new StringBuffer();
        
                if (null != packageName) {
                        String packagePath = packageName.replace('.', urlSeparatorChar);
                        filePath.append(packagePath);
                        filePath.append(urlSeparator);
                }
        
                filePath.append(fileName);
                
                return filePath.toString();
        }
}
