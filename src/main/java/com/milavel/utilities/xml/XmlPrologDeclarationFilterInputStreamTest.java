/*
 * Tests XmlPrologDeclarationFilterInputStream on documents with and without a leading comment, XML
 * declaration and DOCTYPE block. Each document is read back in full through the filter and
 * compared to the text from the first element onward. One case has a line break after the
 * declaration. Another has question marks inside comments, checking that only a '?' directly after
 * '<' raises the depth count.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

/**
 * Tests for unit xml &lt;prolog declaration and doctype&gt; filtering.
 */
public class XmlPrologDeclarationFilterInputStreamTest
    extends TestCase
{
    /**
     * Constructor.
     */
    public XmlPrologDeclarationFilterInputStreamTest(String name)
    {
        super(name);
    }

    /**
     * This ensures that prolog declaration doc types are stripped out of the stream if they
     * exist.
     */
    public void testFilterPrologAndDecl()
        throws Exception
    {
        // The filter's depth count for this input goes as follows. A comment's '<!' raises it to 1
        // and its '>' drops it to 0. '<?' takes it to 1 and the closing '?>' only lowers it,
        // because that '?' does not follow '<'. Inside the DOCTYPE, each nested '<!ELEMENT' goes
        // one level deeper and each '>' comes back. At '<batch.request' the 'b' is the first
        // non-blank character at depth 0, so '<b' is put back in front of the rest.
        String xml =
            "<!-- help help --><?xml version='1.0'?><!DOCTYPE batch.request [<!ELEMENT batch.request (key.number.id.set)+><!ELEMENT key.number.id.set (key.number.id)+><!ATTLIST key.number.id.set id CDATA ''><!ELEMENT key.number.id (#PCDATA)>]><!-- help help --><batch.request>" +
                "<key.number.id.set id = '1'>" +
                    "<key.number.id>134k402</key.number.id>" +
                    "<key.number.id>211k12</key.number.id>" +
                    "<key.number.id>211k18</key.number.id>" +
                    "<key.number.id>211k19</key.number.id>" +
                    "<key.number.id>285k2</key.number.id>" +
                "</key.number.id.set>" +
            "</batch.request>";


        String expected =
            "<batch.request>" +
                "<key.number.id.set id = '1'>" +
                    "<key.number.id>134k402</key.number.id>" +
                    "<key.number.id>211k12</key.number.id>" +
                    "<key.number.id>211k18</key.number.id>" +
                    "<key.number.id>211k19</key.number.id>" +
                    "<key.number.id>285k2</key.number.id>" +
                "</key.number.id.set>" +
            "</batch.request>";

        InputStream is = new XmlPrologDeclarationFilterInputStream(
            new ByteArrayInputStream(xml.getBytes()));
        String actual = StreamHelper.toString(is);

        assertEquals(expected, actual);
    }

    /**
     * White space after the declaration is dropped with it.
     */
    public void testNewLineAfterDecl()
        throws Exception
    {
        // The newline after the declaration arrives at depth 0; it is white space, so it is
        // skipped rather than taken as the start of the first element.
        InputStream is = new XmlPrologDeclarationFilterInputStream(
            new ByteArrayInputStream("<?xml version='1.0'?>\n<batch.request>x</batch.request>".getBytes()));
        assertEquals("<batch.request>x</batch.request>", StreamHelper.toString(is));
    }

    /**
     * This ensures that the stream passes through unchanged when there is no prolog,
     * declaration or doctype.
     */
    public void testFilterWithNoPrologOrDecl()
        throws Exception
    {
        String xml =
            "<batch.request>" +
                "<key.number.id.set id = '1'>" +
                    "<key.number.id>134k402</key.number.id>" +
                    "<key.number.id>211k12</key.number.id>" +
                    "<key.number.id>211k18</key.number.id>" +
                    "<key.number.id>211k19</key.number.id>" +
                    "<key.number.id>285k2</key.number.id>" +
                "</key.number.id.set>" +
            "</batch.request>";


        String expected =
            "<batch.request>" +
                "<key.number.id.set id = '1'>" +
                "<key.number.id>134k402</key.number.id>" +
                "<key.number.id>211k12</key.number.id>" +
                "<key.number.id>211k18</key.number.id>" +
                "<key.number.id>211k19</key.number.id>" +
                "<key.number.id>285k2</key.number.id>" +
                "</key.number.id.set>" +
                "</batch.request>";

        // With no prolog, the first '<' and 'b' are consumed and then put back in front, so the
        // stream comes out unchanged.
        InputStream is = new XmlPrologDeclarationFilterInputStream(
            new ByteArrayInputStream(xml.getBytes()));
        String actual = StreamHelper.toString(is);

        assertEquals(expected, actual);
    }

    /**
     * This ensures that prolog, decl and doctype that interspersed question marks do not cause
     * an infinite loop.
     */
    public void testFilterWithInterMixedQuestionMarks()
        throws Exception
    {
        // The '?' in '<!-- help help? -->' follows 'p' and the one in '<!-- ?help' follows a
        // space, so neither changes the depth. Only the '?' in '<?xml' does.
        String xml =
            "<!-- help help? --><?xml version='1.0'?><!DOCTYPE batch.request [<!ELEMENT batch.request (key.number.id.set)+><!ELEMENT key.number.id.set (key.number.id)+><!ATTLIST key.number.id.set id CDATA ''><!ELEMENT key.number.id (#PCDATA)>]><!-- ?help help --><batch.request>" +
                "<key.number.id.set id = '1'>" +
                "<key.number.id>134k402</key.number.id>" +
                "<key.number.id>211k12</key.number.id>" +
                "<key.number.id>211k18</key.number.id>" +
                "<key.number.id>211k19</key.number.id>" +
                "<key.number.id>285k2</key.number.id>" +
                "</key.number.id.set>" +
                "</batch.request>";

        String expected =
            "<batch.request>" +
                "<key.number.id.set id = '1'>" +
                "<key.number.id>134k402</key.number.id>" +
                "<key.number.id>211k12</key.number.id>" +
                "<key.number.id>211k18</key.number.id>" +
                "<key.number.id>211k19</key.number.id>" +
                "<key.number.id>285k2</key.number.id>" +
                "</key.number.id.set>" +
                "</batch.request>";

        InputStream is = new XmlPrologDeclarationFilterInputStream(
            new ByteArrayInputStream(xml.getBytes()));
        String actual = StreamHelper.toString(is);

        assertEquals(expected, actual);
    }
}
