package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One search hit: type is "magazine" for an issue or "issueArticle" for an article.
 */
public class SearchItem {
    public int id;
    public String type;
    public String title;
    public String content;
    public int free;
    public ArrayList<ImageObject> image;
    public ArrayList<String> categories;
    @SerializedName("issue_id")
    public int issueId;
    @SerializedName("issue_number")
    public String issueNumber;
    @SerializedName("issue_date")
    public String issueDate;
    @SerializedName("magazine_name")
    public String magazineName;
    public int periodicity;
}
