/*
 * EasyMock argument matcher that compares InputStream arguments by their content instead of as
 * objects. Each stream is read once and its text is cached under that stream, so later comparisons
 * of the same stream reuse the text after the stream is exhausted.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;

import java.io.InputStream;
import java.util.HashMap;

import org.easymock.AbstractMatcher;

public class StreamMatcher extends AbstractMatcher
{
    private HashMap strings = new HashMap();

    // synchronized: faucets such as LoadBalancingFaucet post from several threads at once, and
    // two threads reading the same expected stream would each get only part of it.
    protected synchronized boolean argumentMatches(Object expected, Object actual)
    {
        if(expected instanceof InputStream)
        {
            expected = argumentToString(expected);
        }

        if(actual instanceof InputStream)
        {
            actual = argumentToString(actual);
        }

        return super.argumentMatches(expected, actual);
    }

    protected String argumentToString(Object object)
    {
        String objectAsString = null;

        if (object instanceof InputStream)
        {
            try
            {
                InputStream objectAsStream = (InputStream)object;

                int character = -1;
                byte[] byteBuffer = new byte[1];
                try
                {
                    // Reading one byte tells a fresh stream from a used one: read returns 1 if a
                    // byte was there and -1 at end of stream.
                    character = objectAsStream.read(byteBuffer);
                }
                catch(Exception ex)
                {
                    // A read failure is ignored only for a stream whose text is cached; character
                    // stays -1, so the cached text is returned.
                    if(!strings.containsKey(object))
                    {
                        throw ex;
                    }
                }

                if(character > 0)
                {
                    // The probe byte is put back in front of the rest; for example, probe "a" plus
                    // remaining "bc" gives "abc", which is cached for repeat calls.
                    objectAsString = new String(byteBuffer) + StreamHelper.toString(objectAsStream);
                    strings.put(object, objectAsString);
                }
                else
                {
                    // A stream that was empty on its first read was never cached, so this yields
                    // null for it.
                    objectAsString = (String)strings.get(object);
                }
            }
            catch(Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }
        else
        {
            objectAsString = super.argumentToString(object);
        }

        return objectAsString;
    }
}
