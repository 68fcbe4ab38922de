/*
 * Drains an input stream on its own thread in 10-byte reads, copying each chunk into an in-memory
 * buffer that getBuffer returns as a String.
 */
package com.milavel.aqueduct.pipedream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

class ReaderThread extends Thread
{
    public ReaderThread(InputStream input, int sleep)
    {
        in = input;
        buf = new ByteArrayOutputStream();
        snooze = sleep;
    }

    public void run()
    {
        try
        {
            byte[] buffer = new byte[10];
            int result;
            while ((result = in.read(buffer)) != -1)
            {
                buf.write(buffer, 0, result);

                // Each chunk picks a new pause of 0 to 3 ms, replacing the value given to the
                // constructor; a pause of 0 skips the sleep.
                snooze = new Random(System.currentTimeMillis()).nextInt(4); // try 0 to test same thread write/read
                if (snooze > 0)
                    sleep(snooze);
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getBuffer()
    {
        return buf.toString();
    }

    private InputStream in;
    private ByteArrayOutputStream buf;
    private int snooze;
}
