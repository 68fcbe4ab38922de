package com.milavel;

import com.milavel.utilities.ClassPathHelper;

import java.io.File;
import java.util.Arrays;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Runs a suite of unit and integartion tests.
 * 
 */
public class UnitTests {
	
	/**
	 * The entry point of the test suite
	 * 
	 * @param args
	 * 		The command line arguments.
	 */
	public static void main(String[] args) {
		TestRunner.run(suite());
	}

	/**
	 * Buld the TestSuite.
	 * 
	 * @return
	 * 		A TestSuite of all thests to run.
	 */
	public static Test suite() {
		String className = UnitTests.class.getName();
		// Strips ".UnitTests" from the class name, so "com.milavel.UnitTests" gives "com.milavel". Tests
		// are searched in this class's package and below.
		String packageName = className.substring(0, (className.length() - ".UnitTests".length()));
		TestSuite result = null;
		
		try {
			result = new TestSuite(className);
			addTests(packageName, result);
		} catch (Exception e) {
			e.printStackTrace();
			// The suite is left short, so it carries a failing test that says why.
			result.addTest(TestSuite.warning(e.toString()));
		}
		
		return result;
	}
	
	/**
	 * Adds the tests in a given package to a given TestSuite.
	 * 
	 * @param packageName
	 * 		The package to scan for testcases.
	 * 
	 * @param suite
	 * 		The TestSuite to add the testcases to.	
	 * 		
	 */
	public static void addTests(String packageName, TestSuite suite) {
		try {
			int indexOfLastDot = packageName.lastIndexOf('.');
			// Splits at the last dot, so "com.milavel" becomes "com" and "milavel". The package name
			// must contain at least one dot.
			File[] fileList = ClassPathHelper.listFiles(packageName.substring(0, indexOfLastDot), packageName.substring(indexOfLastDot + 1));
			// Name order, so the suite runs its classes in the same order on every machine.
			Arrays.sort(fileList);
			String name = null;
			for(int index = 0; index < fileList.length; index++) {
				name = fileList[index].getName();
				// Only names ending "Test.class" become suites, and names ending
				// "AcceptanceTest.class" are skipped. For example, "AqueductTest.class" loads
				// "com.milavel.aqueduct.AqueductTest".
				if (name.endsWith("Test.class") && name.endsWith("AcceptanceTest.class") == false) {
					String testName = packageName + "." + name.substring(0, name.length() - ".class".length());
					suite.addTest(new TestSuite(Class.forName(testName)));
				} else if (fileList[index].isDirectory()) {
					// Subdirectories recurse as subpackages, so the whole tree below the package
					// is scanned.
					addTests(packageName + "." + name, suite);
				}
			}
		} catch (Exception e) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new RuntimeException(e.getMessage());
		}
	}

}
