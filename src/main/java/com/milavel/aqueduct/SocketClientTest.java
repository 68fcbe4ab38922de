/*
 * Exercises SocketClient and several Faucet implementations against HTTP test servlets that echo,
 * report or raise errors, delay, or stream generated output. Most tests build a request stream,
 * send it through a client or faucet, read the response to its end in small chunks, and then
 * either compare the bytes or expect a typed exception carrying the URL in its message. Nested
 * Thread subclasses run beside a test to drain a response, cancel a faucet, interrupt the test
 * thread or print memory figures. Methods whose names start with "xtest" are not run by the JUnit
 * 3 runner, which only picks public methods named "test...".
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.exception.ConnectionRefusedException;
import com.milavel.aqueduct.exception.HttpClientError;
import com.milavel.aqueduct.exception.SocketTimeoutException;
import com.milavel.aqueduct.exception.UnknownHostException;
import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.testhelper.ChomskyBotHandler;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.FileHelper;
import com.milavel.utilities.xml.FilterXmlInputStream;
import com.milavel.utilities.xml.FormatXmlPump;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

import junit.framework.TestCase;

/**
 * Doubles as a FilenameFilter so that it can hand itself to FolderInputStream in xtestAddresses.
 * It holds no fields, so each test builds all its streams and threads locally and no state is
 * shared between tests.
 */
public class SocketClientTest
    extends TestCase
    implements FilenameFilter
{

    /**
     * Creates a new SocketClientTest object.
     */
    public SocketClientTest(String name)
    {
        // JUnit 3 keeps this name and uses it to find, by reflection, the single test method this
        // instance runs.
        super(name);
    }

    /**
     * Accepts every file name in every folder, so FolderInputStream is handed all the files in the
     * folder it is given.
     */
    public boolean accept(File dir, String name)
    {
        return(true);
    }

    /**
     * Prints the JVM's total and free memory once at start and then every 15 seconds, so a
     * long-running test can show whether memory use keeps growing.
     */
    static class MemoryUsageThread
        extends Thread
    {
        /**
         * When true, a garbage collection is requested after each report, so the next report shows
         * memory after collection rather than before.
         */
        private boolean useExplicitGarbageCollection;

        public MemoryUsageThread(boolean useExplicitGarbageCollection)
        {
            this.useExplicitGarbageCollection = useExplicitGarbageCollection;
        }

        /**
         * Only an interrupt ends this thread; the InterruptedException from sleep is the single
         * way out of the loop.
         */
        public void run()
        {
            try
            {
                Runtime runtimeEnvironment = Runtime.getRuntime();
                System.out.println(
                    "total memory: " + runtimeEnvironment.totalMemory() + "; free memory: " +
                    runtimeEnvironment.freeMemory()
                );

                // The loop has no exit condition; the thread runs until it is interrupted or the
                // JVM stops.
                while(true)
                {
                    Thread.sleep(15000);
                    System.out.println(
                        "total memory: " + runtimeEnvironment.totalMemory() + "; free memory: " +
                        runtimeEnvironment.freeMemory()
                    );

                    // The collection runs after the print, so it affects the next report 15
                    // seconds later and not the one just printed.
                    if(useExplicitGarbageCollection == true) runtimeEnvironment.gc();
                }
            }

            catch(InterruptedException e)
            {
                // Returning here ends the thread quietly once it is interrupted during its sleep.
                return;
            }
        }
    }

    /**
     * Posts a small XML body to a local echo servlet once a second, forever, with a memory
     * reporter running beside it, so the printed figures show whether repeated posts leak memory.
     * The loop never ends, so the method runs until the process is stopped.
     */
    public void xtestNioFaucetMemoryUsage()
    throws Exception
    {
        MemoryUsageThread memoryUsage = new MemoryUsageThread(false);
        memoryUsage.start();

        while(true)
        {
            // A new faucet is built on every pass, so each request exercises the faucet's full
            // setup and teardown rather than reusing one.
            Faucet faucet = new CompressingNioFaucet();
            InputStream response = faucet.post(new URL("http://localhost:8031/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo"),new ByteArrayInputStream("<hello>world</hello>".getBytes()));
            // The response is read to its end and the bytes thrown away; only draining matters
            // here, so that each request completes before the next.
            byte[] buffer = new byte[1024];
            while(-1 != response.read(buffer)); //DO NOTHING

            // The one-second pause spaces requests out so the memory printed every 15 seconds
            // covers about fifteen requests.
            Thread.sleep(1000);
        }
    }

    /**
     * Streams one address element per serial number read from the files of a folder into a single
     * long request, while a second thread scans the response for unreachable addresses. Order
     * matters: the request's opening tag and first address are written before the post, the reader
     * thread starts before the remaining addresses are written, and the output is closed before
     * join so the response can end.
     */
    public void xtestAddresses()
    throws Exception
    {
        FolderInputStream input = new FolderInputStream(new File("C:\\Documents and Settings\\tester\\Desktop\\headnotebycomponent"),this);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        // Seeds the first address; it has exactly ten characters, so substring(0, 10) takes all of
        // it.
        String serialNumber = "0000000000";

        // The pipe connects this thread's writes to the InputStream that the faucet sends as the
        // request body.
        FatPipe pipe = new FatPipe("testAddress");

        // The compressing NIO faucet is bound under the name "FAUCET" before the load-balancing
        // faucet is built.
        WaterWorks.rebind("FAUCET", new CompressingNioFaucet());
        Faucet faucet = new LoadBalancingFaucet("address.set","address","address.result.set","address.result",1000, 4,5*60*1000L);

        OutputStream out = pipe.getOutputStream();
        // The opening tag and the first address go in before the post, so the request body already
        // has data when the faucet starts reading it.
        out.write("<address.set>".getBytes());
        out.write(
            ("<address delimiter=\":\" ladder=\"records.catalog.example:" + serialNumber.substring(0, 10) + "\"/>").getBytes()
        );

        // The post takes the pipe's InputStream, so the request body keeps growing as the loop
        // below writes more addresses.
        InputStream in = faucet.post(new URL("http://dev.lookup.example/CaseMetadataNeighborhood/servlet/FindAddress"), pipe.getInputStream());

        // A separate thread drains and scans the response while this thread keeps writing, so
        // request and response flow at the same time.
        ReachableFalse reachable = new ReachableFalse(in);
        reachable.start();

        // readLine returns null at the end of the combined folder input, which ends the loop.
        while(null != (serialNumber = reader.readLine()))
        {
            // Blank lines are skipped; any other line must have at least ten characters or
            // substring(0, 10) throws StringIndexOutOfBoundsException. For example
            // "12345678901234" becomes the ladder suffix "1234567890".
            if(serialNumber.length() > 0)
            {
                out.write(
                    ("<address delimiter=\":\" ladder=\"records.catalog.example:" + serialNumber.substring(0, 10) + "\"/>").getBytes()
                );
            }
        }


        // The closing tag completes the XML, and closing the pipe's output marks the end of the
        // request body.
        out.write("</address.set>".getBytes());
        out.close();
        // Waits for the reader thread so the test ends only after the whole response has been
        // scanned.
        reachable.join();
    }

    /**
     * Reads filtered address results from a response, writes each result containing reachable="no"
     * to a file, and prints an "errors/total date" progress line at start and then after every
     * 100000 results.
     */
    static class ReachableFalse extends Thread
    {
        private InputStream in;

        public ReachableFalse(InputStream in)
        {
            this.in = in;
        }

        public void run()
        {
            try
            {
                // Each unreachable result is appended to this file as one line.
                File temp = new File("C:\\Documents and Settings\\tester\\Desktop\\bad.address.xml");
                FileOutputStream out = new FileOutputStream(temp);

                // Filters the response down to "address.result" elements; its read returns -2
                // between results and -1 at end of stream.
                FilterXmlInputStream filter = new FilterXmlInputStream("address.result", in);
                StringBuffer address = new StringBuffer();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // count resets every 100000 results for the progress line; totalcount and error
                // run for the whole stream.
                int count = 0, totalcount = 0, error = 0;

                // The first progress line always reads 0/0 followed by the start time.
                System.out.print(error);
                System.out.print("/");
                System.out.print(totalcount);
                System.out.print(" ");
                System.out.println(new Date());

                do
                {
                    bytesRead = filter.read(buffer);

                    // Bytes of one result can arrive over several reads, so they are gathered
                    // until the -2 marker.
                    if(bytesRead > 0)
                    {
                        address.append(new String(buffer, 0, bytesRead));
                    }

                    // -2 marks the end of one filtered address result
                    else if(bytesRead == -2)
                    {
                        // A plain substring match, so it matches the attribute only when written
                        // exactly as reachable="no" with double quotes.
                        if((-1 != address.toString().indexOf("reachable=\"no\"")))
                        {
                            error++;

                            out.write(address.toString().getBytes());
                            out.write('\n');
                        }

                        // The buffer is cleared so the next result starts empty. A read returning
                        // 0 neither appends nor counts.
                        address.setLength(0);
                        count++;
                        totalcount++;

                        // Example: after 250000 results, progress lines print at 100000 and 200000
                        // and the last 50000 are not reported.
                        if(100000 == count)
                        {
                            count = 0;

                            System.out.print(error);
                            System.out.print("/");
                            System.out.print(totalcount);
                            System.out.print(" ");
                            System.out.println(new Date());
                        }
                    }
                }
                while(-1 != bytesRead);
            }

            catch(IOException e)
            {
                // An IOException ends the scan and is only printed; the finally block still closes
                // the response.
                e.printStackTrace();
            }

            finally
            {
                try
                {
                    // The response is closed in finally, so it is released on both normal end and
                    // error; a failing close is ignored.
                    in.close();
                }
                catch(IOException ignore)
                {
                    //DO NOTHING HERE
                }
            }
        }
    }

    /**
     * Reads a whole InputStream into a String on its own thread, so the test thread can keep
     * writing the request while the response arrives.
     */
    static class ReadInputStreamThread extends Thread
    {
        /**
         * Written by run and read by getResponse; calling join before getResponse makes the
         * written value visible to the caller.
         */
        private String response;
        private InputStream in;

        public ReadInputStreamThread(InputStream in)
        {
            this.in = in;
        }

        public void run()
        {
            try
            {
                // On IOException the trace is printed and response stays null, which a following
                // assertEquals reports as a mismatch.
                response = StreamHelper.toString(in);
            }

            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns null until run has finished reading; callers join the thread first.
         */
        public String getResponse()
        {
            return(response);
        }
    }

    public void testCancelRequest()
    throws Exception
    {
    }

    /**
     * Checks that a post whose request body has no data yet still completes once data arrives. The
     * post starts on an empty pipe, a reader thread waits on the response, and only after a
     * 30-second pause is the body written and closed.
     */
    public void testConnectWhenDataAvailableNioFaucet()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
        FatPipe requestPipe = new FatPipe("SocketClientTest.testConnectWhenDataAvailableNioFaucet");
        NioFaucet faucet = new NioFaucet();
        // The post is made while the pipe holds no data.
        InputStream response = faucet.post(url, requestPipe.getInputStream());
        // The response must be read on another thread, since this thread sleeps and then writes
        // the body.
        ReadInputStreamThread thread = new ReadInputStreamThread(response);
        thread.start();

        // Thirty seconds pass with no request data.
        Thread.sleep(30000);
        // The echo body is written and the pipe's output closed, which ends the request body.
        requestPipe.getOutputStream().write("<hello>world</hello>".getBytes());
        requestPipe.getOutputStream().close();
        // Joining before getResponse ensures the reader has finished and its String is visible
        // here.
        thread.join();

        String actual = thread.getResponse();
        assertEquals("<hello>world</hello>", actual);
    }

    /**
     * Times one echo of the same test file through a compressing RipTide and then through a
     * CompressingNioFaucet, printing each time. Each response is read through
     * ErrorCheckInputStream and discarded, so only elapsed time is reported and no bytes are
     * compared.
     */
    public void testCompareEchos() throws Exception
    {
        long elapsedTime = 0;
        long startTime = System.currentTimeMillis();

        URL url;
        InputStream request, input;
        Faucet faucet;
        byte[] buffer;
        int bytesRead = 0;

        url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
        // The request file is opened again before the second faucet, since the first post consumes
        // this stream.
        request = ClassPathHelper.openStream("testdata", "KeyNumberAddressSet.xml");

        faucet = new RipTide();
        faucet.setCompression(true);
        input = faucet.post(url, request);
        // Wrapping with ErrorCheckInputStream and the faucet makes reading the response the point
        // where a faucet error surfaces as an exception.
        input = new ErrorCheckInputStream(input, faucet);
        buffer = new byte[1024];
        bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)));

        input.close();

        // Elapsed time covers the post and the full read; close is included.
        elapsedTime += System.currentTimeMillis() - startTime;

        // Splits milliseconds for printing; for example 2345 ms gives 2 and 345.
        long seconds = elapsedTime / 1000;
        long millesecondsLeftOver = elapsedTime % 1000;
        System.out.println("testEchoLargeFileWithRipTide: " + seconds + "." + millesecondsLeftOver + " seconds ");

        // Both counters are reset so the second timing does not include the first.
        elapsedTime = 0;
        startTime = System.currentTimeMillis();

        request = ClassPathHelper.openStream("testdata", "KeyNumberAddressSet.xml");

        faucet = new CompressingNioFaucet();
        input = faucet.post(url, request);
        input = new ErrorCheckInputStream(input, faucet);
        bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
        }

        input.close();

        elapsedTime += System.currentTimeMillis() - startTime;

        seconds = elapsedTime / 1000;
        millesecondsLeftOver = elapsedTime % 1000;
        System.out.println("testEchoLargeFileWithNioFaucet: " + seconds + "." + millesecondsLeftOver + " seconds ");
    }

    /**
     * Echoes the test file ten times through a compressing RipTide, writing each response to a
     * temporary file, and prints the summed time of all ten runs. No comparison of the echoed
     * bytes is made here.
     */
    public void testEchoLargeFileWithRipTide()
    throws Exception
    {


        long elapsedTime = 0;

        // Each of the ten iterations builds its own URL, request stream, faucet and temporary
        // file.
        for(int i = 0; i < 10; i++)
        {
            long startTime = System.currentTimeMillis();

                URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
                InputStream request = ClassPathHelper.openStream("testdata", "KeyNumberAddressSet.xml");

                final boolean COMPRESS = true;

                Faucet faucet = new RipTide();
                    faucet.setCompression(COMPRESS);
                InputStream input = faucet.post(url, request);

                // deleteOnExit removes each temporary file when the JVM exits, not at the end of
                // the iteration.
                File actual = File.createTempFile("testEchoLargeFile", ".xml");
                actual.deleteOnExit();

                OutputStream out = new BufferedOutputStream(new FileOutputStream(actual));
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                // out.write uses bytesRead so only the filled part of the buffer is written when a
                // read returns fewer than 1024 bytes.
                while(-1 != (bytesRead = input.read(buffer)))
                {
                    out.write(buffer, 0, bytesRead);
                }

                input.close();
                out.close();

            // The timed span covers post, read, write and both closes.
            elapsedTime += System.currentTimeMillis() - startTime;
        }

        // The total of ten runs is printed; for example 12345 ms total prints "12 seconds, 345
        // milleseconds".
        long seconds = elapsedTime / 1000;
        long millesecondsLeftOver = elapsedTime % 1000;
        System.out.println("testEchoLargeFileWithRipTide: " + seconds + " seconds, " + millesecondsLeftOver + " milleseconds ");
    }

    /**
     * Echoes the test file ten times through a compressing NioFaucet, checks each echoed file byte
     * for byte against the original, and prints the average time per run.
     */
    public void testEchoLargeFileUsingNioFaucet()
    throws Exception
    {
        long elapsedTime = 0;

        for(int i = 0; i < 10; i++)
        {
            long startTime = System.currentTimeMillis();

                URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
                InputStream request = ClassPathHelper.openStream("testdata", "KeyNumberAddressSet.xml");

                final boolean COMPRESS = true;

                Faucet faucet = new NioFaucet();
                    faucet.setCompression(COMPRESS);
                InputStream input = faucet.post(url, request);
                // Reading through ErrorCheckInputStream lets a faucet error surface as an
                // exception during the copy.
                input = new ErrorCheckInputStream(input, faucet);

                File actual = File.createTempFile("testEchoLargeFile", ".xml");
                actual.deleteOnExit();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(actual));
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                while(-1 != (bytesRead = input.read(buffer)))
                {
                    out.write(buffer, 0, bytesRead);
                }

                input.close();
                out.close();

            elapsedTime += System.currentTimeMillis() - startTime;

            // The comparison runs after elapsedTime is updated, so its cost is not in the timing.
            assertTrue(FileHelper.compare(ClassPathHelper.getFile("testdata", "KeyNumberAddressSet.xml"), actual));
        }

        // Integer division by ten gives the average; for example 12345 ms total becomes 1234 ms,
        // printed as 1 second and 234 milliseconds.
        elapsedTime = elapsedTime / 10;

        long seconds = elapsedTime / 1000;
        long millesecondsLeftOver = elapsedTime % 1000;
        System.out.println("testEchoLargeFileUsingNioFaucet: " + seconds + " seconds, " + millesecondsLeftOver + " milleseconds ");
    }

    /**
     * Builds the client stack by hand instead of using a faucet: the file stream is wrapped by
     * AqueductRequestInputStream, sent by a SocketClient with a 30-second timeout, and read back
     * through AqueductResponseInputStream. Each of ten runs must echo the file byte for byte.
     */
    public void testEchoLargeFile()
    throws Exception
    {
        long elapsedTime = 0;

        for(int i = 0; i < 10; i++)
        {
            long startTime = System.currentTimeMillis();
            URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
            long timeout = 30000;
            // Buffering is applied to the file stream before AqueductRequestInputStream wraps it.
            InputStream request = new BufferedInputStream(ClassPathHelper.openStream("testdata", "KeyNumberAddressSet.xml"));
            // The request wrapper is built around the body stream before being handed to
            // SocketClient, which sends it.
            request = new AqueductRequestInputStream(url, request, true);
            // The timeout is 30000, the same figure used by most tests in this class.
            InputStream input = new SocketClient(url, request, timeout);
            // The response wrapper reads from the raw SocketClient stream; the test needs the
            // bytes coming out of it to match the request file exactly.
            input = new AqueductResponseInputStream(url, input);
            File actual = File.createTempFile("testEchoLargeFile", ".xml");
            actual.deleteOnExit();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(actual));
            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            while(-1 != (bytesRead = input.read(buffer)))
            {
                out.write(buffer, 0, bytesRead);
            }

            input.close();
            out.close();

            elapsedTime += System.currentTimeMillis() - startTime;

            // Unlike the timing, this check runs on every iteration, so any one mismatching echo
            // fails the test.
            assertTrue(FileHelper.compare(ClassPathHelper.getFile("testdata", "KeyNumberAddressSet.xml"), actual));
        }

        // The total of ten runs is printed without averaging.
        long seconds = elapsedTime / 1000;
        long millesecondsLeftOver = elapsedTime % 1000;
        System.out.println("testEchoLargeFile(SocketClient): " + seconds + " seconds, " + millesecondsLeftOver + " milleseconds ");
    }

    /**
     * Posts a small life.jacket element to the GetError servlet through RipTide and passes if the
     * response text contains "No Errors".
     */
    public void testGetErrorUsingRipTide()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.GetError");
        String input = "<life.jacket>123</life.jacket>";

        Faucet faucet = new RipTide();
        InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));

        String actual = StreamHelper.toString(response);
        assertTrue(-1 != actual.indexOf("No Errors"));
    }

    /**
     * Same GetError check as the RipTide test, through FloodGate.
     */
    public void testGetErrorUsingFloodGate()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.GetError");
        String input = "<life.jacket>123</life.jacket>";
        Faucet faucet = new FloodGate();
        InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));

        String actual = StreamHelper.toString(response);
        assertTrue(-1 != actual.indexOf("No Errors"));
    }

    /**
     * Same GetError check, through NioFaucet.
     */
    public void testGetErrorUsingNioFaucet()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.GetError");
        String input = "<life.jacket>123</life.jacket>";

        NioFaucet faucet = new NioFaucet();
        InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));

        String actual = StreamHelper.toString(response);
        assertTrue(-1 != actual.indexOf("No Errors"));
    }

    /**
     * Posts to the Fail servlet through RipTide and expects reading the response to throw an
     * exception whose message carries the servlet's known failure text.
     */
    public void testFailedRequestUsingRipTide()
    throws Exception
    {
        try
        {
            URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Fail");
            // The body is a deliberately incomplete XML fragment.
            String input = "<address.";

            Faucet faucet = new RipTide();
            InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));
            response = new ErrorCheckInputStream(response, faucet);

            StreamHelper.toString(response);
            // fail throws an AssertionFailedError, which is an Error and not an Exception, so the
            // catch below does not swallow it.
            fail("expected exception");
        }

        catch(Exception e)
        {
            // Passes only if the exception's message contains the servlet's fixed failure
            // sentence.
            assertTrue(-1 != e.getMessage().indexOf("An exception was thrown on purpose to test exception handling"));
        }
    }

    /**
     * Same failure check as the RipTide test, through FloodGate.
     */
    public void testFailedRequestUsingFloodGate()
    throws Exception
    {
        try
        {
            URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Fail");
            String input = "<address.";

            Faucet faucet = new FloodGate();
            InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));
            response = new ErrorCheckInputStream(response, faucet);

            StreamHelper.toString(response);
            fail("expected exception");
        }

        catch(Exception e)
        {
            assertTrue(-1 != e.getMessage().indexOf("An exception was thrown on purpose to test exception handling"));
        }
    }

    /**
     * Same failure check, through NioFaucet; the message is passed to assertTrue so a mismatch
     * shows what was actually received.
     */
    public void testFailedRequestUsingNioFaucet()
    throws Exception
    {
        try
        {
            URL url = new URL(
                    "http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Fail");
            String input = "<address.";

            Faucet faucet = new NioFaucet();
            InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));
            response = new ErrorCheckInputStream(response, faucet);

            StreamHelper.toString(response);
            fail("expected exception");
        }

        catch(Exception e)
        {
            assertTrue(
                e.getMessage(),
                -1 != e.getMessage().indexOf("An exception was thrown on purpose to test exception handling")
            );
        }
    }

    /**
     * Asks the bot servlet for generated output, parses the compressed response as XML with
     * ChomskyBotHandler as the content handler, and prints the elapsed time.
     */
    public void testChomskyBotUsingNioFaucet() throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.ChomskyBot");
        // The request body is the decimal text "10000", sent as-is.
        String input = "10000";

        Faucet faucet = new NioFaucet();
            faucet.setCompression(true);

        long startTime = System.currentTimeMillis();
        InputStream response = faucet.post(url, new ByteArrayInputStream(input.getBytes()));
        response = new ErrorCheckInputStream(response, faucet);
        // The parser reads straight from the error-checking stream, so a faucet error surfaces
        // during parsing.
        ValidatingXmlParser parser = new ValidatingXmlParser(response, null);
        parser.setContentHandler(new ChomskyBotHandler());
        parser.parseXml();
        // The elapsed time covers post, transfer and parse together.
        System.out.println("elapsed time: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Checks that response bytes reach the client before the request body is finished. Up to
     * 500000 blocks of nested head elements are written inside one open root element, and writing
     * stops as soon as the response stream reports available bytes.
     */
    public void testStreamingUsingNioFaucet()
    throws Exception
    {
        FatPipe pipe = new FatPipe(getClass().getName());
        OutputStream out = pipe.getOutputStream();
        InputStream in = pipe.getInputStream();

        Faucet faucet = new NioFaucet();
            faucet.setCompression(true);

        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
        InputStream response = faucet.post(url, in);
        // FormatXmlPump wraps the response; the test reads only its available() count.
        response = new FormatXmlPump(response);

        // The root element is opened once before the loop and closed only after it, so the body
        // stays well formed however many blocks are written.
        out.write("<scheme.nyofficial series=\"2\" location.id=\"1\" occupant.id=\"a\" new.context=\"yes\" map.edge.marker=\"?\" delimiter.for.address=\":\">".getBytes());
        int index = 0;
        // 500000 is an upper bound; the loop is expected to stop much earlier through the break
        // below.
        for(index = 0; index < 500000; index++)
        {
            out.write("   <head location.id=\"A2\" occupant.id=\"a\" new.context=\"yes\">".getBytes());
            out.write("      <search.id location.id=\"x\">AB12</search.id>".getBytes());
            out.write("      <headtext>Animals</headtext>".getBytes());
            out.write("      <head location.id=\"A3\" occupant.id=\"a\" new.context=\"yes\">".getBytes());
            out.write("         <search.id location.id=\"y\">AC13</search.id>".getBytes());
            out.write("         <headtext>Cats and Dogs</headtext>".getBytes());
            out.write("      </head>".getBytes());
            out.write("   </head>".getBytes());

            // Checked after every block, so writing stops at the first sign of a response.
            if(response.available() > 0)
            {
                break;
            }
        }

        // Captured before closing, since after close the count no longer reflects the streaming
        // response.
        boolean dataAvailable = response.available() > 0;

        out.write("</scheme.nyofficial>".getBytes());
        out.close();
        // The output is closed first so the request body ends before the response is closed.
        response.close();

        // Fails if all 500000 blocks were written and no response data had arrived.
        assertTrue("no data available in pump", dataAvailable);
    }

    /**
     * Opens a request, writes "<request>" and 1024 "x" characters but never closes the pipe, so
     * the body never ends, and then reads the response expecting an exception. Any exception is
     * only printed.
     */
    public void xtestReadTimeoutUsingNioFaucet()
    throws Exception
    {
        try
        {
            FatPipe pipe = new FatPipe(getClass().getName());
            OutputStream out = pipe.getOutputStream();
            InputStream in = pipe.getInputStream();

            Faucet faucet = new NioFaucet();

            URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
            InputStream response = faucet.post(url, in);
            response = new ErrorCheckInputStream(response, faucet);

            out.write("<request>".getBytes());

            int index = 0;
            // 1024 single-byte writes, one per iteration.
            for(index = 0; index < 1024; index++)
            {
                out.write("x".getBytes());
            }

            // Reading the response is where the exception is expected to occur.
            StreamHelper.toString(response);
            fail("expected exception");
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts "echoechoecho" with AqueductRequestInputStream through a SocketClient and expects the
     * same twelve characters back through AqueductResponseInputStream.
     */
    public void testAqueductPost()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
        long timeout = 30000;
        InputStream request = new AqueductRequestInputStream(url, new ByteArrayInputStream("echoechoecho".getBytes()));
        InputStream input = new SocketClient(url, request, timeout);
        // The raw socket stream goes through StreamHelper.shadowToStream with System.out before
        // the response wrapper sees it.
        input = StreamHelper.shadowToStream(input, System.out);
        input = new AqueductResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        // A three-byte buffer makes the twelve-byte echo arrive over at least four reads,
        // exercising chunk boundaries.
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            // Each chunk is decoded separately with the default charset; the body is ASCII, so no
            // character is split across chunks.
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();

        String expected = "echoechoecho";
        String actual = actualBuffer.toString();
        assertEquals(expected, actual);
    }

    /**
     * Posts a fixed join request listing ten identical addresses to a lookup service, with the
     * request stream copied to System.out, and reads the whole response without checking it.
     */
    public void xtestWithApache()
    throws Exception
    {
        URL url = new URL("http://proxy.lookup.example/WestHeadnoteService/servlet/GetRelatedContent");
        long timeout = 30000;
        // The request XML is built from concatenated literals, repeating the same address element
        // ten times.
        String in = "<join origin=\"speaker\" include.context=\"no\">" +
            "   <speaker>" +
            "      <address.set>" +
            "         <address.filter ladder=\"annotations.catalog.example:*:originating.doc.id\" delimiter=\":\"/>" +
            "         <content.set>" + "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "         </content.set>" + "      </address.set>" + "   </speaker>" +
            "   <subject ladder=\"rulings.catalog.example\" delimiter=\":\" map.edge.marker=\"?\"/>" + "</join>";
        InputStream request = new AqueductRequestInputStream(url, new ByteArrayInputStream(in.getBytes()));
        // The request stream is wrapped a second time so its bytes go to System.out as
        // SocketClient reads them.
        request = StreamHelper.shadowToStream(request, System.out);

        InputStream input = new SocketClient(url, request, timeout);
        input = new AqueductResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();
        // The result is built and discarded; the test only checks that the exchange completes
        // without an exception.
        actualBuffer.toString();
    }

    /**
     * Sends the same join request as a hand-written HTTP/1.1 POST, without the Aqueduct request
     * wrapper, and reads the response through AqueductResponseInputStream without checking it.
     */
    public void xtestSameAsIop()
    throws Exception
    {
        URL url = new URL("http://prod.lookup.example/WestHeadnoteService/servlet/GetRelatedContent");
        long timeout = 30000;
        String in = "<join origin=\"speaker\" include.context=\"no\">" +
            "   <speaker>" +
            "      <address.set>" +
            "         <address.filter ladder=\"annotations.catalog.example:*:originating.doc.id\" delimiter=\":\"/>" +
            "         <content.set>" + "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "         </content.set>" + "      </address.set>" + "   </speaker>" +
            "   <subject ladder=\"rulings.catalog.example\" delimiter=\":\" map.edge.marker=\"?\"/>" + "</join>";

        // Request line, headers, a blank line and then the body, each header ending in CRLF.
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("POST ");
        requestBuffer.append(url.getPath());
        requestBuffer.append(" HTTP/1.1\r\n");
        requestBuffer.append("Host: ");
        requestBuffer.append(url.getHost());
        requestBuffer.append("\r\n");
        requestBuffer.append("Keep-Alive: timeout=15, max=100\r\n");
        requestBuffer.append("Connection: keep-alive\r\n");
        requestBuffer.append("Content-Type: txt/xml\r\n");
        // in.length() counts characters; it equals the byte count only because the body is plain
        // ASCII under the default charset.
        requestBuffer.append("Content-length: ");
        requestBuffer.append(in.length());
        requestBuffer.append("\r\n");
        // The second CRLF forms the empty line that separates headers from the body.
        requestBuffer.append("\r\n");
        requestBuffer.append(in);

        System.out.println(requestBuffer);

        InputStream request = new ByteArrayInputStream(requestBuffer.toString().getBytes());

        // SocketClient gets the finished raw request bytes, so whatever is written in
        // requestBuffer is exactly what goes on the wire.
        InputStream input = new SocketClient(url, request, timeout);
        input = StreamHelper.shadowToStream(input, System.out);
        input = new AqueductResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();
        actualBuffer.toString();
    }

    /**
     * Same hand-written POST as xtestSameAsIop, sent to GetError with a small life.jacket body;
     * the response is copied to System.out and not checked.
     */
    public void xtestSameAsIopGetError()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/WestHeadnoteService/servlet/com.milavel.aqueduct.GetError");
        long timeout = 30000;
        String in = "<life.jacket>somelifejacketvalue</life.jacket>";

        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("POST ");
        requestBuffer.append(url.getPath());
        requestBuffer.append(" HTTP/1.1\r\n");
        requestBuffer.append("Host: ");
        requestBuffer.append(url.getHost());
        requestBuffer.append("\r\n");
        requestBuffer.append("Keep-Alive: timeout=15, max=100\r\n");
        requestBuffer.append("Connection: keep-alive\r\n");
        requestBuffer.append("Content-Type: txt/xml\r\n");
        requestBuffer.append("Content-length: ");
        requestBuffer.append(in.length());
        requestBuffer.append("\r\n");
        requestBuffer.append("\r\n");
        requestBuffer.append(in);

        System.out.println(requestBuffer);

        InputStream request = new ByteArrayInputStream(requestBuffer.toString().getBytes());

        InputStream input = new SocketClient(url, request, timeout);
        input = StreamHelper.shadowToStream(input, System.out);
        input = new AqueductResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();
        actualBuffer.toString();
    }

    /**
     * Sends the join request with the Aqueduct request wrapper to a different host, and keeps a
     * copy of the raw response to print after the exchange.
     */
    public void xtestWithoutApache()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/WestHeadnoteService/servlet/GetRelatedContent");
        long timeout = 30000;
        String in = "<join origin=\"speaker\" include.context=\"no\">" +
            "   <speaker>" +
            "      <address.set>" +
            "         <address.filter ladder=\"annotations.catalog.example:*:originating.doc.id\" delimiter=\":\"/>" +
            "         <content.set>" + "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "            <address ladder=\"annotations.catalog.example:2002639413001" +
            "\" delimiter=\":\" map.edge.marker=\"?\"/>" +
            "         </content.set>" + "      </address.set>" + "   </speaker>" +
            "   <subject ladder=\"rulings.catalog.example\" delimiter=\":\" map.edge.marker=\"?\"/>" + "</join>";
        InputStream request = new AqueductRequestInputStream(url, new ByteArrayInputStream(in.getBytes()));
        request = StreamHelper.shadowToStream(request, System.out);

        InputStream input = new SocketClient(url, request, timeout);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The raw response bytes are copied into the ByteArrayOutputStream as they are read,
        // before the response wrapper processes them.
        input = StreamHelper.shadowToStream(input, out);
        input = new AqueductResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();
        actualBuffer.toString();

        // The copy is only complete once the response has been read to its end above.
        String copy = out.toString();
        System.out.println(copy);
    }

    /**
     * Same echo check as testAqueductPost, using the plain HttpRequestInputStream and
     * HttpResponseInputStream wrappers instead of the Aqueduct ones.
     */
    public void testPost()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
        long timeout = 30000;
        InputStream request = new HttpRequestInputStream(url, new ByteArrayInputStream("echoechoecho".getBytes()));
        InputStream input = new SocketClient(url, request, timeout);
        input = StreamHelper.shadowToStream(input, System.out);
        input = new HttpResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();

        String expected = "echoechoecho";
        String actual = actualBuffer.toString();
        assertEquals(expected, actual);
    }

    /**
     * Requests the DelayedResponse servlet with a small delay and a 30-second timeout and expects
     * the body "done".
     */
    public void testSuccessful()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.1");
        long timeout = 30000;
        // This form of HttpRequestInputStream takes only the URL, with no body stream.
        InputStream request = new HttpRequestInputStream(url);
        InputStream input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();

        String expected = "done";
        String actual = actualBuffer.toString();
        assertEquals(expected, actual);
    }

    /**
     * Expects a host that cannot be resolved to raise UnknownHostException whose message is the
     * full URL.
     */
    public void testUnknowHost()
    throws Exception
    {
        String unknownHost = "nonexistent.example";

        URL url = new URL(
                "http://" + unknownHost +
                "/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.1");
        long timeout = 30000;
        InputStream request = new HttpRequestInputStream(url);
        // SocketClient is built outside the try, so the test requires construction to succeed and
        // the failure to come from the first read.
        InputStream input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        // The loop is expected never to finish; reaching fail means no exception was raised.
        try
        {
            byte[] buffer = new byte[3];

            while(-1 != input.read(buffer))
            {
                ;
            }

            fail("expected exception");
        }

        catch(UnknownHostException e)
        {
            input.close();
            // The message must be exactly url.toString(), with nothing added.
            assertEquals(url.toString(), e.getMessage());
        }
    }

    /**
     * A connection that fails before it is made leaves no socket open.
     */
    public void testUnknownHostLeavesNoSocketOpen()
    throws Exception
    {
        // Repeats a failing unknown-host request three times and checks, through the Linux
        // /proc/self/fd listing, that the process has the same number of open descriptors after
        // the last attempt as before the second.
        URL url = new URL("http://nonexistent.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.Echo");
        // Stays 0 during the first attempt and is set at the start of the second.
        int openFiles = 0;
        for(int attempt = 0; attempt < 3; attempt++)
        {
            // the first attempt opens what the JVM opens only once, so the count starts after it
            if(1 == attempt) openFiles = new File("/proc/self/fd").list().length;
            // Each attempt builds a new client and request, so each has its own chance to leave a
            // socket open.
            InputStream input = new SocketClient(url, new HttpRequestInputStream(url), 30000);
            try
            {
                input.read();
                fail("expected exception");
            }
            catch(UnknownHostException e)
            {
                // The client is closed after the failure, as the other tests do, so the count
                // checks what remains after a close.
                input.close();
            }
        }
        // Example: if 40 descriptors are listed before attempt 1, attempts 1 and 2 must leave
        // exactly 40; any socket left open would make it 41 or more. Both listings are taken the
        // same way, so a descriptor used by the listing itself appears in both.
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
    }

    /**
     * Expects a connection to a port with no listener to raise ConnectionRefusedException during
     * reading, with the full URL as the message.
     */
    public void testConnectionRefused()
    throws Exception
    {
        // Port 123 is used as a port on which the test host is expected to accept no HTTP
        // connection.
        int invalidPort = 123;

        URL url = new URL(
                "http://testlab.example" +
                ":" + invalidPort + "/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.1");
        long timeout = 30000;
        InputStream request = new HttpRequestInputStream(url);
        InputStream input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        try
        {
            byte[] buffer = new byte[3];

            while(-1 != input.read(buffer))
            {
                ;
            }

            fail("expected exception");
        }

        catch(ConnectionRefusedException e)
        {
            input.close();
            assertEquals(url.toString(), e.getMessage());
        }
    }

    /**
     * Requests a path the server does not serve and expects HttpClientError during reading.
     */
    public void testFileNotFound()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/whereareyou/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.1");
        long timeout = 30000;
        InputStream request = new HttpRequestInputStream(url);
        InputStream input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        try
        {
            byte[] buffer = new byte[3];

            while(-1 != input.read(buffer))
            {
                ;
            }

            fail("expected exception");
        }

        catch(HttpClientError e)
        {
            input.close();
            // The message must be the status line followed by a space and the URL.
            assertEquals("HTTP/1.1 404 Not Found " + url.toString(), e.getMessage());
        }
    }

    /**
     * Same DelayedResponse check as testSuccessful, with the port written explicitly in the URL.
     */
    public void testUsingSpecificPortNumber()
    throws Exception
    {
        URL url = new URL("http://testlab.example:8031/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.1");
        long timeout = 30000;
        InputStream request = new HttpRequestInputStream(url);
        InputStream input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();

        String expected = "done";
        String actual = actualBuffer.toString();
        assertEquals(expected, actual);
    }

    /**
     * Uses a 5000 ms timeout against a delayed response and expects SocketTimeoutException during
     * reading, with the full URL as its message.
     */
    public void testTimeout()
    throws Exception
    {
        InputStream input = null;
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.25");
        // 5000 is the timeout this test expects the delayed response to outlast.
        long timeout = 5000;
        InputStream request = new HttpRequestInputStream(url);
        input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        try
        {
            byte[] buffer = new byte[3];

            while(-1 != input.read(buffer))
            {
                ;
            }

            fail("expected exception");
        }

        catch(SocketTimeoutException e)
        {
            input.close();
            // The input is closed before the message check, so it is closed even when the
            // assertion fails.
            assertEquals(url.toString(), e.getMessage());
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same delayed request as testTimeout but with a timeout of 0; the test expects this to let
     * the response finish and return "done".
     */
    public void testNoTimeout()
    throws Exception
    {
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=.25");
        // Zero is the value under test here: the test requires it not to stop the read early.
        long timeout = 0;
        InputStream request = new HttpRequestInputStream(url);
        InputStream input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        StringBuffer actualBuffer = new StringBuffer();
        byte[] buffer = new byte[3];
        int bytesRead = 0;

        while(-1 != (bytesRead = input.read(buffer)))
        {
            actualBuffer.append(new String(buffer, 0, bytesRead));
        }

        input.close();

        String expected = "done";
        String actual = actualBuffer.toString();
        assertEquals(expected, actual);
    }

    /**
     * Starts a thread that interrupts the test thread after 15 seconds while it reads a much
     * slower response with no timeout, and expects the resulting exception's stack trace to
     * mention an interrupt.
     */
    public void xtestInterrupt()
    throws Exception
    {
        // The interrupter holds the current test thread, which is the thread blocked in the read
        // below.
        ExcuseMeThread interruptor = new ExcuseMeThread(Thread.currentThread(), 15000);
        interruptor.start();

        InputStream input = null;
        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.DelayedResponse?delay=50");
        long timeout = 0;
        InputStream request = new HttpRequestInputStream(url);
        input = new SocketClient(url, request, timeout);
        input = new HttpResponseInputStream(url, input);

        try
        {
            byte[] buffer = new byte[3];

            while(-1 != input.read(buffer))
            {
                ;
            }

            fail("expected exception");
        }

        catch(Exception e)
        {
            input.close();

            // HotPotato wraps the exception so the whole stack trace can be searched as one
            // lowercased String.
            HotPotato spud = new HotPotato(e);
            assertTrue(-1 != spud.printStackTraceToString().toLowerCase().indexOf("interrupt"));
        }
    }

    /**
     * Runs the same cancellation check against five faucet kinds in turn: each posts to the
     * RepeatingAlphabet servlet, a CancelFaucetThread calls cancel after five seconds, and any
     * exception from reading must be a ClientCanceledException. If a read loop ends without an
     * exception, that section makes no assertion.
     */
    public void testClientCancel() throws Exception
    {
        // Every section waits this many milliseconds before cancelling.
        final int WAIT_TILL_CANCELED = 5000;

        URL url = new URL("http://balancer.testlab.example/AqueductTestHelper/servlet/com.milavel.aqueduct.testhelper.RepeatingAlphabet");
        InputStream request = new ByteArrayInputStream("hello".getBytes());

        Faucet faucet = new NioFaucet();
        // The same request stream object is passed to all five posts in this method.
        InputStream input = faucet.post(url, request);
        // The cancel thread starts after the post has returned, so the five-second wait runs while
        // this thread reads.
        CancelFaucetThread interruptor = new CancelFaucetThread(faucet, WAIT_TILL_CANCELED);
        interruptor.start();

        try
        {
            byte[] buffer = new byte[10];

            while(-1 != input.read(buffer))
            {
                //DO NOTHING
            }
        }

        catch(Exception e)
        {
            // The class name is the assertion message, so a failure shows which exception arrived
            // instead.
            assertTrue(e.getClass().getName(), e instanceof ClientCanceledException);
        }

        finally
        {
            // Closing in finally releases the response whether reading ended by exception or
            // normally, before the next faucet is tried.
            input.close();
        }

        // RipTide gets the same cancellation check, with a new cancel thread bound to the new
        // faucet.
        faucet = new RipTide();
        input = faucet.post(url, request);
        interruptor = new CancelFaucetThread(faucet, WAIT_TILL_CANCELED);
        interruptor.start();

        try
        {
            byte[] buffer = new byte[10];

            while(-1 != input.read(buffer))
            {
                //DO NOTHING
            }
        }

        catch(Exception e)
        {
            assertTrue(e.getClass().getName(), e instanceof ClientCanceledException);
        }

        finally
        {
            input.close();
        }

        // FloodGate gets the same cancellation check.
        faucet = new FloodGate();
        input = faucet.post(url, request);
        interruptor = new CancelFaucetThread(faucet, WAIT_TILL_CANCELED);
        interruptor.start();

        try
        {
            byte[] buffer = new byte[10];

            while(-1 != input.read(buffer))
            {
                //DO NOTHING
            }
        }

        catch(Exception e)
        {
            assertTrue(e.getClass().getName(), e instanceof ClientCanceledException);
        }

        finally
        {
            input.close();
        }

        // AutoResumeFaucet gets the same cancellation check.
        faucet = new AutoResumeFaucet("<xml.set>", "</xml.set>", "xml", "xml.set", "xml", 10000L);
        input = faucet.post(url, request);
        interruptor = new CancelFaucetThread(faucet, WAIT_TILL_CANCELED);
        interruptor.start();

        try
        {
            byte[] buffer = new byte[10];

            while(-1 != input.read(buffer))
            {
                //DO NOTHING
            }
        }

        catch(Exception e)
        {
            assertTrue(e.getClass().getName(), e instanceof ClientCanceledException);
        }

        finally
        {
            input.close();
        }

        // LoadBalancingFaucet gets the same cancellation check, the last of the five.
        faucet = new LoadBalancingFaucet("<xml.set>", "</xml.set>", "xml", "xml.set", "xml", 10,1,10000L);
        input = faucet.post(url, request);
        interruptor = new CancelFaucetThread(faucet, WAIT_TILL_CANCELED);
        interruptor.start();

        try
        {
            byte[] buffer = new byte[10];

            while(-1 != input.read(buffer))
            {
                //DO NOTHING
            }
        }

        catch(Exception e)
        {
            assertTrue(e.getClass().getName(), e instanceof ClientCanceledException);
        }

        finally
        {
            input.close();
        }
    }

    /**
     * Sleeps for a set time and then cancels the faucet it was given, from a thread other than the
     * one reading that faucet's response.
     */
    static class CancelFaucetThread
        extends Thread
    {
        private Faucet faucet;
        private long timeout;

        public CancelFaucetThread(Faucet faucet,long timeoutMS)
        {
            this.faucet = faucet;
            timeout = timeoutMS;
        }

        /**
         * If this thread is interrupted while sleeping it ends without calling cancel.
         */
        public void run()
        {
            try
            {
                // The full timeout elapses before cancel, so the reader always gets at least that
                // long.
                Thread.sleep(timeout);
                faucet.cancel();
            }

            catch(InterruptedException ignore)
            {
                ;
            }
        }
    }

    /**
     * Sleeps for a set time, prints "excuse me" and then interrupts the thread it was given.
     */
    static class ExcuseMeThread
        extends Thread
    {
        private Thread thread;
        private long timeout;

        public ExcuseMeThread(Thread threadToInterrupt,long timeoutMS)
        {
            this.thread = threadToInterrupt;
            timeout = timeoutMS;
        }

        /**
         * If this thread is itself interrupted while sleeping, it ends without interrupting the
         * target.
         */
        public void run()
        {
            try
            {
                Thread.sleep(timeout);
                System.out.println("excuse me");
                // The print comes first, so "excuse me" appears on the output just before the
                // target thread is interrupted.
                thread.interrupt();
            }

            catch(InterruptedException ignore)
            {
                ;
            }
        }
    }
}
