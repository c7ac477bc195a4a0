/*
 * Describes one size variant of an image and picks a URL from a list of variants. One helper asks
 * for the high variant directly, and the other chooses by screen density. Both return an empty
 * string when the list is null or empty, or when no variant matches.
 */
package ru.fensazo.android.api.object;

import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;

public class ImageObject
{
	public static final String TYPE_SMALL = "s";
	public static final String TYPE_MEDIUM = "m";
	public static final String TYPE_HIGH = "h";
	
	public String type;
	public String width;
	public String height;
	public String url;
	
	/**
	 * The first variant whose type matches exactly wins; with no match the result is an empty
	 * string, not null.
	 */
	private static String getImage(List<ImageObject> images, String downloadSize)
	{
		for(ImageObject img : images)
		{
			if(img.type.equals(downloadSize))
			{
				return img.url;
			}
		}
		return "";
	}
	
	public static String getLargeImage(ArrayList<ImageObject> images)
	{
		if(images != null && images.size() > 0)
		{
			return getImage(images, TYPE_HIGH);
		}
		return "";
	}
	
	public static String getProperImage(List<ImageObject> images)
	{
		if(images != null && images.size() > 0)
		{
			DisplayMetrics screenMetrics = BaseFensazoApp
				.getAppContext().getResources().getDisplayMetrics();
			int screenDensity = screenMetrics.densityDpi;
			// Below 160 dpi the small variant is used, above 240 dpi the high one, and 160 to 240
			// inclusive the medium one; a 320 dpi screen gets "h".
			if(screenDensity < DisplayMetrics.DENSITY_MEDIUM)
			{
				return getImage(images, TYPE_SMALL);
			}
			else if(screenDensity > DisplayMetrics.DENSITY_HIGH)
			{
				return getImage(images, TYPE_HIGH);
			}
			else
			{
				return getImage(images, TYPE_MEDIUM);
			}
		}
		return "";
	}
	
	@Override
	public String toString()
	{
		return "ImageObject(" + url + ")";
	}
}
