package com.dorsavo.remote;

/// <summary> Thrown by the servers' lookups and requests: carries the HTTP status
/// code to answer with, and the message to show.
/// </summary>

public class RemoteItemSpaceException
	extends Exception
{
	private final int statusCode;
	
	/// <summary> Constructor taking a status code and a message.</summary>
	public RemoteItemSpaceException(int statusCode, String message)
	{
		super(message);
		this.statusCode = statusCode;
	}
	
	/// <summary> Constructor taking a status code, a message and a "cause" <code>Throwable</code>.</summary>
	public RemoteItemSpaceException(int statusCode, String message, Throwable cause)
	{
		super(message, cause);
		this.statusCode = statusCode;
	}
	
	/// <summary> The HTTP status code to answer with.</summary>
	public int getStatusCode()
	{
		return statusCode;
	}
}
