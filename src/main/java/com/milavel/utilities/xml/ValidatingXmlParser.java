package com.milavel.utilities.xml;

import com.milavel.aqueduct.pipedream.AqueductInputStream;
import com.milavel.exception.HotPotato;
import com.milavel.exception.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>
 * Simple implmentation of SAX parser
 * </p>
 * <p>
 * Uses the XML reader named by DEFAULT_PARSER and resolves DTDs from the
 * class path. Validation is switched on when a doctype is supplied.
 * </p>
 */
public class ValidatingXmlParser implements Runnable
{
   /**
    * Constructs the parser from a string representation. This sets up and
    * configures the SAX parser but does not parse the input.
    * 
    * @param xml
    *           the input.
    * @param doctypeTag
    *           the doctype declaration, if any, to place in front of the
    *           input for validation. May be null.
    */
   public ValidatingXmlParser(String xml, String doctypeTag)
      throws IOException
   {
      // The string becomes UTF-8 bytes, the encoding the parser reads when no other is declared,
      // before being handed to the stream constructor. A null string throws NullPointerException
      // here.
      this(new ByteArrayInputStream(xml.getBytes("UTF-8")), doctypeTag);
   }
   
   /**
    * Constructs the parser from a input stream. This sets up and configures
    * the SAX parser but does not parse the input.
    * 
    * @param xml
    *           the input.
    * @param doctypeTag
    *           the doctype declaration, if any. May be null.
    * @throws IOException
    */
   public ValidatingXmlParser(InputStream xml, String doctypeTag)
      throws IOException
   {
      // The caller's stream is kept as given, because inputStreamXml is wrapped later. The
      // upstream-error checks in parseXml need the original stream's type.
      originalInputStream = xml;
      
      try
      {
         // Get instance of the SAXParser
         parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER);
      }
      catch (org.xml.sax.SAXException e)
      {
         // HotPotato is used as an IOException in parseXml, so a failure to create the reader
         // reaches callers through the declared IOException.
         throw new HotPotato(e);
      }
      
      // The default handler must be set before any parse, because parseXml casts the content
      // handler to XmlHandler in its finally block.
      setContentHandler(new XmlHandler());
      
      parser.setEntityResolver(new ClassPathEntityResolver("dtd"));
      
      // A null doctype and a blank doctype both turn validation off. Whatever text was passed is
      // still put in front of the document.
      if (null == doctypeTag)
      {
         doctypeTag = "";
      }
      
      if (doctypeTag.trim().equals(""))
      {
         hasDtd = false;
      }
      else
      {
         hasDtd = true;
      }
      
      // The doctype is only joined to the document when parseXml runs, not here.
      setInputStream(xml, new ByteArrayInputStream(doctypeTag.getBytes()));
   }
   
   /**
    * Register a content handler.
    * 
    * @param handler
    */
   public void setContentHandler(XmlHandler handler)
   {
      // The same handler receives both errors and content, so validation errors reach it too. It
      // must be an XmlHandler because parseXml casts it back.
      parser.setErrorHandler(handler);
      parser.setContentHandler(handler);
   }
   
   public Thread getThread()
   {
      return thread;
   }
   
   /**
    * Blocks waiting for the parser to complete then returns any exception
    * encountered in parsing. Only meaningfull with parseOnThread.
    * 
    * @return any exception encountered, null if none.
    * @throws InterruptedException
    */
   public SAXException getParseException()
      throws InterruptedException
   {
      // The thread is null unless parseOnThread was called. parseException is only set by run(),
      // so after a direct parseXml call this returns null.
      Thread thread = getThread();
      
      if (null != thread)
      {
         // allow the parser to run until it has completed.
         thread.join();
      }
      
      return parseException;
   }
   
   /**
    * Places the parser on an independant thread. Use in conjunction with
    * getParseException().
    */
   public void parseOnThread()
   {
      thread = new Thread(this);
      thread.start();
   }
   
   public void run()
   {
      try
      {
         parseXml();
      }
      catch (Exception e)
      {
         // parseXml already turns every other Throwable into an IOException, so catching Exception
         // here captures any failure. Nothing escapes the thread; the result is read through
         // getParseException.
         parseException = new SAXException(e);
      }
   }
   
   /**
    * Parses the configured input.
    * 
    * @return true if it parses successfully.
    * @throws IOException
    */
   public boolean parseXml()
      throws org.xml.sax.SAXException, IOException
   {
      // The feature is set on every parse and must be set before parse() is called.
      parser.setFeature("http://xml.org/sax/features/validation", hasDtd);
      
      substituteDocType();
      
      // When the caller's stream is an AqueductInputStream that reports its own IOException, that
      // exception is thrown instead of the parser's. The handler's cleanUp runs on success and on
      // failure alike.
      try
      {
         parser.parse(new InputSource(inputStreamXml));
      }
      catch (IOException e)
      {
         IOException e1 = e;
         
         if (originalInputStream instanceof AqueductInputStream)
         {
            IOException upstreamException = ((AqueductInputStream)originalInputStream)
               .getException();
            
            if (null != upstreamException)
            {
               e1 = upstreamException;
            }
         }
         
         throw e1;
      }
      catch (org.xml.sax.SAXException e)
      {
         // an upstream failure takes precedence over the parse error
         if (originalInputStream instanceof AqueductInputStream)
         {
            IOException upstreamException = ((AqueductInputStream)originalInputStream)
               .getException();
            
            if (null != upstreamException)
            {
               throw upstreamException;
            }
         }
         
         throw e;
      }
      catch (Throwable t)
      {
         // RuntimeExceptions and Errors leave this method as a HotPotato, an IOException.
         IOException e = new HotPotato(t);
         
         if (originalInputStream instanceof AqueductInputStream)
         {
            IOException upstreamException = ((AqueductInputStream)originalInputStream)
               .getException();
            
            if (null != upstreamException)
            {
               e = upstreamException;
            }
         }
         
         throw e;
      }
      finally
      {
         ((XmlHandler)parser.getContentHandler()).cleanUp();
      }
      
      // Failures are only ever reported as exceptions, so this method never returns false.
      return true;
   }
   
   /**
    * Stores the input streams to be parsed.
    * 
    * @param xml
    *           the xml document portion.
    * @param docType
    *           the doctype.
    */
   private void setInputStream(InputStream xml, InputStream docType)
   {
      inputStreamXml = xml;
      this.docType = docType;
   }
   
   /* <p>
    * Inserts (simulates) the doctype into the input stream.
    * </p> */
   private void substituteDocType()
   {
      // strip out any of the old doctypes before we add the new one.
      InputStream is = new XmlPrologDeclarationFilterInputStream(
         inputStreamXml);
      
      // Add the doctype.
      inputStreamXml = new SequenceInputStream(docType, is);
   }
   
   /**
    * This field is public and not final. Changing it affects only parsers constructed afterwards.
    */
   public static String DEFAULT_PARSER = "org.apache.xerces.parsers.SAXParser";
   private XMLReader parser = null;
   private SAXException parseException = null;
   private Thread thread = null;
   private InputStream inputStreamXml;
   private InputStream docType;
   private InputStream originalInputStream = null;
   private boolean hasDtd;
}
