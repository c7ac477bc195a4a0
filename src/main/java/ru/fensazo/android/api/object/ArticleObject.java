/*
 * Data holder for one article parsed from an API response, with its issue, content, flags and
 * image lists.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;

public class ArticleObject extends FensazoResponse {

    public int id;
    public int issue_id;
    public IssueObject issue;
    public String title;
    public String description;
    public String content;
    public int free;// BASIC, FREE or PREMIUM, as in IssueObject
    public int in_favorite;
    public int[] pages;
    public ArrayList<ImageObject> image;
    public ArrayList<ImageObject> media;

    /**
     * The choice of image from the list, and its null handling, are left to
     * ImageObject.getProperImage.
     */
    public String getImageUrl() {
        return ImageObject.getProperImage(image);
    }
}
