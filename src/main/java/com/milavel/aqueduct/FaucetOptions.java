package com.milavel.aqueduct;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Provide the Faucet interface to define how it will be
 * used.  Options can be easily added to the faucet interface
 * while keeping the prior interface intact and backwards
 * compatable with older code that has already shipped by
 * adding additional methods.  This will cause code in
 * other fountains to begin breaking.  Instead, by
 * adding additional options here, downstream code will
 * not break unnecessarily, and third party fountains will
 * requre no re-write.
 */
public class FaucetOptions {

  /**
   * Choose to use gzip compression on transmission.
   * @param doUseCompression - whether or not to use gzip compression
   */
  public void setCompression(boolean doUseCompression) {
    options.put(new Integer(COMPRESSION),new Boolean(doUseCompression));
  } // setCompression()
  

  /**
   * Set a different contentType from the default, txt/xml
   * Do not use this unless you know what you are doing.
   * @param contentType
   */
  public void setContentType( String contentType ) {
    options.put(new Integer(CONTENT_TYPE),contentType);
  } // setContentType()


  /**
   * @param packageName of storage location of xslt
   * @param fileName name of the package minus the .xlsl extension
   */
  public void setFilter( String packageName, String fileName ) {
    // All three setFilter overloads share the RESPONSE_FILTER key, so only the last filter set is
    // applied.
    options.put(new Integer(RESPONSE_FILTER),new ResponseFilterClassPathReference( packageName, fileName ));
  } // setFilter()


  /**
   * Set a filter to perform server side processing of incoming streams.
   * This processing can occur before the request stream reaches the server, or
   * before the response stream returns to the client.
   *
   * @param location of the xslt to be used as a filter on traffic
   */
  public void setFilter( URL url ) {
    options.put(new Integer(RESPONSE_FILTER),new ResponseFilterUrlReference( url ));
  } // setFilter()


  /**
   * Set a filter to perform server side processing of incoming streams.
   * This processing can occur before the request stream reaches the server, or
   * before the response stream returns to the client.
   * @param xslt to use as a filter on incoming streams
   */
  public void setFilter( String xslt ) {
    options.put(new Integer(RESPONSE_FILTER),new ResponseFilterString( xslt ));
  } // setFilter()


  /**
   * Set a read timeout on the connection to the server.
   */
  public void setTimeout( long millis ) {
    options.put(new Integer(TIMEOUT),new Long(millis));
  }


  /**
   * Copies every stored option onto the faucet. Iteration order over the HashMap is unspecified,
   * so options are applied in no fixed order. Each option kind holds at most one value, and a
   * later setter call replaces an earlier one.
   */
  public void setFaucetOptions( Faucet faucet ) {
    Iterator it = options.keySet().iterator();
    Integer key = null;
    while(it.hasNext()) {
      key = (Integer)it.next();
      switch( key.intValue() ) {
        case COMPRESSION:
          faucet.setCompression(((Boolean)options.get(key)).booleanValue() );
          break;
        case CONTENT_TYPE:
          faucet.setContentType((String)options.get(key));
          break;
        case RESPONSE_FILTER:
          // The stored filter applies itself, choosing the matching setFilter overload on the
          // faucet.
          ResponseFilter filter = (ResponseFilter)options.get(key);
          filter.setFaucetOption(faucet);
          break;
        case TIMEOUT:
          Long timeout = (Long)options.get(key);
          faucet.setTimeout(timeout.longValue());
      } // switch
    } // while
   
    
  } // setFaucetOptions()
  
  
  /**
   * Keys are the boxed constants below, one entry per option kind.
   */
  private HashMap options = new HashMap();
  private static final int COMPRESSION = 1;
  private static final int CONTENT_TYPE = 2;
  private static final int RESPONSE_FILTER = 3;
  private static final int TIMEOUT = 4;
}
