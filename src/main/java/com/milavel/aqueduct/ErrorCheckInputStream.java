package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.AssertCompleteXmlInputStream;
import com.milavel.utilities.xml.IncompleteXmlException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * An InputStream that checks for error node as a prefix on the input stream of an
 * {@link Faucet} and translates this error into a Java Exception thrown from
 * the Faucet input stream.
 * <p/>
 * Checking the type of Exception forces the data out of the stream, which can
 * cause the Exceptional nature of this input stream to become moot.  Response
 * values stored within the stream must be read from the stream before any
 * method call into the Faucet is made, including calls to close, and
 * getException, in order to exploit the value of this input stream.
 *
 * @see Faucet
 * @see FloodGate
 * @see RipTide
 * @see IncompleteXmlException
 */
public class ErrorCheckInputStream extends FilterInputStream {

    public ErrorCheckInputStream(InputStream in, Faucet faucet) {
        // The inner stream reports incomplete XML as IncompleteXmlException, which read and skip
        // turn into the faucet's error.
        super(new AssertCompleteXmlInputStream(in));
        this.faucet = faucet;
    }

    public int read() throws IOException {
        int bytesRead = -1;
        do {
            // Routed through the three-argument read so single-byte reads get the same error
            // translation.
            bytesRead = this.read(oneByteArray, 0, 1);
        } while (0 == bytesRead);

        if (-1 == bytesRead) {
            return -1;
        }

        return oneByteArray[0] & 0xff;
    }


    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {

        try {
            return super.read(b, off, len);
        } catch (IncompleteXmlException e) {
            // The faucet's error text decides: if it contains "No Errors", the incomplete XML was
            // not a server error and the original exception is rethrown.
            String error = StreamHelper.toString(faucet.getError());
            if (error.indexOf("No Errors") == -1) {

// try to handle the error inside my return stream
                Exception exception = null;

                Object parameterValueArray[] = new Object[1];
                Class parameterTypeArray[] =
                        new Class[1];

                parameterTypeArray[0] = String.class;

                parameterValueArray[0] = error;

                try {
                    // Rebuilds the exception type named in the error through its String
                    // constructor; any failure (unknown class, no such constructor, not an
                    // IOException) falls through to HotPotato.
                    Class exceptionClass = getClassOfExceptionThrown(error);
                    Constructor constructor = exceptionClass.getConstructor(parameterTypeArray);
                    exception = (Exception) constructor.newInstance(parameterValueArray);
                } catch (Exception ignore) {
                }

                // Only IOException types are rethrown as rebuilt; anything else becomes a
                // HotPotato carrying the error text.
                if ((exception != null) && (exception instanceof IOException)) {
                    throw (IOException) exception;
                }

                throw new HotPotato(error);
            } else {
                throw e;
            }
        }
    }

    public long skip(long n) throws IOException {
        try {
            return super.skip(n);
        } catch (IncompleteXmlException e) {
            // Unlike read, skip does not check for "No Errors" or rebuild the named class.
            String error = StreamHelper.toString(faucet.getError());
            throw new HotPotato(error);
        }

    }

    /**
     * Finds the text after class=" or, failing that, after <class name=", e.g.
     * class="java.io.IOException" yields "java.io.IOException". If neither marker is present, the
     * resulting exception is absorbed by the caller. The class is loaded without being initialized,
     * and a class that is not an IOException throws ClassCastException.
     */
    private Class getClassOfExceptionThrown(String error) throws ClassNotFoundException {
        String beginClassXml = "class=\"";
        int beginIndex = error.indexOf(beginClassXml);
        if (-1 == beginIndex) {
            beginClassXml = "<class name=\"";
            beginIndex = error.indexOf(beginClassXml);
        }
        beginIndex += beginClassXml.length();
        String classString = error.substring(beginIndex, error.indexOf("\"", beginIndex));
        return Class.forName(classString, false, ErrorCheckInputStream.class.getClassLoader()).asSubclass(IOException.class);
    }


    private byte[] oneByteArray = new byte[1];
    private Faucet faucet;

}
