/*
 * Keeps one shared phone response, created on first access; save copies only the msisdn value into
 * that instance instead of replacing it.
 */
package ru.fensazo.android.api.object;

public class GetPhoneResponse extends FensazoResponse
{
	private static GetPhoneResponse instance;
	
	public static GetPhoneResponse getInstance()
	{
		if(instance == null)
		{
			instance = new GetPhoneResponse();
		}
		return instance;
	}
	
	public static void save(GetPhoneResponse response)
	{
		getInstance();
		instance.msisdn = response.msisdn;
	}
	
	String msisdn;
	
	public GetPhoneResponse()
	{
	}
	
	public String getPhone()
	{
		return msisdn;
	}
}
