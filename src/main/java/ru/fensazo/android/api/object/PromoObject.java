/*
 * Promotional entry pointing to an issue or article, with a background image list and text
 * builders for the issue number and date.
 */
package ru.fensazo.android.api.object;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.fensazo.android.BaseFensazoApp;

public class PromoObject {

    public int id;
    public String title;
    public String description;

    public int magazide_id;

    public int issue_id;

    @SerializedName("number")
    public String issue_number;

    @SerializedName("date")
    public String issue_date;

    public String url;
    public String type;
    public ArrayList<ImageObject> background;

    public ArrayList<String> magazine_category_id;

    public String magazine_name;


    public PromoObject() {
    }

    public String getImageUrl() {
        return ImageObject.getProperImage(background);
    }

    /**
     * Builds "№" plus the number, then a comma if a number was written, then the month name in the
     * default locale and the year's last two digits. With no date, or when parsing fails, only the
     * number part is returned, which may be "".
     */
    public String getLongNumAndDate() {
        String numAndDate = "";
        if (issue_number != null) numAndDate += "\u2116" + issue_number;
        if (issue_date != null)
            try {
                Date date = BaseFensazoApp.DATE_BACK.parse(issue_date);
                Calendar cal = new GregorianCalendar();
                cal.setTime(date);
                if (!TextUtils.isEmpty(numAndDate)) {
                    numAndDate += ", ";
                }
                numAndDate += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                // subSequence(2, 4) keeps the last two digits of a four-digit year.
                numAndDate += " " + String.valueOf(cal.get(Calendar.YEAR)).subSequence(2, 4);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        return numAndDate;
    }

    /**
     * Delegates to IssueObject.getNumAndDate with the periodicity fixed to MONTHLY and a last
     * argument of 1.
     */
    public String getShortNumAndDate() {
        return IssueObject.getNumAndDate(issue_number, issue_date, MagazineObject.Periodicity.MONTHLY, 1);
    }

}
