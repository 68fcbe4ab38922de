/*
 * Test reader that drains a CircularArray in 10-byte reads until read returns -1. It gathers
 * everything into one string to compare with what the writer stored.
 */
package com.milavel.aqueduct.pipedream;

class CicularArrayReaderThread extends Thread {

	public CicularArrayReaderThread(CircularArray circularArray) {
		this.circularArray = circularArray;
		buf = new StringBuffer();
	}

	public void run() {
		try {
			byte[] buffer = new byte[10];
			int bytesRead;
			while((bytesRead = circularArray.read(buffer)) != -1) {
				buf.append(new String(buffer, 0, bytesRead));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getBuffer() {
		return buf.toString();
	}

	private CircularArray circularArray;
	private StringBuffer buf;
}
