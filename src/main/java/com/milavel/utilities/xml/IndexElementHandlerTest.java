/*
 * Checks IndexElementHandler as a SAX content handler driven by a Xerces parser over small
 * in-memory documents. Each test parses a string and compares the text the handler wrote to a byte
 * stream with an expected document. The two key tests also read back the ElementIndex objects
 * serialized to an object stream and compare them with a hand-built list. Those two tests differ
 * only in which child element supplies the key, so their byte offsets differ by the lengths of the
 * ladder values.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Tests for <code>com.milavel.utilities.xml.IndexElementHandler</code>
 */
public class IndexElementHandlerTest extends TestCase {

  // --------------------------------------------------------------- Constructors

  public IndexElementHandlerTest(String testName) {
    // TestCase uses this name to pick the test method it runs.
    super(testName);
  }

  // ------------------------------------------------------------- Test Cases

  /**
   * Indexes each <code>junction.result</code> element on the
   * <code>ladder</code> attribute of its <code>speaker</code> element.
   */
  /**
   * Text and attribute values whose entities the parser resolved are written escaped again.
   */
  public void testIndexHandlerEscapesResolvedEntities() throws Exception {
    // The parser hands the handler the decoded text 1 < 2 & 3 and the attribute value "a".
    // Equality with the input therefore means both were escaped back to the same entities.
    String input = "<set><item note=\"&quot;a&quot;\">1 &lt; 2 &amp; 3</item></set>";
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Only the text output is checked here, so the index objects go to a throwaway buffer.
    XmlHandler handler = new IndexElementHandler("item", "item", "note", new ObjectOutputStream(new ByteArrayOutputStream()), output);
    // Loading the parser by class name needs Xerces on the classpath; otherwise createXMLReader
    // throws a SAXException.
    XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    parser.setContentHandler(handler);
    parser.parse(new InputSource(new ByteArrayInputStream(input.getBytes())));
    assertEquals(input, output.toString());
  }

  public void testIndexHandlerSpeakerKey() throws Exception {
    String input =
      "<junction.result.set>" +
		"<junction.result result=\"successful\" walkable=\"yes\">" +
		  "<speaker delimiter=\".\" ladder=\"speaker.1\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
		  "<subject delimiter=\".\" ladder=\"scheme.heading.1\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
		 "</junction.result>" +
		 "<junction.result result=\"successful\" walkable=\"yes\">" +
		  "<speaker delimiter=\".\" ladder=\"speaker.2\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
		  "<subject delimiter=\".\" ladder=\"scheme.heading.2\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
		 "</junction.result>" +
		 "<junction.result result=\"successful\" walkable=\"yes\">" +
		  "<speaker delimiter=\".\" ladder=\"speaker.2.a\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
		  "<subject delimiter=\".\" ladder=\"scheme.heading.1\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
		 "</junction.result>" +
		"</junction.result.set>";
    // create output streams for normalized indexed peer
    ByteArrayOutputStream normalizedIndexedOutput = new ByteArrayOutputStream();
    // Holds the serialized ElementIndex records, kept apart from the rewritten document in
    // normalizedIndexedOutput.
    ByteArrayOutputStream elementIndexByteStream = new ByteArrayOutputStream();
    ObjectOutputStream elementIndexObjectOutputStream = new ObjectOutputStream(elementIndexByteStream);
    // write the stream header so it can be read back later
    elementIndexObjectOutputStream.flush();
    // Each junction.result element should become one index record keyed by the ladder value of its
    // speaker child, while the document itself is written again to normalizedIndexedOutput.
    XmlHandler handler = new IndexElementHandler(
      "junction.result",   // parent element
      "speaker",           // key element
      "ladder",            // key attribute
      elementIndexObjectOutputStream,
      normalizedIndexedOutput);

    String parserName = "org.apache.xerces.parsers.SAXParser";
    XMLReader parser = XMLReaderFactory.createXMLReader(parserName);
    parser.setContentHandler(handler);
    // The input is plain ASCII, so the byte offsets checked below equal character counts in the
    // expected string.
    InputSource source = new InputSource(new ByteArrayInputStream(input.getBytes()));
    parser.parse(source);
    // read element indexes back from byte steam
    ArrayList actualList = new ArrayList();
    ObjectInputStream actual =
      new ObjectInputStream(new ByteArrayInputStream(elementIndexByteStream.toByteArray()));
    ElementIndex elementIndex = null;
    // Reads records until the stream runs out. EOFException clears elementIndex, which ends the
    // loop, so actualList holds every record the handler wrote, in order.
    do {
      try {
        elementIndex = (ElementIndex)actual.readObject();
        actualList.add(elementIndex);
      } catch(EOFException e) {
        elementIndex = null;
      }
    } while (null != elementIndex);
    // now create what we expect to have been written out as an index
    ArrayList expectedList = new ArrayList();
    // Each expected record carries all four attributes of the key element, the ladder key among
    // them; a HashMap compares them regardless of order.
    HashMap attributes = new HashMap();
    attributes.put("delimiter", ".");
    attributes.put("ladder", "speaker.1");
    attributes.put("map.edge.marker", "?");
    attributes.put("reachable", "yes");
    // Offsets are byte positions in the normalized output, the end being where the next element
    // starts. The first element starts at 21, the length of <junction.result.set>. A whole
    // junction.result element here is 253 bytes: 52 for its start tag, 88 for the speaker pair, 95
    // for the subject pair and 18 for its end tag, so 21 + 253 = 274.
    expectedList.add(new ElementIndex("speaker.1", attributes, 21L, 274L));
    attributes = new HashMap();
    attributes.put("delimiter", ".");
    attributes.put("ladder", "speaker.2");
    attributes.put("map.edge.marker", "?");
    attributes.put("reachable", "yes");
    // Same lengths as the first element, so 274 + 253 = 527.
    expectedList.add(new ElementIndex("speaker.2", attributes, 274L, 527L));
    attributes = new HashMap();
    attributes.put("delimiter", ".");
    attributes.put("ladder", "speaker.2.a");
    attributes.put("map.edge.marker", "?");
    attributes.put("reachable", "yes");
    // speaker.2.a is two bytes longer than speaker.2, so this element is 255 bytes and ends at
    // 782.
    expectedList.add(new ElementIndex("speaker.2.a", attributes, 527L, 782L));
    // finally, create expected output
    String expected =
      "<junction.result.set>" +
    		"<junction.result result=\"successful\" walkable=\"yes\">" +
		  "<speaker delimiter=\".\" ladder=\"speaker.1\" map.edge.marker=\"?\" reachable=\"yes\"></speaker>" +
		  "<subject delimiter=\".\" ladder=\"scheme.heading.1\" map.edge.marker=\"?\" reachable=\"yes\"></subject>" +
		"</junction.result>" +
		"<junction.result result=\"successful\" walkable=\"yes\">" +
		  "<speaker delimiter=\".\" ladder=\"speaker.2\" map.edge.marker=\"?\" reachable=\"yes\"></speaker>" +
		  "<subject delimiter=\".\" ladder=\"scheme.heading.2\" map.edge.marker=\"?\" reachable=\"yes\"></subject>" +
		"</junction.result>" +
		"<junction.result result=\"successful\" walkable=\"yes\">" +
		  "<speaker delimiter=\".\" ladder=\"speaker.2.a\" map.edge.marker=\"?\" reachable=\"yes\"></speaker>" +
		  "<subject delimiter=\".\" ladder=\"scheme.heading.1\" map.edge.marker=\"?\" reachable=\"yes\"></subject>" +
		"</junction.result>" +
	  "</junction.result.set>";
    // now perform assertion
    assertTrue("\n" + expectedList + "\n" + actualList, expectedList.equals(actualList));
    // The self-closing speaker and subject tags of the input are expected as start and end tag
    // pairs, which is why the offsets above count 88 and 95 bytes for them. The leading newline
    // sets both strings apart in a failure message.
    assertEquals("\n" + expected, "\n" + normalizedIndexedOutput.toString());
  }

	/**
	 * Indexes each <code>junction.result</code> element on the
	 * <code>ladder</code> attribute of its <code>subject</code> element.
	 */
	public void testIndexHandlerSubjectKey() throws Exception {
		String input =
			"<junction.result.set>" +
			  "<junction.result result=\"successful\" walkable=\"yes\">" +
			    "<speaker delimiter=\".\" ladder=\"speaker.1\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
			    "<subject delimiter=\".\" ladder=\"subject.1\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
			   "</junction.result>" +
			   "<junction.result result=\"successful\" walkable=\"yes\">" +
			    "<speaker delimiter=\".\" ladder=\"speaker.2\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
			    "<subject delimiter=\".\" ladder=\"subject.2\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
			   "</junction.result>" +
			   "<junction.result result=\"successful\" walkable=\"yes\">" +
			     "<speaker delimiter=\".\" ladder=\"speaker.2.a\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
			     "<subject delimiter=\".\" ladder=\"subject.2.a\" map.edge.marker=\"?\" reachable=\"yes\"/>" +
			   "</junction.result>" +
			"</junction.result.set>";
		// create output streams for normalized indexed peer
		ByteArrayOutputStream normalizedIndexedOutput = new ByteArrayOutputStream();
		ByteArrayOutputStream elementIndexByteStream = new ByteArrayOutputStream();
		ObjectOutputStream elementIndexObjectOutputStream = new ObjectOutputStream(elementIndexByteStream);
		// write the stream header so it can be read back later
		elementIndexObjectOutputStream.flush();
		// Same set-up as the speaker test, but the key comes from the subject child, so the
		// records are keyed subject.1, subject.2 and subject.2.a.
		XmlHandler handler = new IndexElementHandler(
			"junction.result",   // parent element
			"subject",           // key element
			"ladder",            // key attribute
			elementIndexObjectOutputStream,
			normalizedIndexedOutput);

		String parserName = "org.apache.xerces.parsers.SAXParser";
		XMLReader parser = XMLReaderFactory.createXMLReader(parserName);
		parser.setContentHandler(handler);
		InputSource source = new InputSource(new ByteArrayInputStream(input.getBytes()));
		parser.parse(source);
		// read element indexes back from byte steam
		ArrayList actualList = new ArrayList();
		ObjectInputStream actual =
		  new ObjectInputStream(new ByteArrayInputStream(elementIndexByteStream.toByteArray()));
		ElementIndex elementIndex = null;
		do {
			try {
				elementIndex = (ElementIndex)actual.readObject();
				actualList.add(elementIndex);
			} catch(EOFException e) {
				elementIndex = null;
			}
		} while (null != elementIndex);
		// now create what we expect to have been written out as an index
		ArrayList expectedList = new ArrayList();
		HashMap attributes = new HashMap();
		attributes.put("delimiter", ".");
		attributes.put("ladder", "subject.1");
		attributes.put("map.edge.marker", "?");
		attributes.put("reachable", "yes");
		// subject.1 is seven bytes shorter than scheme.heading.1, so each element is 253 - 7 = 246
		// bytes, and 21 + 246 = 267.
		expectedList.add(new ElementIndex("subject.1", attributes, 21L, 267L));
		attributes = new HashMap();
		attributes.put("delimiter", ".");
		attributes.put("ladder", "subject.2");
		attributes.put("map.edge.marker", "?");
		attributes.put("reachable", "yes");
		// Same lengths as the first element: 267 + 246 = 513.
		expectedList.add(new ElementIndex("subject.2", attributes, 267L, 513L));
		attributes = new HashMap();
		attributes.put("delimiter", ".");
		attributes.put("ladder", "subject.2.a");
		attributes.put("map.edge.marker", "?");
		attributes.put("reachable", "yes");
		// speaker.2.a and subject.2.a each add two bytes, giving a 250-byte element: 513 + 250 =
		// 763.
		expectedList.add(new ElementIndex("subject.2.a", attributes, 513L, 763L));
		// finally, create expected output
		String expected =
			"<junction.result.set>" +
			  "<junction.result result=\"successful\" walkable=\"yes\">" +
			    "<speaker delimiter=\".\" ladder=\"speaker.1\" map.edge.marker=\"?\" reachable=\"yes\"></speaker>" +
			    "<subject delimiter=\".\" ladder=\"subject.1\" map.edge.marker=\"?\" reachable=\"yes\"></subject>" +
			  "</junction.result>" +
			  "<junction.result result=\"successful\" walkable=\"yes\">" +
			    "<speaker delimiter=\".\" ladder=\"speaker.2\" map.edge.marker=\"?\" reachable=\"yes\"></speaker>" +
			    "<subject delimiter=\".\" ladder=\"subject.2\" map.edge.marker=\"?\" reachable=\"yes\"></subject>" +
			  "</junction.result>" +
			  "<junction.result result=\"successful\" walkable=\"yes\">" +
			    "<speaker delimiter=\".\" ladder=\"speaker.2.a\" map.edge.marker=\"?\" reachable=\"yes\"></speaker>" +
			    "<subject delimiter=\".\" ladder=\"subject.2.a\" map.edge.marker=\"?\" reachable=\"yes\"></subject>" +
			  "</junction.result>" +
			"</junction.result.set>";
		// now perform assertion
		assertTrue("\n" + expectedList + "\n" + actualList, expectedList.equals(actualList));
		// Self-closing tags are expected as start and end tag pairs here as well, matching the
		// element lengths behind the offsets above.
		assertEquals("\n" + expected, "\n" + normalizedIndexedOutput.toString());
	}
}
