/*
 * Fake faucet that checks the request body against an expected body, looked up by URL string,
 * before delegating post to FakeFaucet. When the URL has an entry, it reads the whole body and
 * compares it exactly, or as equivalent XML when requestInOrder is false, and raises HotPotato on
 * a mismatch. URLs with no entry, or a null request map, skip the check.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class AssertRequestSimFaucet extends FakeFaucet{

	/**
	 * Passes null as FakeFaucet's default response.
	 */
	public AssertRequestSimFaucet(HashMap requestMap, HashMap responseMap) {
		super(responseMap, null);
		this.requestMap = requestMap;
		requestInOrder = true;
	}
	
	public AssertRequestSimFaucet(HashMap requestMap, HashMap responseMap, String defaultResponse) {
		super(responseMap, defaultResponse);
		this.requestMap = requestMap;
	}
	
	public void setRequestInOrder(boolean requestInOrder){
		this.requestInOrder = requestInOrder;
	}
	
	public InputStream post(URL url, InputStream is) throws IOException{
		try{
			if (null!=requestMap){
				String expected = (String)requestMap.get(url.toString());
				if (null!=expected){
					String actual = StreamHelper.toString(is);
					if (requestInOrder){
						if (!expected.equals(actual)){
					
							throw new HotPotato("expected request not equal to actual request\nexpected:"+expected+"\nactual:  "+actual);
						}
					}else{
						// Both sides are wrapped in one <xml> root, so bodies with several
						// top-level elements still form a single document.
						boolean assertEquals = XmlHelper.equivalent("<xml>"+expected+"</xml>","<xml>"+actual+"</xml>");
						if (!assertEquals){
							throw new HotPotato("expected request not equal to actual request\nexpected:"+expected+"\nactual:  "+actual);
						}
					}
					// create new input stream because we exhausted this one
					is = new ByteArrayInputStream(actual.getBytes());
				}
			}
			
			// Every exception, including the HotPotato thrown above and any IOException from
			// FakeFaucet.post, is rethrown wrapped in a new HotPotato.
			return super.post(url,is);
		}catch(Exception e){
			throw new HotPotato(e);
		}
	}
	
	private boolean requestInOrder = true;
	private HashMap requestMap = null;
	
}
