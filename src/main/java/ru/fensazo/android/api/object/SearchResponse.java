/*
 * Search result response holding its hits as SearchItem entries.
 */
package ru.fensazo.android.api.object;

import java.util.List;

public class SearchResponse extends FensazoResponse {

    public List<SearchItem> items;
}
