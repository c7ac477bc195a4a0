/*
 * Plain holder for an error code and message from the API.
 */
package ru.fensazo.android.api.object;

public class FensazoErrorObject
{
	int code;
	String message;
	
	public FensazoErrorObject()
	{
	}
	
	public int getCode()
	{
		return code;
	}
	
	public String getMessage()
	{
		return message;
	}
}
