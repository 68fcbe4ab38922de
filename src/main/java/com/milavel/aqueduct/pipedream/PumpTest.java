/*
 * Checks how Pump subclasses behave when read as input streams. A failure in run or in
 * construction must reach the caller as an IOException, and an interrupt of the pump thread must
 * surface as IoInterruptedException. A pump without overflow must pull from a FatPipe only as fast
 * as its reader drains it. Each nested class is a small Pump subclass whose run(in, out) produces
 * one of these cases.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.exception.HotPotato;
import com.milavel.exception.IoInterruptedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import junit.framework.TestCase;

public class PumpTest extends TestCase
{
    public PumpTest(String name)
    {
        super(name);
    }

    public void testInterrupt() throws Exception
    {
        String content = "this is my content";
        InterruptedPump result = new InterruptedPump(content);
        try
        {
            byte readBytes[] = new byte[1024];
            int result2;
            // As soon as any bytes arrive, the pump's thread is interrupted, which breaks the
            // Thread.sleep in its run loop.
            while ((result2 = result.read(readBytes)) != -1) {
                if (result2 > 0) {
                    result.getThread().interrupt();
                }
            }

            fail();
        }
        catch (IoInterruptedException e)
        {
            // This is the message Thread.sleep puts on its InterruptedException, so the test
            // expects IoInterruptedException to carry it through unchanged.
            assertEquals("sleep interrupted", e.getMessage());
        }
        catch (Exception e)
        {
            fail("expected IoInterruptedException exception" + e);
        }
    }

    public void testPumpPreserveExceptionClass() throws Exception
    {
        InputStream in = new ThrowExceptionPump(new EOFException("throw on purpose"));
        try
        {
            byte[] buffer = new byte[100];
            int read;
            // The loop is meant to end only through the thrown exception; an ordinary end of
            // stream falls through to fail().
            while ((read = in.read(buffer)) != -1)
            {
            }
            fail();
        }
        catch (IOException e)
        {
            // The test checks the exact class, so a wrapper around the EOFException would not pass
            // even though it is itself an IOException.
            assertEquals("java.io.EOFException", e.getClass().getName());
            in.close();
        }
    }

    public void testPumpWithRuntimeExceptionDuringRun() throws Exception
    {
        // With empty input, the only event is the RuntimeException from run; the test expects the
        // reader to get an IOException whose printed trace names it.
        InputStream in = new RunFailurePump(new ByteArrayInputStream(new String("").getBytes()));
        try
        {
            byte[] buffer = new byte[100];
            int read;
            while ((read = in.read(buffer)) != -1) {}
        }
        catch (IOException e)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(out, true);
            e.printStackTrace(writer);
            String trace = new String(out.toByteArray());
            assertTrue(trace.indexOf("Runtime") > -1);
            in.close();
        }
    }

    public void testPumpWithInitFailure()
    {
        InputStream in = null;
        try
        {
            in = new InitFailurePump(new ByteArrayInputStream(new String("").getBytes()));
            assertTrue("the pump should have failed", false);
        }
        catch (IOException e)
        {
            assertTrue(e.toString().indexOf("call a plumber") > -1);
        }
        assertTrue(in == null);
    }

    public void testPumpUsingFailingPump()
    {
        InputStream in = null;
        // The inner InitFailurePump is built first as the argument, so its exception escapes
        // before any WorkingPump constructor runs.
        try
        {
            in = new WorkingPump(new InitFailurePump(new ByteArrayInputStream(new String("").getBytes())));
            assertTrue("the pump should have failed", false);
        }
        catch (IOException e)
        {
            assertTrue(e.toString().indexOf("call a plumber") > -1);
        }
        assertTrue(in == null);
    }

    public void testNoOverflow() throws Exception
    {
        // run with FatPipe should not overflow
        FatPipe pipe = new FatPipe("testNoOverflow");
        OutputStream out = pipe.getOutputStream();
        // 65536 single bytes are written and the output is closed before any pump exists, so the
        // pipe holds the whole input and nothing has been read yet.
        for (int i=0; i < 65536; i++)
            out.write('a');
        out.close();

        assertEquals(0, pipe.getInputStream().getBytesRead());

        // overflow is not allowed and the stream is not yet read
        WorkingPump in = new WorkingPump(pipe.getInputStream(), false);

        // make sure that the buffers on the pump are full
        Thread.sleep(500);
        // With overflow off and no reader, the test expects the pump to have pulled exactly 33792
        // bytes (33 × 1024) and no more.
        assertEquals(33792, pipe.getInputStream().getBytesRead());

        byte[] buf = new byte[1024];
        int total=0;
        int read=0;
        // read may return fewer bytes than the buffer holds, so counts are summed until 16384
        // bytes are consumed; -1 is never added.
        while (total < 16384)
        {
            read = in.read(buf);
            if (read != -1)
            {
                total += read;
            }
        }

        // make sure that the buffers on the pump are full
        Thread.sleep(500);
        // After 16384 bytes are drained, the count rises by exactly that much (33792 + 16384 =
        // 50176), so the pump refills only what the reader took.
        assertEquals(50176, pipe.getInputStream().getBytesRead());

        // read the last chunk
        total=0;
        read=0;
        while (total < 16384)
        {
            read = in.read(buf);
            if (read != -1)
            {
                total += read;
            }
        }

        // make sure that the buffers on the pump are full
        Thread.sleep(500);
        // Draining another 16384 bytes lets the pump pull the last 15360 bytes, reaching all
        // 65536.
        assertEquals(65536, pipe.getInputStream().getBytesRead());

        in.close();
    }

    static class ThrowExceptionPump extends Pump
    {
        public ThrowExceptionPump(IOException ioe) throws IOException
        {
            this.ioe = ioe;
            // ioe is set before start() because run rethrows that field.
            start();
        }
        public void run(InputStream in, OutputStream out) throws IOException
        {
            throw ioe;
        }

        IOException ioe;
    }

    static class InitFailurePump extends Pump
    {
        public InitFailurePump(InputStream in) throws IOException
        {
            try
            {
                // simulate IOException during construction of pump
                throw new IOException("can't construct the pump: call a plumber");
            }
            catch (IOException e)
            {
                // The inherited cleanup() and close() run first, so the pump is shut down before
                // the HotPotato, which keeps the original message, leaves the constructor.
                cleanup();
                close();
                throw new HotPotato(e.getMessage(), e);
            }
        }
        public void run(InputStream in, OutputStream out) throws IOException
        {
        }
    }

    static class RunFailurePump extends Pump
    {
        public RunFailurePump(InputStream in) throws IOException
        {
            super(in);
        }

        public void run(InputStream in, OutputStream out) throws IOException
        {
            throw new RuntimeException("something bad happened on purpose!");
        }
    }


    static class WorkingPump extends Pump
    {
        public WorkingPump(InputStream in, boolean overflow) throws IOException
        {
            super(in, overflow);
        }

        public WorkingPump(InputStream in) throws IOException
        {
            super(in);
        }

        public void run(InputStream in, OutputStream out) throws IOException
        {
            try
            {
                byte[] buffer = new byte[1024];
                int len;
                // isRunning is checked before each read, so copying stops between 1 KB chunks;
                // every chunk is flushed as soon as it is written.
                while (isRunning && (len = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, len);
                    out.flush();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new HotPotato(e);
            }
        }
    }

    static class InterruptedPump extends Pump
    {
        private String data;

        public InterruptedPump(String data) throws IOException
        {
            this.data = data;
            start();
        }

        public void run(InputStream in, OutputStream out) throws IOException
        {
            try
            {
                out.write(data.getBytes());//this will be read partially
                while (true)
                {
                    out.write(data.getBytes());//this will be sent to the void since our reader has stoped reading
                    // An interrupt lands in this sleep; the endless loop ends only through an
                    // exception.
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e)
            {
                // The interrupt becomes IoInterruptedException, the type testInterrupt expects
                // read to throw.
                throw new IoInterruptedException(e);
            }
            // the following exceptions don't occur within this test
            catch (Exception e)
            {
                throw new HotPotato(e);
            }
        }
    }

}
