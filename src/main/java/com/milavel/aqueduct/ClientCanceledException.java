package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

/**
 * An Exception that happens because the upstream client canceled the request.
 *
 */
public class ClientCanceledException extends HotPotato {
// these constructors simply pass their parameters to super

    public ClientCanceledException() {
        super();
    }

    public ClientCanceledException(String s) {
        super(s);
    }

    /**
     * Takes a message and the exception that exposed the cancellation.
     */
    public ClientCanceledException(String s, Exception e) {
        super(s, e);
    }
}
