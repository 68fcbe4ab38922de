/*
 * Thread that copies an input stream to an output stream in 1024-byte chunks and closes both when
 * done or on failure. It records byte counts and any exception for the caller, who should read
 * them after join() to be sure of seeing the final values.
 */
package com.milavel.aqueduct.pipedream;

import java.io.InputStream;
import java.io.OutputStream;

class WriteOnThread extends Thread{
	public WriteOnThread(InputStream in, OutputStream out){
		this.out = out;
		this.in = in;
		
	}
	public void run(){
		try{	
			byte[] by = new byte[1024];
			int len = 0;
			
			while (-1!=(len=in.read(by))){
				// The read count is updated before the write, so if a write throws, totalBytesRead
				// exceeds totalBytesWritten by that chunk.
				totalBytesRead+= len;
				out.write(by,0,len);
				totalBytesWritten += len;
			}
			in.close();
			out.close();
		}catch(Exception e){
			exception = e;
			try{ in.close(); }catch(Exception ignore){}
			try{ out.close(); }catch(Exception ignore){}
		}
	}
	public int getTotalBytesRead(){
		return totalBytesRead;
	}
	public int getTotalBytesWritten(){
		return totalBytesWritten;
	}
	public Exception getException(){
		return exception;
	}
	private Exception exception = null;
	private OutputStream out;
	private InputStream in;
	private int totalBytesRead = 0;
	private int totalBytesWritten = 0;
	
}
