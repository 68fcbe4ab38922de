/*
 * Runs a named public method of a target object as the pump's work. The method is looked up by
 * name, with the parameter types InputStream and OutputStream, on each call to run.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.Pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A pump whose work is done by the target's public method methodName(InputStream, OutputStream).
 */
public class ReflectingPump extends Pump
{
	public ReflectingPump(InputStream in, Object target, String methodName) throws IOException
	{
		super.setInputStream(in);
		this.target = target;
		this.methodName = methodName;
		// the fields are set before the pump thread starts
		super.start();
	}

	public void run(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			Method method = target.getClass().getMethod(methodName, new Class[] {InputStream.class, OutputStream.class});
			method.invoke(target, new Object[] {in, out});
		}
		catch(InvocationTargetException e)
		{
			// Failures thrown by the method itself are unwrapped: an IOException passes through
			// unchanged, and anything else becomes an IOException that carries only its message.
			Throwable cause = e.getTargetException();
			if(cause instanceof IOException) throw (IOException)cause;
			throw new IOException(cause.getMessage());
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	private Object target = null;
	private String methodName = null;
}
