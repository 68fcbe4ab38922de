/*
 * Checks the DOCTYPE strings DocTypeHelper builds. The one-argument convert gives the same result
 * with or without the .dtd suffix, because it strips the first .dtd and appends one back.
 * convertUsingRootElement puts the given root name first.
 */
package com.milavel.utilities.xml;

import junit.framework.TestCase;

/**
 * DocTypeHelperTest.java
 * <p>
 * Verifies that DocTypeHelper works as designed.
 * </p>
 *
 */
public class DocTypeHelperTest extends TestCase
{
    public DocTypeHelperTest(String name)
    {
        super(name);
    }

    public void testWithoutDtdExtension() throws Exception
    {
        String expected = new String("<!DOCTYPE test SYSTEM \"test.dtd\">");
        String actual = DocTypeHelper.convert("test");
        assertEquals(expected, actual);
    }
    
    public void testPassingRootElement() throws Exception
    {
        String expected = new String("<!DOCTYPE test SYSTEM \"test.dtd\">");
        String actual = DocTypeHelper.convertUsingRootElement("test.dtd", "test");
        assertEquals(expected, actual);
    }
    
    public void testWithDtdExtension() throws Exception
    {
        String expected = new String("<!DOCTYPE test SYSTEM \"test.dtd\">");
        String actual = DocTypeHelper.convert("test.dtd");
        assertEquals(expected, actual);
    }
    
    public void testWithFragment() throws Exception
    {
        // After %addin; comes the text of the test.dtd resource that the two-argument convert
        // reads from the dtd location, so this test depends on that file's content.
        String expected = "<!DOCTYPE test [<!ENTITY % addin SYSTEM \"fragment.dtd\">%addin; <!ELEMENT test (#PCDATA)>]>";
        String actual = DocTypeHelper.convert("test.dtd", "fragment.dtd");
        assertEquals(expected, actual);
    }
}
