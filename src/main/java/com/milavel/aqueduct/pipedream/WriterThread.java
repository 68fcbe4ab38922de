/*
 * Thread that writes the numbers 0 to 4999 to a stream, each followed by a comma and flushed, then
 * closes the stream. It keeps the same text in a StringBuffer so that getBuffer can be compared
 * with what a reader received.
 */
package com.milavel.aqueduct.pipedream;

import java.io.OutputStream;
import java.util.Random;

class WriterThread extends Thread{
	private OutputStream out;
	private StringBuffer buf;
	private int snooze;
	public WriterThread(OutputStream out, int snooze){
		this.out = out;
		this.snooze = snooze;
		
		buf = new StringBuffer();
	}
	public void run(){
		try{
			for(int index = 0;index < 5000; index ++){
				
				out.write((Integer.toString(index) + ",").getBytes());
				out.flush();
				buf.append((Integer.toString(index) + ","));
				
				// The pause is replaced on each pass by a random value from 0 to 3 ms, and a zero
				// skips the sleep.
				snooze =  new Random(System.currentTimeMillis()).nextInt(4);
				if (snooze > 0){
					sleep(snooze);
				}
			}
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public String getBuffer(){
		return buf.toString();
	}
}
