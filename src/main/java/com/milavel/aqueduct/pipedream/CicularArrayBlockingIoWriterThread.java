/*
 * Test writer that stores count copies of a letter pattern in a CircularArray. It notifies the
 * toNotify monitor whenever the next write will not fit, and again after it closes the write side.
 * bytesWritten only grows once a whole write has returned, so a waiting test can tell where the
 * writer is blocked. A failure is printed and kept for getException.
 */
package com.milavel.aqueduct.pipedream;

class CicularArrayBlockingIoWriterThread extends Thread  {
	
	public CicularArrayBlockingIoWriterThread(CircularArray circularArray,
			int count, int writeBufferSize, Object toNotify) {
		this.circularArray = circularArray;
		this.count = count;
		this.writeBufferSize = writeBufferSize;
		this.toNotify = toNotify;
	}

	public void run() {
		byte[] buffer = new byte[writeBufferSize];
		byte character = 'a';
		for(int index = 0; index < writeBufferSize; index++) {
			character = (byte) ('a' + index);
			if(character > 'z') {
				character = 'a';
			}
			buffer[index] = character;
		}
		try {
			for(int index = 0; index < count; index++) {
				// Signals just before write blocks for room, so the waiting test can check
				// bytesWritten at a known point.
				if(writeBufferSize > circularArray.capacity()) {
					synchronized(toNotify) {
						toNotify.notify();
					}
				}
				circularArray.write(buffer);
				bytesWritten += writeBufferSize;
			}
			circularArray.closeWrite();
			synchronized(toNotify) {
				toNotify.notify();
			}
		} catch(Exception e) {
			e.printStackTrace();
			exception = e;
		}
	}

	public int getBytesWritten() {
		return bytesWritten;
	}

	public Exception getException() {
		return exception;
	}

	private CircularArray circularArray;
	private int count;
	private int writeBufferSize;
	private int bytesWritten = 0;
	private Exception exception = null;
	private Object toNotify = null;
}
