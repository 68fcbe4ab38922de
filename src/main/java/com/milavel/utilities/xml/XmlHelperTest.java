/*
 * Tests XmlHelper.equivalent and getComparison on small "test.set" documents. The checks cover
 * sibling order, whitespace between elements, entities, and child elements inside text. The
 * getComparison tests expect the "expected" line to come from the first input and the "actual"
 * line from the second. Each of those lines is the parsed tree's toString output.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class XmlHelperTest extends TestCase {
    public XmlHelperTest(String s) {
        super(s);
    }


    public void testCompare() throws Exception {
        String setOne = "<test.set><test id=\"one\"/><test id=\"two\"/></test.set>";
        String setTwo = "<test.set><test id=\"two\"/><test id=\"one\"/></test.set>";
        // The same two children appear in swapped order, and the result is expected to be
        // equivalent.
        assertTrue(XmlHelper.equivalent(new ByteArrayInputStream(setOne.getBytes()),
                                        new ByteArrayInputStream(setTwo.getBytes())));
    }


    public void testCompareWithIgnorableWhiteSpace() throws Exception {
        // setOne has spaces between its elements and setTwo does not, yet they are expected to be
        // equivalent.
        String setOne = "<test.set>   <test id=\"one\"/>   <test id=\"two\"/></test.set>";
        String setTwo = "<test.set><test id=\"two\"/><test id=\"one\"/></test.set>";
        boolean result = XmlHelper.equivalent(new ByteArrayInputStream(setOne.getBytes()),
                                              new ByteArrayInputStream(setTwo.getBytes()));
        assertTrue(result);
    }


    public void testGetComparison() throws Exception {
        String setOne = "<test.set><test id=\"one\"/></test.set>";
        String setTwo = "<test.set><test id=\"two\"/><test id=\"one\"/></test.set>";
        // The return value is ignored, since these documents differ in child count; only the
        // recorded comparison text is checked.
        XmlHelper.equivalent(new ByteArrayInputStream(setOne.getBytes()),
                             new ByteArrayInputStream(setTwo.getBytes()));
        assertEquals(XmlHelper.getComparison(),
                     "\nexpected: <test.set><test id=\"one\"/></test.set>" +
                     "\n     actual: <test.set><test id=\"two\"/><test id=\"one\"/></test.set>");
    }

    /**
     * docType is null, so &thinsp; is never declared. The parse must still succeed, and the entity
     * must come back literally from getComparison.
     */
    public void testGetComparisonWithDtd() throws Exception {
        String setOne = "<test.set><test id=\"one\">this is an thinsp: &thinsp;</test></test.set>";
        String setTwo = "<test.set><test id=\"one\">this is an thinsp: &thinsp;</test></test.set>";
        // Passing null explicitly uses the three-argument overload with no doctype prepended.
        XmlHelper.equivalent(new ByteArrayInputStream(setOne.getBytes()),
                             new ByteArrayInputStream(setTwo.getBytes()),
                             null);
        assertEquals(XmlHelper.getComparison(),
                     "\nexpected: <test.set><test id=\"one\">this is an thinsp: &thinsp;</test></test.set>" +
                     "\n     actual: <test.set><test id=\"one\">this is an thinsp: &thinsp;</test></test.set>");
    }


    public void testGetComparisonWithCData() throws Exception {
        // A <b> element sits inside the text, and the expected output reproduces it with the text
        // around it in place.
        String setOne = "<test.set><test id=\"one\">this is some <b>more</b> cdata</test></test.set>";
        String setTwo = "<test.set><test id=\"one\">this is some <b>more</b> cdata</test></test.set>";
        XmlHelper.equivalent(new ByteArrayInputStream(setOne.getBytes()),
                            new ByteArrayInputStream(setTwo.getBytes()));
        assertEquals(XmlHelper.getComparison(),
                     "\nexpected: <test.set><test id=\"one\">this is some <b>more</b> cdata</test></test.set>" +
                     "\n     actual: <test.set><test id=\"one\">this is some <b>more</b> cdata</test></test.set>");
    }


}
