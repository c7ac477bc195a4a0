/*
 * Keeps the last playback position of each media item in an ORMLite table, with one row per issue,
 * article and media index. The three indexes are folded into one long key that serves both as the
 * table's primary key and as the key of a static in-memory map. initFromCache must run before
 * find, because find reads only that map. save writes only to the database and leaves the map as
 * it was.
 */
package ru.fensazo.android.mediaplayer;

import androidx.collection.LongSparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.db.ActiveRecord;

@DatabaseTable(tableName = "play_list_item_last_pos")
public class PlayListItemLastPosition extends ActiveRecord implements Comparable<PlayListItemLastPosition> {

    /**
     * Null until initFromCache succeeds, so calling find before then throws a
     * NullPointerException.
     */
    protected static LongSparseArray<PlayListItemLastPosition> cacheItems;

    public static Dao<PlayListItemLastPosition, Integer> getDao() throws SQLException {
        return getDb().getPlayListItemLastPosition();
    }

    public static long count() {
        try {
            return getDao().countOf();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // A failed query returns 0, the same as an empty table.
            return 0;
        }
    }

    public static void save(final PlayListItemLastPosition item) {
        try {
            getDao().createOrUpdate(item);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public static PlayListItemLastPosition find(int issueId, int articleId, int mediaIndex) {
        // Builds a throwaway instance only to compute the key, then returns the cached row or null
        // if none is stored.
        return cacheItems.get(new PlayListItemLastPosition(issueId, articleId, mediaIndex).getID());
    }

    public static boolean initFromCache() {
        try {
            final List<PlayListItemLastPosition> items = getDao().queryForAll();
            // Replaces the whole map, so rows gone from the table also disappear from the cache.
            cacheItems = new LongSparseArray<PlayListItemLastPosition>();
            for (final PlayListItemLastPosition item : items) {
                cacheItems.put(item.getID(), item);
            }
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @DatabaseField
    public int issueId;
    @DatabaseField
    public int articleId;
    @DatabaseField
    public int mediaIndex;
    @DatabaseField
    public long lastPosition;
    @DatabaseField(id = true)
    public long id;

    public PlayListItemLastPosition() {
    }

    @Override
    public boolean equals(Object other) {
        final PlayListItemLastPosition compared = (PlayListItemLastPosition) other;
        // Only the combined key is compared, so two items with different lastPosition values are
        // equal.
        return compared.getID() == getID();
    }

    // Key made by joining the decimal digits of issue, article and media index.
    public long getID() {
        // The article takes nine digits and the media index three, so issue 12, article 3, media 4
        // gives 12000000003004, and issue 1, article 23 and issue 12, article 3 get different keys.
        return Long.parseLong("" + issueId + String.format(Locale.ROOT, "%09d%03d", articleId, mediaIndex));
    }

    public PlayListItemLastPosition(int issueId, int articleId, int mediaIndex) {
        // The new item starts with a lastPosition of -1.
        this(issueId, articleId, mediaIndex, -1);
    }

    @Override
    public int compareTo(PlayListItemLastPosition another) {
        if (another.equals(PlayListItemLastPosition.this)) {
            return 0;
        } else {
            // For non-negative values, a larger issue gives a longer key, so items sort by issue,
            // then article, then media index.
            return Long.compare(getID(), another.getID());
        }
    }

    public PlayListItemLastPosition(int issueId, int articleId, int mediaIndex, long lastPosition) {
        this.issueId = issueId;
        this.articleId = articleId;
        this.mediaIndex = mediaIndex;
        this.lastPosition = lastPosition;
        // The key is stored once so that createOrUpdate matches existing rows, and it does not
        // follow later changes to the index fields.
        this.id = getID();
    }
}
