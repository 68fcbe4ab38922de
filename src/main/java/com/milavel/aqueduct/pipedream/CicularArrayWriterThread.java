/*
 * Test writer that stores size single '1' bytes in a CircularArray and sleeps snooze ms after each
 * pass when snooze is positive. It then closes the write side, so a reader sees -1 once the data
 * is drained.
 */
package com.milavel.aqueduct.pipedream;

class CicularArrayWriterThread extends Thread {

	public CicularArrayWriterThread(CircularArray circularArray, int size,
			int sleep) {
		this.circularArray = circularArray;
		snooze = sleep;
		buf = new StringBuffer();
		this.size = size;
	}

	public void run() {
		try {
			for(int index = 0; index < size; index++) {
				if(circularArray.capacity() != 0) {
					circularArray.write("1".getBytes());
					buf.append("1");
				} else {
					// The array is full, so undo the loop increment and retry this byte on the
					// next pass.
					index--;
				}
				if(snooze > 0) sleep(snooze);
			}
			circularArray.closeWrite();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getBuffer() {
		return buf.toString();
	}

	private CircularArray circularArray;
	private StringBuffer buf;
	private int snooze, size;
}
