/*
 * JUnit tests that read a ReplaceAttributesPump to its end and check the rewritten XML for
 * attribute replacement, entity handling and text replacement.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import junit.framework.TestCase;

public class ReplaceAttributesPumpTest extends TestCase
{
    public ReplaceAttributesPumpTest(String name)
    {
        super(name);
    }

    public void testReplace()
        throws Exception
    {
        String input = "<xml id=\"123\"/>";

        HashMap map = new HashMap();
        map.put("xml id", "??");

        InputStream in = new ByteArrayInputStream(input.getBytes());
        InputStream actual = new ReplaceAttributesPump(in, map);

        // The handler writes start and end tags separately, so the self-closing <xml id="123"/>
        // comes back as an explicit open and close pair.
        String expected = "<xml id=\"??\"></xml>";

        assertEquals("\n" + expected, "\n" + StreamHelper.toString(actual));
    }

    public void testReplaceXmlWithEntities()
        throws Exception
    {
        // Checks that &amp; in character data survives the parse and re-serialisation unchanged.
        String input = "<xml id=\"123\">peanut butter &amp; jelly</xml>";

        HashMap map = new HashMap();
        map.put("xml id", "??");

        InputStream in = new ByteArrayInputStream(input.getBytes());
        InputStream actual = new ReplaceAttributesPump(in, map);

        String expected = "<xml id=\"??\">peanut butter &amp; jelly</xml>";

        assertEquals("\n" + expected, "\n" + StreamHelper.toString(actual));
    }

    public void testReplaceCdata()
        throws Exception
    {
        // Only "xml cdata" is mapped. xml.set is a different element name, so its lookup misses,
        // and xml's id stays 123 because "xml id" is not mapped.
        String input = "<xml.set><xml id=\"123\">peanut butter &amp; jelly</xml></xml.set>";

        HashMap map = new HashMap();
        map.put("xml cdata", "??");

        InputStream in = new ByteArrayInputStream(input.getBytes());
        InputStream actual = new ReplaceAttributesPump(in, map);

        // The &amp; text inside xml is dropped along with the rest of its content and replaced by
        // "??".
        String expected = "<xml.set><xml id=\"123\">??</xml></xml.set>";

        assertEquals(expected, StreamHelper.toString(actual));
    }
}
