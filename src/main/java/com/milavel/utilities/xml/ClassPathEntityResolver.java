/*
 * Resolves SAX external entities by opening, from the classpath, the last name segment of the
 * system identifier under a package prefix, which is empty by default. A missing resource yields
 * null, which SAX takes as a request for the parser's default resolution.
 */
package com.milavel.utilities.xml;

import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.NotFoundInClassPathException;

import java.io.File;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ClassPathEntityResolver implements EntityResolver {

	private String packagename;

	public ClassPathEntityResolver() {
		packagename = "";
	}

	public ClassPathEntityResolver(String packagename) {
		this.packagename = packagename;
	}
	
	/**
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
	{
		try {
			// File is used only to strip the path, so ".../dtds/typo.dtd" becomes "typo.dtd".
			File file = new File(systemId);
			return new InputSource(ClassPathHelper.openStream(packagename, file.getName()));
	    } catch (NotFoundInClassPathException e) {
	    	return null;
	    }
	 }

}
