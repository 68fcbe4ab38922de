/*
 * XmlHandler that MockFaucetPump gives its output stream to before parsing, so it can write the
 * reply there.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.utilities.xml.XmlHandler;

import java.io.OutputStream;

public abstract class MockFaucetHandler extends XmlHandler
{
    public abstract void setOutputStream(OutputStream out);
}
