/*
 * Maps one category row in the local database and keeps every loaded category in a shared static
 * cache keyed by id. refreshAll fetches the list from the API, empties the table, then fills both
 * the cache and the table. initFromCache rebuilds the cache from stored rows. The lookups
 * findById, findByIdOrTag and findParents read only that cache, so they return null or an empty
 * list until one of those two paths has filled it.
 */
package ru.fensazo.android.api.object;

import androidx.collection.LongSparseArray;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.ActiveRecord;
import ru.fensazo.android.fragment.BaseFragment;

/** @noinspection WeakerAccess, WeakerAccess */
@DatabaseTable(tableName = "category")
public class CategoryObject extends ActiveRecord implements Comparable<CategoryObject>
{
	/**
	 * Primary key of the table and also the key used in cacheCategories.
	 */
	@DatabaseField(id = true)
	public int id;
	@DatabaseField
	public String name;
	@DatabaseField
	public boolean selected;
	@DatabaseField
	public String tag = "";
	@DatabaseField
	@SerializedName("parent_id")
	public int parentId;
	@DatabaseField
	@SerializedName("type_id")
	public int type;
	/**
	 * Stays null until a refresh succeeds or initFromCache finds rows; each of those replaces it
	 * with a new array rather than merging.
	 */
	protected static LongSparseArray<CategoryObject> cacheCategories;
	
	public CategoryObject()
	{
	}
	
	public CategoryObject(int id, String name, int type)
	{
		this.id = id;
		this.tag = tag == null ? "" : tag;
		this.name = name;
		this.type = type;
	}
	
	public CategoryObject(int id, String name, String tag)
	{
		this.id = id;
		this.tag = tag == null ? "" : tag;
		this.name = name;
	}
	
	public CategoryObject(int id, String name)
	{
		this.id = id;
		this.tag = "";
		this.name = name;
	}
	
	public static void refreshAll(final BaseFragment fragment, final DownloadManager.Callback<Void> callback)
	{
		String language = Locale.getDefault().getLanguage();
		
		// Keeps the first two letters of the default locale's language in lower case, e.g. "ru"; a
		// language code shorter than two characters would throw here.
		refreshAll(fragment, callback, language.substring(0, 2).toLowerCase());
	}
	
	/**
	 * Reloads the categories list from the API and replaces the cached and stored categories
	 *
	 * @param fragment Fragment the request is enqueued on
	 * @param callback Called on success or error
	 */
	public static void refreshAll(final BaseFragment fragment, final DownloadManager.Callback<Void> callback, String language)
	{
		fragment.enqueue(FensazoApi.getApi().categoriesList(language), new FragmentResponseCallback<CategoriesResponse>(fragment)
		{
			@Override
			public void onSuccess(CategoriesResponse categoriesResponse)
			{
				try
				{
					// All rows are deleted first so categories the API no longer returns do not
					// linger; if that fails, the cache and table are left as they were.
					getDao().deleteBuilder().delete();
				}
				catch(SQLException e)
				{
					callback.onError(e);
					e.printStackTrace();
					return;
				}
				// If a later row fails to store, the cache keeps the items added so far, the table
				// is partly filled, and neither save nor onSuccess runs.
				cacheCategories = new LongSparseArray<>();
				for(CategoryObject categoryObject : categoriesResponse.items)
				{
					cacheCategories.put(categoryObject.id, categoryObject);
					try
					{
						getDao().createOrUpdate(categoryObject);
					}
					catch(SQLException e)
					{
						callback.onError(e);
						e.printStackTrace();
						return;
					}
				}
				// Runs only after every item is in the cache and the table.
				CategoriesResponse.save(categoriesResponse);
				callback.onSuccess(null);
			}
			
			@Override
			public void onError(int messageResId, String message)
			{
				// The string resource id is dropped; only the message text reaches the caller.
				callback.onError(new Exception(message));
			}
		});
	}
	
	/**
	 * Returns true only when the table has at least one row; an empty table or a SQL error returns
	 * false and leaves the cache untouched.
	 */
	public static boolean initFromCache()
	{
		try
		{
			List<CategoryObject> list = getDao().queryForAll();
			if(list.isEmpty())
			{
				return false;
			}
			cacheCategories = new LongSparseArray<>();
			for(CategoryObject categoryObject : list)
			{
				cacheCategories.put(categoryObject.id, categoryObject);
			}
			return true;
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A numeric string is tried as an id first, e.g. "12"; a non-numeric string such as "news"
	 * makes findById throw NumberFormatException, which is swallowed before the tag search.
	 */
	public static CategoryObject findByIdOrTag(String idOrTag)
	{
		try
		{
			CategoryObject category = findById(idOrTag);
			if(category != null)
			{
				return category;
			}
		}
		catch(NumberFormatException ignored)
		{
		}
		// A numeric string with no matching id also ends up here, compared against tags without
		// regard to case.
		if(cacheCategories != null)
		{
			for(int i = 0; i < cacheCategories.size(); i++)
			{
				CategoryObject category = cacheCategories.valueAt(i);
				if(category.tag.equalsIgnoreCase(idOrTag))
				{
					return category;
				}
			}
		}
		return null;
	}
	
	public static CategoryObject findById(int id)
	{
		// Ids of zero or below are treated as absent.
		if(id <= 0)
		{
			return null;
		}
		if(cacheCategories != null)
		{
			return cacheCategories.get(id);
		}
		return null;
	}
	
	public static CategoryObject findById(String sId)
	{
		// Throws NumberFormatException for null or non-numeric input, which findByIdOrTag relies
		// on to fall back to tags.
		int id = Integer.valueOf(sId);
		return findById(id);
	}
	
	/**
	 * Top-level categories are those with parentId 0, returned in ascending id order because the
	 * cache keeps its keys sorted.
	 */
	public static List<CategoryObject> findParents()
	{
		List<CategoryObject> categories = new ArrayList<>();
		if(cacheCategories != null)
		{
			for(int i = 0; i < cacheCategories.size(); i++)
			{
				CategoryObject category = cacheCategories.valueAt(i);
				if(category.parentId == 0)
				{
					categories.add(category);
				}
			}
		}
		return categories;
	}
	
	/**
	 * Lowercases the whole name and capitalises only the first letter when it is longer than two
	 * characters: "NEWS" gives "News", but "TV" gives "tv".
	 */
	private static String capFirstLetter(String categoryName)
	{
		String capName = categoryName.toLowerCase();
		if(categoryName.length() > 2)
		{
			char[] arr = capName.toCharArray();
			arr[0] = Character.toUpperCase(arr[0]);
			capName = new String(arr);
		}
		return capName;
	}
	
	public static Dao<CategoryObject, Integer> getDao() throws SQLException
	{
		return ActiveRecord.getDb().getCategoryDao();
	}
	
	public static void emptyTable() throws SQLException
	{
		ActiveRecord.getDb().emptyTable();
	}
	
	/**
	 * A SQL error also yields 0, so 0 does not tell an empty table from a failed query.
	 */
	public static long count()
	{
		try
		{
			return getDao().countOf();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public int compareTo(CategoryObject obj)
	{
		// Null names sort before any non-null name; two null names compare equal.
		if(this.name == null || obj.name == null)
		{
			return this.name == null ? (obj.name == null ? 0 : -1) : 1;
		}
		return this.name.compareTo(obj.name);
	}
	
	@Override
	public boolean equals(Object other)
	{
		// Identity is the id alone, matching hashCode, so two objects with the same id but
		// different names are equal.
		return ((CategoryObject) other).id == this.id;
	}
	
	@Override
	public int hashCode()
	{
		return id;
	}
}
