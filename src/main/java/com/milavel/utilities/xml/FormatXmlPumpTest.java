/*
 * Checks the text a FormatXmlPump gives when it is read as an InputStream: each nested start tag
 * goes on a new line indented by three spaces per level, and a closing tag that follows a child
 * goes on its own line at its parent's indent.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

public class FormatXmlPumpTest
    extends TestCase
{
    /**
     * Constructor for FormatXmlPumpTest.
     * @param name the test name
     */
    public FormatXmlPumpTest(String name)
    {
        super(name);
    }

    public void testAttributeWithSpaceCharacter() throws Exception
    {
        String input      = "<my.xml><person name=\"Alex Sample\"/></my.xml>";
        String expected   = "<my.xml>\n   <person name=\"Alex Sample\"/>\n</my.xml>";

        InputStream response = new FormatXmlPump(new ByteArrayInputStream(input.getBytes()));
        
        assertEquals(expected, StreamHelper.toString(response));
    }

    /**
     * Spaces beside a '-', '/' or '?' in a value or in text are kept.
     */
    public void testSpacesBesideSplittingCharacters() throws Exception
    {
        String input = "<my.xml><person name=\"Alex - Sample\">a / b ? c</person></my.xml>";
        String expected = "<my.xml>\n   <person name=\"Alex - Sample\">a / b ? c</person>\n</my.xml>";

        assertEquals(expected, StreamHelper.toString(new FormatXmlPump(new ByteArrayInputStream(input.getBytes()))));
    }

    /**
     * A StreamTokenizer returns a word token only once it finds the word's end, so when reading
     * the incomplete input fails before that end, blah blah never reaches the output and only
     * <my.xml> is read.
     */
    public void testLosesLastTokenIfException() throws Exception
    {

        String input = "<my.xml>blah blah";
        String expected = "<my.xml>";
        InputStream response = new FormatXmlPump(new AssertCompleteXmlInputStream(new ByteArrayInputStream(input.getBytes())));

        StringBuffer actual = null;
        try
        {
	        actual = new StringBuffer();
	        byte[] buffer = new byte[200];
	        int bytesRead = 0;
	        while (-1 != bytesRead)
	        {
	            bytesRead = response.read(buffer);
	            if (-1 != bytesRead)
	                actual.append(new String(buffer, 0, bytesRead));
	        }
        }
        catch(IOException ioe)
        {
            // Eating the exception here
        }

        // The swallowed IOException leaves actual holding only what was read before the failure.
        assertEquals(expected, actual.toString());

    }


}
