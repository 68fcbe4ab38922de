/*
 * Unit tests that feed fixed XML bytes through XmlInputStream and call readElement over and over
 * with a target element name and a byte buffer. Every positive return is appended to an output
 * sink. Each loop ends on a chosen set of negative results, and that set decides what is expected.
 * Stopping also at -3 expects only the start tag, stopping at -2 expects one whole element, and
 * stopping only at -1 expects every match. The cases cover nested same-name elements,
 * empty-element notation, a buffer smaller than the element, a missing end tag and a source stream
 * that throws.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.testhelper.ExceptionPump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class XmlInputStreamTest
    extends TestCase
{
    /**
     * Constructor.
     */
    public XmlInputStreamTest(String name)
    {
        super(name);
    }

    /**
     * Test for the IRIS problem.
     */
    public void testIrisProblem()
        throws Exception
    {
        // The target case.document holds two long.title elements, its own and one inside
        // candidate.document, and the expected text keeps only the first of them.
        String titleMatch =
            "<case.match><case.document uuid=\"I2a917040f22311d68a999ea0c29840cc\"><long.title>" +
                "Village of Willowbrook, an Illinois municipal corporation, Dale Brenner" +
              "</long.title><candidate.document uuid=\"I55526f30f21b11d68a999ea0c29840cc\" " +
                "title.score=\"0.850\"><long.title>Willowbrook Village v. Mona Tressler</long.title>"+
              "</candidate.document></case.document></case.match>";


        // getBytes uses the platform default charset; the text is plain ASCII, so byte counts
        // equal character counts throughout these tests.
        XmlInputStream xmlInput = new XmlInputStream(new ByteArrayInputStream(titleMatch.getBytes()));
        StringBuffer out = new StringBuffer();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // This first pass also stops at -3, so from case.document only its start tag, uuid
            // attribute included, is expected before the second loop carries on over the same
            // stream.
            bytesRead = xmlInput.readElement("case.document", buffer);
            if (bytesRead > 0)
            {
                // Only the first bytesRead bytes of the buffer hold new data; the rest may still
                // hold bytes from an earlier call.
                out.append(new String(buffer, 0, bytesRead));
            }
        } while ((-3 != bytesRead) && (-2 != bytesRead) && (-1 != bytesRead));

        do
        {
            // Now searching for long.title, this loop ends at -2 or -1, and the expected text
            // holds only the first title, so the candidate's title further on is not reached.
            bytesRead = xmlInput.readElement("long.title", buffer);
            if (bytesRead > 0)
            {
                out.append(new String(buffer, 0, bytesRead));
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        // The expected text is the case.document start tag directly followed by its own complete
        // long.title element.
        String expected =
            "<case.document uuid=\"I2a917040f22311d68a999ea0c29840cc\">" +
                "<long.title>Village of Willowbrook, an Illinois municipal corporation, Dale Brenner</long.title>";

        assertEquals(expected, out.toString());
    }


    /**
     * Tests a stream that throws an exception.
     */
    public void testExceptionInputStream()
        throws Exception
    {
        // The whole body sits inside the try, so an exception from readElement, close or flush
        // skips fail and lands in the catch.
        try
        {
            String input =
                "exception thrown on purpose";

            // The test expects the exception that comes out through XmlInputStream to carry the
            // input text as its message.
            XmlInputStream xmlInput =
                new XmlInputStream(
                    new ExceptionPump(
                        new ByteArrayInputStream(input.toString().getBytes())));
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The buffer is 27 bytes, the length of the input text.
            byte[] buffer = new byte[input.length()];
            int bytesRead = 0;
            do
            {
                bytesRead = xmlInput.readElement("address.set", buffer);
                if (bytesRead > 0)
                {
                    out.write(buffer, 0, bytesRead);
                }
            } while ((-2 != bytesRead) && (-1 != bytesRead));

            xmlInput.close();
            out.flush();

            // In JUnit 3, fail throws AssertionFailedError, which is an Error rather than an
            // Exception, so the catch below does not swallow the case where no exception arrives.
            fail("expected exception");
        }
        catch(Exception e)
        {
            // Matching the message ties the caught exception to the wrapped stream rather than to
            // some other failure.
            assertEquals("exception thrown on purpose", e.getMessage());
        }
    }

    /**
     * Ensures that an exception is thrown when a complete block isn't found
     * before end of stream.
     */
    public void testReadIncompleteStream()
        throws Exception
    {
        try
        {
            // The nested address pairs are balanced, but the closing address.set tag is missing,
            // so the target element is still open at end of stream.
            String input =
                "<address.set><address><address></address></address>";

            XmlInputStream xmlInput = new XmlInputStream(new ByteArrayInputStream(input.getBytes()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[input.length()];
            int bytesRead = 0;
            do
            {
                // With address.set unclosed, readElement is expected to throw an IOException
                // instead of returning one of the loop's stop values.
                bytesRead = xmlInput.readElement("address.set", buffer);
                if (bytesRead > 0)
                {
                    out.write(buffer, 0, bytesRead);
                }
            } while ((-2 != bytesRead) && (-1 != bytesRead));

            xmlInput.close();
            out.flush();
            fail("expected exception");
        }
        catch(IOException e)
        {
            // The message names the element whose end tag was not found.
            String expected =
                "Could not find end tag for address.set element.";

            assertEquals(expected, e.getMessage());
        }
    }

    /**
     * Reads a whole stream whose root is the target element, up to end of stream.
     */
    public void testReadEndOfStream()
        throws Exception
    {
        // The root is itself the target, so the entire input, 65 bytes, should come back
        // unchanged.
        String input =
            "<address.set><address><address></address></address></address.set>";

        XmlInputStream xmlInput = new XmlInputStream(new ByteArrayInputStream(input.getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The buffer is sized to the input, so the whole element fits in one buffer.
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do
        {
            bytesRead = xmlInput.readElement("address.set", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            input;
        // Both sides get the same leading newline, which leaves equality unchanged and only puts
        // each string on its own line in a failure message.
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that a simple element tag (no properties or children) are properly returned.
     */
    public void testReadTag()
        throws Exception
    {
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                "<address.set><address><address></address></address></address.set>".getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Ten bytes is one more than the 9 bytes of the address start tag.
        byte[] buffer = new byte[10];
        int bytesRead = 0;
        do
        {
            // The name address is a prefix of address.set; because the expected output begins at
            // the inner address tag, the root's name must not count as a match.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-3 != bytesRead) && (-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        // Only the outer address start tag is expected, because this loop also stops at -3.
        String expected =
            "<address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that a simple element tag (no children) that includes the "/" indicating end of
     * tag within the tag text are properly returned.
     */
    public void testReadEmptyElementTag()
        throws Exception
    {
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                "<address.set><address/></address.set>".getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The empty element tag, slash included, is exactly 10 bytes and fills the buffer.
        byte[] buffer = new byte[10];
        int bytesRead = 0;
        do
        {
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-3 != bytesRead) && (-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address/>";
        // The expected tag keeps its slash, showing the empty-element form is returned as written.
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that each calls to readElement properly store previous state, such as characters,
     * between calls to get the next element.
     */
    public void testPreviousCharSavedBetweenCalls()
        throws Exception
    {
        // This is the same input as the start-tag test, but here the loop does not stop at -3.
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                "<address.set><address><address></address></address></address.set>".getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[10];
        int bytesRead = 0;
        do
        {
            // Over several calls with a 10-byte buffer, the output is expected to be the outer
            // address with its inner address and both end tags. State therefore has to carry from
            // one call to the next, and the inner same-name element must be counted.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address><address></address></address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that text content equal to the element name is not mistaken for a nested
     * element of that name.
     */
    public void testNestedElementsWithElementNameAsContent()
        throws Exception
    {
        // The text content between the tags is the bare word address, the same as the element
        // name.
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\">" +
                            "address" +
                            "<address ladder=\"neighborhoodOne.2\">" +
                            "</address>" +
                        "</address>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // The word in the text must pass through as content, not open a nested element, so the
            // outer element ends only at the second end tag.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\">" +
                "address" +
                "<address ladder=\"neighborhoodOne.2\">" +
                "</address>" +
            "</address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }




    /**
     * Tests that an element containing a nested element of the same name is returned whole.
     */
    public void testNestedElements()
        throws Exception
    {
        // The inner element shares the outer's name, so the first end tag closes the inner one and
        // the second closes the outer one.
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\">" +
                            "<address ladder=\"neighborhoodOne.2\">" +
                            "</address>" +
                        "</address>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // The expected output is the whole outer element, so the nesting must be counted, not
            // just stopped at the first end tag.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\">" +
                "<address ladder=\"neighborhoodOne.2\">" +
                "</address>" +
            "</address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that an element containing a nested empty element of the same name is returned
     * whole.
     */
    public void testNestedEmtpyElements()
        throws Exception
    {
        // The inner element uses the empty-element form, so it opens no nesting level and needs no
        // end tag.
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\">" +
                            "<address ladder=\"neighborhoodOne.2\"/>" +
                        "</address>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // The single end tag here must close the outer element, and the output runs up to it.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\">" +
                "<address ladder=\"neighborhoodOne.2\"/>" +
            "</address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that an element is read whole through a buffer smaller than the element.
     */
    public void testRemainingBuffer()
        throws Exception
    {
        // Two sibling address elements sit under address.set; only the first is expected because
        // the loop stops at -2.
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\"></address>" +
                        "<address ladder=\"neighborhoodOne.2\"></address>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // A three-byte buffer is far smaller than the element, so the element has to come back in
        // pieces across many calls.
        byte[] buffer = new byte[3];
        int bytesRead = 0;
        do
        {
            // The first element is 46 bytes: 36 for the start tag and 10 for the end tag. At 3
            // bytes per read that means 15 full reads and a final read of 1 byte.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\"></address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that only the first of several sibling elements is read.
     */
    public void testReadOneElement()
        throws Exception
    {
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\"></address>" +
                        "<address ladder=\"neighborhoodOne.2\"></address>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // The loop stops at -2, so the second sibling is left unread.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\"></address>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that only the first of several sibling empty elements is read.
     */
    public void testReadOneElementWithEmptyElementNotation()
        throws Exception
    {
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\"/>" +
                        "<address ladder=\"neighborhoodOne.2\"/>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // As in the previous test, the first sibling is returned whole, here in empty-element
            // form, and the second is not read.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\"/>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that all sibling elements are read up to end of stream.
     */
    public void testReadAllElements()
        throws Exception
    {
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\"/>" +
                        "<address ladder=\"neighborhoodOne.2\"/>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        // Only -1 ends this loop, so reading carries on past a -2. Both siblings are expected back
        // to back, with nothing from the enclosing address.set.
        while (-1 != (bytesRead = xmlInput.readElement("address", buffer)))
        {
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        }

        xmlInput.close();
        out.flush();

        String expected =
            "<address ladder=\"neighborhoodOne.1\"/>" +
            "<address ladder=\"neighborhoodOne.2\"/>";
        assertEquals("\n"+expected, "\n"+out.toString());
    }

    /**
     * Tests that the first element is read together with its child elements.
     */
    public void testReadElementWithSubElements()
        throws Exception
    {
        XmlInputStream xmlInput = new XmlInputStream(
            new ByteArrayInputStream(
                (
                    "<address.set>" +
                        "<address ladder=\"neighborhoodOne.1\">" +
                            "<hello/>" +
                        "</address>" +
                        "<address ladder=\"neighborhoodOne.2\">" +
                            "<hello/>" +
                        "</address>" +
                    "</address.set>"
                ).getBytes()
            )
        );
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do
        {
            // The child element inside the first address is returned as part of it; the second
            // address is not read because the loop stops at -2.
            bytesRead = xmlInput.readElement("address", buffer);
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while ((-2 != bytesRead) && (-1 != bytesRead));

        xmlInput.close();
        out.flush();

        String expected =
                    "<address ladder=\"neighborhoodOne.1\">" +
                        "<hello/>" +
                    "</address>" ;
        assertEquals("\n"+expected, "\n"+out.toString());
    }
}
