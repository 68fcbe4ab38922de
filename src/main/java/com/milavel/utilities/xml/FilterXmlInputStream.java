package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>FilterXmlInputStream</code> extends the
 * <code>InputStream</code> class and provides additional support for
 * filtering of XML documents.
 * <p>
 * The stream can be filtered for a given tag name.  To filter an XML
 * stream, set the tag name and <code>contentOnly</code> mode to obtain
 * the desired output.  If only the contents of the filtered element are
 * desired, set the <code>contentOnly</code> flag to <code>true</code>.  If
 * the whole filtered element is desired, set the <code>contentOnly</code>
 * flag to <code>false</code>.
 * </p>
 *
 * <p>
 * If the filter is set to &quot;author&quot; and the <code>contentOnly</code>
 * flag is set to true, the following would indicate the output flow:
 * </p>
 *
 * <pre>
 * &lt;books&gt;
 *   &lt;book&gt;
 *     &lt;author&gt;
 * __&lt;name&gt;...&lt;/name&gt;__
 *     &lt;/author&gt;
 *   &lt;/book&gt;
 *   &lt;book&gt;
 *     &lt;author&gt;
 * __&lt;name&gt;...&lt;/name&gt;__
 *     &lt;/author&gt;
 *   &lt;/book&gt;
 * &lt;/books&gt;
 * </pre>
 *
 * <p>
 * If the filter is set to &quot;author&quot; and the <code>contentOnly</code>
 * flag is set to false, the following would indicate the output flow:
 * </p>
 *
 * <pre>
 * &lt;books&gt;
 *   &lt;book&gt;
 * __&lt;author&gt;
 *     &lt;name&gt;...&lt;/name&gt;
 * __&lt;/author&gt;__
 *   &lt;/book&gt;
 *   &lt;book&gt;
 * __&lt;author&gt;
 *     &lt;name&gt;...&lt;/name&gt;
 * __&lt;/author&gt;__
 *   &lt;/book&gt;
 * &lt;/books&gt;
 * </pre>
 *
 * <p>
 * Utilizing the tag name filter enables direct access to internals of
 * an XML document.
 * </p>
 */
public class FilterXmlInputStream extends InputStream
{
  /**
   *  The <code>ASSERT_COMPLETE_XML</code> flag requests that the stream
   *  verify that the XML is complete when the end of the stream is reached.
   */
  public static final boolean ASSERT_COMPLETE_XML = true;

  /**
   *  The <code>NO_ASSERT_COMPLETE_XML</code> flag requests that the stream
   *  not verify that the XML is complete.
   */
  public static final boolean NO_ASSERT_COMPLETE_XML = false;

  /**
   *  The default buffer size for reading and processing streams.
   */
  public static final int DEFAULT_BUFFER_SIZE = 16384;

  /**
   *  The <code>END_OF_ATTRIBUTE_VALUE</code> flag indicates
   *  the end of an attribute value.
   */
  public static final int END_OF_ATTRIBUTE_VALUE = -7;

  /**
   *  The <code>BEGIN_OF_ATTRIBUTE_VALUE</code> flag indicates
   *  the beginning of an attribute value.
   */
  public static final int BEGIN_OF_ATTRIBUTE_VALUE = -6;

  /**
   *  The <code>END_OF_ATTRIBUTE_NAME</code> flag indicates
   *  the end of an attribute name.
   */
  public static final int END_OF_ATTRIBUTE_NAME = -5;

  /**
   *  The <code>BEGIN_OF_ATTRIBUTE_NAME</code> flag indicates
   *  the beginning of an attribute name.
   */
  public static final int BEGIN_OF_ATTRIBUTE_NAME = -4;

  /**
   *  The <code>END_OF_TAG</code> flag indicates that the end of a filtered
   *  tag has been found.
   */
  public static final int END_OF_TAG = -3;

  /**
   *  The <code>END_OF_ELEMENT</code> flag indicates that the end of a filtered
   *  element has been found.
   */
  public static final int END_OF_ELEMENT = -2;

  /**
   *  The <code>END_OF_STREAM</code> flag indicates that the end of
   *  the stream has been found.
   */
  public static final int END_OF_STREAM = -1;

  /**
   *  The <code>CONTENT_ONLY</code> flag indicates that the content will
   *  be obtained, excluding tags.
   */
  public static final boolean CONTENT_ONLY = true;

  /**
   * The <code>contentOnly</code> attribute indicates that the stream
   * should contain only the contents of the filtered element if
   * <code>true</code>, or the whole filtered element if <code>false</code>.
   */
  private boolean contentOnly = false;

  /**
   * The <code>inFilterBeginTag</code> attribute indicates that the current
   * location in the stream is inside the starting tag of a filtered
   * element.
   */
  private boolean inFilterBeginTag = false;

  /**
   * The <code>inEndTag</code> attribute indicates that the current
   * location in the stream is inside an end tag.
   */
  private boolean inEndTag = false;

  /**
   * The <code>inFilterElement</code> attribute indicates that the
   * current location in the stream is inside a filtered element.
   */
  private boolean inFilterElement = false;

  /**
   * The <code>filterElementDepth</code> attribute indicates the depth
   * location in the XML document where the filter element exists.
   */
  private int filterElementDepth = -1;

  /**
   * The <code>inAttributeName</code> attribute indicates that the
   * current location in the stream is inside of an attribute name.
   */
  private boolean inAttributeName = false;

  /**
   * The <code>inAttributeSection</code> attribute indicates that the
   * current location in the stream is inside of an attribute section
   * of an element.
   */
  private boolean inAttributeSection = false;

  /**
   * The <code>inAttributeValue</code> attribute indicates that the
   * current location in the stream is inside of an attribute value.
   */
  private boolean inAttributeValue = false;

  /**
   * The <code>inFilterEndTag</code> attribute indicates that the
   * current location in the stream is inside of the end tag
   * for a filter.
   */
  private boolean inFilterEndTag = false;

  /**
   * The <code>quoteCharacter></code> attribute contains the quote
   * character used for the attribute value.
   */
  private int quoteCharacter = -1;

  /**
   * The <code>specialCharacterArray</code> attribute contains Boolean
   * values to indicate the significance of the character.  If a
   * character value is outside of this array, it is considered
   * normal.
   */
  private boolean[] specialCharacterArray = null;

  /**
   * The <code>beginReadIndex</code> attribute indicates the position
   * where the position of a start read operation.
   */
  private int beginReadIndex = 3;

  /**
   * The <code>endReadIndex</code> attribute indicates the position
   * where the position of a end read operation.
   */
  private int endReadIndex = 0;

  /**
   * The <code>readBuffer</code> attribute contains the current buffer
   * for reading the input stream.
   */
  protected byte[] readBuffer = null;

  /**
   * The <code>readBufferIndex</code> attribute indicates the current
   * index within the read buffer.
   */
  protected int readBufferIndex = 3;

  /**
   * The <code>readBufferBytesRead</code> attribute indicates the
   * number of bytes read for the current read buffer.
   */
  protected int readBufferBytesRead = 0;

  /**
   * The <code>assertCompleteXml</code> attribute indicates that the
   * stream should assert that the xml is complete.
   */
  private boolean assertCompleteXml;

  /**
   * The <code>singleByteArray</code> attribute is an array used to read
   * a single byte.
   */
  private byte[] singleByteArray = new byte[1];

  /**
   *  The <code>tagNameFilter</code> attribute contains the name of the
   *  tags whose elements will be returned.
   */
  private byte[] tagNameFilter = null;

  /**
   *  The <code>in</code> attribute contains the input stream for this
   *  fileIO.
   */
  private InputStream in;

  /**
   *  The <code>depth</code> attribute contains the current depth in Xml
   */
  private int depth = 0;

  /**
   *  The <code>hasElements</code> attribute contains the element flag that
   *  indicates whether or not the filePart had elements
   */
  private boolean hasElements = false;

  /**
   *  The <code>inComment</code> attribute contains the comment flag that
   *  indicates whether or not the filePart was within a comment label
   */
  private boolean inComment = false;

  /**
   *  The <code>inCdata</code> attribute contains the cdata flag that
   *  indicates whether or not the filePart was within a cdata label
   */
  private boolean inCdata = false;

  /**
   *  The <code>endOfTag</code> attribute contains the flag that
   *  indicates whether or not the filePart has reached the end of
   *  tag in characters
   */
  private boolean endOfTag = false;

  /**
   *  The <code>beginOfEndTag</code> attribute contains the flag that
   *  indicates whether or not the filePart has reached the beginning of
   *  a end tag in characters
   */
  private boolean beginOfEndTag = false;

  /**
   *  The <code>endOfElement</code> attribute contains the element flag that
   *  indicates whether or not the filePart has reached the end of
   *  element in characters
   */
  private boolean endOfElement = false;

  /**
   *  The <code>endOfStream</code> attribute contains the stream flag that
   *  indicates whether or not the filePart has reached the end of
   *  stream the characters
   */
  private boolean endOfStream = false;

  /**
   *  The <code>beginOfAttributeName</code> attribute contains the flag that
   *  indicates whether or not the filePart has reached the beginning
   *  of an attribute name in characters.
   */
  private boolean beginOfAttributeName = false;

  /**
   *  The <code>endOfAttributeName</code> attribute contains the flag that
   *  indicates whether or not the filePart has reached the end
   *  of an attribute name in characters.
   */
  private boolean endOfAttributeName = false;

  /**
   *  The <code>beginOfAttributeValue</code> attribute contains the flag that
   *  indicates whether or not the filePart has reached the beginning
   *  of an attribute value in characters.
   */
  private boolean beginOfAttributeValue = false;

  /**
   *  The <code>endOfAttributeValue</code> attribute contains the flag that
   *  indicates whether or not the filePart has reached the end
   *  of an attribute value in characters.
   */
  private boolean endOfAttributeValue = false;

  public FilterXmlInputStream(InputStream in)
  {
    this(null, in,false,ASSERT_COMPLETE_XML,DEFAULT_BUFFER_SIZE);
  }

  public FilterXmlInputStream(String tagNameFilter, InputStream in)
  {
    this(tagNameFilter, in, false,ASSERT_COMPLETE_XML,DEFAULT_BUFFER_SIZE);
  }

  public FilterXmlInputStream(String tagNameFilter, InputStream in, int bufferSize, boolean assertCompleteXml)
  {
    this(tagNameFilter, in, false,assertCompleteXml,bufferSize);
  }

  /**
   * bufferSize must exceed 3, because the first three bytes hold look-back history. At exactly 3
   * every refill asks for zero bytes and loops.
   */
  public FilterXmlInputStream(String tagNameFilter, InputStream in, boolean contentOnly, boolean assertCompleteXml, int bufferSize)
  {
    this.setFilter(tagNameFilter);
    this.in = in;
    this.setContentOnly(contentOnly);
    this.setAssertCompleteXml(assertCompleteXml);
    this.initializedReadBuffer(bufferSize);
    this.initializedSpecialCharacters();
  }

  public void setFilter(String tagNameFilter,boolean contentOnly)
  {
    this.setFilter(tagNameFilter);
    this.setContentOnly(contentOnly);

  }

  public void setFilter(String tagNameFilter)
  {
    // A null name keeps the previous filter bytes, but the filter position is reset either way.
    if (null != tagNameFilter)
    {
      // Uses the platform default charset, and tag names are compared byte by byte.
      this.tagNameFilter = tagNameFilter.getBytes();
    }

    this.filterElementDepth = -1;
    this.inFilterBeginTag = false;
    this.inFilterElement = false;
  }

  public void setContentOnly(boolean contentOnly)
  {
    this.contentOnly = contentOnly;
  }

  public void setAssertCompleteXml(boolean assertCompleteXml)
  {
    this.assertCompleteXml = assertCompleteXml;
  }

  public int read() throws IOException
  {
    int returnValue = -1;
    int bytesRead = -1;

    // read(byte[],int,int) returns 0 when the scanned bytes lay outside the filter, so keep
    // reading.
    while(0 == (bytesRead = this.read(singleByteArray,0,1)))
    {
      // Do Nothing
    }

    // Event codes are passed on unchanged, so this method can return values other than -1.
    if(bytesRead < 0)
    {
      returnValue = bytesRead;
    }
    else
    {
      // Masking gives 0 to 255.
      returnValue = singleByteArray[0] & 0xFF;
    }

    return returnValue;
  }

 public int read(byte[] buffer) throws IOException
  {
    return this.read(buffer, 0, buffer.length);
  }

  protected void initializedReadBuffer(int bufferSize)
  {
    this.readBuffer = new byte[bufferSize];
    // These placeholders make the look-back at the first real bytes unable to match '<', '!', '-'
    // or '/'.
    this.readBuffer[0] = 'x';
    this.readBuffer[1] = 'x';
    this.readBuffer[2] = 'x';

    this.readBufferIndex = 3;
    this.readBufferBytesRead = 0;
  }

  protected static final int OUTSIDE_FILTER_ELEMENT = 1;
  protected static final int INSIDE_FILTER_TAG = 2;
  protected static final int INSIDE_FILTER_ELEMENT = 3;

  protected int state = OUTSIDE_FILTER_ELEMENT;

  protected int readBytesUpToNextTagEvent(byte[] buffer,int offset,int length) throws IOException
  {
    int returnValue = -1;

    if (this.beginReadIndex < this.endReadIndex)
    {
      returnValue = this.endReadIndex - this.beginReadIndex;
      returnValue = Math.min(returnValue,length);
      System.arraycopy(this.readBuffer, this.beginReadIndex, buffer, offset, returnValue);

      this.beginReadIndex += returnValue;
    }

    return (returnValue);
  }
  protected int readTagEvent() throws IOException
  {
    int returnValue =  0;

    // Attribute events are returned first, one per call. beginOfEndTag only stops the scan; it is
    // cleared without returning a code.
    if (true == this.beginOfAttributeName)
    {
      this.beginOfAttributeName =  false;
      return (FilterXmlInputStream.BEGIN_OF_ATTRIBUTE_NAME);
    }
    else if (true == this.endOfAttributeName)
    {
      this.endOfAttributeName =  false;
      return (FilterXmlInputStream.END_OF_ATTRIBUTE_NAME);
    }
    else if (true == this.beginOfAttributeValue)
    {
      this.beginOfAttributeValue =  false;
      return (FilterXmlInputStream.BEGIN_OF_ATTRIBUTE_VALUE);
    }
    else if (true == this.endOfAttributeValue)
    {
      this.endOfAttributeValue =  false;
      return (FilterXmlInputStream.END_OF_ATTRIBUTE_VALUE);
    }
    else if (true == this.beginOfEndTag)
    {
      this.beginOfEndTag =  false;
    }

    if (true == this.endOfTag)
    {
      this.endOfTag =  false;
      return (FilterXmlInputStream.END_OF_TAG);
    }
    else if (true == this.endOfElement)
    {
      this.endOfElement =  false;
      return (FilterXmlInputStream.END_OF_ELEMENT);
    }
    else if (true == this.endOfStream)
    {
      this.endOfStream = false;
      if (this.assertCompleteXml)
      {
        // An empty stream also fails, because no element was ever seen.
        if ( ( 0 != this.depth ) || !( this.hasElements) )
        {
          if ((this.inFilterElement) == true)
          {
            throw new IncompleteXmlException("Could not find end tag for " + new String(tagNameFilter) + " element.");
          }
          else throw new IncompleteXmlException();
        }
      }
      return (FilterXmlInputStream.END_OF_STREAM);
    }

    return (returnValue);
  }

  protected void fillReadBuffer() throws IOException
  {
      // Refills only once every scanned byte has been consumed. The last three data bytes are
      // copied into slots 0 to 2 so the look-back keeps working across refills.
      if (this.readBufferIndex == (this.readBufferBytesRead+3))
      {
        // We need to reinitalize our buffer.
        this.readBuffer[0] = this.readBuffer[this.readBufferBytesRead];
        this.readBuffer[1] = this.readBuffer[this.readBufferBytesRead+1];
        this.readBuffer[2] = this.readBuffer[this.readBufferBytesRead+2];

        this.readBufferIndex = 3;

        // Back up the begin marker.
        this.beginReadIndex = Math.max(0,this.beginReadIndex-this.endReadIndex) + (this.endReadIndex - this.readBufferBytesRead);

        // We need to retrieve additional bytes.
        do
        {
          // Zero-byte reads are retried. A -1 is left in readBufferBytesRead for the caller to
          // test.
          this.readBufferBytesRead = this.in.read(this.readBuffer,3,(this.readBuffer.length - 3));
        }
        while (0 == this.readBufferBytesRead);
      }
  }

 public int read(byte[] buffer,int offset,int length) throws IOException
 {
  int returnValue = -1;
  int byteindex = 3;
  int byteBufferLength = 0;
  int byteBufferIndex = 0;
  byte previous1Byte = 0;
  byte previous2Byte = 0;
  byte previous3Byte = 0;
  byte currentByte = 0;
  int saveReadBufferLength = 0;
  int endIndex = 0;

  // Look for bytes already in the stream.
  returnValue = this.readBytesUpToNextTagEvent(buffer,offset,length);

  // If there was some data in the buffer, then return it.
  if (returnValue > 0)
  {
    return (returnValue);
  }

  // If a tag event was found, then return it
  returnValue = this.readTagEvent();

  // Event codes -2 to -7 are returned from read as is, so callers must handle negatives other than
  // -1.
  if (returnValue < 0)
  {
    return (returnValue);
  }

  this.fillReadBuffer();

  // A -1 here means the input is exhausted.
  if ((-1) != this.readBufferBytesRead)
  {
    byteindex = this.readBufferIndex;
    endIndex = (this.readBufferBytesRead + 3);

    do
    {
      currentByte = this.readBuffer[byteindex];
      previous1Byte = this.readBuffer[byteindex-1];
      previous2Byte = this.readBuffer[byteindex-2];
      previous3Byte = this.readBuffer[byteindex-3];

      if (this.inAttributeSection == true)
      {
        if (this.inAttributeName == true)
        {
          if ((currentByte    == '=') ||
              (currentByte    == ' ') ||
              (currentByte    == '\t') ||
              (currentByte    == '\n'))
          {
            this.endOfAttributeName = true;
            this.inAttributeName = false;
          }
        }
        else if (this.inAttributeValue == true)
        {
          if (this.quoteCharacter == currentByte)
          {
            this.endOfAttributeValue = true;
            this.inAttributeValue = false;
          }
        }
        else if ((currentByte == '/') ||
                 (currentByte == '>'))
        {
          this.inAttributeSection  = false;
          // The '/' or '>' is scanned again on the next pass, in the tag-closing branch.
          byteindex--;
        }
        else if ((Character.isLetterOrDigit((char)(currentByte))) == true)
        {
          this.beginOfAttributeName = true;
          this.inAttributeName = true;
        }
        else if ((currentByte == '"') ||
                 (currentByte == '\''))
        {
          this.beginOfAttributeValue = true;
          this.inAttributeValue = true;
          this.quoteCharacter = currentByte;
        }
      }
      else if ('<' == previous1Byte)
      {
        // A special byte right after '<' marks an end tag, a declaration or a processing
        // instruction. Only '/' has an effect, and none of them changes the depth.
        if ((this.isSpecialCharacter(currentByte)) == true)
        {
          if ((currentByte == '/') && !this.inComment && !this.inCdata)
          {
            // Depth is decremented only at the closing '>', so equality here means this end tag
            // closes the filter element.
            if (this.inFilterElement && (this.filterElementDepth == this.depth))
            {
              this.inFilterEndTag = true;
            }
            this.beginOfEndTag = true;
            this.inEndTag = true;
          }
        }
        else if (!this.inComment && !this.inCdata)
        {
          boolean filterNameMatch = false;

          this.depth++;

          this.hasElements = true;

          // A missing or empty filter names no element.
          if (!this.inFilterElement && null != this.tagNameFilter && 0 != this.tagNameFilter.length)
          {
            int filterIndex = 0;
            int filterLength = this.tagNameFilter.length;

            byteBufferIndex = byteindex;
            /*
             * The tag name may run past the end of the buffer; in that
             * case the buffer is refilled and the comparison continues.
             */

            do
            {
              filterNameMatch = (this.readBuffer[ byteBufferIndex++ ] == this.tagNameFilter[ filterIndex++]);

              // The tag name ran past the data. The three look-back bytes and the partial name are
              // moved to the buffer start, so '<' lands in slot 2 and the name resumes at index 3;
              // the next input is read after them.
              if ((byteBufferIndex) == endIndex)
              {
                byteBufferLength = (byteBufferIndex - byteindex);
                saveReadBufferLength = 3 + byteBufferLength;

                // When byteindex is 3, the bytes to keep already start at index 0.
                if (byteindex >= 4)
                {
                  System.arraycopy(this.readBuffer, (byteindex-3), this.readBuffer, 0, saveReadBufferLength);
                }

                do
                {
                  this.readBufferBytesRead = this.in.read(this.readBuffer,saveReadBufferLength,(this.readBuffer.length - (saveReadBufferLength)));
                }
                while (0 == this.readBufferBytesRead);

                // End of input inside a tag name means no match. readBufferBytesRead stays -1, and
                // the next call reports the end of the stream.
                if (-1 == this.readBufferBytesRead)
                {
                  filterNameMatch = false;
                  break;
                }

                byteindex = 3;

                // Recalculate the relative offsets
                byteBufferIndex = (byteindex + byteBufferLength);
                endIndex = (this.readBufferBytesRead + byteBufferLength + 3);
                // Counts the carried-over name bytes as read data, so endIndex and the later
                // history copy in fillReadBuffer refer to the right bytes.
                this.readBufferBytesRead = endIndex - 3;
              }
            }
            while ((filterNameMatch) && (filterIndex < filterLength));

            // The name must be followed by a blank, '/' or '>', so a filter of "author" does not
            // match "authors".
            filterNameMatch = (filterNameMatch &&
                              (((this.readBuffer[byteBufferIndex] == ' ')  ||
                                (this.readBuffer[byteBufferIndex] == '\t') ||
                                (this.readBuffer[byteBufferIndex] == '\n') ||
                                (this.readBuffer[byteBufferIndex] == '/')  ||
                                (this.readBuffer[byteBufferIndex] == '>'))));

            if (true == filterNameMatch)
            {
              // byteindex - 1 is the '<', so full-element output starts with the start tag.
              this.beginReadIndex = byteindex-1;
              // Further start tags are not matched while inside the element. The element ends only
              // at the end tag seen at this recorded depth, so a nested element of the same name
              // does not end it early.
              this.filterElementDepth = this.depth;
              this.inFilterElement = true;
              this.inFilterBeginTag = true;
              this.inAttributeSection = true;
            }

            // Scanning resumes after the compared name bytes, so they are not taken as markup. On
            // a match, the next byte scanned is the delimiter, which the attribute section
            // handles.
            byteindex = byteBufferIndex - 1;
          }
        }
      }
      else if (currentByte == '>')
      {
        // An empty-element tag such as <a/> ends both the tag and the element. END_OF_TAG is
        // returned before END_OF_ELEMENT.
        if (previous1Byte == '/')
        {
          if (!this.inComment && !this.inCdata)
          {
            if (this.inFilterBeginTag == true)
            {
              this.inFilterBeginTag = false;
              this.endOfTag = true;
            }

            if (this.inFilterElement == true)
            {
              if (this.filterElementDepth == this.depth)
              {
                this.inFilterElement = false;
                this.endOfElement = true;
              }
            }
            this.depth--;
          }
        }
        else if ((previous2Byte == '-') && (previous1Byte == '-'))
        {
          this.inComment = false;
        }
        else if ((previous2Byte == ']') && (previous1Byte == ']'))
        {
          this.inCdata = false;
        }
        else if (!this.inComment && !this.inCdata)
        {
          if (this.inFilterBeginTag == true)
          {
            this.inFilterBeginTag = false;
            if (this.contentOnly == true)
            {
              // Content-only output starts after the start tag's '>'.
              this.beginReadIndex = byteindex+1;
            }
            this.endOfTag = true;
          }

          if (this.inEndTag == true)
          {
            if (this.inFilterElement == true)
            {
              if (this.filterElementDepth == this.depth)
              {
                this.inFilterElement = false;
                this.endOfElement = true;
                this.inFilterEndTag = false;
              }
            }
            this.inEndTag = false;
            this.depth--;
          }
        }
      }
      else if ((currentByte == '-') && (previous3Byte == '<') && (previous2Byte == '!') && (previous1Byte == '-'))
      {
        this.inComment = true;
      }
      else if ((currentByte == '[') && (previous2Byte == '<') && (previous1Byte == '!'))
      {
        this.inCdata = true;
      }
      byteindex++;
    }
    // The scan stops at the first event, so bytes up to it can be delivered before the event code.
    while ((byteindex < endIndex) &&
           !this.beginOfEndTag &&
           !this.endOfTag &&
           !this.endOfElement &&
           !this.beginOfAttributeName &&
           !this.endOfAttributeName &&
           !this.beginOfAttributeValue &&
           !this.endOfAttributeValue);

    this.readBufferIndex = byteindex;

    // Event markers sit at fixed places. BEGIN_OF_ATTRIBUTE_NAME comes just before the name's
    // first byte, END_OF_ATTRIBUTE_NAME just before the '=' or blank, and END_OF_ATTRIBUTE_VALUE
    // just before the closing quote. For these, readBufferIndex is one past the triggering byte,
    // and that byte is delivered after the event.
    if ((this.beginOfAttributeName == true) ||
        (this.endOfAttributeName == true) ||
        (this.endOfAttributeValue == true))
    {
      this.endReadIndex = this.readBufferIndex - 1;
    }
    else if ((this.endOfTag == true) ||
             (this.endOfElement == true) ||
             (this.beginOfAttributeValue == true))
    {
      this.endReadIndex = this.readBufferIndex;
    }
    else if ((this.beginOfEndTag == true) && (this.contentOnly == true))
    {
      if (!this.inFilterElement)
      {
        this.beginReadIndex = this.readBufferIndex - 2;
      }
      this.endReadIndex = this.readBufferIndex - 2;
    }
    else
    {
      if (!this.inFilterElement)
      {
        this.beginReadIndex = this.readBufferIndex - 3;
        this.endReadIndex = this.readBufferIndex - 3;
      }
      this.endReadIndex = this.readBufferIndex - 3;
    }

    // If this is end of tag then we need to advance the begin read index;
    if (((this.inFilterEndTag == true) && !this.beginOfEndTag) ||
        (this.inFilterBeginTag == true) ||
        (this.inAttributeName == true) ||
        (this.inAttributeValue == true) ||
        (this.endOfTag == true) ||
        (this.endOfElement == true) ||
        (this.beginOfAttributeName == true) ||
        (this.endOfAttributeName == true) ||
        (this.endOfAttributeValue == true) ||
        (this.beginOfAttributeValue == true))
    {
      // In content-only mode this collapses the range, so the filter's start tag, its attributes
      // and its end tag are never delivered. The "</" case is excluded so that content before the
      // filter end tag still goes out on that call.
      if (this.contentOnly)
      {
        this.beginReadIndex = this.endReadIndex;
      }
    }
  }
  else
  {
    // Inside the filter element, the bytes still held in the three history slots are delivered
    // before END_OF_STREAM. Outside it they are dropped.
    this.endOfStream = true;
    if (this.inFilterElement)
    {
      this.readBufferBytesRead = 0;
      this.endReadIndex = 3;
    }
    else
    {
      this.beginReadIndex = 3;
      this.endReadIndex = 3;
    }
  }

  returnValue = this.readBytesUpToNextTagEvent(buffer,offset,length);

  if (returnValue > 0)
  {
    return (returnValue);
  }

  return (this.readTagEvent());

}

  public void close() throws IOException
  {
    this.in.close();
  }

  /**
   *  The <code>isSpecialCharacter</code> method tells whether the
   *  character is one of the characters marked as special.
   */
  private boolean isSpecialCharacter(byte character)
  {
    boolean returnValue = false;

    // Bytes outside 0x20 to 0x5D, including non-ASCII bytes (negative as signed byte), are never
    // special.
    if ((character >= 0x20) && (character < 0x5E))
    {
      returnValue = this.specialCharacterArray[character - 0x20];
    }

    return (returnValue);
  }


  /**
   *  The <code>initializedSpecialCharacters</code> method marks the
   *  special characters, indexed from 0x20:
   *    0x20  space
   *    0x3C  <
   *    0x3E  >
   *    0x2F  /
   *    0x3F  ?
   *    0x21  !
   *    0x2D  -
   *    0x5B  [
   *    0x5D  ]
   */
  protected void initializedSpecialCharacters()
  {
    int loop = 0;
    int start = 0x20;
    int count = (0x5E - start);

    // 62 entries, one per byte from 0x20 to 0x5D.
    this.specialCharacterArray = new boolean[count];

    for (loop = 0; loop < count; loop++)
    {
      this.specialCharacterArray[loop] = false;
    }

    this.specialCharacterArray[0x20 - start] = true;
    this.specialCharacterArray[0x3C - start] = true;
    this.specialCharacterArray[0x3E - start] = true;
    this.specialCharacterArray[0x2F - start] = true;
    this.specialCharacterArray[0x3F - start] = true;
    this.specialCharacterArray[0x21 - start] = true;
    this.specialCharacterArray[0x2D - start] = true;
    this.specialCharacterArray[0x5B - start] = true;
    this.specialCharacterArray[0x5D - start] = true;
  }

}
