/*
 * JUnit 3 test case; the constructor passes the test name on to TestCase, which uses it to choose
 * the method to run.
 */
package com.milavel.aqueduct;

import junit.framework.TestCase;

public class GetErrorHandlerTest extends TestCase
	{

	/**
	 * @param s
	 *        the test name
	 */
	public GetErrorHandlerTest(String s)
		{
		super(s);
		}

	public void testGetErrorHandler() throws Exception
		{
		}
	}
