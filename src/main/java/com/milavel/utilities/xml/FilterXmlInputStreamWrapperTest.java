/*
 * Checks that a FilterXmlInputStream built for the element name grouped.by, given a document whose
 * root holds two grouped.by elements, yields just those elements once wrapped in
 * FilterXmlInputStreamWrapper. Each test builds the same input, reads the wrapper until read
 * returns -1, joins what came back and compares it with the expected text. The three tests differ
 * only in how they read: array reads over the default wrapper, array reads with true passed as the
 * wrapper's second constructor argument, and single-byte reads.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class FilterXmlInputStreamWrapperTest
	extends TestCase
{

    /**
     * Constructor for FilterXmlInputStreamWrapperTest.
     * @param name the test name
     */
    public FilterXmlInputStreamWrapperTest(String name)
    {
        super(name);
    }

	/**
	 * Array-read path: the expected text is the input with only the outer junction.result.set
	 * start and end tags removed, so both grouped.by elements must come through whole, with their
	 * attributes, nested children and order unchanged.
	 */
	public void test() throws Exception
	{
		String input = 	"<junction.result.set>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:I9045155E85144BE896808151217F3563\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:IB0EE1BC876FF43FBA44F46A5D4C67B10\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "</junction.result.set>";
		String expected =	"<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:I9045155E85144BE896808151217F3563\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:IB0EE1BC876FF43FBA44F46A5D4C67B10\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>";
		

		// getBytes uses the platform default charset; every character in the input is ASCII, so
		// bytes and characters match one to one, which the new String and char conversions below
		// rely on.
		FilterXmlInputStream filterGroup = new FilterXmlInputStream("grouped.by", new ByteArrayInputStream(input.getBytes()));
		
		// The wrapper is read instead of filterGroup itself, so the assertion checks the wrapper's
		// output over the filter.
		FilterXmlInputStreamWrapper in = new FilterXmlInputStreamWrapper(filterGroup);

		int bytesRead = 0;
		// The buffer size only bounds each read; the loop makes no assumption about how many bytes
		// one call returns or how many calls the text takes.
		byte[] buffer = new byte[1024];
		StringBuffer actualBuffer = new StringBuffer();
		// Only -1 ends the loop; a call that returns 0 is not taken as end of stream.
		while(-1 != (bytesRead = in.read(buffer)))
		{
			// Zero-length reads add nothing, and the loop goes on calling read until it sees -1.
			if (bytesRead>0)
				actualBuffer.append(new String(buffer, 0, bytesRead));
		}
		String actual = actualBuffer.toString();
		
		// An exact string match, so any extra whitespace, line break or dropped character in the
		// filtered output fails the test.
		assertEquals(expected, actual);

	}
	
	/**
	 * Same input as test, but with true passed to the wrapper the expected text is only the first
	 * grouped.by element; the second one, still present in the input, must not appear in the
	 * output.
	 */
	public void testElementOnly() throws Exception
	{
		String input = 	"<junction.result.set>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:I9045155E85144BE896808151217F3563\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:IB0EE1BC876FF43FBA44F46A5D4C67B10\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "</junction.result.set>";
		String expected =	"<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:I9045155E85144BE896808151217F3563\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>";
		

		FilterXmlInputStream filterGroup = new FilterXmlInputStream("grouped.by", new ByteArrayInputStream(input.getBytes()));
		
		FilterXmlInputStreamWrapper in = new FilterXmlInputStreamWrapper(filterGroup, true);

		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		StringBuffer actualBuffer = new StringBuffer();
		while(-1 != (bytesRead = in.read(buffer)))
		{
			if (bytesRead>0)
				actualBuffer.append(new String(buffer, 0, bytesRead));
		}
		
		String actual = actualBuffer.toString();
		
		assertEquals(expected, actual);

	}
	
	
	/**
	 * Reads through the single-byte read() instead, so the wrapper's per-byte path must give
	 * exactly the same text as the array path in test.
	 */
	public void testByteByByte() throws Exception
	{
		String input = 	"<junction.result.set>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:I9045155E85144BE896808151217F3563\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:IB0EE1BC876FF43FBA44F46A5D4C67B10\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "</junction.result.set>";
		String expected =	"<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I00014D9866974E9D84F0240B79EC4B0D:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:I9045155E85144BE896808151217F3563\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>" 
					+ "<grouped.by map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\">" 
					+ "<junction.result result=\"successful\" walkable=\"yes\"><speaker map.edge.marker=\"?\" delimiter=\":\" ladder=\"classification.records.example:I000CCD30C7CE4F0FB22EE1BC6C1C3E07:headnote\" reachable=\"yes\"/><subject map.edge.marker=\"?\" delimiter=\":\" ladder=\"headnotes.records.example:IB0EE1BC876FF43FBA44F46A5D4C67B10\" reachable=\"yes\"/>" 
					+ "</junction.result></grouped.by>";
		

		FilterXmlInputStream filterGroup = new FilterXmlInputStream("grouped.by", new ByteArrayInputStream(input.getBytes()));
		
		FilterXmlInputStreamWrapper in = new FilterXmlInputStreamWrapper(filterGroup);

		int byteRead = 0;
		StringBuffer actualBuffer = new StringBuffer();
		// Each call returns one byte, or -1 once the wrapper has nothing more to give.
		while(-1 != (byteRead = in.read()))
		{
			// A 0 is skipped like an empty array read; casting to char gives the right character
			// only because every input byte is ASCII.
			if (byteRead>0)
				actualBuffer.append(String.valueOf((char)byteRead));
		}
		
		String actual = actualBuffer.toString();
		
		// The expected text is the same as in test, so both read paths must agree byte for byte.
		assertEquals(expected, actual);

	}


}
