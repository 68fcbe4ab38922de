/*
 * Pump that drains its input and then writes the lowercase alphabet plus a newline every 10
 * milliseconds without end, which gives tests a response stream that never finishes.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RepeatingAlphabetPump extends Pump
{
    public RepeatingAlphabetPump(InputStream inputStream)
        throws IOException
    {
        super(inputStream);
    }

    public void run(InputStream inputStream, OutputStream outputStream)
        throws IOException
    {
        try
        {
            // The request is read to its end and the text is discarded.
            StreamHelper.toString(inputStream);

            // The loop has no exit condition. Only an exception from write or sleep ends it; that
            // exception is printed and then rethrown as HotPotato.
            while(true)
            {
                outputStream.write("abcdefghijklmnopqrstuvwxyz\n".getBytes());
                Thread.sleep(10);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new HotPotato(ex);
        }
    }
    
}
