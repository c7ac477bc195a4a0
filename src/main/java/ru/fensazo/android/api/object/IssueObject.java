/*
 * Carries one issue as returned by the API and builds its display label. getNumAndDate parses the
 * backend date and writes the issue number, optionally the day, a three-letter month and the year.
 * Image helpers hand the cover list to ImageObject. getTitle joins the magazine name with the
 * short label and caches the result on first call.
 */
package ru.fensazo.android.api.object;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import ru.fensazo.android.BaseFensazoApp;

/** @noinspection WeakerAccess, WeakerAccess */
public class IssueObject extends FensazoResponse
{
	public static final int BASIC = 0;
	public static final int FREE = 1;
	public static final int PREMIUM = 2;
	
	public int id;
	@SerializedName("magazine_id")
	public int magazineId;
	public String number;
	public String date;
	public Integer amount;
	public ArrayList<ImageObject> cover;
	public ArrayList<ArrayList<ImageObject>> previews;
	public int has_articles;
	public int bought;
	public int free;// BASIC, FREE or PREMIUM
	public int in_favorite;
	public String description;
	public String url;
	public MagazineObject magazine;
	private String lazyTitle;
	
	@SerializedName("stream_url")
	public String streamUrl;
	
	/**
	 * Russian month names in the nominative case, used instead of the platform's display name when
	 * the locale's country is Russia.
	 */
	private static final Map<Integer, String> RU_MONTHS_COMMON_CASE;
	
	static
	{
		final Map<Integer, String> ruMonthsCommonCase = new HashMap<>(12);
		ruMonthsCommonCase.put(Calendar.JANUARY, "Январь");
		ruMonthsCommonCase.put(Calendar.FEBRUARY, "Февраль");
		ruMonthsCommonCase.put(Calendar.MARCH, "Март");
		ruMonthsCommonCase.put(Calendar.APRIL, "Апрель");
		ruMonthsCommonCase.put(Calendar.MAY, "Май");
		ruMonthsCommonCase.put(Calendar.JUNE, "Июнь");
		ruMonthsCommonCase.put(Calendar.JULY, "Июль");
		ruMonthsCommonCase.put(Calendar.AUGUST, "Август");
		ruMonthsCommonCase.put(Calendar.SEPTEMBER, "Сентябрь");
		ruMonthsCommonCase.put(Calendar.OCTOBER, "Октябрь");
		ruMonthsCommonCase.put(Calendar.NOVEMBER, "Ноябрь");
		ruMonthsCommonCase.put(Calendar.DECEMBER, "Декабрь");
		RU_MONTHS_COMMON_CASE = Collections.unmodifiableMap(ruMonthsCommonCase);
	}

	/**
	 * getISO3Country throws MissingResourceException for a country code it cannot map; that is
	 * ignored and the platform's long month name is used instead.
	 */
	private static String getMonthWithoutNumberOfDay(@NonNull final Calendar calendar, final Locale locale) {
		try {
			if(locale.getISO3Country().equals("RUS")) {
				return RU_MONTHS_COMMON_CASE.get(calendar.get(Calendar.MONTH));
			}
		} catch (MissingResourceException ignored) {}

		return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
	}
	
	/**
	 * For number "12" on a non-daily magazine in an English locale, the result is "12 | Mar"
	 * followed by a space and the year; a null or empty number leaves out the prefix and
	 * separator.
	 */
	public static String getNumAndDate(String number, String date, MagazineObject.Periodicity periodicity, int type)
	{
		StringBuilder numAndDate = new StringBuilder();

		if(number != null && !number.equals(""))
		{
			numAndDate.append(number).append(" | ");
		}

		if(date != null)
		{
			try
			{
				// If parsing fails, the error is only logged and the result keeps just the number
				// prefix, e.g. "12 | ".
				Date d = BaseFensazoApp.DATE_BACK.parse(date);

				String month;
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(d);
				// The day of the month is shown only for daily magazines whose periodicity has a
				// day; all others get the month-only name.
				if(periodicity != null && periodicity.hasDay &&
					periodicity.equals(MagazineObject.Periodicity.DAILY))
				{
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					numAndDate.append(day).append(" ");
					month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
				}
				else
				{
					month = getMonthWithoutNumberOfDay(calendar, Locale.getDefault());
				}

				try
				{
					// The first letter is made upper case and the name is cut to three characters;
					// names shorter than three are kept whole.
					if(month.length() > 0)
					{
						char firstUpper[] = month.toCharArray();
						firstUpper[0] = Character.toUpperCase(firstUpper[0]);
						if(firstUpper.length >= 3)
						{
							month = new String(firstUpper, 0, 3);
						}
						else
						{
							month = new String(firstUpper);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				numAndDate.append(month).append(" ").append(calendar.get(Calendar.YEAR));
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}

		return numAndDate.toString();
	}
	
	public String getShortNumAndDate(MagazineObject magazine)
	{
		// A null magazine means no periodicity, so no day is shown.
		return getNumAndDate(number, date, magazine == null ? null : magazine.getPeriodicity(), 1);
	}
	
	public String getLongNumAndDate(@Nullable MagazineObject magazine)
	{
		return getNumAndDate(number, date, magazine == null ? null : magazine.getPeriodicity(), 2);
	}
	
	public String getImageUrl()
	{
		return ImageObject.getProperImage(cover);
	}
	
	public String getLargeImageUrl()
	{
		return ImageObject.getLargeImage(cover);
	}
	
	public String getTitle(@NonNull MagazineObject magazine)
	{
		// Computed once from the first magazine passed; later calls return the cached title even
		// for a different magazine.
		if(lazyTitle == null)
		{
			lazyTitle = magazine.name + " " + getShortNumAndDate(magazine);
		}
		return lazyTitle;
	}
	
	public boolean isFree()
	{
		return free == FREE;
	}
	
	public boolean isBought()
	{
		// Only the value 1 counts as bought.
		return bought == 1;
	}
	
	public boolean isPremium()
	{
		return free == PREMIUM;
	}
	
	public boolean isBasic()
	{
		return free == BASIC;
	}
	
}
