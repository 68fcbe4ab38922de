/*
 * Holds a tree of XML: a tag, an optional attribute map and an optional ordered list of parts that
 * mixes nested XmlElements with text. Builders call addSubElement and addContent, both of which
 * create the list on first use, and toString writes the tree back out as markup by recursing
 * through the parts.
 */
package com.milavel.utilities.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents an xml element.
 * 
 * Data either has a Map of attributes/values and/or a List of sub xml elements
 */
public class XmlElement
{
   private String elementTag;
   /**
    * Maps attribute names to String values; toString casts both, so other types fail there. Null
    * means no attributes.
    */
   private HashMap attributes;
   /**
    * Null until the first part is added; toString uses that null to choose a self-closing tag.
    */
   private List subElements;
   
   public XmlElement(String elementTag, HashMap attributes, List subElements)
   {
      this.elementTag = elementTag;
      this.attributes=attributes;
      this.subElements = subElements;
   }
   
   private XmlElement()
   {
   }
   
   public void addContent(String content)
   {
      // Whitespace-only text is dropped, so indentation between elements never becomes a part;
      // null content throws NullPointerException.
      if(content.trim().length()>0)
      {
         if(null==subElements)
         {
            subElements=new ArrayList();
         }
         subElements.add(content);
      }
   }
   
   public void setAttributes(HashMap attributes)
   {
      this.attributes = attributes;
   }
   
   public String getElementTag()
   {
      return elementTag;
   }
   
   public HashMap getAttributes()
   {
      return attributes;
   }
   
   /**
    * This could be an XMLElement, a string or any other class
    */
   public List getParts()
   {
      return subElements;
   }
   
   public void addSubElement(XmlElement element)
   {
      if(null==subElements)
      {
         subElements= new ArrayList();
      }
      
      subElements.add(element);
   }
   
   public boolean equals(Object object)
   {
      if(object instanceof XmlElement)
      {
         boolean isElementTagEqual = false;
         boolean areAttributesEqual = false;
         boolean areSubElementsEqual = false;
         
         XmlElement otherXmlElement = (XmlElement)object;
         // A null elementTag throws NullPointerException here.
         isElementTagEqual=elementTag.equals(otherXmlElement.getElementTag());
         
         // Attributes match when both maps are null, or both are non-null and equal; one null and
         // one not leaves the flag false.
         if(null==attributes && null==otherXmlElement.getAttributes())
         {
            areAttributesEqual=true;
         }
         else if(null!=attributes && null!=otherXmlElement.getAttributes() )
         {
            areAttributesEqual=attributes.equals(otherXmlElement.getAttributes());
         }
         
         if(null==subElements && null==otherXmlElement.getParts())
         {
            areSubElementsEqual=true;
         }
         else if(null!=subElements && null!=otherXmlElement.getParts())
         {
            // Equal sizes plus containsAll makes the comparison ignore order: parts [x, y] and [y,
            // x] count as equal.
            if(subElements.size()==otherXmlElement.getParts().size())
            {
               areSubElementsEqual=subElements.containsAll(otherXmlElement.getParts());
            }
            else
            {
               areSubElementsEqual=false;
            }
         }
         
         return isElementTagEqual && areAttributesEqual && areSubElementsEqual;
      }
      
      return false;
   }
   
   /**
    * Generate the xml represented by this xml element.
    * 
    * @return the xml text.
    */
   public String toString()
   {
      // Example: tag a, attributes {x=1} and parts ["hi"] produce <a x="1">hi</a>.
      StringBuffer buffer = new StringBuffer();
      
      buffer.append("<");
      buffer.append(elementTag);
     
      // HashMap iteration order is unspecified, so attribute order in the output can vary; values
      // are escaped, names are written as they are.
      if(null!=attributes)
      {
         Set keys = attributes.keySet();
         
         Iterator iterator =keys.iterator();
         while(iterator.hasNext())
         {
            String name = (String)iterator.next();
            String value = (String) attributes.get(name);
            buffer.append(" ");
            buffer.append(name);
            
            buffer.append("=");
            buffer.append("\"");
            buffer.append(XmlHelper.escape(value));
            buffer.append("\"");
         }
      }
      
      // Only a null part list gives a self-closing tag: tag a with no parts yields <a/>, while an
      // empty list yields <a></a>.
      if(null==subElements)
      {
         buffer.append("/");
      }
      buffer.append(">");
      
      if(null!=subElements)
      {
         Iterator iterator = subElements.iterator();
         
         while(iterator.hasNext())
         {
            Object subElement = iterator.next();
            // Each part is written through its own toString, so strings appear as escaped text
            // and XmlElements recurse.
            buffer.append(subElement instanceof String ? XmlHelper.escape((String) subElement) : subElement.toString());
         }
      }
      
      if(null!=subElements)
      {
         buffer.append("</");
         buffer.append(elementTag);
         buffer.append(">");
      }
      
      return buffer.toString();
   }
   
}
