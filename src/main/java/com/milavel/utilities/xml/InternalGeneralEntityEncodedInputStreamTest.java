package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

/**
 * Tests for <code>com.milavel.utilities.xml.InternalGeneralEntityEncodedInputStream</code>
 */
public class InternalGeneralEntityEncodedInputStreamTest extends TestCase
{
     //---------------------------------------------------------------- Constructors
   
     public InternalGeneralEntityEncodedInputStreamTest(String testName) {
         super(testName);
     }
     
     //---------------------------------------------------------------- Test Cases
     
     /**
      * Determines whether the encoding mechanism works correctly.
      */
     public void testEncoding() throws Exception {
    	 // Covers all five predefined entities, &quots; which fills the five-byte peek without a
    	 // ';', and an unknown entity. The trailing &ext has its peek cut off by end of stream.
    	 String input =
         "<element>apples &amp; &lt; &gt; &apos; &quot; &quots; &external; oranges cost $12.00.</element>" +
         "&ext";
       String expected =
         "<element>apples &encodedamp; &encodedlt; &encodedgt; &encodedapos; &encodedquot; &quots; &external; oranges cost $12.00.</element>" +
         "&ext";
       ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
       InternalGeneralEntityEncodedInputStream response = new InternalGeneralEntityEncodedInputStream(in);
       assertEquals(expected, StreamHelper.toString(response));
     }
     
     /**
      * Determines whether the encoding mechanism works correctly with
      * a byte by byte read.
      */
     public void testByteByByte() throws Exception {
    	 // Same data read one byte per call, so the result must not depend on the caller's buffer
    	 // size.
    	 String input =
    		 "<element>apples &amp; &lt; &gt; &apos; &quot; &quots; &external; oranges cost $12.00.</element>" +
    		 "&ext";
       String expected =
    		 "<element>apples &encodedamp; &encodedlt; &encodedgt; &encodedapos; &encodedquot; &quots; &external; oranges cost $12.00.</element>" +
    		 "&ext";
       ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes());
       InternalGeneralEntityEncodedInputStream response = new InternalGeneralEntityEncodedInputStream(in);
       StringBuffer buffer = new StringBuffer();
       int byteRead = 0;
       while (-1 != (byteRead = response.read())) {
      	 // Casting each byte to char is exact only because the data is ASCII.
      	 buffer.append((char)byteRead);
       }
       assertEquals(expected, buffer.toString());
     }

     /**
      * Every byte value passes through, a 0xFF byte and a zero byte after '&' among them.
      */
     public void testEveryByteValue() throws Exception {
       byte[] input = {'a', (byte)0xFF, 'b', '&', 0, 'c'};
       InternalGeneralEntityEncodedInputStream response = new InternalGeneralEntityEncodedInputStream(new ByteArrayInputStream(input));
       assertEquals(new String(input), StreamHelper.toString(response));
     }
}
