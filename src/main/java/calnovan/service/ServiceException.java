/*
 * Unchecked exception whose toString returns only its message, which defaults to
 * "HandlerException".
 */
package calnovan.service;

public class ServiceException extends RuntimeException
{
	private String message = "HandlerException";
	
	public ServiceException()
	{
	}
	
	
	public ServiceException( String msg)
	{
		message = msg;
	}

	
	public String toString()
	{
		return message;
	}

}
