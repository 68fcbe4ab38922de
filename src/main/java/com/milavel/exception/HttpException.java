package com.milavel.exception;

/**<p>
 * Wrap an HTTP status.
 * </p>
 * 
 */
public class HttpException extends HotPotato {
    private int responseCode;

    /**
     * Creates a new <code>HttpException</code> instance with a desired HTTP
     * response code and message.
     * 
     * @param code
     *            an <code>int</code> value containing the HTTP response code.
     * @param message
     *            a <code>String</code> containing a message for the response.
     */
    public HttpException(int code, String message) {
        // The code prefixes the message. For example, 404 and "Not Found" give "Code=404; Not
        // Found", and a null message shows as "null".
        super("Code="+code+"; " + message);
        responseCode = code;
    }

    /**
     * Get the number of this response code.
     * 
     * @return an <code>int</code> value containing the HTTP return code.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
