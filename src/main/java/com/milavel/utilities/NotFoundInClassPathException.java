package com.milavel.utilities;

import java.io.IOException;

/**
 * A resource cannot be found on the class path.
 */
public class NotFoundInClassPathException extends IOException {

    public NotFoundInClassPathException(String message) {
        super(message);
    }
}
