/*
 * Exercises ValidatingXmlParser through both entry points: a direct parseXml call, which throws,
 * and parseOnThread followed by getParseException, which hands back whatever run caught. Inputs
 * carry the shared batch.request doctype (validation on), a doctype from DocTypeHelper, or none
 * (well-formedness only). Many tests assert inside try/catch(Exception); fail and
 * assertTrue(false) throw JUnit's AssertionFailedError, an Error, so those catches do not swallow
 * them.
 */
package com.milavel.utilities.xml;

import com.milavel.aqueduct.testhelper.ExceptionPump;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

/**
 * <p>
 * Test cases for XML parsers
 * </p>
 */
public class ValidatingXmlParserTest extends TestCase
{
   public ValidatingXmlParserTest(String testName) throws Exception
   {
      super(testName);
   }
   
   public void testExceptionInInputStream()
   {
      try
      {
         // The root element is never closed, so the parse cannot succeed; the test requires the
         // pump's message to be the one reported rather than a parse error.
         StringBuffer xml = new StringBuffer();
         
         xml.append("<data.set>");
         
         for (int i = 0; i < 2000; i++)
         {
            xml.append("<data>1</data>");
         }
         
         ValidatingXmlParser parser = new ValidatingXmlParser(
            new ExceptionPump(new ByteArrayInputStream(xml.toString()
               .getBytes())), null);
         parser.parseXml();
         
         fail("expected exception");
      }
      catch (Exception e)
      {
         assertEquals("exception thrown on purpose", e.getMessage());
      }
   }
   
   public void testParserOnThreadExceptionInInputStream() throws Exception
   {
      // The document ends early after the second data element, yet the test expects
      // getParseException to return an exception carrying the pump's message.
      String xml = "<data.set><data>1</data><data>2";
      
      ValidatingXmlParser parser = new ValidatingXmlParser(
         new ExceptionPump(new ByteArrayInputStream(xml.toString()
            .getBytes())), null);
      parser.parseOnThread();
      Exception e = parser.getParseException();
      
      if (null == e)
      {
         fail("expected exception");
      }
      else
      {
         assertEquals("exception thrown on purpose", e.getMessage());
      }
   }
   
   /**
    * A string's characters reach the handler unchanged, whatever the platform's charset.
    */
   public void testParseStringWithAccentedText() throws Exception
   {
      final StringBuffer text = new StringBuffer();
      ValidatingXmlParser parser = new ValidatingXmlParser("<a>caf\u00e9</a>", null);
      // Replacing the handler after construction works because setContentHandler registers it as
      // both content and error handler on the same reader; parseXml later calls cleanUp on this
      // one in its finally block.
      parser.setContentHandler(new XmlHandler()
      {
         public void characters(char[] ch, int start, int length)
         {
            // SAX may deliver text in several chunks, so each chunk is appended rather than
            // assigned.
            text.append(ch, start, length);
         }
      });
      parser.parseXml();
      assertEquals("caf\u00e9", text.toString());
   }

   public void testParseValidXml() throws Exception
   {
      // One key.number.id.set holding five key.number.id elements fits the docType field's content
      // model, so validation passes.
      String xml = "<batch.request><key.number.id.set id = '1'><key.number.id>134k402</key.number.id><key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id>285k2</key.number.id></key.number.id.set></batch.request>";
      
      ValidatingXmlParser parser = new ValidatingXmlParser(xml, docType);
      
      try
      {
         parser.parseXml();
         assertTrue(true);
      }
      catch (Exception e)
      {
         assertTrue(e.toString(), false);
      }
   }
   
   public void testParseInvalidXml() throws Exception
   {
      // A key.number.id.set nested inside another breaks the model, which allows only
      // key.number.id children there; the document is well-formed, so only validation can reject
      // it.
      String xml = "<batch.request><key.number.id.set id = '1'><key.number.id>134k402</key.number.id><key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id.set id = '1'><key.number.id>134k402</key.number.id><key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id>285k2</key.number.id></key.number.id.set><key.number.id>285k2</key.number.id></key.number.id.set></batch.request>";
      
      ValidatingXmlParser parser = new ValidatingXmlParser(xml, docType);
      
      try
      {
         parser.parseXml();
         assertTrue(false);
      }
      catch (Exception e)
      {
         assertTrue(true);
      }
   }
   
   public void testParseMalFormedXml() throws Exception
   {
      // The first key.number.id is never closed, a well-formedness error that fails whatever the
      // DTD says.
      String xml = "<batch.request><key.number.id.set id = '1'><key.number.id>134k402<key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id>285k2</key.number.id></key.number.id.set></batch.request>";
      
      ValidatingXmlParser parser = new ValidatingXmlParser(xml, docType);
      
      try
      {
         parser.parseXml();
         assertTrue(false);
      }
      catch (Exception e)
      {
         assertTrue(true);
      }
   }
   
   public void testParseXmlFilterIncludedDocType() throws Exception
   {
      // Carries its own comment, XML declaration and DOCTYPE ahead of the root. An XML declaration
      // after a comment, or a second DOCTYPE after the prepended one, is not allowed, so success
      // depends on substituteDocType's prolog filter removing them.
      String xml = "<!-- help help --><?xml version='1.0'?><!DOCTYPE batch.request [<!ELEMENT batch.request (key.number.id.set)+><!ELEMENT key.number.id.set (key.number.id)+><!ATTLIST key.number.id.set id CDATA ''><!ELEMENT key.number.id (#PCDATA)>]><!-- help help --><batch.request><key.number.id.set id = '1'><key.number.id>134k402</key.number.id><key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id>285k2</key.number.id></key.number.id.set></batch.request>";
      
      ValidatingXmlParser parser = new ValidatingXmlParser(xml, docType);
      
      try
      {
         parser.parseXml();
         assertTrue(true);
      }
      catch (Exception e)
      {
         assertTrue(e.toString(), false);
      }
   }
   
   public void testValidateDtdFromFile() throws Exception
   {
      String xmlJunctionSet = "<junction.set><junction><speaker  delimiter=\".\" ladder=\"TITANIUM.f92d4f-1106-43f5-9099-c850effb506b39\" map.edge.marker=\"?\"/><subject  delimiter=\".\" ladder=\"TITANIUM.957c18-2e37-fb12-207e-9dc1d59136df40\" map.edge.marker=\"?\"/></junction><junction><speaker  delimiter=\".\" ladder=\"TITANIUM.633845-38b0-4dd5-7319-2aac2909010159\" map.edge.marker=\"?\"/><subject  delimiter=\".\" ladder=\"TITANIUM.b7d04f-5924-bde7-7c71-c4855537cb5e97\" map.edge.marker=\"?\"/></junction><junction><speaker  delimiter=\".\" ladder=\"TITANIUM.8ccfb6-e7e4-8b85-f088-2e46086790e5a0\" map.edge.marker=\"?\"/><subject  delimiter=\".\" ladder=\"TITANIUM.6a956d-cdf0-ffe9-81d6-838df6664fdf8b\" map.edge.marker=\"?\"/></junction></junction.set>";
      // Any external DTD this doctype names is looked up through the class-path entity resolver
      // set in the constructor.
      ValidatingXmlParser parser = new ValidatingXmlParser(xmlJunctionSet,
         DocTypeHelper.convert("junction.set.dtd"));
      parser.parseXml();
   }
   
   public void testParseOnThread()
   {
      // No doctype, so validation is off and this well-formed document must parse cleanly.
      String xml = "<key.number.id.set id = '1'><key.number.id>134k402</key.number.id><key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id>285k2</key.number.id></key.number.id.set>";
      
      try
      {
         ValidatingXmlParser parser = new ValidatingXmlParser(xml, null);
         
         parser.parseOnThread();
         
         // Joins the worker thread first, so the value read is the final one left by run; null
         // means parseXml finished without throwing.
         Exception sax = parser.getParseException();
         
         if (null != sax)
         {
            throw sax;
         }
         
         assertTrue(true);
      }
      catch (Exception e)
      {
         assertTrue(e.toString(), false);
      }
   }
   
   public void testParseOnThreadException()
   {
      // The root key.number.id.set is never closed, so the failure happens on the worker thread
      // and surfaces only through getParseException.
      String xml = "<key.number.id.set id = '1'><key.number.id>134k402</key.number.id><key.number.id>211k12</key.number.id><key.number.id>211k18</key.number.id><key.number.id>211k19</key.number.id><key.number.id>285k2</key.number.id>";
      
      try
      {
         ValidatingXmlParser parser = new ValidatingXmlParser(xml, null);
         
         parser.parseOnThread();
         
         Exception sax = parser.getParseException();
         
         if (null != sax)
         {
            throw sax;
         }
         
         fail("expected an exception");
      }
      catch (Exception e)
      {
         assertTrue(true);
      }
   }
   
   /**
    * Internal-subset DTD for the batch.request tests: a batch.request holds one or more
    * key.number.id.set, each with an optional id attribute defaulting to empty and one or more
    * text-only key.number.id children.
    */
   private String docType = "<!DOCTYPE batch.request [<!ELEMENT batch.request (key.number.id.set)+><!ELEMENT key.number.id.set (key.number.id)+><!ATTLIST key.number.id.set id CDATA ''><!ELEMENT key.number.id (#PCDATA)>]>";
}
