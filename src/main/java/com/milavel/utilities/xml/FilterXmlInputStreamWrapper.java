/*
 * Adapts a FilterXmlInputStream to ordinary InputStream behaviour by dropping its negative
 * tag-event codes, so callers get only filtered bytes or -1. With elementOnly set, the first
 * end-of-element event is reported as end of stream.
 */
package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

public class FilterXmlInputStreamWrapper extends InputStream
{
  private byte[] singleByteArray = new byte[1];
  private FilterXmlInputStream in = null;
  private boolean elementOnly = false;

  public FilterXmlInputStreamWrapper(FilterXmlInputStream in)
  {
    this.in = in;
  }

  public FilterXmlInputStreamWrapper(FilterXmlInputStream in, boolean elementOnly)
  {
    this.in = in;
    this.elementOnly = elementOnly;
  }

  public int read() throws IOException
  {
    int returnValue = -1;
    int bytesRead = -1;

    while(0 == (bytesRead = this.read(singleByteArray,0,1)))
    {
      // Do Nothing
    }

    if(bytesRead < 0)
    {
      returnValue = bytesRead;
    }
    else
    {
      // Masking maps the byte to 0..255 so a 0xFF byte is not read as -1.
      returnValue = singleByteArray[0] & 0xFF;
    }

    return returnValue;
  }

  public int read(byte[] buffer) throws IOException
  {
    return this.read(buffer, 0, buffer.length);
  }

  public int read(byte[] buffer,int offset,int length) throws IOException
  {
    int returnValue = 0;

    do
    {
      // Zero counts and event codes such as END_OF_TAG (-3) or the attribute markers (-4 to -7)
      // are retried, so only byte counts or -1 leave the loop.
      returnValue = in.read(buffer,offset,length);

      // Turning END_OF_ELEMENT into -1 also ends the loop, so an elementOnly wrapper stops after
      // the first filtered element.
      if ( (this.elementOnly) && (FilterXmlInputStream.END_OF_ELEMENT == returnValue))
      {
        returnValue = -1;
      }
    }
    while ( (0 >= returnValue) && (-1 != returnValue) );

    return returnValue;
  }

  public void close() throws IOException
  {
    in.close();
  }

}
