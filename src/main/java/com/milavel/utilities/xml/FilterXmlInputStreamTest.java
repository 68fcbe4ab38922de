/*
 * Exercises FilterXmlInputStream, an InputStream that passes on only the XML elements whose name
 * matches a filter. Between data it returns negative codes that mark parse events. Each test
 * builds the stream over a string or classpath resource, calls read in a loop, appends positive
 * counts to an output buffer, and stops on a chosen code: -1 end of stream, -2 end of element, -3
 * end of tag, and -4 to -7 for the begin and end of attribute names and values. setFilter and
 * setContentOnly are called before the first read, except in testFilterChange, which changes the
 * filter between reads. Other tests vary the size passed to the constructor, or wrap the source in
 * ByteByByteInputStream or DawdlingInputStream, and expect the same output either way.
 */
package com.milavel.utilities.xml;

import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.FileHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import junit.framework.TestCase;

public class FilterXmlInputStreamTest extends TestCase {

    /**
     * JUnit 3 hands in the name of the test method to run, and TestCase finds that method by
     * reflection under this name.
     */
    public FilterXmlInputStreamTest(String name) {
        super(name);
    }

    /**
     * Wraps the content of each grouped.by element from the junction.set.xml resource in a root
     * element and gives the result to ValidatingXmlParser; the method passes when parseXml throws
     * nothing.
     */
    public void xtestBug() throws Exception {
        InputStream in = ClassPathHelper.openStream("testdata", "junction.set.xml");
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("grouped.by", in);
        // Content-only mode is switched on before any read, so the grouped.by tags themselves are
        // dropped and only what lies between them reaches the parser.
        xmlInput.setContentOnly(true);
        FilterXmlInputStreamWrapper wrapper = new FilterXmlInputStreamWrapper(xmlInput);
        Vector list = new Vector();
        list.add(new ByteArrayInputStream("<root>".getBytes()));
        list.add(wrapper);
        list.add(new ByteArrayInputStream("</root>".getBytes()));
        // SequenceInputStream reads the three streams in the order they were added, so the
        // filtered content ends up between the fixed start and end tags and forms one document.
        SequenceInputStream response = new SequenceInputStream(list.elements());

        ValidatingXmlParser parser = new ValidatingXmlParser(response, null);
        parser.parseXml();

    }

    /**
     * With an empty filter name in content-only mode, the test expects no output at all although
     * the input holds many elements, and the stream must still end with -1.
     */
    public void testContentOnlyInnerInEndOfTag() throws Exception {
        String input = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<MetadataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://metadata-dev.example/MetadataService/mds.xsd\"><CaseSearchResponse>" +
        "<QuickCase>" +
        "<a><CaseUuid>Id6025a30721f11d7ab54daa4035d65fa</Case\nUuid></a>" +
        "<CaseControlSerialNumber>2253932</CaseControlSerialNumber>" +
        "<CaseControlFmtSerialNumber>02253932</CaseControlFmtSerialNumber>" +
        "<CaseControlSerialCentury>20</CaseControlSerialCentury>" +
        "<StateDistrict>CA</StateDistrict>" +
        "<MemTab code=\" \">CASE</MemTab>" +
        "<ElectronicId>0</ElectronicId>" +
        "<FiledDate>2002-04-17</FiledDate>" +
        "<FormattedFiledDate code=\"1\" desc=\"Month/Day/Year\">2002-04-17</FormattedFiledDate>" +
        "<Judge>CHESNEY</Judge>" +
        "<Clerk>WIEKING</Clerk>" +
        "<ReplacingSerialNumber>0</ReplacingSerialNumber>" +
        "<OnWestlawFlag>Y</OnWestlawFlag>" +
        "<KeyCiteColorCode>W</KeyCiteColorCode>" +
        "<OnNormFlag>N</OnNormFlag>" +
        "<CreateUser>USER01</CreateUser>" +
        "<CreateDate>2002-04-23</CreateDate>" +
        "<ModifyUser>USER02</ModifyUser>" +
        "<ModifyDate>2002-08-20</ModifyDate>" +
        "<TcDocFlag>N</TcDocFlag>\n" +
        "<BlockedFlag>N</BlockedFlag>" +
        "<AppendixFlag>N</AppendixFlag>" +
        "<DigestTitle>Sierra Club v. Bosworth</DigestTitle>" +
        "<LongTitle>Sierra Club, Center For Biological Diversity, Environmental Protection Information Center, Forest Conservation Council, Klamath Forest Alliance, Klamath-Siskiyou Wildlands Center, Wilderness Coalition v. Dale Bosworth, as Chief of U.S. Forest Service, U.S. Forest Service, an Agency of U.S. Department of Agriculture</LongTitle>" +
        "<CourtlineList><CourtDisplayName code=\"1014\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"5030\">N.D.Cal.</CourtDisplayName>" +
        "</CourtlineList>" +
        "<DocketNumberList>" +
        "<DocketNumber alternateFlag=\"N\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">01-3901 MMC</DocketNumber>" +
        "<DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">013901</DocketNumber>" +
        "<DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"Y\">013901MMC</DocketNumber>" +
        "<DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">01:3901</DocketNumber>" +
        "<DocketNumber alternateFla" +
        "g=\"Y\" coreDocketFlag=\"Y\" searchDocketFlag=\"N\">3901</DocketNumber>" +
        "</DocketNumberList>" +
        "</QuickCase>" +
        "</CaseSearchResponse></MetadataService>\n";
        String expected="";
        // The empty name given here selects nothing, and the setFilter call below keeps the name
        // empty.
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("", new ReturnDelimitedByteBufferInputStream(new ByteArrayInputStream(input.getBytes())));
        // The true argument asks for content-only output, the same output that
        // testFilterContentOnly expects from this call.
        xmlInput.setFilter("", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        // Positive counts are data, -2 ends a matched element, and any other non-positive value
        // writes nothing and the loop reads again until -1.
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            } else if (bytesRead == -2) {
                // end of element: separate elements by CR LF
                out.write('\r');
                out.write('\n');
            }
        } while (-1 != bytesRead);
        xmlInput.close();
        out.flush();
        // The loop can only leave on -1, so this assertion records that the stream ran to its end
        // rather than stopping on an event.
        assertEquals(-1, bytesRead);
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * The input has a CaseUuid end tag broken by a newline between Case and Uuid, and a newline
     * after the TcDocFlag element. A DocketNumber start tag is split across two Java literals, but
     * the concatenated bytes hold no split.
     */
    public void testContentOnlyInEndOfTag() throws Exception {
        String input = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<MetadataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://metadata-dev.example/MetadataService/mds.xsd\"><CaseSearchResponse>" +
        "<QuickCase>" +
        "<a><CaseUuid>Id6025a30721f11d7ab54daa4035d65fa</Case\nUuid></a>" +
        "<CaseControlSerialNumber>2253932</CaseControlSerialNumber>" +
        "<CaseControlFmtSerialNumber>02253932</CaseControlFmtSerialNumber>" +
        "<CaseControlSerialCentury>20</CaseControlSerialCentury>" +
        "<StateDistrict>CA</StateDistrict>" +
        "<MemTab code=\" \">CASE</MemTab>" +
        "<ElectronicId>0</ElectronicId>" +
        "<FiledDate>2002-04-17</FiledDate>" +
        "<FormattedFiledDate code=\"1\" desc=\"Month/Day/Year\">2002-04-17</FormattedFiledDate>" +
        "<Judge>CHESNEY</Judge>" +
        "<Clerk>WIEKING</Clerk>" +
        "<ReplacingSerialNumber>0</ReplacingSerialNumber>" +
        "<OnWestlawFlag>Y</OnWestlawFlag>" +
        "<KeyCiteColorCode>W</KeyCiteColorCode>" +
        "<OnNormFlag>N</OnNormFlag>" +
        "<CreateUser>USER01</CreateUser>" +
        "<CreateDate>2002-04-23</CreateDate>" +
        "<ModifyUser>USER02</ModifyUser>" +
        "<ModifyDate>2002-08-20</ModifyDate>" +
        "<TcDocFlag>N</TcDocFlag>\n" +
        "<BlockedFlag>N</BlockedFlag>" +
        "<AppendixFlag>N</AppendixFlag>" +
        "<DigestTitle>Sierra Club v. Bosworth</DigestTitle>" +
        "<LongTitle>Sierra Club, Center For Biological Diversity, Environmental Protection Information Center, Forest Conservation Council, Klamath Forest Alliance, Klamath-Siskiyou Wildlands Center, Wilderness Coalition v. Dale Bosworth, as Chief of U.S. Forest Service, U.S. Forest Service, an Agency of U.S. Department of Agriculture</LongTitle>" +
        "<CourtlineList><CourtDisplayName code=\"1014\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"5030\">N.D.Cal.</CourtDisplayName>" +
        "</CourtlineList>" +
        "<DocketNumberList>" +
        "<DocketNumber alternateFlag=\"N\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">01-3901 MMC</DocketNumber>" +
        "<DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">013901</DocketNumber>" +
        "<DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"Y\">013901MMC</DocketNumber>" +
        "<DocketNumber alternateFlag=\"Y\" coreDocketFlag=\"N\" searchDocketFlag=\"N\">01:3901</DocketNumber>" +
        "<DocketNumber alternateFla" +
        "g=\"Y\" coreDocketFlag=\"Y\" searchDocketFlag=\"N\">3901</DocketNumber>" +
        "</DocketNumberList>" +
        "</QuickCase>" +
        "</CaseSearchResponse></MetadataService>\n";
        // One CaseUuid element yields its text followed by a single CR LF, which is written on the
        // one -2 event; nothing from the other elements may appear.
        String expected="Id6025a30721f11d7ab54daa4035d65fa\r\n";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("", new ReturnDelimitedByteBufferInputStream(new ByteArrayInputStream(input.getBytes())));
        // The empty name from the constructor selects nothing (see the previous test), so the
        // expected output depends on this filter taking over before the first read.
        xmlInput.setFilter("CaseUuid", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            } else if (bytesRead == -2) {
                // end of element: separate elements by CR LF
                out.write('\r');
                out.write('\n');
            }
        } while (-1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-1, bytesRead);
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testContentOnlyEndTagEndOfReadBuffer() throws Exception {
        // The input is 57 bytes long and </world> sits at indices 41 to 48. Read in pieces of 11,
        // the source fills end at indices 10, 21, 32, 43 and 54, which cuts the end tag after
        // "</w".
        int bufferSize = 11;
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        // This four-argument constructor takes a size and a flag; every test in this class that
        // uses it passes true, except testEndOfStreamInMatch.
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()), bufferSize, true);
        xmlInput.setContentOnly(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            // The buffer is as long as the input, so one read could return the whole element, but
            // the loop also works when read returns it in several shorter pieces.
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            } else {
                String eventName = "NO_DATA";
                // A count of zero, or a code outside -1 to -7, leaves the label at NO_DATA; the
                // label is never asserted.
                switch (bytesRead) {
                    case -1:
                        eventName = "END_OF_STREAM";
                        break;
                    case -2:
                        eventName = "END_OF_ELEMENT";
                        break;
                    case -3:
                        eventName = "END_OF_TAG";
                        break;
                    case -4:
                        eventName = "BEGIN_OF_ATTRIBUTE_NAME";
                        break;
                    case -5:
                        eventName = "END_OF_ATTRIBUTE_NAME";
                        break;
                    case -6:
                        eventName = "BEGIN_OF_ATTRIBUTE_VALUE";
                        break;
                    case -7:
                        eventName = "END_OF_ATTRIBUTE_VALUE";
                        break;
                }
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        // Ending on -2 and not -1 shows that the end of world was still recognised although its
        // end tag was split.
        assertEquals(-2, bytesRead);
        // Content-only output keeps nested markup such as the bold tags and drops only the start
        // and end tags of the matched element.
        String expected = "this <bold>is</bold> a test";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * With content-only on, the whole start tag of world is dropped, including its big attribute,
     * while the nested bold tags are kept.
     */
    public void testContentOnlyWithAttributes() throws Exception {
        String input = "<hello><world big=\"yes\">this <bold>is</bold> a test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        xmlInput.setContentOnly(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "this <bold>is</bold> a test";
        String actual = out.toString();
        assertEquals(expected, actual);
    }
    
    /**
     * Times the filtering of a large classpath resource. The content of each leaf element is
     * written to a temporary file on a line of its own, and the elapsed milliseconds are printed.
     */
    public void xtestTimings() throws Exception {
        long start = System.currentTimeMillis();
        InputStream inputStream = ClassPathHelper.openStream("HEADNOTE.PROD.KEYSYNC.SMF.txt.9");
        FilterXmlInputStream xis = new FilterXmlInputStream("key", inputStream);
        // The name passed to the constructor is key, but this call sets leaf with content-only
        // output, and that is the filter the expected output depends on.
        xis.setFilter("leaf", true);
        
        byte[] buffer = new byte[32768];
        OutputStream out = new BufferedOutputStream(new FileOutputStream(File.createTempFile("out", ".xml")), 32768);
        int bytesRead = 0;
        // Here -1 ends the loop in its condition; zero and negative codes other than -2 write
        // nothing.
        while ((bytesRead = xis.read(buffer)) != -1) {
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            } else if (bytesRead == -2) {
                out.write('\n');
            }
        }
        // The buffered output is closed first so that its remaining bytes reach the file, and only
        // then the filter stream.
        out.close();
		xis.close();
		System.out.println(System.currentTimeMillis() - start);
    }

    /**
     * Two world elements with other text between them: content-only output is their two contents
     * joined directly, and the text between them and the hello tags are dropped.
     */
    public void testFilterContentOnly() throws Exception {
        String input = "<hello><world>this <bold>is</bold> a test</world>other stuff here<world>another test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        xmlInput.setFilter("world", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-1, bytesRead);
        // "a test" and "another test" touch because this loop writes no separator on -2.
        String expected = "this <bold>is</bold> a testanother test";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * Four QuickCase records, each holding one CaseUuid among indentation whitespace and many
     * elements with attributes; the filter must find all four in one pass.
     */
    public void testFilterContentOnlyForMultiple() throws Exception {
        String input = "<MetadataService xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://metadata-test.example/MetadataService/mds.xsd\">" + 
		  "   <CaseSearchResponse>" + 
		  "      <QuickCase>" + 
		  "         <CaseUuid>Id2b006109b4c11d7aee1000874f30c12</CaseUuid>" + 
		  "         <CaseControlSerialNumber>739299</CaseControlSerialNumber>" + 
		  "         <CaseControlFmtSerialNumber>00739299</CaseControlFmtSerialNumber>" + 
		  "         <CaseControlSerialCentury>20</CaseControlSerialCentury>" + 
		  "         <StateDistrict>FE</StateDistrict>" + 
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
		  "            <CourtDisplayName code=\"4568\" primaryCourtlineFlag=\"Y\" stateDistrictCode=\"CA\" kcSeqNum=\"11080\">Cal.Superior</CourtDisplayName>" + 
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
		  "         <TcDocFlag>N</TcDocFlag>" + 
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
        

        
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("CaseUuid", new ByteArrayInputStream(input.toString().getBytes()));
        // The same name is set again with true, and that true switches the output to the text of
        // each CaseUuid without its tags.
        xmlInput.setFilter("CaseUuid", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-1, bytesRead);
        // The four identifiers appear in document order with nothing between them, because -2
        // writes no separator here.
        String expected = "Id2b006109b4c11d7aee1000874f30c12Id2b006109b4c11d79d4a000874f30c12Ia8e006409b4d11d7afd5000874f30c12Id2b499f09b4c11d7a76d000874f30c12";
        String actual = out.toString();
        assertEquals(expected, actual);
    }



    /**
     * Each round, with size 1, 2, 3 and then 4, opens a fresh copy of the resource and wraps it in
     * ByteByByteInputStream with that size; the filtered output must match the file byte for byte
     * every time.
     */
    public void testByteByByte() throws Exception {
        for (int size = 1; size < 5; size++) {
            InputStream inputStream = ClassPathHelper.openStream("48A.xml");
            FilterXmlInputStream xis = new FilterXmlInputStream("key", new ByteByByteInputStream(inputStream, size));
            byte[] buffer = new byte[32768];
            int bytesRead = 0;
            File actual = File.createTempFile("test", ".xml");
            OutputStream out = new FileOutputStream(actual);
            try {
                // Zero and negative event codes are skipped, and only -1 ends the copy.
                while ((bytesRead = xis.read(buffer)) != -1) {
                    if (bytesRead > 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            out.close();
            // 48A.xml is one key element, so the filtered stream is the whole file
            boolean equal = FileHelper.compare(ClassPathHelper.getFile("48A.xml"), actual);
            assertTrue(equal);
            xis.close();
        }
    }

    /**
     * Without content-only, the whole element comes out with its start and end tags and its nested
     * tags untouched, while the hello tags around it are left out.
     */
    public void testElementWithSubElements() throws Exception {
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world>this <bold>is</bold> a test</world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * Both world elements come out back to back; the text between them and the hello tags do not.
     */
    public void testFindTwo() throws Exception {
        String input = "<hello><world>this <bold>is</bold> a test</world>other stuff here<world>another test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-1, bytesRead);
        String expected = "<world>this <bold>is</bold> a test</world><world>another test</world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * Until a filter is set, as with an empty one, no element is selected and the stream ends.
     */
    public void testNoFilter() throws Exception {
        String input = "<hello><world>test</world></hello>";
        // The one-argument constructor takes only the source stream and is given no element name.
        FilterXmlInputStream xmlInput = new FilterXmlInputStream(new ByteArrayInputStream(input.getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        // OutputStream.write throws IndexOutOfBoundsException for a negative length, so this loop
        // also fails the test if any event code such as -2 or -3 comes before -1.
        while (-1 != (bytesRead = xmlInput.read(buffer))) {
            out.write(buffer, 0, bytesRead);
        }
        assertEquals("", out.toString());
    }

    /**
     * A self-closing element counts as a whole element: its bytes come out, and then -2 follows.
     */
    public void testEmptyElement() throws Exception {
        String input = "<hello><world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * With content-only off, attributes pass through unchanged, and -2 comes only after the end
     * tag has been delivered.
     */
    public void testElementWithAttributes() throws Exception {
        String input = "<hello><world attribute=\"1\"></world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world attribute=\"1\"></world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testSubsequentReadsInFilter() throws Exception {
        // "<hello><wo" is exactly 10 bytes, so filled in pieces of 10 the world start tag and
        // everything after it arrive over several fills, and the match has to carry across them.
        int bufferSize = 10;
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()), bufferSize, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world>this <bold>is</bold> a test</world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testEndOfBufferAfterMatch() throws Exception {
        // The first 16 bytes are "<hello><world>th": the start tag ends at index 13 and two
        // content bytes follow before the piece ends.
        int bufferSize = 16;
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()), bufferSize, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world>this <bold>is</bold> a test</world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testEndOfBufferInMatch() throws Exception {
        // "<world/>" occupies indices 21 to 28 of the 37-byte input. A first piece of 27 bytes
        // ends at index 26, after "<world" and before "/>".
        int bufferSize = 27;
        String input = "<hello>this is a test<world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()), bufferSize, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testEndOfBufferBeginOfMatch() throws Exception {
        // A first piece of 26 bytes ends at index 25, after "<worl", so only the start of the
        // match is in it; the source is also wrapped in ByteByByteInputStream with no size given.
        int bufferSize = 26;
        String input = "<hello>this is a test<world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world",
                new ByteByByteInputStream(new ByteArrayInputStream(input.toString().getBytes())),
                bufferSize, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testInitialBufferHasNoMatch() throws Exception {
        // The first 20 bytes end in "tes", before the '<' of world at index 21, so the first piece
        // holds no part of the match.
        int bufferSize = 20;
        String input = "<hello>this is a test<world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()), bufferSize, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testEndOfStreamInMatch() throws Exception {
        int bufferSize = 27;
        // The 12-byte input stops inside a start tag that could match world, and the 27 passed as
        // the size is larger than the whole input.
        String input = "<hello><worl";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()), bufferSize, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-1, bytesRead);
        String expected = "";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * The output expected through the DawdlingInputStream wrapper is the same as from a plain
     * ByteArrayInputStream in testElementWithSubElements.
     */
    public void testWithDawdlingInputStream() throws Exception {
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new DawdlingInputStream(new ByteArrayInputStream(input.toString().getBytes())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<world>this <bold>is</bold> a test</world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * -3 comes right after the '>' of the matched start tag, before any content, so the output up
     * to it is the bare start tag.
     */
    public void testEndOfTag() throws Exception {
        String input = "<hello><world>this <bold>is</bold> a test</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-3 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-3, bytesRead);
        String expected = "<world>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * For a self-closing element, -3 comes before -2. The loop stops on whichever comes first, so
     * asserting -3 fixes that order.
     */
    public void testEndOfTagEmptyElement() throws Exception {
        String input = "<hello><world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-3 != bytesRead && -2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-3, bytesRead);
        String expected = "<world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * -4 comes after the whitespace that follows the element name, so the output stops with that
     * space.
     */
    public void testBeginOfAttributeName() throws Exception {
        String input = "<hello><world big=\"wide\">hi</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-4 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-4, bytesRead);
        String expected = "<world ";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * -5 comes after the last byte of the attribute name and before the '='.
     */
    public void testEndOfAttributeName() throws Exception {
        String input = "<hello><world big=\"wide\">hi</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-5 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-5, bytesRead);
        String expected = "<world big";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * -6 comes after the opening quote of the value.
     */
    public void testBeginOfAttributeValue() throws Exception {
        String input = "<hello><world big=\"wide\">hi</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-6 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-6, bytesRead);
        String expected = "<world big=\"";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * -7 comes after the last byte of the value, before its closing quote.
     */
    public void testEndOfAttributeValue() throws Exception {
        String input = "<hello><world big=\"wide\">hi</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-7 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-7, bytesRead);
        String expected = "<world big=\"wide";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * A single quote around the value is treated like a double quote, with -7 coming before the
     * closing quote.
     */
    public void testAttributeValueWithSingleTick() throws Exception {
        String input = "<hello><world big='wide'>hi</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-7 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-7, bytesRead);
        String expected = "<world big='wide";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * Several spaces before the name and spaces around '=' are passed through byte for byte, and
     * -7 still comes after the value.
     */
    public void testAttributesWithOtherCommonWhitespaceCharacters() throws Exception {
        String input = "<hello><world   big = 'wide'>hi</world></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } while (-7 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-7, bytesRead);
        String expected = "<world   big = 'wide";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * The filter starts as hello, and the first -3, after "<hello>", switches it to world. The
     * test expects "<world/>" to follow at once and the first -2 to be the end of world, since the
     * hello end tag never appears in the output.
     */
    public void testFilterChange() throws Exception {
        String input = "<hello><world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("hello", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            } else if (-3 == bytesRead) {
                // This runs on every -3, so a later -3 after "<world/>" only sets the same name
                // again.
                xmlInput.setFilter("world");
            }
        } while (-2 != bytesRead && -1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-2, bytesRead);
        String expected = "<hello><world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    /**
     * Over the whole stream, the self-closing world gives exactly one -3 and one -2, and the hello
     * element around it, which is not matched, gives neither.
     */
    public void testEndOfTagEmptyElementEventCounts() throws Exception {
        String input = "<hello><world/></hello>";
        FilterXmlInputStream xmlInput = new FilterXmlInputStream("world", new ByteArrayInputStream(input.toString().getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[input.length()];
        int bytesRead = 0;
        int endOfTagCount = 0;
        int endOfElementCount = 0;
        do {
            bytesRead = xmlInput.read(buffer);
            if (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
            } else if (-3 == bytesRead) {
                endOfTagCount++;
            } else if (-2 == bytesRead) {
                endOfElementCount++;
            }
        } while (-1 != bytesRead);
        xmlInput.close();
        out.flush();
        assertEquals(-1, bytesRead);
        assertEquals(1, endOfTagCount);
        assertEquals(1, endOfElementCount);
        String expected = "<world/>";
        String actual = out.toString();
        assertEquals(expected, actual);
    }

    public void testReadLessThanBufferLength() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new FilterXmlInputStream("one", new ByteArrayInputStream(input.getBytes()));
        byte[] buffer = new byte[10];
        // The loop calls read with length 5 until one call returns at least one byte; any zero or
        // negative result is simply read again.
        for (int bytesRead = 0; bytesRead < 1; bytesRead = response.read(buffer, 0, 5));
        String actual = new String(buffer);
        // The first positive read fills exactly "<one>" at offset 0, and bytes 5 to 9 keep the
        // zero that Java gives every new array element, which decodes as '\0'.
        assertEquals("<one>\0\0\0\0\0", actual);
    }

    public void testUsingOffset() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new FilterXmlInputStream("one", new ByteArrayInputStream(input.getBytes()));
        byte[] buffer = new byte[10];
        // Offset 5 with length 5 must place "<one>" in the second half of the array and leave
        // bytes 0 to 4 at zero.
        for (int bytesRead = 0; bytesRead < 1; bytesRead = response.read(buffer, 5, 5));
        String actual = new String(buffer);
        assertEquals("\0\0\0\0\0<one>", actual);
    }

    public void testFillMiddleOfBuffer() throws Exception {
        String input = "<one><two><three blah=\"blah\">this is a test</three>this too</two>and this one</one>";
        InputStream response = new FilterXmlInputStream("one", new ByteArrayInputStream(input.getBytes()));
        byte[] buffer = new byte[15];
        // In a 15-byte array, offset 5 with length 5 must leave both bytes 0 to 4 and bytes 10 to
        // 14 at zero, so read may not write outside off to off+len.
        for (int bytesRead = 0; bytesRead < 1; bytesRead = response.read(buffer, 5, 5));
        String actual = new String(buffer);
        assertEquals("\0\0\0\0\0<one>\0\0\0\0\0", actual);
    }

}
