/*
 * JUnit tests for CircularArray. The single-threaded tests check wrap-around indexing, toString,
 * partial reads and writes, capacity, closing and reset on small arrays. The threaded tests pair
 * the array with helper writer and reader threads. In those, the test thread waits on its own
 * monitor, which the blocking writer notifies just before a write that will not fit and again
 * after closing. Each bytesWritten assertion therefore sees the writer at a known blocking point,
 * and the 2000 ms timeouts bound every wait.
 */
package com.milavel.aqueduct.pipedream;

import java.io.IOException;

import junit.framework.TestCase;

public class CircularArrayTest extends TestCase {

	public CircularArrayTest(String name) {
		super(name);
	}
	
	
	public void testCharAt() throws Exception {
		CircularArray ca = new CircularArray(10);

		String expected = new String("xxxxx12345");
		ca.write(expected.getBytes());

		byte[] buffer = new byte[5];
		ca.read(buffer);

		ca.write("67890".getBytes());

		// Reading 5 of 10 bytes moves head to 5, and the second write wraps to indices 0-4. So
		// charAt(0) is '1' and charAt(9) is '0', matching (index + 1) % 10.
		for(int index = 0; index < 10; index++) {
			assertEquals(String.valueOf(index), String.valueOf((index + 1) % 10).charAt(0), ca.charAt(index));
		}
	}


	public void testCharAtIndexOutOfBounds() throws Exception {
		CircularArray ca = new CircularArray(10);

		String expected = new String("12345");
		ca.write(expected.getBytes());

		try {
			for(int index = 0; index < 10; index++) {
				assertEquals(String.valueOf(index), String.valueOf((index + 1) % 10).charAt(0), ca.charAt(index));
			}
			fail("expected exception");

		} catch(Exception e) {
			// Only 5 bytes are held, so charAt(5) throws and its message is "5".
			assertEquals("5", e.getMessage());
		}
	}


	public void testToStringNoWrap() throws Exception {
		CircularArray ca = new CircularArray(10);

		String expected = new String("12345");
		ca.write(expected.getBytes());
		assertEquals("12345", ca.toString());
	}


	public void testToStringWrapping() throws Exception {
		CircularArray ca = new CircularArray(10);

		String expected = new String("xxxxx12345");
		ca.write(expected.getBytes());

		byte[] buffer = new byte[5];
		ca.read(buffer);

		// The array is full with head and tail both at 5, so toString takes the wrapped branch:
		// indices 5-9, then 0-4.
		ca.write("67890".getBytes());

		assertEquals("1234567890", ca.toString());
	}


	public void testToStringEmpty() throws Exception {
		CircularArray ca = new CircularArray(10);
		assertEquals("", ca.toString());
	}


	public void testSimpleReadWrite() throws Exception {
		CircularArray ca = new CircularArray(10);
		String expected = new String("1234567890");

		ca.write(expected.getBytes());

		byte[] buffer = new byte[10];
		ca.read(buffer);

		String actual = new String(buffer);

		// Both sides get the same leading newline, so it does not change the comparison.
		assertEquals(
			new StringBuffer().append("\n").append(expected).toString(),
			new StringBuffer().append("\n").append(actual).toString());
	}


	public void testPartialByteBufferWrite() throws Exception {
		CircularArray ca = new CircularArray(10);
		String expected = new String("1234567890");

		// Offset 2 and length 2 of "1234567890" store only "34".
		ca.write(expected.getBytes(), 2, 2);

		byte[] buffer = new byte[2];
		ca.read(buffer);

		String actual = new String(buffer);

		assertEquals("\n34", new StringBuffer().append("\n").append(actual).toString());
	}


	public void testPartialByteBufferRead() throws Exception {
		CircularArray ca = new CircularArray(10);
		String expected = new String("1234567890");

		ca.write(expected.getBytes());

		byte[] buffer = new byte[10];
		for(int i = 0; i < buffer.length; i++) buffer[i] = 'x';
		// Fills buffer positions 2 and 3 only; the rest keeps its 'x' fill.
		ca.read(buffer, 2, 2);

		String actual = new String(buffer);

		assertEquals("\nxx12xxxxxx", new StringBuffer().append("\n").append(actual).toString());
	}

	
	public void testAppend() throws Exception {
		CircularArray ca = new CircularArray(10);
		String expected = new String("1234567890");

		// Two writes append in order: the second continues from where the first left tail.
		ca.write(expected.substring(0, 4).getBytes());
		ca.write(expected.substring(4).getBytes());

		byte[] buffer = new byte[10];
		ca.read(buffer);

		String actual = new String(buffer);

		assertEquals(
			new StringBuffer().append("\n").append(expected).toString(),
			new StringBuffer().append("\n").append(actual).toString());
	}


	/**
	 * Eleven 1-byte writes into a 5-byte array. The writer stores 5 bytes, then notifies and
	 * blocks on the 6th. Reading 1 byte lets the 6th in, after which the array is full again and
	 * the writer notifies before the 7th. Reading up to 10 bytes takes the 5 held. The writer then
	 * stores bytes 7 to 11, closes the write side and notifies, and the final read drains those
	 * last 5.
	 */
	public void testOverflow() throws Exception {
		byte[] buffer = null;
		int bytesRead = 0;
		StringBuffer actualBuffer = new StringBuffer();
		
		// More data is written than fits.
		// Check to see what gets saved and written.
		CircularArray circularArray = new CircularArray(5);
		int writeCount = 11;
		int bufferSize = 1;
		CicularArrayBlockingIoWriterThread writer =
			new CicularArrayBlockingIoWriterThread(
				circularArray,
				writeCount,
				bufferSize,
				this);
		writer.start();
		
		// wait for the first 5 bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		assertEquals(5, writer.getBytesWritten());
		
		// read 1 byte
		buffer = new byte[1];
		bytesRead = circularArray.read(buffer);
		
		// now wait for one more byte to get written
		synchronized(this) {
			this.wait(2000l);
		}
		actualBuffer.append(new String(buffer, 0, bytesRead));
		assertEquals(6, writer.getBytesWritten());
		
		// read 10 bytes
		buffer = new byte[10];
		bytesRead = circularArray.read(buffer);
		
		// now wait for the remaining bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		actualBuffer.append(new String(buffer, 0, bytesRead));
		assertEquals(11, writer.getBytesWritten());
		
		// read the writer to completion
		writer.join();
		
		// the remaing 5 bytes should be read from the CircularArray buffer
		buffer = new byte[10];
		bytesRead = circularArray.read(buffer);
		actualBuffer.append(new String(buffer, 0, bytesRead));
		
		assertEquals(null, writer.getException());
	}


	
	/**
	 * One 6-byte write into a 5-byte array. The writer notifies at once because 6 exceeds
	 * capacity, stores 5 bytes and waits, so bytesWritten is still 0. The 6-byte read returns 5
	 * and frees room for the last byte. The write then returns, bytesWritten becomes 6, and the
	 * next read yields 1.
	 */
	public void testWriteLargerBufferThanArraySize() throws Exception {
		byte[] buffer = null;
		int bytesRead = 0;
		StringBuffer actualBuffer = new StringBuffer();
		
		// Same as 'testBlockingIoWithLargerWriteBuffer', except
		// that the writeBufferSize is larger than the array size.
		CircularArray circularArray = new CircularArray(5);
		int writeCount = 1;
		int bufferSize = 6;
		CicularArrayBlockingIoWriterThread writer =
			new CicularArrayBlockingIoWriterThread(
				circularArray,
				writeCount,
				bufferSize,
				this);
		writer.start();

		// wait for the first 5 bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		assertEquals(0, writer.getBytesWritten());
	
		// read up to 6 bytes
		buffer = new byte[6];
		bytesRead = circularArray.read(buffer);
		
		// now wait for the remaing bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		assertEquals(5, bytesRead);
		actualBuffer.append(new String(buffer, 0, bytesRead));
		assertEquals(6, writer.getBytesWritten());
		
		// read 1 byte
		bytesRead = circularArray.read(buffer);
		assertEquals(1, bytesRead);

		actualBuffer.append(new String(buffer, 0, bytesRead));
		
		writer.join();		
		
		assertEquals(null, writer.getException());
	}


	/**
	 * Four 4-byte writes into a 5-byte array. The first fits. The second notifies (4 exceeds
	 * capacity 1), stores 1 byte and blocks. Reading 1 byte lets only 1 more in, so bytesWritten
	 * stays 4 after the sleep. Reading 3 lets the last 2 in and completes the second write (8).
	 * With 4 bytes held and capacity 1, the writer then notifies before the third write.
	 */
	public void testBlockingIoWithLargerWriteBuffer() throws Exception {
		byte[] buffer = null;
		int bytesRead = 0;
		StringBuffer actualBuffer = new StringBuffer();
		
		CircularArray circularArray = new CircularArray(5);
		int writeCount = 4;
		int bufferSize = 4;
		CicularArrayBlockingIoWriterThread writer =
			new CicularArrayBlockingIoWriterThread(
				circularArray,
				writeCount,
				bufferSize,
				this);
		writer.start();
		
		// wait for the first 4 bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		assertEquals(4, writer.getBytesWritten());
		
		// read 1 byte
		
		buffer = new byte[1];
		bytesRead = circularArray.read(buffer);
		actualBuffer.append(new String(buffer, 0, bytesRead));
		
		// make sure writer blocks
		Thread.sleep(100L);
		assertEquals(4, writer.getBytesWritten());
		
		// read 3 bytes - expect one write
		buffer = new byte[3];
		bytesRead = circularArray.read(buffer);
		
		// now wait for the next 4 bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		actualBuffer.append(new String(buffer, 0, bytesRead));
		assertEquals(8, writer.getBytesWritten());
		
		// read rest of array
		
		buffer = new byte[16];
		while(-1 != (bytesRead = circularArray.read(buffer))) {
			actualBuffer.append(new String(buffer, 0, bytesRead));
		}
		writer.join();
		
		// array has been totally read
		// and buffer has contents
		assertEquals(16, writer.getBytesWritten());
		// Each write carries the pattern 'a' to 'd', since bufferSize is 4.
		assertEquals("abcdabcdabcdabcd", actualBuffer.toString());
		
		assertEquals(null, writer.getException());
	}


	/**
	 * The writer blocks inside its second write. closeRead wakes it, and the recheck after wait
	 * throws ClientCanceledException. The stored exception therefore mentions "closed", and
	 * bytesWritten stays 4 because the write never returned.
	 */
	public void testCloseWhileBlocking() throws Exception {
		CircularArray circularArray = new CircularArray(5);
		int writeCount = 4;
		int bufferSize = 4;
		CicularArrayBlockingIoWriterThread writer =
			new CicularArrayBlockingIoWriterThread(
				circularArray,
				writeCount,
				bufferSize,
				this);
		writer.start();

		// wait for the first 4 bytes to get written
		synchronized(this) {
			this.wait(2000l);
		}
		assertEquals(4, writer.getBytesWritten());

		// now close it
		circularArray.closeRead();
		
		// make sure it doesn't complete
		// and the exception gets thrown.
		writer.join();
		assertEquals(4, writer.getBytesWritten());
		assertTrue(writer.getException().getMessage().indexOf("closed") != -1);
	}


	public void testCapacity() throws Exception {
		CircularArray ca = new CircularArray(10);
		String expected = new String("1234567890");

		// Capacity is size minus held bytes: 10, then 6, 4 and 0 after writing 4, 2 and 4 bytes.
		assertEquals(10, ca.capacity());

		ca.write(expected.substring(0, 4).getBytes());
		assertEquals(6, ca.capacity());

		ca.write(expected.substring(4, 6).getBytes());
		assertEquals(4, ca.capacity());

		ca.write(expected.substring(6).getBytes());
		assertEquals(0, ca.capacity());

	}


	/**
	 * After 4 of 10 bytes are read, "abcd" wraps into indices 0-3. So the third read returns the
	 * last two original bytes followed by "ab".
	 */
	public void testDataFlowThruCircularArray() throws Exception {
		CircularArray ca = new CircularArray(10);
		String data = new String("1234567890");
		String moreData = new String("abcd");

		ca.write(data.getBytes());
		byte[] bytes = new byte[4];
		ca.read(bytes);

		String actual = new String(bytes);
		assertEquals("1234", actual);

		ca.write(moreData.getBytes());

		ca.read(bytes);
		actual = new String(bytes);
		assertEquals("5678", actual);

		ca.read(bytes);
		actual = new String(bytes);
		assertEquals("90ab", actual);
	}


	public void testReadWriteAroundWrap() throws Exception {
		CircularArray ca = new CircularArray(10);
		String data = new String("123456789");

		// write 9 bytes
		ca.write(data.getBytes());

		byte[] bytes = new byte[9];
		ca.read(bytes);
		String actual = new String(bytes);
		assertEquals("123456789", actual);

		// write 2 bytes that span the 9th and 10th bytes
		data = new String("ab");
		// After 9 bytes are written and read, head and tail are both 9. So "ab" puts 'a' at the
		// last index and 'b' at index 0.
		ca.write(data.getBytes());
		ca.closeWrite();

		// verify contents
		assertEquals((byte)'b', ca.getBytes()[0]);
		assertEquals((byte)'a', ca.getBytes()[ca.getBytes().length - 1]);

		// now read data - it should be split across end and beginning
		bytes = new byte[2];
		ca.read(bytes);
		actual = new String(bytes);
		assertEquals("ab", actual);

		// now read - should get EOF
		bytes = new byte[1];
		// The array is empty and closed for writing, so read returns -1 instead of waiting.
		assertEquals(-1, ca.read(bytes));
	}

	
	public void testCloseAndResetUsingReadWrite() throws Exception {
		CircularArray ca = new CircularArray(5);
		String data = new String("12345");
		ca.write(data.getBytes());
		
		// close it, verifying that all data
		// is still readable
		ca.closeWrite();
		// closeWrite keeps the 5 held bytes readable, and the later reset clears both flags so
		// writing works again.
		byte[] bytes = new byte[5];
		ca.read(bytes);
		String actual = new String(bytes);
		assertEquals("12345", actual);
		
		// now reset it and write some data
		ca.reset();
		data = new String("ab");
		ca.write(data.getBytes());
		
		// verify we can read it
		bytes = new byte[5];
		// After reset, head and tail are 0, so a 5-byte read returns just the 2 new bytes.
		assertEquals(2, ca.read(bytes));
		actual = new String(bytes, 0, 2);
		assertEquals("ab", actual);
	}


	public void testCloseForReading() throws Exception {
		CircularArray ca = new CircularArray(5);
		ca.write(new String("a").getBytes());
		
		ca.closeRead();
		
		// Once the array is closed for reading, both read and write throw "closed for reading"
		// until reset, even though a byte is still held.
		byte[] bytes = new byte[5];
		try {
			ca.read(bytes);
			fail("expected IOException on read");
		} catch(IOException e) {
			assertEquals("closed for reading", e.getMessage());
		}
		
		try {
			ca.write(new String("b").getBytes());
			fail("expected IOException on write");
		} catch(IOException e) {
			assertEquals("closed for reading", e.getMessage());
		}
		
		ca.reset();
		
		ca.write(new String("b").getBytes());
		
		assertTrue(true);
	}
	

	public void testThreadSafety() throws Exception {
		CircularArray circularArray = new CircularArray(2000);
		
		CicularArrayReaderThread reader = new CicularArrayReaderThread(circularArray);
		// 4000 one-byte writes into a 2000-byte array make the writer retry on a full array while
		// the reader drains it in 10-byte reads. The reader stops at -1 after the writer's
		// closeWrite.
		CicularArrayWriterThread writer = new CicularArrayWriterThread(circularArray, 4000, 0);
		
		writer.start();
		reader.start();
		
		reader.join();
		writer.join();
		
		circularArray.closeWrite();
		circularArray.closeRead();

		// Equal strings mean the reader got exactly as many bytes as the writer stored.
		assertEquals(
			new StringBuffer().append("\n").append(writer.getBuffer()).toString(),
			new StringBuffer().append("\n").append(reader.getBuffer()).toString());
	}

}
