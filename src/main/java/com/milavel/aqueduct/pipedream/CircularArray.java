/*
 * Bounded byte buffer that passes bytes from writer threads to reader threads. Bytes go in at tail
 * and come out at head, wrapping around the fixed array, while bytesFilled counts the bytes held.
 * Every change to shared state happens under the object's monitor. write waits while the array is
 * full and read waits while it is empty, and each side calls notify after moving data so the other
 * side can go on. closeWrite lets readers drain what remains and then get -1, closeRead makes both
 * sides throw ClientCanceledException, and reset clears the data and both flags.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.aqueduct.ClientCanceledException;
import com.milavel.exception.HotPotato;

import java.io.IOException;

public class CircularArray {

	public CircularArray(int size) {
		this(size, "unnamed");
	}

	public CircularArray(int size, String name) {
		array = new byte[size];
		tail = 0;
		head = 0;
		bytesFilled = 0;
		isWriteClosed = false;
		isReadClosed = false;
		this.size = size;
		this.name = name;
	}

	public char charAt(int index) {
		// Only held bytes can be addressed, and the exception message is the index itself.
		if(index >= bytesFilled) throw new IndexOutOfBoundsException(String.valueOf(index));
		// The index counts from the oldest unread byte. With head 5 in a 10-byte array, index 7
		// maps to 12 and wraps to 2.
		int adjustedIndex = head + index;
		if(adjustedIndex >= size) adjustedIndex -= size;
		return (char)array[adjustedIndex];
	}

	public String toString() {
		byte[] buffer = new byte[bytesFilled];

		if(0 == bytesFilled) {
			// empty buffer, nothing to do.

		} else if(head < tail) {
			System.arraycopy(array, head, buffer, 0, bytesFilled);

		} else {
			// Wrapped data: copy from head to the end of the array, then the front up to tail.
			// This also covers a full array where head equals tail.
			System.arraycopy(array, head, buffer, 0, size - head);
			System.arraycopy(array, 0, buffer, size - head, tail);
		}

		return new String(buffer);
	}


	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}


	/**
	 * Copies up to len held bytes without blocking. It returns 0 when nothing is held, or -1 once
	 * the array is empty and closed for writing.
	 */
	protected synchronized int readNoWait(byte[] bytes, int offset, int len) throws ClientCanceledException, IOException {
		if(isReadClosed) throw new ClientCanceledException("closed for reading");

		int bytesRead = 0;

		int copyLength = len;
		if(copyLength > bytesFilled) copyLength = bytesFilled;

		int bytesToEnd = size - head;

		// The data runs past the end: copy the rest of the array, then continue from index 0,
		// leaving head just past the last byte taken from the front.
		if(copyLength > bytesToEnd) {
			System.arraycopy(array, head, bytes, offset, bytesToEnd);
			System.arraycopy(array, 0, bytes, offset + bytesToEnd, copyLength - bytesToEnd);
			head = copyLength - bytesToEnd;

		} else {
			System.arraycopy(array, head, bytes, offset, copyLength);
			head += copyLength;
		}

		bytesFilled -= copyLength;
		bytesRead = copyLength;

		if(0 == bytesRead && isWriteClosed) bytesRead = -1;
		
		return bytesRead;
	}

	

	/**
	 * After each wait it calls itself again, so it returns only when data arrives or the write
	 * side is closed. The notify at the end wakes a writer waiting for room.
	 */
	public synchronized int read(byte[] bytes, int offset, int len) throws IOException {
		int bytesRead = readNoWait(bytes, offset, len); 
		if(0 == bytesRead) try {
			wait();
			bytesRead = read(bytes, offset, len);
		} catch (InterruptedException e) {
			throw new HotPotato(e);
		}
		notify();	
		return bytesRead;
	}


	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}


	/**
	 * Blocks until every byte of the range is stored, copying as much as fits on each pass.
	 */
	public synchronized void write(byte[] bytes, int offset, int length) throws ClientCanceledException, IOException {
		
		if(isReadClosed) throw new ClientCanceledException("closed for reading");
		if(isWriteClosed) throw new RuntimeException("write to closed array is forbidden");

		int remainingLength = length;
		int remainingOffset = offset;
		int copyLength = 0;
		
		while(remainingLength > 0) {

			// The array is full, so wait for a read, close or reset. Then recheck both flags,
			// since a close may be what caused the wake-up.
			if(0 == capacity()) {

				try {
					wait();
				} catch (InterruptedException e) {
					throw new HotPotato(e);
				}

				if(isReadClosed) throw new ClientCanceledException("closed for reading");

				if(isWriteClosed) throw new RuntimeException("write to closed array is forbidden");
			}

			copyLength = Math.min(remainingLength, capacity());

			// tail can equal size after a write that ended exactly at the array end. bytesToEnd is
			// then 0 and the whole chunk goes to index 0.
			int bytesToEnd = size - tail;
			if(copyLength > bytesToEnd) {
				System.arraycopy(bytes, remainingOffset, array, tail, bytesToEnd);
				System.arraycopy(bytes, remainingOffset + bytesToEnd, array, 0, copyLength - bytesToEnd);
				tail = copyLength - bytesToEnd;
			} else {
				System.arraycopy(bytes, remainingOffset, array, tail, copyLength);
				tail += copyLength;
			}

			bytesFilled += copyLength;
			remainingOffset += copyLength;
			remainingLength -= copyLength;
			
			// Waking a reader after each chunk lets a write longer than the array be drained while
			// it is still in progress.
			notify();
		}
	}


	/**
	 * Held bytes stay readable, and read returns -1 only once they are gone.
	 */
	public synchronized void closeWrite() {
		isWriteClosed = true;
		notify();
	}


	/**
	 * Makes any later read or write throw ClientCanceledException until reset, including one that
	 * is waiting and wakes up.
	 */
	public synchronized void closeRead() {
		isReadClosed = true;
		notify();
	}


	public synchronized boolean isReadClosed() {
		return isReadClosed;
	}


	public synchronized boolean isWriteClosed() {
		return isWriteClosed;
	}


	public synchronized void reset() {
		tail = 0;
		head = 0;
		bytesFilled = 0;
		isWriteClosed = false;
		isReadClosed = false;
		notify();
	}


	/**
	 * Returns the backing array itself, not a copy, so callers can inspect raw positions.
	 */
	protected byte[] getBytes() {
		return array;
	}

	public synchronized int capacity() {
		return size - bytesFilled;
	}
	
	public synchronized int getBytesFilled() {
		return bytesFilled;
	}

	private byte[] array;
	private int tail;
	private int head;
	private int bytesFilled;
	private int size;
	private boolean isWriteClosed;
	private boolean isReadClosed;
	private String name;
}
