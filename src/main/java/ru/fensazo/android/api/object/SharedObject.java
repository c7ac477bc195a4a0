/*
 * Response carrying a title, a description and a url string.
 */
package ru.fensazo.android.api.object;

public class SharedObject extends FensazoResponse {

    public String title;
    public String description;
    public String url;
}
