/*
 * Checks how SplitRequestThread deals the child elements of an XML request set out to the faucets
 * of a SimFaucetPool. Each test builds the thread over an in-memory stream. It then reads each
 * faucet's stream back with StreamHelper.toString and checks the text and the faucet count. The
 * tests show the first number as the batch size and the second as the faucet limit: whole batches
 * go to faucets in turn, and each faucet's output is wrapped in the same opening and closing text.
 * A faucet is opened only when a batch needs one, and getInputStream gives null for an index with
 * no faucet.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.testhelper.ExceptionPump;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class SplitRequestThreadTest extends TestCase
{
	public SplitRequestThreadTest(String name){ super(name); }

	public void testEmptySet()
		throws Exception
	{
		// An empty set still yields one faucet, whose output is the wrapper with nothing inside.
		String request = "<request.set></request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	// The arguments are the input, the set element name, the child element name, the batch
    	// size, the faucet limit and the pool; the faucets are read as soon as the constructor
    	// returns.
    	new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
    						"request.set", 
    						"request", 
    						2, 2, 
    						simFaucetPool);
		
		String expectedOne = "<request.set></request.set>";
		// This is null, not an empty string: index 1 was never opened, so the pool hands back null
		// and the test compares it without reading it.
		String expectedTwo = null;
		
		assertEquals(expectedOne, StreamHelper.toString(simFaucetPool.getInputStream(0)));
		assertEquals(expectedTwo, simFaucetPool.getInputStream(1));
		assertEquals(1, simFaucetPool.getFaucetCount());
	}
	
	public void testNotEnoughDataForTwo()
		throws Exception
	{
		// Two requests fill exactly one batch of two, so nothing is left over for a second faucet.
		String request = "<request.set><request value=\"1\"/><request value=\"2\"/></request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
    						"request.set", 
    						"request", 
    						2, 2, 
    						simFaucetPool);
		
		String expectedOne = "<request.set><request value=\"1\"/><request value=\"2\"/></request.set>";
		String expectedTwo = null;
		
		assertEquals(expectedOne, StreamHelper.toString(simFaucetPool.getInputStream(0)));
		assertEquals(expectedTwo, simFaucetPool.getInputStream(1));
		assertEquals(1, simFaucetPool.getFaucetCount());
	}

	public void testMoreThanEnoughForTwo()
		throws Exception
	{
		// Five requests in batches of two: [1,2] go to faucet 0 and [3,4] to faucet 1; the limit
		// is then reached, so dealing wraps and the leftover [5] joins faucet 0.
		String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
    						"request.set", 
    						"request", 
    						2, 2, 
    						simFaucetPool);
		
		// Request 5 follows 1 and 2 inside faucet 0, so each faucet keeps its requests in arrival
		// order.
		String expectedOne = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"5\"/></request.set>";
		String expectedTwo = "<request.set><request value=\"3\"/><request value=\"4\"/></request.set>";
		
		assertEquals(expectedOne, StreamHelper.toString(simFaucetPool.getInputStream(0)));
		assertEquals(expectedTwo, StreamHelper.toString(simFaucetPool.getInputStream(1)));
		assertEquals(2, simFaucetPool.getFaucetCount());
	}
	
	public void testMoreThanEnoughForTwoWithHeaderAndTrailer()
		throws Exception
	{
		// The leader runs up to and including the opening request.set tag, so the request.info
		// elements are repeated in every faucet rather than being split.
		String leader = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set>";
		String trailer = "</request.set></complete.request.set>";
		String request = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set></complete.request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	// This form takes a literal leader and trailer in place of a set element name, and each
    	// faucet's output starts with the leader and ends with the trailer.
    	new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
    						leader, 
    						trailer,
    						"request",
    						2, 2, 
    						simFaucetPool);
		
		String expectedOne = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"1\"/><request value=\"2\"/><request value=\"5\"/></request.set></complete.request.set>";
		String expectedTwo = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"3\"/><request value=\"4\"/></request.set></complete.request.set>";
		
		assertEquals(expectedOne, StreamHelper.toString(simFaucetPool.getInputStream(0)));
		assertEquals(expectedTwo, StreamHelper.toString(simFaucetPool.getInputStream(1)));
		assertEquals(2, simFaucetPool.getFaucetCount());
	}

	public void testSmallBatchSingleFaucetLimit()
		throws Exception
	{
        String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
        SimFaucetPool simFaucetPool = new SimFaucetPool();
        // With a batch size of 1 and a limit of one faucet, every batch wraps back to faucet 0, so
        // all five requests arrive in one stream, in order.
        new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
            "request.set", 
            "request", 
            1, 1, 
            simFaucetPool);

        String expectedOne = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/></request.set>";
        String actual = StreamHelper.toString(simFaucetPool.getInputStream(0));

			assertEquals(expectedOne, actual);
			assertEquals(1, simFaucetPool.getFaucetCount());
	}
	
	public void testThreeFaucets()
		throws Exception
	{
		// Twelve requests in batches of two over three faucets:
		// [1,2],[3,4],[5,6],[7,8],[9,10],[11,12] go to faucets 0,1,2,0,1,2, so each faucet gets
		// two batches.
		String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/><request value=\"10\"/><request value=\"11\"/><request value=\"12\"/></request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
    						"request.set", 
    						"request", 
    						2, 3, 
    						simFaucetPool);
		
		String expectedOne = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"7\"/><request value=\"8\"/></request.set>";
		String expectedTwo = "<request.set><request value=\"3\"/><request value=\"4\"/><request value=\"9\"/><request value=\"10\"/></request.set>";
		String expectedThree = "<request.set><request value=\"5\"/><request value=\"6\"/><request value=\"11\"/><request value=\"12\"/></request.set>";
		
		assertEquals(expectedOne, StreamHelper.toString(simFaucetPool.getInputStream(0)));
		assertEquals(expectedTwo, StreamHelper.toString(simFaucetPool.getInputStream(1)));
		assertEquals(expectedThree, StreamHelper.toString(simFaucetPool.getInputStream(2)));
		assertEquals(3, simFaucetPool.getFaucetCount());
	}

	public void testThreeFaucetsWithHeaderAndTrailer()
		throws Exception
	{
		String header = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set>";
		String trailer = "</request.set></complete.request.set>";
		String request = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/><request value=\"10\"/><request value=\"11\"/><request value=\"12\"/></request.set></complete.request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	// The dealing is the same as in testThreeFaucets, with the leader and trailer repeated
    	// around each of the three faucets' output.
    	new SplitRequestThread(new ByteArrayInputStream(request.getBytes()),
    						header,
    						trailer, 
    						"request", 
    						2, 3, 
    						simFaucetPool);
		
		String expectedOne = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"1\"/><request value=\"2\"/><request value=\"7\"/><request value=\"8\"/></request.set></complete.request.set>";
		String expectedTwo = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"3\"/><request value=\"4\"/><request value=\"9\"/><request value=\"10\"/></request.set></complete.request.set>";
		String expectedThree = "<complete.request.set><request.info.set><request.info value=\"a\"/><request.info value=\"b\"/></request.info.set><request.set><request value=\"5\"/><request value=\"6\"/><request value=\"11\"/><request value=\"12\"/></request.set></complete.request.set>";
		
		assertEquals(expectedOne, StreamHelper.toString(simFaucetPool.getInputStream(0)));
		assertEquals(expectedTwo, StreamHelper.toString(simFaucetPool.getInputStream(1)));
		assertEquals(expectedThree, StreamHelper.toString(simFaucetPool.getInputStream(2)));
		assertEquals(3, simFaucetPool.getFaucetCount());
	}

	public void testTwoFaucetsLargerBatchThenRequest()
		throws Exception
	{
		String input = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
		SimFaucetPool simFaucetPool = new SimFaucetPool();
    	// Ten requests never fill a batch of 100, so the one partial batch goes to faucet 0 and no
    	// second faucet is opened, even though two are allowed.
    	new SplitRequestThread(new ByteArrayInputStream(input.getBytes()),
                            "request.set",
                            "request", 
                            100, 2, 
                            simFaucetPool);

        String expectedOne = "<request.set><request value=\"0\"/><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/><request value=\"6\"/><request value=\"7\"/><request value=\"8\"/><request value=\"9\"/></request.set>";
        String actual = StreamHelper.toString(simFaucetPool.getInputStream(0));

		assertEquals(expectedOne, actual);
        assertEquals(null, simFaucetPool.getInputStream(1));
        // Index 2 is both unopened and past the faucet limit, and the pool still answers null
        // rather than throwing.
        assertEquals(null, simFaucetPool.getInputStream(2));
		assertEquals(1, simFaucetPool.getFaucetCount());
	}

    public void testExceptionInRequest()
        throws Exception
    {
        // This input has no closing request.set tag and is wrapped in ExceptionPump; the message
        // expected below must be reported by both faucets.
        String request = "<request.set><request value=\"1\"/><request value=\"2\"/><request value=\"3\"/><request value=\"4\"/><request value=\"5\"/>";
        SimFaucetPool simFaucetPool = new SimFaucetPool();
        new SplitRequestThread(new ExceptionPump(new ByteArrayInputStream(request.getBytes())), 
                "request.set", 
                "request", 
                2, 2,
                simFaucetPool);

        /*
         * Thread exceptions do not stop program execution.  The exception is
         * propagated to the faucet and surfaces during the StreamHelper.toString()
         * method invocation.
         */
        String   expected = "exception thrown on purpose";
        try
        {
            // Reading faucet 0 to the end must raise the IOException instead of returning text; if
            // it returns, fail stops the test.
            StreamHelper.toString(simFaucetPool.getInputStream(0));
            fail("expected exception");
        }
        catch(IOException e)
        {
            assertEquals(expected, e.getMessage());
        }
        
        try
        {
            // Faucet 1 reports the same failure, so the error reaches both opened faucets.
            StreamHelper.toString(simFaucetPool.getInputStream(1));
            fail("expected exception");
        }
        catch(IOException e)
        {
            assertEquals(expected, e.getMessage());
        }
        
        // Two faucets are counted here, as with the five complete requests of
        // testMoreThanEnoughForTwo.
        assertEquals(2, simFaucetPool.getFaucetCount());
    }
	
}
