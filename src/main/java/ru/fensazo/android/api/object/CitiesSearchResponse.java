/*
 * Holds the list of locations returned by a city search.
 */
package ru.fensazo.android.api.object;

import java.util.List;

public class CitiesSearchResponse extends FensazoResponse
{
	private List<LocationObject> items;
	
	public List<LocationObject> getItems()
	{
		return items;
	}
}
