package calnovan.service;

public class ServiceException extends Exception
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
