/*
 * Holds the ids of the categories the user picked, loaded lazily from shared preferences under
 * "interesting_categories". save marks each cached category as selected or not, then stores the
 * response under the same key.
 */
package ru.fensazo.android.api.object;

import java.util.List;

import ru.fensazo.android.api.SharedPreferencesAPI;

public class InterestingCategoriesResponse extends FensazoResponse
{
	private static InterestingCategoriesResponse instance;
	
	public static InterestingCategoriesResponse getInstance()
	{
		if(instance != null)
		{
			return instance;
		}
		instance = SharedPreferencesAPI.getObjectApi("interesting_categories",
			InterestingCategoriesResponse.class);
		return instance;
	}
	
	public static void save(InterestingCategoriesResponse response)
	{
		List<CategoryObject> categories = CategoriesResponse.getInstance().getItems();
		// With a null id list or no loaded categories, the instance, the flags and the stored copy
		// all stay unchanged.
		if(response.response == null || categories.isEmpty())
		{
			return;
		}
		instance = response;
		for(CategoryObject obj : categories)
		{
			// The int id is boxed to Integer, so membership is checked by value.
			if(response.response.contains(obj.id))
			{
				obj.selected = true;
			}
			else
			{
				obj.selected = false;
			}
		}
		SharedPreferencesAPI.saveObject("interesting_categories", response);
	}
	
	List<Integer> response;
	
	public InterestingCategoriesResponse()
	{
	}
	
	public List<Integer> getItems()
	{
		return response;
	}
}
