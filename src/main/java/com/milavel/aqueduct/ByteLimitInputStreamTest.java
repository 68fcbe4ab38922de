/*
 * Exercises ByteLimitInputStream over in-memory input. The single-byte read, the array read and
 * skip must each stop exactly at the limit. A long document read through a DawdlingInputStream
 * must come back whole when the limit does not cut it. Each read test drains the stream until -1
 * and compares the collected text with the expected prefix.
 */
package com.milavel.aqueduct;

import com.milavel.utilities.xml.DawdlingInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class ByteLimitInputStreamTest extends TestCase {
	
	public ByteLimitInputStreamTest(String name) {
		super(name);
	}

	public void testWithDawdlingInputStream() throws Exception {
		// The XML text serves only as a long input. It is never parsed, just compared byte for
		// byte after reading.
		String input = "<task.set>" +
				"<task id=\"If611ded2ead911dab3be92e40de4b42f\" completed=\"3\" count=\"1510\" failed=\"3\" added=\"1507\" deleted=\"0\" started=\"May 24, 2006, 10:11:24 AM\" submitted=\"May 24, 2006, 10:06:30 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwfedold\" user=\"tst\"/>" +
				"<task id=\"Iec9d990bea9c11dab3be92e40de4b42f\" completed=\"0\" count=\"1500\" failed=\"0\" added=\"1500\" deleted=\"0\" started=\"May 24, 2006, 10:09:56 AM\" submitted=\"May 24, 2006, 10:06:18 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwsctold\" user=\"tst\"/>"+
				"<task id=\"Id47a0112ead511dab5d8f3ff6d1708ca\" completed=\"0\" count=\"1494\" failed=\"0\" added=\"1494\" deleted=\"0\" started=\"May 24, 2006, 10:17:52 AM\" submitted=\"May 24, 2006, 10:07:29 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwso\" user=\"tst\"/>"+
				"<task id=\"Id47a0116ead511dab5d8f3ff6d1708ca\" completed=\"1\" count=\"1609\" failed=\"1\" added=\"1608\" deleted=\"0\" started=\"May 24, 2006, 10:10:37 AM\" submitted=\"May 24, 2006, 10:06:24 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwfsold\" user=\"tst\"/>"+
				"<task id=\"Iec9d990aea9c11dab3be92e40de4b42f\" completed=\"15\" count=\"1605\" failed=\"0\" added=\"1602\" deleted=\"3\" started=\"May 24, 2006, 10:12:09 AM\" submitted=\"May 24, 2006, 10:06:41 AM\" type=\"Novus Publish\" description=\"Novus Regression - hother\" user=\"tst\"/>"+
				"<task id=\"Iec9d9908ea9c11dab3be92e40de4b42f\" completed=\"0\" count=\"1500\" failed=\"0\" added=\"1500\" deleted=\"0\" started=\"May 24, 2006, 10:16:33 AM\" submitted=\"May 24, 2006, 10:07:19 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwse\" user=\"tst\"/>"+
				"<task id=\"Iec9d9909ea9c11dab3be92e40de4b42f\" completed=\"0\" count=\"1500\" failed=\"0\" added=\"1500\" deleted=\"0\" started=\"May 24, 2006, 10:15:18 AM\" submitted=\"May 24, 2006, 10:07:11 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwcrp\" user=\"tst\"/>"+
				"<task id=\"Id47a0119ead511dab5d8f3ff6d1708ca\" completed=\"25792\" count=\"45960\" failed=\"1\" added=\"45793\" deleted=\"166\" started=\"May 23, 2006, 10:50:12 PM\" submitted=\"May 23, 2006, 10:49:38 PM\" type=\"Scheduled Update: Views\" user=\"tst\"/>"+
				"<task id=\"Iec9d9906ea9c11dab3be92e40de4b42f\" completed=\"4\" count=\"1500\" failed=\"4\" added=\"1496\" deleted=\"0\" started=\"May 24, 2006, 10:19:24 AM\" submitted=\"May 24, 2006, 10:07:41 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwfed\" user=\"tst\"/>"+
				"<task id=\"Iec9d990dea9c11dab3be92e40de4b42f\" completed=\"1500\" count=\"1625\" failed=\"1\" added=\"1622\" deleted=\"2\" started=\"May 24, 2006, 10:07:15 AM\" submitted=\"May 24, 2006, 10:05:40 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwsctbr\" user=\"tst\"/>"+
				"<task id=\"Iec9d990cea9c11dab3be92e40de4b42f\" completed=\"85\" count=\"1585\" failed=\"0\" added=\"1585\" deleted=\"0\" started=\"May 24, 2006, 10:08:02 AM\" submitted=\"May 24, 2006, 10:05:51 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwmspr\" user=\"tst\"/>"+
				"<task id=\"If611ded1ead911dab3be92e40de4b42f\" completed=\"1499\" count=\"1507\" failed=\"0\" added=\"1507\" deleted=\"0\" started=\"May 24, 2006, 10:13:51 AM\" submitted=\"May 24, 2006, 10:07:07 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwbkr\" user=\"tst\"/>"+
				"<task id=\"Ifacef74deb3611dab5d8f3ff6d1708ca\" completed=\"0\" count=\"1500\" failed=\"0\" added=\"1500\" deleted=\"0\" started=\"May 24, 2006, 10:20:10 AM\" submitted=\"May 24, 2006, 10:07:44 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwne\" user=\"tst\"/>"+
				"<task id=\"Iec9d9905ea9c11dab3be92e40de4b42f\" completed=\"11\" count=\"1553\" failed=\"11\" added=\"1540\" deleted=\"2\" started=\"May 24, 2006, 10:22:13 AM\" submitted=\"May 24, 2006, 10:07:54 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwatl\" user=\"tst\"/>"+
				"<task id=\"I168d0455eb3711daa223cd6b838f54f9\" completed=\"63\" count=\"316\" failed=\"10\" added=\"33\" deleted=\"273\" started=\"May 24, 2006, 10:23:39 AM\" submitted=\"May 24, 2006, 10:08:02 AM\" type=\"Novus Publish\" description=\"Novus Regression - trackers\" user=\"tst\"/>"+
				"<task id=\"Ifacef74ceb3611dab5d8f3ff6d1708ca\" completed=\"1503\" count=\"1530\" failed=\"1\" added=\"1529\" deleted=\"0\" started=\"May 24, 2006, 10:21:22 AM\" submitted=\"May 24, 2006, 10:07:51 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwfs\" user=\"tst\"/>"+
				"<task id=\"If611ded3ead911dab3be92e40de4b42f\" completed=\"1501\" count=\"1640\" failed=\"5\" added=\"1605\" deleted=\"30\" started=\"May 24, 2006, 10:08:39 AM\" submitted=\"May 24, 2006, 10:06:10 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwsct\" user=\"tst\"/>"+
				"<task id=\"Id47a0114ead511dab5d8f3ff6d1708ca\" completed=\"0\" count=\"1511\" failed=\"0\" added=\"1511\" deleted=\"0\" started=\"May 24, 2006, 10:15:52 AM\" submitted=\"May 24, 2006, 10:07:17 AM\" type=\"Novus Publish\" description=\"Novus Regression - hwnys\" user=\"tst\"/>"+
				"</task.set>";

		// The byte array source is wrapped in DawdlingInputStream before the limit is applied, so
		// the limit sees whatever read sizes that stream returns.
		InputStream in = new DawdlingInputStream(
				new ByteArrayInputStream(input.getBytes()));
		
		// The assertion expects the whole input back, so it holds only if 4601 is no smaller than
		// the byte length of input.
		InputStream byteLimitIn = new ByteLimitInputStream(in, 4601L);
		
		StringBuffer actual = new StringBuffer();
		byte[] buffer = new byte[1024];
		int bytesRead;

		// A read may return fewer than 1024 bytes, so only bytesRead bytes of buffer are appended
		// on each pass. The loop ends at the first -1.
		while ((bytesRead = byteLimitIn.read(buffer)) != -1) {
			// new String decodes with the platform default charset, the same default getBytes used
			// to encode input.
			actual.append(new String(buffer, 0, bytesRead));
		}

		assertEquals(input, actual.toString());
	}
	
	public void testReadByte() throws Exception {
		// The source is longer than 14 bytes, so the limit, not the end of the data, is what stops
		// the reads.
		InputStream in = new ByteArrayInputStream(
				new String("this is a test of the IndexInputStream").getBytes());
		InputStream abridged = new ByteLimitInputStream(in, 14);
		
		StringBuffer actual = new StringBuffer();
		int byteRead;
		
		// read() returns the byte as an int, or -1 at the end. Casting it to char reproduces these
		// ASCII letters.
		while ((byteRead = abridged.read()) != -1) {
			actual.append((char)byteRead);
		}
		
		// Fourteen bytes are exactly the phrase up to, but not including, the space after test.
		assertEquals("this is a test", actual.toString());
	}

	public void testReadBuffer() throws Exception {
		InputStream in = new ByteArrayInputStream(
				new String("this is a test of the IndexInputStream").getBytes());
		InputStream abridged = new ByteLimitInputStream(in, 14);
		
		StringBuffer actual = new StringBuffer();
		// The 100-byte buffer is larger than the limit. The first read asks for 100, is clamped to
		// 14 and returns them; the second finds 0 bytes left and returns -1.
		byte[] buffer = new byte[100];
		int bytesRead;
		
		while ((bytesRead = abridged.read(buffer)) != -1) {
			actual.append(new String(buffer, 0, bytesRead));
		}
		
		assertEquals("this is a test", actual.toString());
	}

	/**
	 * skip must obey the same limit as read.
	 */
	public void testSkip() throws Exception {
		InputStream in = new ByteArrayInputStream(
				new String("this is a test of the ByteLimitInputStream").getBytes());
		InputStream abridged = new ByteLimitInputStream(in, 14);
		
		// Asking for 15 with a limit of 14 clamps n to 14. ByteArrayInputStream skips all 14 since
		// it holds more, so 14 comes back.
		assertEquals(14L, abridged.skip(15L));
		// The limit has been used up by skip, so read has no room for another byte and returns -1
		// even though the source still holds data.
		assertEquals(-1, abridged.read());
	}
}
