/*
 * Tests XmlElement by building a "test.set" element whose "test" children carry an id attribute
 * and, sometimes, text added with addContent. Each test then checks equals or the exact toString
 * output. The equality tests expect trees to match even when the children are in a different
 * order. They expect trees not to match when the text or the number of children differs. The
 * toString tests fix the serialized form, including self-closing empty elements and escaping.
 */
package com.milavel.utilities.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

public class XmlElementTest extends TestCase {
    /**
     * The name goes to TestCase, which JUnit 3 uses to pick the test method to run.
     */
    public XmlElementTest(String s) {
        super(s);
    }


    public void testEqual() {
        List firstSubElementList = new ArrayList();
        List secondSubElementList = new ArrayList();
        HashMap attributesOne = new HashMap();
        attributesOne.put("id", "one");
        HashMap attributesTwo = new HashMap();
        attributesTwo.put("id", "two");

        // attributesOne is used by this child and by the matching child of second, so both trees
        // start from the same attribute values.
        XmlElement subElement = new XmlElement("test", attributesOne, null);
        subElement.addContent("hello world");
        firstSubElementList.add(subElement);
        subElement = new XmlElement("test", attributesTwo, null);
        firstSubElementList.add(subElement);
        // A null attribute map is passed for the parent; testToString shows this renders as a bare
        // tag with no attributes.
        XmlElement first = new XmlElement("test.set", null, firstSubElementList);

        subElement = new XmlElement("test", attributesOne, null);
        subElement.addContent("hello world");
        secondSubElementList.add(subElement);
        subElement = new XmlElement("test", attributesTwo, null);
        secondSubElementList.add(subElement);
        XmlElement second = new XmlElement("test.set", null, secondSubElementList);

        // Printing both trees in the message lets a failure show where they differ.
        assertTrue("\n  first: " + first + "\n second:" + second, first.equals(second));
    }


    public void testEqualUnordered() {
        List subElementList = new ArrayList();
        HashMap attributes = new HashMap();
        attributes.put("id", "two");
        // Each child gets its own clone because the shared map is cleared and refilled below, so
        // later puts cannot reach an element built earlier, whatever XmlElement does with the map.
        XmlElement subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        attributes.clear();
        attributes.put("id", "one");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElement.addContent("hello world");
        subElementList.add(subElement);
        // The list is copied because subElementList is cleared and reused for second at the next
        // step.
        XmlElement first = new XmlElement("test.set", null, new ArrayList(subElementList));

        subElementList.clear();
        attributes.clear();
        attributes.put("id", "one");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElement.addContent("hello world");
        subElementList.add(subElement);
        attributes.clear();
        attributes.put("id", "two");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        XmlElement second = new XmlElement("test.set", null, new ArrayList(subElementList));

        // first holds id two then id one, and second holds id one then id two, so this passes only
        // if equals ignores child order.
        assertTrue("\n" + first + "\n" + second, first.equals(second));
    }


    public void testNotEqual() {
        List subElementList = new ArrayList();
        HashMap attributes = new HashMap();
        attributes.put("id", "one");
        XmlElement subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElement.addContent("hello world");
        subElementList.add(subElement);
        attributes.clear();
        attributes.put("id", "two");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        XmlElement first = new XmlElement("test.set", null, new ArrayList(subElementList));

        subElementList.clear();
        attributes.clear();
        attributes.put("id", "one");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        // This text, "hello earth" against "hello world", is the only difference between the two
        // trees.
        subElement.addContent("hello earth");
        subElementList.add(subElement);
        attributes.clear();
        attributes.put("id", "two");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        XmlElement second = new XmlElement("test.set", null, new ArrayList(subElementList));

        assertTrue("\n" + first + "\n" + second, !first.equals(second));
    }


    public void testNotEqualNoCdata() {
        List subElementList = new ArrayList();
        HashMap attributes = new HashMap();
        attributes.put("id", "one");
        XmlElement subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        attributes.clear();
        // first ends up with just the id "one" child and no text.
        XmlElement first = new XmlElement("test.set", null, new ArrayList(subElementList));

        subElementList.clear();
        attributes.clear();
        attributes.put("id", "one");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        attributes.clear();
        attributes.put("id", "two");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        XmlElement second = new XmlElement("test.set", null, new ArrayList(subElementList));

        assertTrue("\n" + first + "\n" + second, !first.equals(second));
        // first's single child matches second's first child, so a check that only looks for each
        // of one side's children in the other would find them equal; asserting both directions
        // catches that case.
        assertTrue("\n" + second + "\n" + first, !second.equals(first));
    }


    public void testToString() {
        List subElementList = new ArrayList();
        HashMap attributes = new HashMap();
        attributes.put("id", "one");
        XmlElement subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElement.addContent("hello world");
        subElementList.add(subElement);
        attributes.clear();
        attributes.put("id", "two");
        subElement = new XmlElement("test", (HashMap)attributes.clone(), null);
        subElementList.add(subElement);
        XmlElement element = new XmlElement("test.set", null, subElementList);
        String result = element.toString();
        // Children appear in insertion order, a child with no content self-closes, and the parent
        // has no attributes.
        String expected = "<test.set><test id=\"one\">hello world</test><test id=\"two\"/></test.set>";
        assertEquals("\n" + expected, "\n" + result);
    }


    /**
     * Attribute values and text are escaped, so the XML parses back.
     */
    public void testToStringEscapes() {
        HashMap attributes = new HashMap();
        attributes.put("id", "\"one\"");
        // An empty child list is passed here instead of null, and the added text still renders as
        // the element's content.
        XmlElement element = new XmlElement("test", attributes, new ArrayList());
        element.addContent("a < b & c");
        assertEquals("<test id=\"&quot;one&quot;\">a &lt; b &amp; c</test>", element.toString());
    }

    public void testToStringNoCdata() {
        List subElementList = new ArrayList();
        HashMap attributesOne = new HashMap();
        HashMap attributesTwo = new HashMap();
        attributesOne.put("id", "one");
        XmlElement subElement = new XmlElement("test", attributesOne, null);
        subElementList.add(subElement);
        attributesTwo.put("id", "two");
        subElement = new XmlElement("test", attributesTwo, null);
        subElementList.add(subElement);
        XmlElement element = new XmlElement("test.set", null, subElementList);
        String result = element.toString();
        // Neither child has content, so both render self-closing.
        String expected = "<test.set><test id=\"one\"/><test id=\"two\"/></test.set>";
        assertEquals("\n" + expected, "\n" + result);
    }
}
