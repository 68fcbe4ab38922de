package com.milavel.aqueduct;

import com.milavel.aqueduct.lifejacket.LifeJacket;
import com.milavel.aqueduct.lifejacket.Md5;
import com.milavel.aqueduct.lifejacket.Snowflake;
import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.ExceptionWriter;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.xml.EntityDecodedInputStream;
import com.milavel.utilities.xml.EntityEncodedInputStream;
import com.milavel.utilities.xml.XsltPump;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*

 This class is used to serve XML to clients. In the terminology of the
 library it is a sink pump. All sink pumps are explected to extend
 this class.

*/

public abstract class Fountain extends HttpServlet {

  public static final String LIFE_JACKET_HEADER_NAME = "life-jacket";
  public static final String STATUS_LINE_HEADER_NAME = "Status";

  public static final String XSLT_FILTER_HEADER_NAME = "xslt-filter";

  public static final String XSLT_FILTER_URL_HEADER_NAME = "xslt-filter-url";

  public static final String XSLT_FILTER_CLASSPATH_PACKAGE_HEADER_NAME =
                               "xslt-filter-classpath-package";

  public static final String XSLT_FILTER_CLASSPATH_FILE_HEADER_NAME =
                               "xslt-filter-classpath-file";

  public static final String TRANSFER_ENCODING_HEADER_NAME = "transfer-encoding";
  public static final String CHUNKED_ENCODING_TYPE = "chunked";

  public static final String FULL_DUPLEX = "full-duplex";

  /**
     This method will be called by the pump flow to connect two pumps.
     Sinks will generally be placed at the end of the flow to which
     data will be pushed to begin processing.
  */
  public abstract InputStream action( InputStream in ) throws Exception;

  /**
     This method will foward the incoming request through your derived
     classes "action()" method.
  */
  public void doPost( HttpServletRequest request,
                      HttpServletResponse response )
                      throws IOException, ServletException {

    InputStream result = null;
    LifeJacket lifeJacket = null;
    String lifejacket_uuid = null;
    OutputStream out = null;
    InputStream in = null;
    CloseAwareInputStream waitForInputStreamClose = null;

    String chunkedEncodingSystemProperty =
      System.getProperty( "aqueduct.chunked.encoding" );
    if( null == chunkedEncodingSystemProperty ) chunkedEncodingSystemProperty = "off";

    try {

      //create the unique id for for the entire transaction
      try {

        lifejacket_uuid = Snowflake.generateId();

      } catch( Exception e ) {

        //fall back to a digest of the current time
        Date currentDateTime = new Date( System.currentTimeMillis() );
        SimpleDateFormat dateFormatter = new SimpleDateFormat( "MMMM dd, yyyy HH:mm:ss.SSS" );
        lifejacket_uuid = Md5.getDigest( dateFormatter.format( currentDateTime ) );

        //set the header so the error can still be looked up by the client
        response.setHeader( LIFE_JACKET_HEADER_NAME, lifejacket_uuid );
        throw new HotPotato( "Could not generate uuid with snowflake.", e );
      }

      response.setHeader( LIFE_JACKET_HEADER_NAME, lifejacket_uuid );

      if( allowCompressedResponse() ) {
        response.setContentType( request.getContentType() );
      } else {
        response.setContentType( "txt/xml" );
      }

      in = new NoCloseInputStream( request.getInputStream() );
      in = new SocketExceptionAwareInputStream( in );

      out = new NoCloseOutputStream( response.getOutputStream() );

      /*
         Wrap the incoming stream so we can wait for the client to have
         finished sending us data before closing the connection.
      */
      if( null == request.getHeader( FULL_DUPLEX ) ) {
        waitForInputStreamClose = new CloseAwareInputStream( in );
        in = waitForInputStreamClose;
      }

      //support the chunked encoding protocol for http 1.1 clients.
      if( "on".equals( chunkedEncodingSystemProperty ) ) {
        response.setHeader( TRANSFER_ENCODING_HEADER_NAME, CHUNKED_ENCODING_TYPE );
        out = new ChunkedOutputStream( out );
        String encodingType = request.getHeader( TRANSFER_ENCODING_HEADER_NAME );
        if( CHUNKED_ENCODING_TYPE.equals( encodingType ) ) {
          in = new ChunkedInputStream( in );
        }
      }

      //an HTTP/1.0 client can't take a chunked response: the response ends when the connection closes
      if( "HTTP/1.0".equals( request.getProtocol() ) ) response.setHeader( "Connection", "close" );

      //flush the response headers before processing
      out.flush();

      //the compression type is taken from the content type header
      String contentType = request.getContentType();

      if( contentType.startsWith( "jet" ) ) {
        in = new CompressedBlockInputStream( in );
        if( this.allowCompressedResponse() ) {
          out = new CompressedBlockOutputStream( out, 32768 );
        }
      } else if( contentType.startsWith( "gzip" ) ) {
        in = new GZIPInputStream( in );
        if( this.allowCompressedResponse() ) {
          out = new GZIPOutputStream( out );
        }
      }

      /*
         If there is a filter document then add that on to the output to
         create an input stream that can be streamed for xml filtering.
      */
      InputStream xsltInputStream = null;

      String xslt = request.getHeader( XSLT_FILTER_HEADER_NAME );

      if( null != xslt ) {

        //strip off the leading quotes and ending quotes
        xslt = xslt.substring(1, xslt.length() - 1);
        xsltInputStream = new ByteArrayInputStream( xslt.getBytes() );

      } else {

        xslt = request.getHeader( XSLT_FILTER_URL_HEADER_NAME );

        if( null != xslt ) {

          //remove leading and ending quotes
          xslt = xslt.substring( 1, xslt.length() - 1 );
          URL url = new URL( xslt );

          //the filter is only fetched from this server: an address of this machine, on the port the request came in on
          InetAddress host = InetAddress.getByName( url.getHost() );
          if( ( !host.isLoopbackAddress() && null == NetworkInterface.getByInetAddress( host ) )
              || ( -1 == url.getPort() ? url.getDefaultPort() : url.getPort() ) != request.getLocalPort() ) {
            throw new IOException( "The xslt filter url is not on this server: " + xslt );
          }
          xsltInputStream = url.openStream();

        } else {

          //add support for xslt documents that have been bundled into a jar.
          String packageName = request.getHeader( XSLT_FILTER_CLASSPATH_PACKAGE_HEADER_NAME );
          String fileName = request.getHeader( XSLT_FILTER_CLASSPATH_FILE_HEADER_NAME );

          if( ( null != packageName ) && ( null != fileName ) ) {
            xsltInputStream = ClassPathHelper.openStream( packageName, fileName );
          }
        }
      }

      if( null != xsltInputStream ) {

        //this input stream will be filtered through the transform document
        //the first object gets the wrapped input stream and an xslt document input stream.
        result = new EntityDecodedInputStream( new XsltPump( new EntityEncodedInputStream( action( in ) ), xsltInputStream ) );

      } else {

        result = action( in );
      }

      //wait until the client's input stream has been closed before writing the result
      if( null != waitForInputStreamClose ) {

        while( !waitForInputStreamClose.isClosed() ) {
          Thread.sleep( 10 );
        }
      }

      byte[] buffer = new byte[ getBufferSize() ];
      int bytesRead;

      while( ( bytesRead = result.read( buffer ) ) != -1 ) {
        out.write( buffer, 0, bytesRead );
        out.flush();
      }

      //read the request to its end: a gzip stream stops at its trailer, and a body left unread makes
      //the container drop the connection while the client still writes its last chunk
      InputStream requestBody = request.getInputStream();
      while( requestBody.read( buffer ) != -1 );

    } catch( Exception e ) {

      Reservoir lifeJacketReservoir = null;
      long currentTime = System.currentTimeMillis();
      String uri = request.getRequestURL().toString();

      lifeJacket = new LifeJacket( lifejacket_uuid,
                                   new ExceptionWriter().getXml( e, uri, new Date( currentTime ) ),
                                   new java.sql.Date( currentTime ) );

      try {

        lifeJacketReservoir = ( Reservoir )WaterWorks.lookup( "LIFEJACKET_RESERVOIR" );
        lifeJacketReservoir.insert( lifeJacket );
        lifeJacketReservoir.close();

      } catch( DuplicateEntryException de ) {

        lifeJacketReservoir.close();
        throw new IOException( "insert failed, duplicate lifejacket, lifeJacket is: " + lifeJacket.toString() );

      } catch( Exception ee ) {

        try {

          lifeJacketReservoir.close();

        } catch( Exception eee ) {

        }

        File tempFile = File.createTempFile( "temp", ".xml" );
        String tempDir = tempFile.getParent();
        tempFile.delete();

        //create a hot potato with the current insert exception
        //and the origin exception. we want to see both in the xml error
        Exception newException = new HotPotato( ee, e );

        //create a new life jacket with the hot potato error xml
        lifeJacket = new LifeJacket( lifejacket_uuid,
                                     new ExceptionWriter().getXml( newException, uri, new Date( currentTime ) ),
                                     new Date( currentTime ) );

        File lifeJacketFile = new File( tempDir + File.separator + lifejacket_uuid + ".xml" );

        FileOutputStream fos = new FileOutputStream( lifeJacketFile );
        fos.write( lifeJacket.getMessage().getBytes() );
        fos.close();
      }

    } finally {

      try {
        result.close();
      } catch( Exception e ) {

      }

      try {
        out.close();
      } catch( Exception e ) {}
    }
  }

  /**
     The GET method has been implemented to render some pertinent
     information about the service in an HTML form.
  */
  public void doGet( HttpServletRequest request, HttpServletResponse response )
                     throws ServletException, IOException {

    response.setContentType( "text/html" );
    StreamWriter writer = new StreamWriter( response.getOutputStream() );

    writer.write( "<html>".getBytes() );
      writer.write( "<title>".getBytes() );
      writer.write( getClass().getName().getBytes() );
      writer.write( "</title>".getBytes() );
      writer.write( "<body>".getBytes() );
        writer.write( "<span class=basic>".getBytes() );
          writer.write( "<h2 class=headertext>".getBytes() );
          writer.write( getClass().getName().getBytes() );
          writer.write( "</h2>".getBytes() );

        //exceptions are handled locally so the rest of the page is still rendered
        try {
          writer.write( renderDtd( getInputDtd(), "Input Type" ).getBytes() );
        } catch( MalformedURLException mue ) { mue.printStackTrace(); };

        try {
          writer.write( renderDtd( getOutputDtd(), "Output Type" ).getBytes() );
        } catch( MalformedURLException mue ) { mue.printStackTrace(); };

        writer.write( "<p><u>Description</u><br>".getBytes() );
        writer.write( String.valueOf( getDescription() ).getBytes() );
        writer.write( "</p>".getBytes() );

        writer.write( "<p><u>General Usage Notes</u><br>".getBytes() );
        writer.write( "Client requests are sent to a service using the HTTP POST protocol.".getBytes() );
        writer.write( " The request URL consists of the base server URL followed".getBytes() );
        writer.write( " by the service name.".getBytes() );
        writer.write( " The data posted to the server is XML conforming to the".getBytes() );
        writer.write( " input type DTD. The server returns an XML result stream".getBytes() );
        writer.write( " to the client conforming to the output type DTD.</p>".getBytes() );
        writer.write( "<p>The XML result stream can be filtered by sending".getBytes() );
        writer.write( " an XSLT document or reference along with the request.".getBytes() );
        writer.write( " This filter is sent in the HTTP headers <strong>xslt-filter</strong>".getBytes() );
        writer.write( " or <strong>xslt-filter-url</strong>. Note that for a document".getBytes() );
        writer.write( " to be sent, it must have all carriage-returns and line-feeds removed.</p>".getBytes() );
        writer.write( "<p>The request and response XML can be compressed for the efficient transfer".getBytes() );
        writer.write( " across the network. This is accomplished by using the GZIP algorithm and setting".getBytes() );
        writer.write( " the HTTP request header: content-type to gzip/xml. When this is done the reaponse will".getBytes() );
        writer.write( " automatically be compressed.</p>".getBytes() );
        writer.write( "<p>An error may occur at any time during the result stream.".getBytes() );
        writer.write( " In this case the result stream will contain incomplete or malformed XML.".getBytes() );
        writer.write( " To enable the retrieval of error information every response".getBytes() );
        writer.write( " includes a HTTP header named <strong>life-jacket</strong>.".getBytes() );
        writer.write( " This life-jacket can be used in a subsequent HTTP POST to ".getBytes() );
        writer.write( "<a href=\"com.milavel.aqueduct.GetError".getBytes() );
        writer.write( "\">com.milavel.aqueduct.GetError</a>".getBytes() );
        writer.write( " service to retrieve the error information. The format of the posted xml must be".getBytes() );
        writer.write( " &lt;life.jacket&gt;<strong>HTTP Response Header: life-jacket</strong>".getBytes() );
        writer.write( "&lt;/life.jacket&gt;.".getBytes() );
        writer.write( "</p>".getBytes() );

        writer.write( "<p><a href=\"com.milavel.aqueduct.testhelper.WebFaucetForm?fountain=".getBytes() );
        writer.write( getClass().getName().getBytes() );
        writer.write( "\">Test with WebFaucet</a></p>".getBytes() );

        writer.write( "</span>".getBytes() );
      writer.write( "</body>".getBytes() );
    writer.write( "</html>".getBytes() );
  }

  protected boolean allowCompressedResponse() { return true; }

  protected abstract String getInputDtd();

  //implemented to nicely render a DTD to the client
  public String renderDtd( String resource, String header )
                           throws IOException {

    //holds the rendered html
    StringBuffer buffer = new StringBuffer();

    if( null == resource ) {
      buffer.append( "<p><u>" + header + "</u><br>"
         + "No input is required. Post a void element to the server "
         + "( e.g. <strong>&lt;void/&gt;</strong> )." );
      return buffer.toString();
    }

    int packageNameIndex = resource.lastIndexOf( '/' );
    String fileName = null;
    String packageName = "";

    if( -1 == packageNameIndex ) {

      fileName = resource;

    } else {

      fileName = resource.substring( packageNameIndex + 1 );

      //substring starts including index
      packageName = resource.substring( 0, packageNameIndex );
      packageName = packageName.replace( '/', '.' );
    }

    buffer.append( "<p><u>" + header + "</u><br><a href=\"" );

    buffer.append( "com.milavel.aqueduct.testhelper.InClassPath?package=" );
    buffer.append( packageName );
    buffer.append( "&file=" );
    buffer.append( fileName );
    buffer.append( "\">" );
    buffer.append( fileName );
    buffer.append( "</a>" );

    return buffer.toString();
  }

  protected abstract String getOutputDtd();

  protected abstract String getDescription();

  protected int getBufferSize() {
    return 65536;
  }

  public Fountain() {}
}
