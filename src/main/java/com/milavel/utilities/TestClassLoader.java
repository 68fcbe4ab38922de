/*
 * Test class loader that serves every resource by stream or URL from the "samepackage" directory
 * found through ClassPathHelper.getFile, without consulting a parent loader. Lookup failures are
 * wrapped in RuntimeException because these overrides cannot declare IOException.
 */
package com.milavel.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * very simple classloader for testing
 */
class TestClassLoader extends ClassLoader {

     public TestClassLoader() {}

     public InputStream getResourceAsStream(String name) {
         try {
             return new FileInputStream(new File(ClassPathHelper.getFile("samepackage"), name));
         } catch (IOException e) {
             throw new RuntimeException(e);
         }
     }

     public URL getResource(String name) {
         try {
             return new File(ClassPathHelper.getFile("samepackage"), name).toURL();
         } catch (IOException e) {
             throw new RuntimeException(e);
         }
     }
 }
