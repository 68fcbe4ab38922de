/*
 * Fountain whose action wraps the incoming stream in a ChomskyBotPump; both DTD names are any.dtd
 * and the description is fixed text.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Fountain;

import java.io.IOException;
import java.io.InputStream;

public class ChomskyBot extends Fountain {

	
	public InputStream action(InputStream in) throws IOException{
		return new ChomskyBotPump(in);
	}
	protected String getInputDtd() {
		return "any.dtd";
	}
	protected String getOutputDtd() {
		return "any.dtd";
	}
	protected String getDescription() {
		return "Dont know";
	}

}
