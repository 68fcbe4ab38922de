package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmplifiedEchoPump extends Pump {

	public AmplifiedEchoPump(InputStream in) throws IOException {
		super(in);

	}
	
	/**
	 * Output is 100 times the input length, so 3 bytes in give 300 bytes out. It flushes after
	 * each input byte.
	 */
	public void run(InputStream in, OutputStream out) throws IOException {
		
		int read  = 0;
		// echo every byte read 100 times until the input ends or the pump stops
		
		while(isRunning && (read=in.read())!=-1) {
			for (int index = 0; index < 100; index ++){
				out.write(read);
			}
			out.flush();
		}
		
		
	}

}
