package com.dorsavo.remote;

import java.io.IOException;

/// <summary> Thrown on failures in remote client or server code.
/// 
/// </summary>

public class RemoteIOException
	extends IOException
{
	
	/// <summary> Constructor with no message.</summary>
	public RemoteIOException()
	{
		super();
	}
	
	/// <summary> Constructor taking only a message.</summary>
	/// <param name="message">Message describing the cause of the error.
	/// </param>
	public RemoteIOException(String message)
	{
		super(message);
	}
	
	/// <summary> Constructor taking both a message and a "cause" <code>Throwable</code>.</summary>
	/// <param name="message">Message describing the remote client exception
	/// </param>
	/// <param name="cause">any underlying exception
	/// </param>
	public RemoteIOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
