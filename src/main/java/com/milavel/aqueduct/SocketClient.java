package com.milavel.aqueduct;

import com.milavel.aqueduct.exception.ConnectionRefusedException;
import com.milavel.aqueduct.exception.SocketException;
import com.milavel.aqueduct.exception.SocketTimeoutException;
import com.milavel.aqueduct.exception.UnknownHostException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;

/**
 * Socket client implementation that extends InputStream, that will buffer an input stream to an underlying socket channel.
 * 
 * This implementation will perform a non-blocking I/O socket connection and periodically check the underlying socket
 * to check whether IO is ready, or whether the socket has timed out.
 */
public class SocketClient extends InputStream implements Runnable {
    /**
     * Every field keeps its default and no writer thread starts, so a subclass has to connect or
     * record a failure itself, or read will wait for it.
     */
    protected SocketClient() {
    }

    /**
     * Constructor
     * 
     * @param url
     *            URL
     * @param requestIn
     *            input stream for the request that will be written to the socket
     * @param timeout
     *            in milliseconds (if zero, never times out)
     */
    public SocketClient(URL url, InputStream requestIn, long timeout) {
        this.url = url;
        this.timeout = timeout;
        this.request = requestIn;
        // Field initializers, byteBuffer included, have already run and the three fields above are
        // set before the thread starts, so run sees them. The caller's reads then run in parallel
        // with this writer thread.
        writeThread = new Thread(this);
        writeThread.start();
    }

    /**
     * Perform the actual connection
     * 
     * @throws java.io.IOException
     */
    protected synchronized void connect() throws IOException {
        SocketChannel channel = null;
        try {
            String host = url.getHost();
            int port = url.getPort();
            // getPort returns -1 when the URL has no explicit port. Port 80 is used then, whatever
            // the scheme.
            if (-1 == port)
                port = DEFAULT_HTTP_PORT;
            channel = SocketChannel.open();
            // A channel must be non-blocking before register, or it throws
            // IllegalBlockingModeException. One selector per direction lets the reader and writer
            // threads select without sharing selected keys.
            channel.configureBlocking(false);
            readSelector = Selector.open();
            writeSelector = Selector.open();
            channel.register(readSelector, SelectionKey.OP_READ);
            channel.register(writeSelector, SelectionKey.OP_WRITE);
            // A non-blocking connect usually returns before the handshake is done. finishConnect
            // below completes it.
            channel.connect(new InetSocketAddress(host, port));
            channel.socket().setSendBufferSize(socketBufferSize);
            channel.socket().setReceiveBufferSize(socketBufferSize);
            // BUGBUG: may need to do a select on the connect (as with the read and write) to support timeouts?
            long startTime = System.currentTimeMillis();
            // Polled every 10 ms. With the default timeout of 300000 ms, a peer that never
            // completes the handshake is given up on after five minutes. A timeout of 0 polls
            // forever.
            while (!channel.finishConnect()) {
                if (System.currentTimeMillis() - startTime > timeout && timeout != 0)
                    throw new SocketTimeoutException(url.toString());
                Thread.sleep(10);
            }
            // The channel is published only once connected, under the same lock as
            // waitForConnection, so readers never see a half-opened channel.
            this.channel = channel;
            // tell anyone who is waiting to stop waiting
            notifyAll();
        } catch (Throwable t) {
            // Any failure, the timeout above included, is recorded instead of thrown. read maps it
            // to a specific exception later. The channel that did not connect is closed.
            try {
                if (null != channel)
                    channel.close();
            } catch (IOException ignore) {
            }
            setPrematureEndOfStream(t);
        }
    }

    /**
     * Set a prematureEndOfStream, and notify anyone who is waiting on "waitForConnection".
     * 
     * @param t
     */
    synchronized void setPrematureEndOfStream(Throwable t) {
        prematureEndOfStream = t;
        notifyAll();
    }

    /**
     * Cause this thread to wait for the socket to be connected, or prematureEndOfStream is set (failed to connect).
     * 
     * @throws InterruptedException
     */
    synchronized void waitForConnection() throws InterruptedException {
        // only block on wait if no one has done a notifyAll
        if (null == channel && null == prematureEndOfStream)
            wait();
    }

    /**
     * Run method, used to create the connection and write to the stream.
     */
    public void run() {
        try {
            //
            // Try to buffer some of the stream so that we can detect if there is (any) data in the request stream.
            // If the request data does not contain any data then we cannot establish a successful connection and
            // must throw an exception. Pushback buffer is used to allow us to peek at the data without affecting
            // the actual request stream
            //
            PushbackInputStream pushBack = new PushbackInputStream(request, 1);
            // One-byte peek: this blocks until the request has its first byte or is at end of
            // stream, so connect only starts once the request producer has begun.
            byte[] pushBackBuffer = new byte[1];
            int bytesRead = 0;
            int totalBytesRead = 0;
            // Ends after one byte or at end of stream. A read of 0 sleeps one second and tries
            // again.
            while (-1 != bytesRead && totalBytesRead != pushBackBuffer.length) {
                bytesRead = pushBack.read(pushBackBuffer, totalBytesRead, pushBackBuffer.length - totalBytesRead);
                // Should we just attempt to connect even if data may not be available yet?
                if (0 == bytesRead) {
                    Thread.sleep(1000);
                    continue;
                }
                if (-1 != bytesRead)
                    totalBytesRead += bytesRead;
            }
            // put back the data that we read during the peek operation
            pushBack.unread(pushBackBuffer, 0, totalBytesRead);

            // connect must be done after the request stream is created
            // since it might cause callers to block
            this.connect();

            // if connect throws exception then we shouldn't continue writing...
            // if writing to the request stream throws an exception, it will be
            // cached by setPrematureEndOfStream and then throw an exception later...
            if (null == prematureEndOfStream)
                writeStreamToChannel(pushBack, channel, socketBufferSize);
        } catch (Throwable t) {
            // Closed before the failure is recorded, so a reader woken by setPrematureEndOfStream
            // finds the channel closed and falls through to the mapped exception.
            try {
                this.close();
            } catch (Exception ignore) {
            }
            setPrematureEndOfStream(t);
        } finally {
            // close the request or else it will be held by
            // this worker thread causing descriptors to remain
            // open
            try {
                request.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Read the stream then write to the byte buffer channel
     * 
     * @param inputStream
     * @param channel
     * @param bufferSize
     * 
     * @exception IOException
     */
    protected void writeStreamToChannel(InputStream inputStream, WritableByteChannel channel, int bufferSize) throws IOException {
        // The buffer is empty at the start of every chunk, so one read of up to bufferSize bytes
        // always fits.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
        byte[] byteArray = new byte[bufferSize];
        int bytesRead = 0;
        int keysAdded = 0;
        Iterator iterator = null;
        // Runs until the request returns -1. A read of 0 just reads again.
        while (bytesRead >= 0) {
            // read bytes from the stream into a byte array
            bytesRead = inputStream.read(byteArray);
            if (bytesRead > 0) {
                // read into the socket output buffer
                byteBuffer.put(byteArray, 0, bytesRead);
                byteBuffer.flip();
                while (byteBuffer.remaining() > 0) {
                    // flush output buffer and wait for channel to become write ready (or the selector times out)
                    keysAdded = writeSelector.select(timeout);
                    // A select that times out with no key just loops again, so the write side
                    // never raises a timeout.
                    if (keysAdded > 0) {
                        // The selector never clears its selected-key set itself. The key is
                        // removed so the next select can report it again.
                        iterator = writeSelector.selectedKeys().iterator();
                        while (iterator.hasNext()) {
                            iterator.next();
                            iterator.remove();
                        }
                        // A non-blocking write may take only part of the buffer. The rest stays
                        // for the next pass.
                        channel.write(byteBuffer);
                    }
                    // compact then flip leaves the unwritten bytes at the front, ready to write
                    // again. For example, a 32768-byte chunk with 10 bytes written ends with
                    // position 0 and limit 32758.
                    if (byteBuffer.remaining() > 0) {
                        byteBuffer.compact();
                        byteBuffer.flip();
                    }
                }
                byteBuffer.clear();
            }
        }
    }

    /**
     * Read a byte from the stream
     * 
     * @return int
     * @throws IOException
     */
    public int read() throws IOException {
        int bytesRead = -1;
        while (0 == (bytesRead = read(singleByteArray, 0, 1)))
            ;
        if (bytesRead < 0)
            return bytesRead;
        // Masked to 0..255 so a byte of 0xFF is not mistaken for end of stream (-1).
        return singleByteArray[0] & 0xFF;
    }

    /**
     * Read data from the socket into byte array
     * 
     * @param b
     *            byte array to read to
     * @return int
     * @throws IOException
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Read from the socket into byte array
     * 
     * @param buffer
     *            byte array to read to
     * @param offset
     * @param length
     * @return int
     * @throws IOException
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            // Blocks until the writer thread has connected or recorded a failure.
            this.waitForConnection();
            long startTime = System.currentTimeMillis();
            int bytesRead = -1;
            if (null != channel && channel.isOpen()) {
                // byteBuffer stays in write mode between calls, so leftover bytes from an earlier
                // read are served before the channel is read again. The loop ends on data, on end
                // of stream, or when the reading thread is interrupted.
                while (!syncIsInterrupted() && -1 == bytesRead && (byteBuffer.position() > 0 || -1 != channel.read(byteBuffer))) {
                    byteBuffer.flip();
                    int remaining = byteBuffer.remaining();
                    if (remaining > 0) {
                        // The timeout restarts whenever data arrives.
                        startTime = System.currentTimeMillis();
                        // At most length bytes are returned and the rest stay buffered. For
                        // example, 5000 buffered with length 1024 returns 1024 and keeps 3976.
                        length = Math.min(length, remaining);
                        byteBuffer.get(buffer, offset, length);
                        bytesRead = length;
                        offset += length;
                    } else {
                        // check to see if we timed out
                        if (System.currentTimeMillis() - startTime > timeout && timeout != 0)
                            throw new SocketTimeoutException(url.toString());
                        // if there is nothing in the buffer then skip ahead to wait for readability
                        int keysAdded = readSelector.select(timeout);
                        if (keysAdded > 0) {
                            Iterator iterator = readSelector.selectedKeys().iterator();
                            while (iterator.hasNext()) {
                                iterator.next();
                                iterator.remove();
                            }
                        }
                    }
                    // Puts the buffer back in write mode, with unread bytes moved to the front.
                    byteBuffer.compact();
                }
                // End of stream or an interrupt closes the channel. Later calls skip the loop and
                // return -1 or the recorded failure.
                if (-1 == bytesRead)
                    channel.close();
            }
            // A recorded failure surfaces only once no data is left, so bytes received before it
            // are still returned. The aqueduct SocketException is rethrown unchanged and any
            // unlisted failure is wrapped in one.
            if (-1 == bytesRead && null != prematureEndOfStream) {
                if (prematureEndOfStream instanceof UnresolvedAddressException)
                    throw new UnknownHostException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof ConnectException)
                    throw new ConnectionRefusedException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof java.net.SocketTimeoutException)
                    throw new SocketTimeoutException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof SocketException)
                    throw (SocketException) prematureEndOfStream;
                throw new SocketException(url.toString(), prematureEndOfStream);
            }
            return bytesRead;
        } catch (RuntimeException e) {
            try {
                // channel is null if connect never completed. The exception that causes is
                // swallowed here.
                this.channel.close();
            } catch (Exception ignore) {
            }
            // A failure recorded by the writer thread takes precedence over the exception caught
            // here.
            if (null != prematureEndOfStream) {
                if (prematureEndOfStream instanceof UnresolvedAddressException)
                    throw new UnknownHostException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof ConnectException)
                    throw new ConnectionRefusedException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof java.net.SocketTimeoutException)
                    throw new SocketTimeoutException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof SocketException)
                    throw (SocketException) prematureEndOfStream;
                throw new SocketException(url.toString(), prematureEndOfStream);
            }
            throw new SocketException(url.toString(), e);
        } catch (IOException e) {
            try {
                this.channel.close();
            } catch (Exception ignore) {
            }
            if (null != prematureEndOfStream) {
                if (prematureEndOfStream instanceof UnresolvedAddressException)
                    throw new UnknownHostException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof ConnectException)
                    throw new ConnectionRefusedException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof java.net.SocketTimeoutException)
                    throw new SocketTimeoutException(url.toString(), prematureEndOfStream);
                if (prematureEndOfStream instanceof SocketException)
                    throw (SocketException) prematureEndOfStream;
                throw new SocketException(url.toString(), prematureEndOfStream);
            }
            if (e instanceof SocketException)
                throw (SocketException) e;
            else {
                throw new SocketException(url.toString(), e);
            }
        } catch (InterruptedException e) {
            try {
                channel.close();
            } catch (Exception ignore) {
            }
            // An interrupt while waiting for the connection is reported as a socket failure.
            throw new SocketException(url.toString(), e);
        }
    }

    /**
     * Takes the same lock as connect, so this check waits while a connect is in progress.
     */
    synchronized boolean syncIsInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Close the streams and channel (and ensure non-null readSelector and writeSelector).
     */
    public void close() throws IOException {
        // Each resource is checked, so close works before connect has run and when called more
        // than once.
        if (null != channel && channel.isOpen())
            channel.close();
        if (null != readSelector && readSelector.isOpen())
            readSelector.close();
        if (null != writeSelector && writeSelector.isOpen())
            writeSelector.close();
    }

    /**
     * Finalize method
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Exception ignore) {
        }
    }

    private Selector readSelector = null;
    private Selector writeSelector = null;
    /**
     * Also sizes byteBuffer below and both socket buffers.
     */
    private int socketBufferSize = 32 * 1024; // default is 32k buffers
    private URL url = null;
    /**
     * The public constructor overwrites this. 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private long timeout = DEFAULT_TIMEOUT;
    private byte[] singleByteArray = new byte[1]; // bytearray buffer used to implement the read() method
    private SocketChannel channel = null;
    /**
     * Declared after socketBufferSize, so it gets 32768 bytes. Initializers run in textual order.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(socketBufferSize);
    private InputStream request = null;
    private Throwable prematureEndOfStream = null;
    private Thread writeThread = null;

    // default HTTP port number
    private static final int DEFAULT_HTTP_PORT = 80;
    // default timeout value in milliseconds
    private static final long DEFAULT_TIMEOUT = 5 * 60 * 1000;
}
