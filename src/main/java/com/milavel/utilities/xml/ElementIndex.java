package com.milavel.utilities.xml;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * ElementIndex collects the indexing information for an xml element.
 *
 */
public class ElementIndex implements Serializable
{
    /**
     * The fields are public because equals and toString reflect over getFields, which only sees
     * public fields. A new public field joins both automatically.
     */
    public String key;
    public long beginIndex;
    public long endIndex;

    public HashMap attributes;

    public ElementIndex()
    {
        key = null;
        beginIndex = 0;
        endIndex = 0;
        attributes = null;
    }

    public ElementIndex(String key, long beginIndex, long endIndex)
    {
        this.key = key;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;

        this.attributes = null;
    }

    public ElementIndex(String key, HashMap attributes, long beginIndex, long endIndex)
    {
        this.key = key;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;

        this.attributes = attributes;
    }

    /**
     * Perform a "field by field" comparison of two ElementIndexes.
     * @param object the other object to compare to
     * @return true if the other object (which must be an ElementIndex) has equal
     *     primitive and object members.
     */
    public boolean equals(Object object)
    {
        boolean isEqual = false;

        if ( object instanceof ElementIndex )
        {
            ElementIndex otherElement = (ElementIndex) object;
            // Uses the runtime class's public fields. If the other object is a different subclass,
            // a field it lacks throws IllegalArgumentException and is skipped.
            Field[] fields = getClass().getFields();

            // assume that the object's are equal
            isEqual = true;

            // loop through all fields and make sure they're equal
            // if even just one primitive is not equal, then this object is not
            // equal to the other object at all
            Object value = null;
            Object otherValue = null;

            for (int index=0; index<fields.length; index++)
            {
                try
                {
                    // get the two values
                    value = fields[index].get(this);
                    // The long fields come back boxed as Long, so equals compares their values.
                    otherValue = fields[index].get(otherElement);

                    // if they're both not null, then call .equals() on the value
                    if ( (null != value) && (null != otherValue) )
                    {
                        // if either is not equal, then this element is not
                        // equal to the other object
                        if ( !value.equals(otherValue) )
                        {
                                isEqual = false;
                                break;                            
                        }
                    } 
                    else
                    {
                        // since one of them is null, then verify that 
                        // both values are null; if not, they are not equal
                        if ( value != otherValue )
                        {
                            isEqual = false;
                            break;    
                        }
                    }  
                } catch (IllegalArgumentException iae)
                {
                    // skip field
                } catch (IllegalAccessException e)
                {
                    // skip field
                }
            }
        }
        return isEqual;
    }

    /**
     * Equal indexes have equal keys and offsets, so they hash alike.
     */
    public int hashCode()
    {
        return (null == key ? 0 : key.hashCode()) ^ (int)beginIndex ^ (int)endIndex;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // getFields makes no ordering promise. The output follows the JVM's order, which the test
        // expects to be declaration order.
        Field[] fields = getClass().getFields();
        
        for (int index=0; index<fields.length; index++)
        {
            try
            {

                buffer.append(fields[index].getName());
                buffer.append("=");
                buffer.append(fields[index].get(this));
                buffer.append(" ");
            } 
            catch (IllegalArgumentException iae)
            {
                    // skip field
            }
            catch (IllegalAccessException e)
            {
                // skip field
            }
        }
        
        // trim off the trailing space
        buffer.deleteCharAt(buffer.length()-1);

        return buffer.toString();
    }
}
