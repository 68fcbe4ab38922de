/*
 * Unit tests for XsltPump, an InputStream that yields the result of applying an XSLT stylesheet to
 * another input stream. Most tests load input documents, stylesheets and expected output from the
 * class path, read the pump to a string with StreamHelper and compare it with a stored result,
 * either exactly or through XmlHelper's XML-equivalence check. Other tests cover an IOException
 * raised by the source stream reaching the reader, an empty result set giving empty output, and
 * output appearing while input is still being written through a FatPipe.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.testhelper.ExceptionPump;
import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class XsltPumpTest extends TestCase
{
   /**
    * JUnit 3 style constructor that passes the test method name to TestCase.
    */
   public XsltPumpTest(String name) {super(name);}
   
   public void testExceptionThrown()
      throws Exception
   {
      // Builds a run of 2000 data elements in memory to serve as the source that ExceptionPump
      // wraps.
      StringBuffer xml = new StringBuffer();
      xml.append("<junction.set><data.set>");
      for(int index = 0; index < 2000; ++index)
         xml.append("<data>1</data>");
      InputStream in = new ByteArrayInputStream(xml.toString().getBytes());
      
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionsetremove.xsl");
      
      InputStream transform = 
         new XsltPump(new ExceptionPump(in), styleSheetStream);      
      try
      {
         StreamHelper.toString(transform);
         // Reading the pump to the end must not finish normally; reaching this line fails the
         // test.
         fail();
      }
      catch(IOException ioe)
      {
         // The IOException from the wrapped ExceptionPump must reach the caller with its own
         // message.
         assertEquals("exception thrown on purpose",ioe.getMessage());
      }
   }
   
   public void testConvertStream() throws Exception
   {

      InputStream inputStream = ClassPathHelper.openStream("junctionSet.xml");
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionsetremove.xsl");
      
      XsltPump transform = 
         new XsltPump(inputStream, styleSheetStream);
      assertEquals(
         StreamHelper.toString(
            ClassPathHelper.openStream("expectedConvertJunctionSetOutput.txt")), 
         StreamHelper.toString(transform));
      // Closes the pump once its output has been fully read and compared.
      transform.close();
   }
   
   public void testConvertStreamReset() throws Exception
   {
      InputStream inputStream = ClassPathHelper.openStream("junctionSet.xml");
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionsetremove.xsl");
      
      XsltPump transform = 
         new XsltPump(inputStream, styleSheetStream);
      assertEquals(
         StreamHelper.toString(
            ClassPathHelper.openStream("expectedConvertJunctionSetOutput.txt")), 
         StreamHelper.toString(transform));
     
      // Opens fresh streams because the first pair was consumed by the first pump; only the
      // stylesheet differs this time.
      inputStream = ClassPathHelper.openStream("junctionSet.xml");
      styleSheetStream = 
         ClassPathHelper.openStream("xsl","TestExamplejunctionsetremove.xsl");
      // The first pump is closed before the variable is pointed at the second one.
      transform.close();
      transform = new XsltPump(inputStream, styleSheetStream);
      // The same "\n" prefix is added to both sides, so it does not change whether they are equal.
      assertEquals(
         "\n" +
            StreamHelper.toString(
               ClassPathHelper.openStream(
                  "expectedConvertJunctionSetOutput2.txt")), 
         "\n" +
            StreamHelper.toString(transform));
      transform.close();
   }

   public void testConvertStreamStatic() throws Exception
   {
      InputStream inputStream = ClassPathHelper.openStream("junctionSet.xml");
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionsetremove.xsl");

      // Same check as testConvertStream, with the pump held only through its InputStream type.
      InputStream transform = 
         new XsltPump(inputStream, styleSheetStream);      
      assertEquals(
         StreamHelper.toString(
            ClassPathHelper.openStream("expectedConvertJunctionSetOutput.txt")), 
         StreamHelper.toString(transform));
      transform.close();
   }
     
   public void testRemoveJunctionResultSetStreamStatic() throws Exception
   {
      InputStream inputStream = ClassPathHelper.openStream("junctionResultSet.xml");
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionresultsetremove.xsl");

      InputStream transform = 
         new XsltPump(inputStream, styleSheetStream);      
      // Both sides are wrapped in the same root element, so each forms a single-rooted document
      // for the XML-equivalence comparison whatever the transform emits at top level.
      String expected = "<root>" +
         StreamHelper.toString(
            ClassPathHelper.openStream(
               "expectedConvertJunctionResultSetOutput.txt")) +
           "</root>";
      String actual =  
         "<root>" +
            StreamHelper.toString(transform) + "</root>";
      transform.close();
      boolean compare = XmlHelper.equivalent(expected,actual);
      // On a mismatch, XmlHelper.getComparison() supplies the failure message.
      assertTrue(XmlHelper.getComparison(),compare);
   }
   
   public void testRemoveNeighborhoodResultSetStreamStatic() throws Exception
   {
      InputStream inputStream = ClassPathHelper.openStream("neighborhoodResultSet.xml");
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","neighborhoodresultsetremove.xsl");

      InputStream transform = 
         new XsltPump(inputStream, styleSheetStream);      
      String expected = "<root>" +
         StreamHelper.toString(
            ClassPathHelper.openStream(
               "expectedConvertNeighborhoodResultSetOutput.txt")) +
           "</root>";
      String actual =  
         "<root>" +
            StreamHelper.toString(transform) + "</root>";
      // Closed before comparing; the output has already been read into the string.
      transform.close();
      boolean compare = XmlHelper.equivalent(expected,actual);
      assertTrue(XmlHelper.getComparison(),compare);
   }
   
   public void testEmptyJunctionResultSetStream() throws Exception
   {
      String input = "<junction.result.set/>";
      InputStream inputStream = new ByteArrayInputStream(input.getBytes());
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionresultsetremove.xsl");
            
      InputStream transform = 
         new XsltPump(inputStream, styleSheetStream);     
      String expected = "";
      String actual =  
         StreamHelper.toString(transform);
      transform.close();
      // An empty junction.result.set element must transform to exactly the empty string.
      assertTrue(expected.equals(actual));
   }
   
   /**
    * JUnit 3 only runs methods whose names start with "test", so the runner does not pick up this
    * method.
    */
   public void xtestBadXml() throws Exception
   {
      String input = "<junction.result.set><malformed.xml>some data</junction.result.set>";
      InputStream inputStream = new ByteArrayInputStream(input.getBytes());
      InputStream styleSheetStream = 
         ClassPathHelper.openStream("xsl","junctionresultsetremove.xsl");
            
      InputStream transform = 
         new XsltPump(inputStream, styleSheetStream);     
      try
      {
         String actual =  
            StreamHelper.toString(transform);
         System.out.println(actual);
         fail("expected an exception when passing in malformed xml");
      }
      catch (Exception e)
      {
         assertTrue(true);
      }
      transform.close();
   }
   
   public void testStreaming() throws Exception
   {
      // A FatPipe connects the writer below to the pump, so input can be supplied while the pump
      // is already reading it.
      FatPipe pipe = new FatPipe(this.getClass().getName());
      OutputStream out = pipe.getOutputStream();
      InputStream in = pipe.getInputStream();
      
      XsltPump pump = 
         new XsltPump(in,new ByteArrayInputStream(xsl.getBytes()));
      
      // The root start tag is written alone and its closing tag is held back until after the loop,
      // so the document stays open the whole time the pump is polled.
      out.write("<scheme.nyofficial series=\"2\" location.id=\"1\" occupant.id=\"a\" new.context=\"yes\" map.edge.marker=\"?\" delimiter.for.address=\":\">".getBytes());
      int index = 0;
      // keep feeding input until the pump produces output before the document is closed
      for(index = 0; index < 500000; ++index)
      {
         // Each pass writes one head element with a nested head, both matched by the head template
         // in the stylesheet below.
         out.write(
            "   <head location.id=\"A2\" occupant.id=\"a\" new.context=\"yes\">".getBytes());
         out.write("      <search.id location.id=\"x\">AB12</search.id>".getBytes());
         out.write("      <headtext>Animals</headtext>".getBytes());
         out.write(
            "      <head location.id=\"A3\" occupant.id=\"a\" new.context=\"yes\">".getBytes());
         out.write("         <search.id location.id=\"y\">AC13</search.id>".getBytes());
         out.write("         <headtext>Cats and Dogs</headtext>".getBytes());
         out.write("      </head>".getBytes());
         out.write("   </head>".getBytes());
         // The loop stops as soon as the pump reports readable output, or after 500000 passes.
         if(pump.available() > 0) break;
      }
      
      // Sampled before the closing root tag is written, so a true value shows output was produced
      // from a document that was still unfinished.
      boolean dataAvailable = pump.available() > 0;
      out.write("</scheme.nyofficial>".getBytes());
      out.close();
      // The pipe's output side is closed first, ending the input, and then the pump is closed.
      pump.close();
      assertTrue("no data available in pump",dataAvailable);
   }
   
   /**
    * Maps the scheme.nyofficial root to a scheme element and each head to a scheme.line carrying
    * the head's location.id as UUID, its search.id child as an attribute and its headtext as text;
    * apply-templates then handles nested heads, while the empty catch-all template drops other
    * elements so their text is not copied again.
    */
   private String xsl = 
      "<?xml version='1.0'?>"
   +"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" 
   +"   <xsl:output omit-xml-declaration=\"yes\"/>"
   +"   <xsl:strip-space elements=\"*\"/>"
   +"   <xsl:template match=\"scheme.nyofficial\">"
   +"       <scheme name=\"nyofficial.scheme\">"
   +"           <xsl:apply-templates/>"
   +"       </scheme>"
   +"   </xsl:template>"
   +"   <xsl:template match=\"head\">"
   +"       <scheme.line>"
   +"           <xsl:attribute name=\"UUID\">"
   +"               <xsl:value-of select=\"@location.id\"/>"
   +"           </xsl:attribute>"
   +"           <xsl:attribute name=\"search.id\">"
   +"               <xsl:value-of select=\"search.id\"/>"
   +"           </xsl:attribute>"
   +"           <xsl:value-of select=\"headtext\"/>"
   +"           <xsl:apply-templates/>"
   +"       </scheme.line>"
   +"   </xsl:template>"
   +"   <xsl:template match=\"*\">"
   +"   </xsl:template>"
   +"</xsl:stylesheet>";
}
