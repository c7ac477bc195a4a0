/*
 * Holds one promotional banner entry from the promo list, with Gson's SerializedName mapping the
 * snake_case JSON keys onto fields. Its helpers turn the background images and the issue number
 * and date into display strings.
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

public class ApiPromoObject {
    public ArrayList<ImageObject> background;
    @SerializedName("banner_id")
    public int bannerId;
    @SerializedName("banner_name")
    public String bannerName;
    public String url;
    public int id;

    @SerializedName("place_tag")
    public String placeTag;

    @SerializedName("banner_show_title")
    public int show_title;

    @SerializedName("banner_show_description")
    public int show_description;

    @SerializedName("place_tags")
    public ArrayList<String> placeTags;

    public String type;
    public String name;
    public String description;
    @SerializedName("banner_description")
    public String bannerDescription;
    public String date;
    @SerializedName("magazine_id")
    public int magazineId;
    @SerializedName("magazine_category_id")
    public ArrayList<Integer> magazineCategoryId;
    @SerializedName("magazine_name")
    public String magazineName;
    @SerializedName("issue_id")
    public int issueId;
    public String title;
    public String tag;
    @SerializedName("issue_date")
    public String issueDate;
    @SerializedName("issue_number")
    public String issueNumber;
    public String number;

    /**
     * Picks the URL from the background image list through ImageObject's shared selection rule.
     */
    public String getImageUrl() {
        return ImageObject.getProperImage(background);
    }

    /**
     * Builds "№" plus issueNumber, then ", " and the month name in the default locale plus a
     * two-digit year when issueDate parses with BaseFensazoApp.DATE_BACK. Either part may be
     * missing: a null number gives only month and year, a null or unparseable date gives only the
     * number part, and both null give "". The local number shadows the field of the same name.
     */
    public String getLongNumAndDate(){
        String number = "";
        if (issueNumber != null) number = "№" + issueNumber;
        if (issueDate != null) {
            try {
                Date date = BaseFensazoApp.DATE_BACK.parse(issueDate);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                if (!TextUtils.isEmpty(number)) number += ", ";
                String month = calendar.getDisplayName(Calendar.MONTH,
                        Calendar.LONG, Locale.getDefault());
                // subSequence(2, 4) keeps only the third and fourth digits of a four-digit year.
                number += month + " " + String.valueOf(calendar.get(Calendar.YEAR)).subSequence(2, 4);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return number;    }

    public String getShortNumAndDate() {
        // Delegates to IssueObject.getNumAndDate with monthly periodicity and 1 fixed for every
        // promo, whatever the promo's magazine.
        return IssueObject.getNumAndDate(issueNumber, issueDate, MagazineObject.Periodicity.MONTHLY, 1);
    }
}
