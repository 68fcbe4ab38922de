/*
 * Faucet whose post answers from a map keyed by URL string instead of making a network call. The
 * entry found for a URL decides the reply: a String or File is returned as a stream, a nested
 * HashMap picks a reply by substring match on the request body, and an IOException or
 * RuntimeException is thrown as stored. numberOfPosts counts posts that found a reply; get and
 * cancel throw UnsupportedOperationException while the setters do nothing.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Faucet stand-in for tests; responses are looked up by URL in a map.
 */
public class FakeFaucet implements Faucet {

  protected HashMap known;
  protected int numberOfPosts;
  protected String errorMessage;

  public FakeFaucet(HashMap known) {
    this(known, null);
  }

  /**
   * errorXml may be null, in which case getError falls back to a fixed error document.
   */
  public FakeFaucet(HashMap known, String errorXml) {
    this.known = known;
    numberOfPosts = 0;
    errorMessage = errorXml;
  }

  public InputStream getError() throws IOException {
    String s = errorMessage;
    if (null == errorMessage) {
      s =
          "<error message=\"faucet is broken\" timestamp=\"today\"><stack.trace>"+
          "this error should be logged</stack.trace></error>";
    }
    return new ByteArrayInputStream(s.getBytes());
  }

  public int getNumberOfPosts() {
    return numberOfPosts;
  }

  public InputStream post(URL url, InputStream request) throws IOException {
    Object value = null;
    InputStream results = null;

    // The lookup uses url.toString(), so map keys must match that exact form; an unknown URL
    // throws RuntimeException.
    if (known.containsKey(url.toString())) {
      Object faucetResults = known.get(url.toString());

      if (faucetResults instanceof String || faucetResults instanceof File) {
        // The request body is read and discarded; only the URL chooses the reply.
        StreamHelper.toString(request);
        numberOfPosts++;
        value = faucetResults;
      } else if (faucetResults instanceof HashMap) {
        HashMap faucetHash = (HashMap)faucetResults;
        String reqString = StreamHelper.toString(request);
        Iterator iter = faucetHash.keySet().iterator();
        boolean process = true;

        // HashMap iteration order is unspecified, so if several keys occur in the request any one
        // may win. With no match value stays null, post returns null and numberOfPosts is
        // unchanged. A body containing  pid="4" selects the reply stored under that key.
        while (iter.hasNext() && process) {
          String key = (String)iter.next();
          if (reqString.indexOf(key) > -1) {
            numberOfPosts++;
            value = faucetHash.get(key);
            process = false;
          }

        }
      } else if (faucetResults instanceof IOException) {
        StreamHelper.toString(request);
        throw (IOException)faucetResults;
      } else if (faucetResults instanceof RuntimeException) {
        StreamHelper.toString(request);
        throw (RuntimeException)faucetResults;
      } else {
        throw new RuntimeException("unknown object passed " +
                                   "to post");
      }

      // A nested-map value that is neither String nor File leaves results null.
      if (value instanceof String) {
        results = new ByteArrayInputStream(((String)value).getBytes());
      } else if (value instanceof File) {
        // A File reply opens a new FileInputStream that the caller reads and must close.
        results = new FileInputStream((File)value);
      }
    } else {
      throw new RuntimeException("URL: " + url + " not supported faucet");
    }

    return results;
  }

  /**
   * Not Implemented (No Request for Test)
   */
  public InputStream get(URL url) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Not Implemented (No Request for Test)
   */
  public void cancel() {
    throw new UnsupportedOperationException();
  }

  /**
   * Not Implemented
   */
  public void setFilter(String packagename, String filename) {}

  /**
   * Not Implemented
   */
  public void setFilter(String xslt) {}

  /**
   * Not Implemented
   */
  public void setFilter(URL urlxsl) {}

  /**
   * Not Implemented
   */
  public void setCompression(boolean gzipCompression) {}

  /**
   * Not Implemented
   */
  public void setContentType(String contentType) {}

  /**
   * Not Implemented
   */
  public void setTimeout(long timeBeforeSocketTimeOut) {}
}
