/*
 * Lets callers fetch the IOException held by an implementing stream.
 */
package com.milavel.aqueduct.pipedream;

import java.io.IOException;

public interface AqueductInputStream {
		
		IOException getException();
}
