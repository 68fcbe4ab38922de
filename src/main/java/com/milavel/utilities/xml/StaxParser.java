package com.milavel.utilities.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helper for manipulating XML documents via the Streaming API for XML (StAX).
 */
public class StaxParser {

	// ---- Public Constructors

	/**
	 * Default constructor.
	 */
	public StaxParser() {
	}

	/**
	 * Constructor that allows provision of an output stream for
	 * filter XML content to be written.
	 *
	 * <p>This interface is only expected to be used with the
	 * {@link #FilterXMLElement(InputStream, String)} method.</p>.
	 *
	 * @param out Stream to receive filtered data.
	 */
	public StaxParser(OutputStream out) {
		// Replaces the default ByteArrayOutputStream; all filter output goes here.
		this.out = out;
	}

	// ---- Public FilterXMLElement Method

	/**
	 * Returns all elements in the given XML stream that have the given element
	 * name using the current content-only setting.
	 *
	 * @param inputStream Stream with XML documents to filter.
	 * @param xmlElement Element in those documents to extract values
	 *  from.
	 * @return Filtered XML data according to current filter setting.
	 * @throws FileNotFoundException
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public OutputStream FilterXMLElement(InputStream inputStream, String xmlElement)
	throws FileNotFoundException, XMLStreamException, IOException {
	  // Uses whatever contentOnly was last set, by setContentOnly or by a previous three-argument
	  // call.
	  return FilterXMLElement(inputStream, xmlElement, contentOnly);
	}

	/**
	 * Returns all elements in the given XML stream that have the given element
	 * name. The parameter <b>xmlContentOnly</b> indicates whether the parser
	 * should return just the contents of the filtered values, or if the XML
	 * tags should be include in the returned value.
	 *
	 * <p>For example, consider the following XML:
	 * <pre>
	 * &lt;elements&gt;
	 *   &lt;element1&gt;
	 *   &lt;element2&gt;some data&lt;/element2&gt;
	 *   &lt;/element1&gt;
	 * &lt;/elements&gt;
	 * </pre>
	 * </p>
	 *
	 * <p>Specifying an xmlElement of <code>'element1'</code> implies
	 * the following:
	 * </p>
	 *
	 * <p>If <b>xmlContentOnly</b> is <code>true</code>, the following
	 * is returned by this method:
	 * <pre>
	 * &lt;element2&gt;some data&lt;/element2&gt;
	 * </pre>
	 * </p>
	 *
	 * <p>If <b>xmlContentOnly</b> is <code>false</code>, the following
	 * is returned by this method:
	 * </p>
	 * <pre>
	 * &lt;element1&gt;
	 * &lt;element2&gt;some data&lt;/element2&gt;
	 * &lt;/element1&gt;
	 * </pre>
	 *
	 * <p>The <code>StaxParser</code> also allows the caller to filter
	 * on sibling elements:
	 * <pre>
	 * &lt;element1&gt;
	 *   &lt;element2&gt;some data (1)&lt;/element2&gt;
	 *   &lt;element2&gt;some more data (2)&lt;/element2&gt;
	 * &lt;/element1&gt;
	 * </pre></p>
	 *
	 * <p>Using 'element2' in the above example will result in the
	 * two element2 elements wrapped in element1 to be written out
	 * in <em>documentOrder</em>. Again, this is dependent
	 * on whether <b>xmlContentOnly</b> is <code>true</code> or
	 * <code>false</code>.
	 *
	 *
	 * @param inputStream Stream with XML documents to filter.
	 * @param xmlElement Element in those documents to extract values
	 *  from.
	 * @return Filtered XML data according to current filter setting.
	 * @throws FileNotFoundException
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public OutputStream FilterXMLElement(InputStream inputStream, String xmlElement,
			                                 boolean xmlContentOnly)
	throws FileNotFoundException, XMLStreamException, IOException {
		// set filter mode
		contentOnly = xmlContentOnly;
		// obtain an instance of a factory that can give us a stream reader
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// create parser
		XMLStreamReader xmlfr = factory.createXMLStreamReader(inputStream);
		// return stream data for elements and attributes appropriate to
		// current filter settings
		filterElementContents(xmlfr, xmlElement);
		// This is the same stream on every call and it is never reset, so output from successive
		// calls accumulates.
		return out;
	}

	// ---- Public getAttributeValue Method

	/**
	 * Returns the value of the given attribute in the given element.
	 *
	 * @param xmlfr Stream reader working with XML data of interest.
	 * @param xmlElement Name of element to filter for
	 * @param xmlAttributeName Name of attribute in given element that
	 *         must be matched before the value of the encapsulated attribute
	 *         can be returned.
	 * @return Value of the matched attribute, or <code>null</code> if none
	 *         was found.
	 * @throws FileNotFoundException
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public String getAttributeValue(XMLStreamReader xmlfr, String xmlElement,String xmlAttributeName)
	throws FileNotFoundException, XMLStreamException, IOException{
		// The attribute name stays set for later filter calls too, so they also stop at an element
		// carrying it.
		this.xmlAttributeName = xmlAttributeName;
		// A value found by an earlier call does not stand for this one.
		attributeValue = null;
		// The reader itself is advanced. After a match on the filtered element it sits one event
		// past that element's start tag.
		xmlfr = filterElementContents(xmlfr, xmlElement);
		return attributeValue;
	}	

	/**
	 * Filters on the given element name, processing the evaluated values
	 * according to properties current set in the given parser.
	 *
	 * @return Stream reader after processing it on given
	 * 	        element.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	private XMLStreamReader filterElementContents(XMLStreamReader xmlfr, String elementName)
	throws XMLStreamException, IOException {
		QName attributeName = null;
		HashMap attributeMap  = new LinkedHashMap();
		
		while(xmlfr.hasNext()){
			// Only the local name is compared, so an element with that local name in any namespace
			// matches.
			if (elementName.equals(localName(xmlfr))){
				if(xmlfr.isStartElement()){ // begin if: if element is a startelement
				  // In content-only mode no attributes are read, so found is not set here, and the
				  // filtered element's own tags are not written.
				  if(!contentOnly){// content only is false therefore we print out Tags & Attributes
					  // this element's attributes alone, none of an earlier match's
					  attributeMap.clear();
					  // take current tag
					  xmlElement = xmlfr.getLocalName();  
					  // get attribute count
					  attributeCount = xmlfr.getAttributeCount();
					  // cycle through attributes
					  for(int i=0;i<attributeCount;i++){			
						  attributeName = xmlfr.getAttributeName(i);
						  // Compare the local part only; a prefix on the attribute is ignored.
						  // While xmlAttributeName is null nothing matches.
						  if(attributeName.getLocalPart().equals(xmlAttributeName)){
							  // if the attribute name matches teh required attribute name
							  // then we know we got something. We raise the found flag
							  found = true; 
							  // we get the attribute value
							  attributeValue = xmlfr.getAttributeValue(i); 
							  System.out.println("AttributeValue is "+xmlfr.getAttributeValue(i));
						  }
						  // we are adding key-value pairs of attributeNAme (which is a QName) with 
						  // its attribute value to a hashMap called attributeMap
						  attributeMap.put(attributeName,xmlfr.getAttributeValue(i));
					  }
					  
				  }
				  	// if found if flagged go to next tag (or content if its a character be's, and
				  	// exit out of this element
					  if(found){
						  // Clear the flag before returning so the next call does not stop at
						  // once. Nothing is written for the element that matched.
						  found = false;
						  xmlfr.next();
						  return xmlfr;
					  }
				      // call the next xml entity
					  xmlfr.next();  
					  // if this element is an empty one (ie. <element/>)
					  // the next entity is already its end tag
					  if(xmlfr.isEndElement()){
						  // An empty element has no content. Its end tag already matches
						  // elementName, so the copy loop below is skipped and the element is
						  // written as self-closing.
						  emptyElement = true;
					  }	
					  // otherwise write out the start tag of the filtered element
					  else{
					       if(!contentOnly){
					    	   // no attributes: close the tag right away
					    	   if(attributeCount==0){
					    		   out.write(("<"+xmlElement+">").getBytes());
					    	   }
					    	   // write out each collected attribute before closing the tag
					    	   else{
						    	   out.write(("<"+xmlElement).getBytes()); //we do not close it yet. we need to keep adding attrs
						    	   // Attributes keep their document order.
						    	   constructAttributeStreamForParent(attributeMap);
						    	   out.write((">").getBytes());
					    	     }	
					         }
					     }
				  
						  // write out the content of the element until its end tag is reached
						  while(!elementName.equals(localName(xmlfr))){
							  if(xmlfr.isCharacters()){
								  // The parser has resolved the text's entities, so it is escaped
								  // again.
								  out.write(XmlHelper.escape(xmlfr.getText()).getBytes());
								  xmlfr.next();
							  }	
							  // if its no character be its most likely child elements
							  else if(xmlfr.isStartElement()){
								  if(!contentOnly){// start of if: contentOnly is false
								      // Written by local name, as the end tags and the filtered
								      // element are.
								      out.write(("<"+xmlfr.getLocalName()).getBytes());
								      // check for attribute counts of this new child element
									  attributeCount = xmlfr.getAttributeCount();
								     // cycle through attributes
									  // search again for required attribute match
								      for(int i=0;i<attributeCount;i++){			
								    	  attributeName = xmlfr.getAttributeName(i);
								      	  out.write((" "+attributeName.getLocalPart()+"=\""+XmlHelper.escape(xmlfr.getAttributeValue(i))+"\"").getBytes());
										  if(attributeName.getLocalPart().equals(xmlAttributeName)){
										 	// A match in a child sets found, which is checked only
										 	// when the next element named elementName starts; that
										 	// call then returns.
										 	found = true; // means we got something
										 	attributeValue = xmlfr.getAttributeValue(i);
									    	System.out.println("AttributeValue is "+xmlfr.getAttributeValue(i));
										   }
								      }
								   // we are ensuring '>' to get written out
								  out.write((">").getBytes());
							 }// end of if: contentOnly is false
							 // if contentonly is true, prepare tag
							 else{
								 // In content-only mode child tags keep their attributes too.
								 out.write(("<"+xmlfr.getLocalName()).getBytes());
								 for(int i=0;i<xmlfr.getAttributeCount();i++){
									 out.write((" "+xmlfr.getAttributeName(i).getLocalPart()+"=\""+XmlHelper.escape(xmlfr.getAttributeValue(i))+"\"").getBytes());
								 }
								 out.write((">").getBytes());
							 }
						 // move on to the next xml entity
						 xmlfr.next();		
							} // end of element if: element is a start element
						// check first to validate if current element is an endelement
					   else if(xmlfr.isEndElement()){
								// if you have an endelement, write it out in final form: </element>
							    out.write(("</"+xmlfr.getLocalName()+">").getBytes());
								// End tags use the local name only.
								xmlfr.next();
					        } // end of element if : element is end element
				       } // end of while when !elementName.getLocalName = xmlFr.element
					   // the while loop has ended, close the filtered element
					   if(!contentOnly){
						   if(emptyElement){
							   // Each attribute starts with its own space.
							   out.write(("<"+xmlfr.getLocalName()).getBytes());
							   constructAttributeStreamForParent(attributeMap);
							   out.write(("/>").getBytes());
							   emptyElement = false;
							   attributeMap.clear();							   
						   }// end of if: empty element
						   else{ // begin else: empty element is false
							   // Closes the filtered element; xmlfr is on its end tag here.
							   out.write(("</"+xmlfr.getLocalName()+">").getBytes());
						   }         
			          } // end of if: contentOnly is false
				   } // end of if: element is a start element
			  }// end of start of if for elementname equality
			 xmlfr.next(); // move on to the next entity
		}
		// NOTE : the returned reader is positioned after the content
		// processed so far.
		return xmlfr;
	}
	

	/**
	 * The local name of an element event, or null for an event that has none, such as the start
	 * of the document or text, where the reader refuses getLocalName.
	 */
	private static String localName(XMLStreamReader xmlfr) {
		return xmlfr.hasName() ? xmlfr.getLocalName() : null;
	}

	/**
	 * Writes each attribute as name="value" by local part, with a leading space; values are
	 * escaped.
	 */
	private void constructAttributeStreamForParent(HashMap attributeMap)throws XMLStreamException,IOException{
	Iterator i;
	QName attributeName = null;
	// we construct the iterator with keyset of attribute map
	
	i  = attributeMap.keySet().iterator();
	while(i.hasNext()){
		attributeName = (QName)i.next();
		// we get the key value pair and use the values to be sent to out bytearrayoutputstraem to get written out
		out.write((" "+attributeName.getLocalPart()+"=\""+XmlHelper.escape((String)attributeMap.get(attributeName))+"\"").getBytes());
	}
	}
	
	//---------------------------------------------------------- get/set methods
	
	public boolean isContentOnly() {
		return contentOnly;
	}

	/**
	 * Takes effect on the next two-argument FilterXMLElement call.
	 */
	public void setContentOnly(boolean contentOnly) {
		this.contentOnly = contentOnly;
	}
		
	public String getXmlAttributeName() {
		return xmlAttributeName;
	}

	/**
	 * Null, the default, matches no attribute, so matching elements are copied in full.
	 */
	public void setXmlAttributeName(String xmlAttributeName) {
		this.xmlAttributeName = xmlAttributeName;
	}

	//************************Attributes*************/
	// indicates whether the parser must return just the contents of
		// the filtered values, or if the XML tags should be included in the
		// returned value.
		private boolean contentOnly = false;
		// represents falg when element reached is an empty one
		private boolean emptyElement = false;
		
		// reprsents the xmlElemnt filtered out
		private String xmlElement = null;
		
		// represents the number of attributes the filtered tag contains
		private int attributeCount = 0;
	    
		// represents the attribute name to be searched for
		private String xmlAttributeName = null;
		
		// string to hold attribute value
		private String attributeValue = null;
		
		// stream receiving the filtered output
		private OutputStream out = new ByteArrayOutputStream();
		
		// used to break the while loop after found an attribute
		private boolean found = false;


}
