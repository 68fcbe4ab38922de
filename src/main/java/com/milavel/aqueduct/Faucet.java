package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A connection to an aqueduct fountain
 */
public interface Faucet {
  /**
   * Post data to a Pipeline Connector.
   * @param url - the pipeline connector to post data to
   * @param request - the data to post to the connector
   * @return file containing response received from the connector
   * @exception IOException - if a communication error occurs
   */
  InputStream post(URL url, InputStream request) throws IOException;


  /**
   * In the event of an error, retrieve diagnostic information, from a pipline connector. The diagnostic infromation
   * will match the success or failure of the most recent post call.  For example, if the most recent post call failed,
   * then the content of this stream will contain the details of the failure.
   * @return - a stream containing diagnostic information
   * @exception IOException - if a communication error occurs
   */
  InputStream getError() throws IOException;


  /**
   * Make a get request
   * @param url from which to retrieve data
   * @return input - input stream containing data retrieved from the url
   * @exception IOException - if a communication error occurs
   */
  InputStream get(URL url) throws IOException;
  
  
  /**
   * Cancel an outstanding http request
   */
   void cancel();


  /**
   * Optionally set a filter to perform server side processing of incoming streams.
   * This processing can occur before the request stream reaches the server, or
   * before the response stream returns to the client.
   * <br>
   * <ul>
   * <li>
   * 	locate stylesheet into the local classpath such that for
   *    <br> "MyXslt.class" to be loaded from the classpath,
   *    <br>  call setResponseFilter( "xslt.classpath.override.com", "MyXslt" );
   *    <br> <i>Note: case sensitivity is significant</i>
   * <li>
   *    filter server side streams using the xslt stored at the url
   * <li>
   *    filter server side streams using an xslt passed into this method as a string
   * </ul>
   * @param packageName to look for xslt resource
   * @param filterName name to use when filtering, "MyXlst.xslt" would be "MyXslt"
   */
  void setFilter( String packageName, String filterName );

  /**
   * Optionally set a filter to perform server side processing of incoming streams.
   * This processing can occur before the request stream reaches the server, or
   * before the response stream returns to the client.
   * <br>
   * <ul>
   * <li>
   * 	locate stylesheet into the local classpath such that for
   *    <br> "MyXslt.class" to be loaded from the classpath,
   *    <br>  call setResponseFilter( "xslt.classpath.override.com", "MyXslt" );
   *    <br> <i>Note: case sensitivity is significant</i>
   * <li>
   *    filter server side streams using the xslt stored at the url
   * <li>
   *    filter server side streams using an xslt passed into this method as a string
   * </ul>
   * @param url location of the xslt to use when filtering
   */
  void setFilter( URL url );

  /**
   * Optionally set a filter to perform server side processing of incoming streams.
   * This processing can occur before the request stream reaches the server, or
   * before the response stream returns to the client.
   * <br>
   * <ul>
   * <li>
   * 	locate stylesheet into the local classpath such that for
   *    <br> "MyXslt.class" to be loaded from the classpath,
   *    <br>  call setResponseFilter( "xslt.classpath.override.com", "MyXslt" );
   *    <br> <i>Note: case sensitivity is significant</i>
   * <li>
   *    filter server side streams using the xslt stored at the url
   * <li>
   *    filter server side streams using an xslt passed into this method as a string
   * </ul>
   * @param xslt - the xlst to use when filtering
   */
  void setFilter( String xslt );


  /**
   * Choose to use gzip compression on transmission.
   * @param doUseCompression - whether or not to use gzip compression
   */
  void setCompression(boolean doUseCompression);
  

  /**
   * Set a different contentType from the default, txt/xml
   * Do not use this unless you know what you are doing.
   * @param contentType
   */
  void setContentType( String contentType );

  /**
   * Set a read timeout on the connection to the server.
   */
   void setTimeout( long millis );


}
