/*
 * Checks StaxParser.FilterXMLElement, which reads an XML input stream and returns an output stream
 * holding each element with the given name. The tests that pass true as the third argument expect
 * only the content between the matched element's tags. The tests that call the two-argument form
 * expect the whole element, start tag and attributes included. Most tests turn the output into a
 * string, pass it through FormatXmlPump and StreamHelper.toString, and compare it with an expected
 * string, either raw or formatted the same way. Two other tests read FilterXmlInputStream in
 * chunks and read attributes through StaxParser.getAttributeValue on a StAX reader. Each test that
 * uses StaxParser builds its own instance, so tests share no parser state.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import junit.framework.TestCase;

/**
 * A JUnit 3 TestCase: every public method whose name starts with "test" is found by reflection and
 * run, so the methods named "xtest..." below are not run.
 */
public class StaxParserTest extends TestCase {


    /**
     * JUnit 3 passes the test method name here when it builds a case by name, and the base class
     * uses that name to pick the method to run.
     */
    public StaxParserTest(String name) {
        super(name);
    }

    public void testContentOnlyInnerInEndOfTagWithStaXFilterStream() throws Exception {
        // The only child of <a> here is the CaseUuid element, so the content of <a> is exactly
        // that element with its own tags.
        String input = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MetadataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://schemas-one.example/MetadataService/mds.xsd\"><CaseSearchResponse><QuickCase><a><CaseUuid>Id6025a30721f11d7ab54daa4035d65fa</CaseUuid></a><CaseControlSerialNumber>2253932</CaseControlSerialNumber><CaseControlFmtSerialNumber>02253932</CaseControlFmtSerialNumber><CaseControlSerialCentury>20</CaseControlSerialCentury><StateDistrict>CA</StateDistrict><MemTab code=\" \">CASE</MemTab><ElectronicId>0</ElectronicId><FiledDate>2002-04-17</FiledDate><FormattedFiledDate code=\"1\" desc=\"Month/Day/Year\">2002-04-17</FormattedFiledDate><Judge>CHESNEY</Judge><Clerk>WIEKING</Clerk><ReplacingSerialNumber>0</ReplacingSerialNumber><OnWestlawFlag>Y</OnWestlawFlag><KeyCiteColorCode>W</KeyCiteColorCode><OnNormFlag>N</OnNormFlag><CreateUser>USER01</CreateUser><CreateDate>2002-04-23</CreateDate><ModifyUser>USER02</ModifyUser><ModifyDate>2002-08-20</ModifyDate><TcDocFlag>N</TcDocFlag><BlockedFlag>N</BlockedFlag><AppendixFlag>N</AppendixFlag><DigestTitle>Sierra Club v. Bosworth</DigestTitle><LongTitle>Sierra Club, Center For Biological Diversity, Environmental Protection Information Center, Forest Conservation Council, Klamath Forest Alliance, Klamath-Siskiyou Wildlands Center, Wilderness Coalition v. Dale Bosworth, as Chief of U.S. Forest Service, U.S. Forest Service, an Agency of U.S. Department of Agriculture</LongTitle><CourtlineList><CourtDisplayName code=\"1014\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"5030\">N.D.Cal.</CourtDisplayName></CourtlineList></QuickCase></CaseSearchResponse></MetadataService>";
        String expected = "<CaseUuid>Id6025a30721f11d7ab54daa4035d65fa</CaseUuid>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        // Passing true asks for the matched element's content only, so the <a> and </a> tags are
        // left out while the nested CaseUuid tags stay.
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "a", true);

        // Unlike most later tests, actual is not replaced by the raw output here, so the assertion
        // compares the text after FormatXmlPump has run on it.
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        expected =
                "<CaseUuid>Id6025a30721f11d7ab54daa4035d65fa</CaseUuid>";
        assertEquals(expected, actual);
    }

    public void testContentOnlyInEndOfTagWithStaxFilterStream() throws Exception {
        // Same document as the previous test, but the match is now on CaseUuid itself, one level
        // deeper than <a>.
        String input = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MetadataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://schemas-one.example/MetadataService/mds.xsd\"><CaseSearchResponse><QuickCase><a><CaseUuid>Id6025a30721f11d7ab54daa4035d65fa</CaseUuid></a><CaseControlSerialNumber>2253932</CaseControlSerialNumber><CaseControlFmtSerialNumber>02253932</CaseControlFmtSerialNumber><CaseControlSerialCentury>20</CaseControlSerialCentury><StateDistrict>CA</StateDistrict><MemTab code=\" \">CASE</MemTab><ElectronicId>0</ElectronicId><FiledDate>2002-04-17</FiledDate><FormattedFiledDate code=\"1\" desc=\"Month/Day/Year\">2002-04-17</FormattedFiledDate><Judge>CHESNEY</Judge><Clerk>WIEKING</Clerk><ReplacingSerialNumber>0</ReplacingSerialNumber><OnWestlawFlag>Y</OnWestlawFlag><KeyCiteColorCode>W</KeyCiteColorCode><OnNormFlag>N</OnNormFlag><CreateUser>USER01</CreateUser><CreateDate>2002-04-23</CreateDate><ModifyUser>USER02</ModifyUser><ModifyDate>2002-08-20</ModifyDate><TcDocFlag>N</TcDocFlag><BlockedFlag>N</BlockedFlag><AppendixFlag>N</AppendixFlag><DigestTitle>Sierra Club v. Bosworth</DigestTitle><LongTitle>Sierra Club, Center For Biological Diversity, Environmental Protection Information Center, Forest Conservation Council, Klamath Forest Alliance, Klamath-Siskiyou Wildlands Center, Wilderness Coalition v. Dale Bosworth, as Chief of U.S. Forest Service, U.S. Forest Service, an Agency of U.S. Department of Agriculture</LongTitle><CourtlineList><CourtDisplayName code=\"1014\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"5030\">N.D.Cal.</CourtDisplayName></CourtlineList></QuickCase></CaseSearchResponse></MetadataService>";
        String expected = "Id6025a30721f11d7ab54daa4035d65fa";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        // CaseUuid holds only text, so its content with the flag set is the bare identifier and
        // contains no markup.
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "CaseUuid", true);

        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        expected =
                "Id6025a30721f11d7ab54daa4035d65fa";
        assertEquals(expected, actual);
    }



    
    public void testContentOnlyEndTagEndOfReadBufferWithStaxFilter() throws Exception {
        // The matched element mixes text with a nested element, which checks that the content
        // keeps the inner markup as well as the text around it.
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        String expected = "this <bold>is</bold> a test";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        // The expected value keeps <bold>is</bold> as written: the flag strips only the <world>
        // tags of the match, not markup nested inside it.
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world", true);
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        // From here on in these content tests, actual is replaced by the raw output string, so the
        // formatted value is only printed and the assertion compares the unformatted bytes.
        actual = out.toString();
        assertEquals(expected, actual);
    }
    public void testContentOnlyWithAttributesWithStaxParserWithContentsFlagFalse() throws Exception {
        // <world> carries an attribute and wraps a nested <w> element, so the expected output
        // tests both that the attribute is kept and that nested markup is copied unchanged.
        String input = "<hello><world big=\"yes\"><w>this <bold>is</bold><a>aa</a> a test</w></world></hello>";

        String expected = "<world big=\"yes\"><w>this <bold>is</bold><a>aa</a> a test</w></world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        // The two-argument overload is called without the content flag, and the expected value
        // shows the whole element, start tag with big="yes" and end tag included.
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        actual = out.toString();
        assertEquals(expected, actual);
    }

    
    public void testContentOnlyWithMultiAttributesWithStaxParser() throws Exception {
        // Same as the previous test but with two attributes on the match, so the expected value
        // also fixes their order: big before small, as in the input.
        String input = "<hello><world big=\"yes\" small=\"no\"><w>this <bold>is</bold><a>aa</a> a test</w></world></hello>";

        String expected = "<world big=\"yes\" small=\"no\"><w>this <bold>is</bold><a>aa</a> a test</w></world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        actual = out.toString();
        assertEquals(expected, actual);
    }
    
    public void testContentOnlyWithAttributesWithStaxParser() throws Exception {
        // Same input as the flag-off test above; with the flag on, the expected output drops
        // <world big="yes"> and </world> and keeps only the inner <w> element.
        String input = "<hello><world big=\"yes\"><w>this <bold>is</bold><a>aa</a> a test</w></world></hello>";

        String expected = "<w>this <bold>is</bold><a>aa</a> a test</w>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world", true);
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        actual = out.toString();
        assertEquals(expected, actual);
    }


    public void testContentOnlyWithElementsWithAttributesWithStaxParser() throws Exception {
        String input = "<hello><world big=\"yes\"><w id1=\"1\" id2=\"2\">this <bold>is</bold><a>aa</a> a test</w></world></hello>";

        // With the contents flag, <world>'s own tags and attribute go, while the inner <w> keeps
        // its attributes id1 and id2, as it does in the next test with the flag off.
        String expected = "<w id1=\"1\" id2=\"2\">this <bold>is</bold><a>aa</a> a test</w>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world", true);
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        actual = out.toString();
        assertEquals(expected, actual);
    }


    /**
     * The same input as the test before it, now without the flag, so the whole <world> element and
     * the attributes of both elements are expected.
     */
    public void testElementsWithAttributesWithStaxParser() throws Exception {
        String input = "<hello><world big=\"yes\"><w id1=\"1\" id2=\"2\">this <bold>is</bold><a>aa</a> a test</w></world></hello>";

        String expected = "<world big=\"yes\"><w id1=\"1\" id2=\"2\">this <bold>is</bold><a>aa</a> a test</w></world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        actual = out.toString();
        assertEquals(expected, actual);
    }


    public void testFilterContentOnlyWithStaxParser() throws Exception {
        // Two <world> elements are separated by text that belongs to <hello>; the expected value
        // leaves that text out and joins both contents with nothing in between.
        String input = "<hello><world>this <bold>is</bold> a test</world>other stuff here<world>another test</world></hello>";
        String expected = "this <bold>is</bold> a testanother test";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        // With the flag, each match writes only its content, so the output is "this
        // <bold>is</bold> a test" followed directly by "another test".
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world", true);
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        actual = out.toString();
        assertEquals(expected, actual);

    }
    public void testFilterContentOnlyForMultipleWithStaxParser() throws Exception {
	    // The document holds four QuickCase records, each with one CaseUuid, and uses spaces
	    // between tags for indentation.
	    String input = "<MetadataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://schemas-two.example/MetadataService/mds.xsd\">"+ 
	    			"   <CaseSearchResponse>"+
				      "      <QuickCase>"+
				      "         <CaseUuid>Id2b006109b4c11d7aee1000874f30c12</CaseUuid>"+
				      "         <CaseControlSerialNumber>739299</CaseControlSerialNumber>" +
				      "         <CaseControlFmtSerialNumber>00739299</CaseControlFmtSerialNumber>" +
				      "         <CaseControlSerialCentury>20</CaseControlSerialCentury>" +
				      "         <StateDistrict>FE</StateDistrict>"+
				      "         <County code=\"2350\" term=\"County\" termCode=\"S\">LOS ANGELES</County>" +
				      "         <MemTab code=\"W\">WESTLAW ONLY</MemTab>" +
				      "         <ElectronicId>0</ElectronicId>" +
				      "         <FiledDate>2000-12-12</FiledDate>" +
				      "         <FormattedFiledDate code=\"1\" desc=\"Month/Day/Year\">2000-12-12</FormattedFiledDate>" +
				      "         <ReplacingSerialNumber>0</ReplacingSerialNumber>" +
				      "         <OnWestlawFlag>Y</OnWestlawFlag>" +
				      "         <KeyCiteColorCode>W</KeyCiteColorCode>" +
				      "         <OnNormFlag>Y</OnNormFlag>" +
				      "         <CreateUser>USER03</CreateUser>" +
				      "         <CreateDate>2003-05-12</CreateDate>" +
				      "         <ModifyUser>USER04</ModifyUser>" +
				      "         <ModifyDate>2003-07-17</ModifyDate>" +
				      "         <Notes>TEST DOCUMENT</Notes>" +
				      "         <TcLabel code=\"80\" sortNum=\"8000\">Jury Verdict and Settlement</TcLabel>" +
				      "         <TcDocFlag>N</TcDocFlag>" +
				      "         <TcLabelHeading code=\"30\" sortNum=\"100\">Verdicts and Settlements</TcLabelHeading>" +
				      "         <LongTitle>George W. Bushy et al., Petitioners v. Albex Gorez, et al., Respondent</LongTitle>" +
				      "         <CourtlineList>" +
				      "            <CourtDisplayName code=\"3630\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"FE\" kcSeqNum=\"10\">U.S.</CourtDisplayName>" +
				      "         </CourtlineList>" +
				      "         <DocketNumberList>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">00949</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"Y\" searchDocketFlag=\"N\">949</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"N\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">TOA00-949.</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"Y\">TOA00949</DocketNumber>" +
				      "         </DocketNumberList>" +
				      "      </QuickCase>" +
				      "      <QuickCase>" +
				      "         <CaseUuid>Id2b006109b4c11d79d4a000874f30c12</CaseUuid>" +
				      "         <CaseControlSerialNumber>739300</CaseControlSerialNumber>" +
				      "         <CaseControlFmtSerialNumber>00739300</CaseControlFmtSerialNumber>" +
				      "         <CaseControlSerialCentury>10</CaseControlSerialCentury>" +
				      "         <StateDistrict>CA</StateDistrict>" +
				      "         <MemTab code=\"L\">LOADED BY PROGRAM</MemTab>" +
				      "         <ElectronicId>0</ElectronicId>" +
				      "         <FiledDate>1000-01-01</FiledDate>" +
				      "         <FormattedFiledDate code=\"83\" desc=\"Year\">1000</FormattedFiledDate>" +
				      "         <Judge>JUDGE: yEdward Rafe</Judge>" +
				      "         <ReplacingSerialNumber>0</ReplacingSerialNumber>" +
				      "         <OnWestlawFlag>N</OnWestlawFlag>" +
				      "         <KeyCiteColorCode>W</KeyCiteColorCode>" +
				      "         <OnNormFlag>N</OnNormFlag>" +
				      "         <CreateUser>USER03</CreateUser>" +
				      "         <CreateDate>2003-05-11</CreateDate>" +
				      "         <TcLabel code=\"80\" sortNum=\"8000\">Jury Verdict and Settlement</TcLabel>" +
				      "         <TcDocFlag>Y</TcDocFlag>" +
				      "         <TcLabelHeading code=\"30\" sortNum=\"100\">Verdicts and Settlements</TcLabelHeading>" +
				      "         <LongTitle>: Sinaloa Lake Owners Assn. v. Doody</LongTitle>" +
				      "         <CourtlineList>" +
				      "            <CourtDisplayName code=\"4568\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"11080\">Cal.Superior</CourtDisplayName>"+
				      "         </CourtlineList>" +
				      "         <DocketNumberList>" +
				      "            <DocketNumber alternateFlag=\"N\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">-838220</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"Y\" searchDocketFlag=\"Y\">838220</DocketNumber>" +
				      "         </DocketNumberList>" +
				      "      </QuickCase>" +
				      "      <QuickCase>" +
				      "         <CaseUuid>Ia8e006409b4d11d7afd5000874f30c12</CaseUuid>" +
				      "         <CaseControlSerialNumber>23023935</CaseControlSerialNumber>" +
				      "         <CaseControlFmtSerialNumber>23023935</CaseControlFmtSerialNumber>" +
				      "         <CaseControlSerialCentury>17</CaseControlSerialCentury>" +
				      "         <StateDistrict>CA</StateDistrict>" +
				      "         <MemTab code=\"\">CASE</MemTab>" +
				      "         <ElectronicId>0</ElectronicId>" +
				      "         <FiledDate>1991-11-01</FiledDate>" +
				      "         <FormattedFiledDate code=\"1\" desc=\"Month/Day/Year\">1991-11-01</FormattedFiledDate>" +
				      "         <ReplacingSerialNumber>0</ReplacingSerialNumber>" +
				      "         <OnWestlawFlag>Y</OnWestlawFlag>" +
				      "         <KeyCiteColorCode>W</KeyCiteColorCode>" +
				      "         <OnNormFlag>N</OnNormFlag>" +
				      "         <CreateUser>USER03</CreateUser>" +
				      "         <CreateDate>2003-05-12</CreateDate>" +
				      "         <ModifyUser>USER05</ModifyUser>" +
				      "         <ModifyDate>2003-05-12</ModifyDate>" +
				      "         <TcDocFlag>N</TcDocFlag>" +
				      "         <LongTitle>The PEOPLE, Plaintiff and Respondent, v. Test Charles.</LongTitle>" +
				      "         <CourtlineList>" +
				      "            <CourtDisplayName code=\"2055\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"10970\">Cal.</CourtDisplayName>" +
				      "         </CourtlineList>" +
				      "      </QuickCase>" +
				      "      <QuickCase>" +
				      "         <CaseUuid>Id2b499f09b4c11d7a76d000874f30c12</CaseUuid>" +
				      "         <CaseControlSerialNumber>91388273</CaseControlSerialNumber>" +
				      "         <CaseControlFmtSerialNumber>91388273</CaseControlFmtSerialNumber>" +
				      "         <CaseControlSerialCentury>19</CaseControlSerialCentury>" +
				      "         <StateDistrict>FE</StateDistrict>" +
				      "         <MemTab code=\"B\">BRIEF</MemTab>" +
				      "         <ElectronicId>0</ElectronicId>" +
				      "         <FiledDate>1991-10-01</FiledDate>" +
				      "         <FormattedFiledDate code=\"85\" desc=\"Term Month/Year\">Oct. Term 1991</FormattedFiledDate>" +
				      "         <ReplacingSerialNumber>0</ReplacingSerialNumber>" +
				      "         <OnWestlawFlag>Y</OnWestlawFlag>" +
				      "         <KeyCiteColorCode>W</KeyCiteColorCode>" +
				      "         <OnNormFlag>N</OnNormFlag>" +
				      "         <CreateUser>USER03</CreateUser>" +
				      "         <CreateDate>2003-05-09</CreateDate>" +
				      "         <ModifyUser>USER05</ModifyUser>" +
				      "         <ModifyDate>2003-06-25</ModifyDate>" +
				      "         <Notes>TEST DOCUMENT</Notes>" +
				      "         <TcDocFlag>N</TcDocFlag>"+
				      "         <LongTitle>State of California, Petitioner, v. Chardonay D., Respondent.</LongTitle>" +
				      "         <CourtlineList>" +
				      "            <CourtDisplayName code=\"5347\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"FE\" kcSeqNum=\"21810\">U.S.Amicus.Brief</CourtDisplayName>" +
				      "         </CourtlineList>" +
				      "         <DocketNumberList>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"Y\" searchDocketFlag=\"N\">1632</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"N\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">89-TOA1632</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">891632</DocketNumber>" +
				      "            <DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"Y\">89TOA1632</DocketNumber>" +
				      "         </DocketNumberList>" +
				      "      </QuickCase>" +
				      "   </CaseSearchResponse>" +
				      "</MetadataService>";
	    // The four identifiers are run together with no separator, so the indentation spaces
	    // between elements are not expected in the output; only the text inside each CaseUuid is.
	    String expected = "Id2b006109b4c11d7aee1000874f30c12Id2b006109b4c11d79d4a000874f30c12Ia8e006409b4d11d7afd5000874f30c12Id2b499f09b4c11d7a76d000874f30c12";
	    OutputStream out = new ByteArrayOutputStream();
	    StaxParser StaxParserFilter = new StaxParser();
	    // One call collects every CaseUuid in document order, which is the order of the four
	    // identifiers in the expected string.
	    out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "CaseUuid", true);
	    String actual = StreamHelper.toString(
	        new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
	    System.out.println("Actual :" + actual.toString());
	    System.out.println("Expected :" + expected.toString());
	    actual = out.toString();
	    assertEquals(expected, actual);

	}

    /**
     * Not run by JUnit 3, because its name does not start with "test"; it compares formatted
     * filter output for a file on the class path against a stored expected file.
     */
    public void xtestByteByByteWithStaxParser() throws Exception
    {
        // The input and expected files are looked up on the class path by ClassPathHelper, so both
        // must be present as test resources.
        InputStream inputStream = ClassPathHelper.openStream("48A.xml");

        FilterXmlInputStream in = new FilterXmlInputStream("key",
                new ByteByByteInputStream(inputStream));

        // The formatted result is written to a new temporary file so that FileHelper.compare can
        // check it against the expected file on disk.
        File actualFile = File.createTempFile("test", ".xml");
        OutputStream outputFile = new FileOutputStream(actualFile);

        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        // ByteByByteInputStream wraps the input stream, so the parser reads it through that
        // wrapper rather than directly.
        out = StaxParserFilter.FilterXMLElement(new ByteByByteInputStream(inputStream), "key", true);
        String actualString = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        outputFile.write(actualString.getBytes());
        // The comparison runs against expectedFiltered48A.xml, which is read from the class path.
        FileHelper.compare(ClassPathHelper.getFile("expectedFiltered48A.xml"), actualFile);
    }

    
    public void testElementWithSubElementsWithStaxParser() throws Exception {
        // The nested <bold> element itself contains a child <a> before its text, which adds a
        // second level of nesting inside the match.
        String input = "<hello><world>this <bold><a>b</a>is</bold> a test</world></hello>";
        String expected = "<world>this <bold><a>b</a>is</bold> a test</world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        // The expected string is also passed through FormatXmlPump, so both sides get the same
        // formatting and the assertion compares content rather than layout.
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);
    }

    
    public void testElementWithSubElementsWithSTaxParser() throws Exception {
        // This is the previous test with one level of nesting less: <bold> holds only text.
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        String expected = "<world>this <bold>is</bold> a test</world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);
    }

    
    public void testFindTwoWithStaxParser() throws Exception {
        // Same input as the content-only test with two matches, but without the flag, so both
        // <world> elements are expected whole, with the text between them left out.
        String input = "<hello><world>this <bold>is</bold> a test</world>other stuff here<world>another test</world></hello>";
        String expected = "<world>this <bold>is</bold> a test</world><world>another test</world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);
    }


    
    public void testEmptyElementWithStaxParser() throws Exception {
        // An empty-element tag as the match: the expected value is the self-closing form <world/>,
        // not a start and end tag pair.
        String input = "<hello><world/></hello>";
        String expected = "<world/>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);
    }

    
    /**
     * Not run by JUnit 3, because the name starts with "xtest"; the expected string has two spaces
     * after the element name, and both sides are passed through FormatXmlPump before they are
     * compared.
     */
    public void xtestElementWithAttributesWithStaxParser() throws Exception {
        String input = "<hello><world attribute1=\"1\" attribute2=\"2\"/></hello>";
        String expected = "<world  attribute1=\"1\" attribute2=\"2\"/>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);
    }

  
    
    public void testElementWithAttributesWithBodyStaxParser() throws Exception {
        // One attribute and a text body: the expected output keeps the start tag with
        // attribute="1" and the text nbnj.
        String input = "<hello><world attribute=\"1\">nbnj</world></hello>";
        String expected = "<world attribute=\"1\">nbnj</world>";
        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);
    }

    /**
     * The input and expected value are the same as in testElementWithSubElementsWithSTaxParser;
     * only one FilterXMLElement call is made on it.
     */
    public void testSubsequentReadsInFilterWithStaxParser() throws Exception {
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        String expected = "<world>this <bold>is</bold> a test</world>";

        OutputStream out = new ByteArrayOutputStream();
        StaxParser StaxParserFilter = new StaxParser();
        out = StaxParserFilter.FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        String actual = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(out.toString().getBytes())));
        expected = StreamHelper.toString(
            new FormatXmlPump(new ByteArrayInputStream(expected.toString().getBytes())));
        System.out.println("Actual :" + actual.toString());
        System.out.println("Expected :" + expected.toString());
        assertEquals(expected, actual);

    }


    public void testEndOfBufferAfterMatchWithSaxParser() throws Exception {
        // A 16-byte buffer is passed to FilterXmlInputStream, less than the 42-byte
        // <world>...</world> match in the 57-byte input.
        int bufferSize = 16;
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";

        // The four-argument constructor takes the element name, the source stream, the buffer size
        // and a boolean; with this call the expected output still includes the <world> tags.
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world",
                new ByteArrayInputStream(input.toString().getBytes()), bufferSize, true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The caller's array is sized to the whole 57-byte input, so the read below can always
        // take everything the filter has ready.
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;

        // the filter signals the end of the matched content with -2
        do
        {
            // read(byte[]) can return a positive count, -1 at the end of input, or -2; only
            // positive counts are copied, so the two negative markers never reach the output.
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0)
                out.write(buffer, 0, bytesRead);
                
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();

        // The assertion requires -2, so the filter must report the end of the match before the
        // source runs out, even though </hello> still follows it.
        assertEquals(-2, bytesRead);
        String expected = "<world>this <bold>is</bold> a test</world>";
        String actual = out.toString();
        System.out.println(expected);
        System.out.println(actual);
        assertEquals(expected, actual);
    }
    

	public void testReadXmlElementInSequence() throws Exception {
		// Two <world> elements with different id values follow each other inside one parent.
		String input = 	"<hello><world id=\"one\">one</world><world id=\"two\">Two</world></hello>";
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// One StAX reader over the whole document; the reader has a single forward cursor, so both
		// calls below share its position.
		XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(input.getBytes()));
		OutputStream out = new ByteArrayOutputStream();
		// This test builds the parser through the constructor that takes an output stream; that
		// stream is not read back anywhere in the test.
		StaxParser staxParserFilter = new StaxParser(out);
				
		// Both calls pass the same reader, so the second call starts wherever the first one left
		// the cursor.
		String attributevalue = staxParserFilter.getAttributeValue(reader,"world","id");
		System.out.println("Attribute 1 is" +attributevalue);

		// The values are only printed; the test makes no assertion and passes unless a call
		// throws.
		attributevalue = staxParserFilter.getAttributeValue(reader,"world","id");			
		System.out.println("Attribute 2 is" +attributevalue);
		
	}

    /**
     * Each match keeps its own attributes, a namespaced child is written by local name in both of
     * its tags, and resolved entities are escaped again.
     */
    public void testMatchesWrittenAsWellFormedXml() throws Exception {
        // The first match has an entity in its text, the second an entity in an attribute value
        // and a namespaced child element with its own namespace declaration.
        String input = "<hello><world a=\"1\">x &amp; y</world><world b=\"&lt;2\"><n:w xmlns:n=\"urn:n\">z</n:w></world></hello>";
        // In the expected value the child is <w> with no prefix and no xmlns:n declaration, and
        // &amp; and &lt; appear again as entities rather than as raw characters.
        String expected = "<world a=\"1\">x &amp; y</world><world b=\"&lt;2\"><w>z</w></world>";
        // The output is compared straight from toString without FormatXmlPump, so this assertion
        // covers the exact bytes written; the input is ASCII, so the default charset used by
        // getBytes and toString does not change it.
        OutputStream out = new StaxParser().FilterXMLElement(new ByteArrayInputStream(input.getBytes()), "world");
        assertEquals(expected, out.toString());
    }

    /**
     * A document without the attribute gives null, whatever an earlier call found.
     */
    public void testAttributeValueOfEachDocument() throws Exception {
        // A fresh reader is made for each document, while one StaxParser instance serves both
        // calls.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        StaxParser staxParser = new StaxParser();
        // The first document carries id="one" on <world>, so the call must return that value.
        assertEquals("one", staxParser.getAttributeValue(factory.createXMLStreamReader(new ByteArrayInputStream("<hello><world id=\"one\"/></hello>".getBytes())), "world", "id"));
        // <world/> here has no id attribute; the same parser found "one" just before, so a null
        // result shows that no earlier value is returned.
        assertNull(staxParser.getAttributeValue(factory.createXMLStreamReader(new ByteArrayInputStream("<hello><world/></hello>".getBytes())), "world", "id"));
    }
}
