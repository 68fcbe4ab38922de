package com.milavel.utilities.xml;

import com.milavel.utilities.ClassPathHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * DocTypeHelper.java
 * <p>
 * Converts a DTD name to a doctype so the xml either has an external dtd
 * and or internal dtd (read from the classpath) defined.
 * </p>
 *
 */
public class DocTypeHelper
{

	/**
	 * Given a DTD and a root element name, this method produces a DocType.
	 * <p>
	 * <h2>Note:</h2>
	 * This version does not read the dtd file to determine the 
	 * root element.  This is useful when the rootelement for the
	 * given dtd is different from the dtd name/base. This can happen 
	 * when referencing is done on two external DTD's (one of which
	 * is an entity wrapper).
	 * </p>
	 * @param dtd the name of the dtd to determine the doctype for.
     * @param rootElement the name of the root element to use for this dtd.
	 * @return the DocType for the given dtd file.
	 * @throws IOException declared but not thrown.
	 */
	public static String convertUsingRootElement(String dtd, String rootElement) throws IOException
	{
        // strip the .dtd extension from the dtd that's passed in
        int pos = dtd.indexOf(".dtd");
        // indexOf finds the first ".dtd" anywhere in the name, and ".dtd" is always appended
        // again. For example, "test.dtd" gives <!DOCTYPE test SYSTEM "test.dtd">.
        if ( pos > -1 )
        {
            dtd = dtd.substring(0,pos);
        }
		// construct the docType to wrap the dtd
		StringBuffer docType = new StringBuffer();
		docType.append("<!DOCTYPE ");
		// rootElement is inserted as given, with no escaping or checks.
		docType.append(rootElement);
		docType.append(" SYSTEM \"");
		docType.append(dtd);
		docType.append(".dtd");
		docType.append("\">");
    
        return docType.toString();
	}
    
	/**
	 * Given a DTD, this method produces the related DocType, using the dtd
	 * base name as the root element name.
	 * @param dtd The name of the DTD file.
	 * @return the DocType for the given dtd file.
	 * @throws IOException declared but not thrown.
	 */
	public static String convert(String dtd) throws IOException
	{		
        // extract the root element name from the dtd that's passed in
        int pos = dtd.indexOf(".dtd");
        if ( pos > -1 )
        {
            dtd = dtd.substring(0,pos);
        }
        // The root element name is the stripped DTD name. For example, "dir/test.dtd" gives the
        // root name "dir/test".
        String rootElementName = dtd;
        
		// construct the docType to wrap the dtd
		StringBuffer docType = new StringBuffer();
		docType.append("<!DOCTYPE ");
		docType.append(rootElementName);
		docType.append(" SYSTEM \"");
		docType.append(dtd);
		docType.append(".dtd");
		docType.append("\">");
    
        return docType.toString();
	}
    
	/**
	 * Given a DTD, this method reads the base dtd and produces its related DocType,
	 * referencing the dtd fragment as an external entity.
	 * @param baseDtd The name of the DTD file to locate in the classpath/data.
	 * @param dtdFragment The name of the DTD fragment to reference.
	 * @return the DocType for the given base dtd file, including the specified DTD fragment.
	 * @throws Exception if reading the base DTD file from the classpath/data
	 *     fails.
	 */
	public static String convert(String baseDtd, String dtdFragment) throws Exception
	{
        // extract the root element name from the base dtd that's passed in
        int pos = baseDtd.indexOf(".dtd");
        if ( pos > -1 )
        {
            baseDtd = baseDtd.substring(0,pos);
        }

		// construct the docType to wrap the dtd
		StringBuffer docType = new StringBuffer();
		docType.append("<!DOCTYPE ");
		docType.append(baseDtd);
		docType.append(" [");
		// The fragment is declared as parameter entity addin and expanded before the base DTD
		// text, so its declarations come first.
		docType.append("<!ENTITY % addin SYSTEM \"");
		// dtdFragment is used exactly as passed. Unlike the base name, its extension is not
		// stripped.
		docType.append(dtdFragment);
		docType.append("\">%addin; ");
		
		// read the base dtd and add its contents
		StringBuffer dtd = new StringBuffer();
		int bytesRead = 0;
        byte[] buffer = new byte[1024];
		// Looks up the base DTD through ClassPathHelper under "dtd", using the stripped name plus
		// ".dtd".
		InputStream input = ClassPathHelper.openStream("dtd", baseDtd+".dtd");
        // Loops until read returns -1. A 0-byte read appends nothing.
        while ( (bytesRead = input.read(buffer, 0, buffer.length)) >= 0 )
        {
            // Each chunk is decoded with the platform default charset.
            dtd.append(new String(buffer, 0, bytesRead));
        }

        input.close();
        
		// add the contents of the base dtd to the doc type
		docType.append(dtd.toString());
		
		// close the doc type out
		docType.append("]>");

        return docType.toString();
	}
}
