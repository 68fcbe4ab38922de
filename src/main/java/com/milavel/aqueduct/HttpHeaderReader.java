package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A nasty little class that reads MIME formated http headers from 
 * an inputstream. In addition this class exposes common code used 
 * while acting as an http client.  
 * 
 * Methods such as
 * get ContentType, Content-Length and Transfer encoding are fairly 
 * successful.
 */
public class HttpHeaderReader
{
  /**
   * An inputstream to read from
   */
  private InputStream in   = null;

  public HttpHeaderReader(InputStream in)
  {
    this.in = in;
  }


  /**
   * Reads one byte at a time up to and including '\n', or until len bytes. Returns -1 only when
   * the stream ends before any byte, and 0 when len is 0 or less. A line longer than len is split
   * over several calls.
   */
  private int  readLine(byte []b, int off, int len) throws IOException {
    int            c; 
    int            i = off;
    int         count = 0;

    if( len <= 0) {
      return 0;
    }
   
    while(-1 != (c=this.in.read())) {
      b[i++] = (byte) c; 
      count++;
      if( c == '\n' || count == len ) {
        break;
      }
    }
   
    if( count == 0) {
      count = -1;
    }
    return count;
  }

  private int  readLine(byte []b) throws IOException {
    return readLine(b, 0, b.length);
  }

  private void readHeaders() throws IOException {
    String line;
    int    len;
    int    loc;
    Key    key = null;

    while(true) {
      line    = null;
      len     = readLine(lineBuffer);
      // A line of 2 bytes or less, such as "\r\n" or "\n", ends the header block, and so does end
      // of stream (-1).
      if ( len <= 2 ) {
        break;
      }
      line = new String(lineBuffer, 0, len);
      // The name is the text before the first colon, kept as written; the value after it is
      // trimmed, which also drops the CRLF.
      loc  = line.indexOf(':');
      if ( loc != -1 ) {
        ArrayList v = null;
        key = new Key(line.substring(0, loc));
        // A repeated name keeps all its values, in the order they arrived, in one list.
        if( headers.containsKey( key ) ) {
          v = (ArrayList) this.headers.get( key );
        } else {
          v = new ArrayList();
        }
        v.add(line.substring(loc+1).trim());
        headers.put(key, v);
      
      } else {
        /*
         * RFC 2616 section 4.2 defines a header field
         * where it specifies the format of a header field.
         *
         *   message-header = field-name ":" [ field-value ] CRLF
         *
         *   The field value MAY be preceded by any amount of LWS, though a
         *   single SP is preferred. Header fields can be extended over multiple
         *   lines by preceding each extra line with at least one SP or HT.
         *
         * Based on this RFC we need to deal with line wrapping.
         * Subsequent lines that begin with a space or tab 
         * are a continuation of the previous line.
         */
        if (line.length() == 0) {
          break;
        }
        // A line starting with a space or tab is joined to the last value of the latest header
        // with "\n", keeping its leading whitespace. Any other line without a colon is dropped.
        if (key != null && (line.startsWith(" ") || line.startsWith("\t"))) {
          int valCount = getHeaderValueCount(key.toString());
          //each subsequent line is appended to the last value.
          valCount--;
          ArrayList v = (ArrayList) this.headers.get(key);
          v.set(valCount, v.get(valCount) + "\n" + line );
        }
      }
    }

  }
    
  public void read() throws IOException {

	// One reader parses one header block; a second call is refused.
	if (headersRead)
		throw new IOException("Headers already read");
		
    int len = readLine(lineBuffer);
    if (-1 == len) {
      throw new IOException("EOS encountered, no HTTP headers found");
    }

    statusLine = new String(lineBuffer, 0, len);
    StringBuffer statusBuffer = new StringBuffer(statusLine);
    // An interim 100 response and its headers are skipped, so statusLine holds the final status.
    statusLine = checkForStatusOneHundred(statusBuffer);

    if (null ==statusLine || statusLine.length() == 0)
      throw new IOException("Response From Server Missing HTTP status line");

    // A first line that does not start with "HTTP" is treated as a header of a response sent
    // without a status line.
    if (!statusLine.startsWith("HTTP")) {
      /* No status line was sent; a 200 status is assumed.
       * The line read is put back so it is read again as a header.
       */
      if (in != null) { 
        // The line is put back in front of the remaining input so that readHeaders reads it as a
        // header.
        String putback = new String(statusLine+"\n");
        in = new SequenceInputStream(new ByteArrayInputStream(putback.getBytes()), in);
      }
      statusLine = "HTTP/1.0 200 OK";
    }

    readHeaders();

    /*
     * Status codes 204 (No content) and 304 (Not-modified) carry no
     * message body. If a Content-length was sent the input that has
     * arrived is drained and the header removed.
     */
    

    int statCode = getStatusCode();
    // For 204 and 304 with a Content-length header, the input that has arrived is drained and the
    // header is removed.
    switch (statCode) {
      case 304:     
      case 204:          
        boolean contentLength = containsHeaderField("Content-length");
        if (contentLength) {
          int len2read = 0;
          try {
            len2read = Integer.parseInt(getHeaderField("Content-length"));
          } catch (NumberFormatException ignore) {}
  
          byte[] buffer = new byte[8192];
          int r = 0;
          // The connection may stay open, so only the input that has already arrived is drained.
          while (this.in.available() > 0 && (r = this.in.read(buffer, 0, buffer.length)) >= 0) {
          }
          removeHeaderField("Content-length");
        }       
    }
    
    // This is set only after a full parse; if an exception is thrown it stays false.
    headersRead = true;
  }

  /**
   * Skips an interim 100 response and returns the status line that
   * follows it; any other status line is returned unchanged.
   */
  public String checkForStatusOneHundred(StringBuffer buf) throws IOException {
    String status = buf.toString();
    // Matches "100" anywhere in the line. Lines are skipped up to the first one of 2 bytes or
    // less, and the next line is taken as the status. Only one interim response is skipped.
    if (status.indexOf("100") != -1) {
      while (readLine(lineBuffer) > 2) {
      }
      int len = readLine(lineBuffer);
      if (-1 == len) {
        throw new IOException("EOS encountered, no HTTP headers found");
      }
      status = new String(lineBuffer, 0, len);
    }
    return status;
  }
  
  public boolean hasContent() throws HotPotato {
    switch (getStatusCode()) {
      case 204:     
      case 304:          
          return false;
      }
    return true;
  }
  
  public String getProtocol(){
    StringTokenizer st = new StringTokenizer(statusLine);
    String  prot = st.nextToken();
    return prot;
  }

  public int getStatusCode() throws HotPotato {
    // -1 means not yet parsed. Example: "HTTP/1.1 404 Not Found" gives 404. A code that is not a
    // number is cached as 0.
    if( statusCode == -1 ) {
      StringTokenizer st = new StringTokenizer(statusLine);
      st.nextToken();
      String          status = st.nextToken();
      try {
        statusCode = Integer.parseInt(status);
      } catch (NumberFormatException e) {
        statusCode = 0;
      }
    }
    return statusCode;
  }

  private Hashtable headerParser( String field ) {
    Hashtable table = new Hashtable();

    String type = getHeaderField(field);
    if (type == null) {
      return table;
    }

    // Example: "text/html; charset=utf-8" maps the field name to "text/html" and "charset" to
    // "utf-8".
    StringTokenizer st = new StringTokenizer(type, ";");
    String key;
    String val;
    int    loc;
    int  count = 0;
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      token = token.trim();
      loc = token.indexOf('=');
      if (loc != -1) {
        key = token.substring(0,loc);
        val = token.substring(loc+1);
      } else {
        key = token;
        val = "";
      }
      if (count == 0)
        table.put(field, key);
      else
        table.put(key, val);
      count++;
    }
    return table;
  }


  /** 
   * Get the mime-type of the content. Excludes the parameters of the content-type
   * header that looks like:
   * Content-type: text/html; charset=iso-8859-1
   *
   * @return the content type without any parameters; returns null
   * if no content-type field exists
   */
  public String getContentType() {
    Hashtable t = headerParser("Content-type");
    return (String)t.get("Content-type");
  }

  /** 
   * Get the length of the entity attached to this response.
   *
   * @return the content length; 0 if the response has no content,
   * -1 if no Content-length header exists
   */
  public int getContentLength() throws HotPotato {
    int len = 0;
    // 204 and 304 always give 0. Otherwise a missing header gives -1, and a value that is not a
    // number throws HotPotato.
    if( hasContent() ) {
      String hdr = null;
      try {
        hdr = getHeaderField("Content-length");
        if (hdr != null)
          len = Integer.parseInt(hdr);
        else
          len = -1;
      } catch (NumberFormatException e) {
         throw new HotPotato(e);
      }
    }
    return len;
  }

  /** 
   * Get the type of transfer encoding
   *
   * @return the transfer-encoding, or null if none exists
   */
  public String getTransferEncoding() {
    Hashtable t = headerParser("Transfer-Encoding");
    return (String)t.get("Transfer-Encoding");
  }

  public int headerCount() {
    return headers.size();
  }

  public int getHeaderValueCount(String key){
    ArrayList v;
    v = (ArrayList) headers.get(new Key(key));
    // The name must be present; a name that is absent throws NullPointerException.
    return v.size();
  }
  
  /**
  * The default accessor for headers, i.e. the first element in the
  * header values array. If only one header value for a name is 
  * possible, then this is the value.
  */
  public String getHeaderField(String key) {
    return getHeaderField(key, 0);
  }

  public String getHeaderField(String key, int index) {
    ArrayList v;
    v = (ArrayList) headers.get(new Key(key));
    if ( v == null) {
      return null;
    }
    // index must lie inside the value list, or an IndexOutOfBoundsException is thrown.
    return (String) v.get(index);
  }

  private void setHeaderField(String key, String value) {
    setHeaderField(key, value, 0);
  }

  private void setHeaderField(String key, String value, int index) {
    ArrayList v = null;
    Key k = new Key(key);
    if ( headers.containsKey(k) ) {
      v = (ArrayList) headers.get(k);
    } else {
      v = new ArrayList();
      if (index == 0) v.add("");
      headers.put(k, v);
    }
    v.add(index, value);
  }

  private void setHeaderField(String key, int value) {
    setHeaderField(key, value, 0);
  }

  private void setHeaderField(String key, int value, int index) {
    setHeaderField(key, new Integer(value).toString(), index);
  }
  private void appendHeaderField(String key, String value) {
    appendHeaderField(key, value, 0);
  }

  private void appendHeaderField(String key, String value, int index) {
    setHeaderField(key, getHeaderField(key, index) + value, index);
  }

  public void removeHeaderField( String key ) {
    headers.remove( new Key( key ) );
  }

  public boolean containsHeaderField(String key) {
    return headers.containsKey(new Key(key));
  }

  public String getHeadersAsString() {
    return toString("\r\n");
  }

  /**
   * Headers follow the status line in HashMap order, not arrival order, with one "name: value"
   * line per value.
   */
  private String toString(String crlf) {
    ArrayList vlist = null;
    StringBuffer buf = new StringBuffer();
    Key k = null;
    int    i = 0;
    buf.append(statusLine);

    Iterator i2 = headers.keySet().iterator();
    while (i2.hasNext()) {
      k = (Key) i2.next();
      vlist = (ArrayList)headers.get( k );
      for (i = 0; i <  vlist.size(); i++) {
        buf.append(k);
        buf.append(": ");
        buf.append(vlist.get(i));
        buf.append(crlf);
      }
    }
    return buf.toString();
  }
  
  /**
   * Maps a Key to an ArrayList of String values, in the order they arrived.
   */
  private HashMap headers = new HashMap(33);
  String statusLine = null;
  int    statusCode = -1;
  /**
   * Lines longer than 1024 bytes are read in 1024-byte pieces.
   */
  byte[] lineBuffer = new byte[1024];
  boolean headersRead = false;

}
