/*
 * Magazine or other content item read from JSON. Its periodicity and categories are kept raw and
 * turned into an enum and a numeric id on demand.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;

/**
 * @description object for magazines
 */

public class MagazineObject {

    public int id;
    public String name;
    public String description;
    public int content_rating;

    // 1 magazine, 2 book, 3 newspaper, 4 audiobook, 5 radio stream, 6 podcast
    public static final int CONTENT_TYPE_MAGAZINE = 1;
    public static final int CONTENT_TYPE_BOOK = 2;
    public static final int CONTENT_TYPE_NEWSPAPER = 3;
    public static final int CONTENT_TYPE_AUDIOBOOK = 4;
    public static final int CONTENT_TYPE_STREAM_RADIO = 5;
    public static final int CONTENT_TYPE_PODCAST = 6;

    public ArrayList<String> categories;

    int type;
    int periodicity;

    /**
     * Uses the raw value as an ordinal into Periodicity, so 0 is SINGLE and 3 is MONTHLY. A value
     * past the last constant throws ArrayIndexOutOfBoundsException, and reordering the constants
     * changes the mapping.
     */
    public Periodicity getPeriodicity() {
        return Periodicity.values()[periodicity];
    }

    public enum Periodicity {
        SINGLE(true),
        DAILY(true),
        WEEKLY(true),
        MONTHLY(false),
        QUARTERLY(false),
        ANNUAL(false),
        BIWEEKLY(false),
        BIMONTHLY(false),
        BIANNUAL(false),
        ;

        /**
         * True only for SINGLE, DAILY and WEEKLY.
         */
        public final boolean hasDay;

        Periodicity(final boolean hasDay) {
            this.hasDay = hasDay;
        }

        /**
         * Same ordinal lookup as MagazineObject.getPeriodicity, but an unknown value throws
         * IllegalArgumentException instead.
         */
        public static Periodicity getPeriodicity(int type) {
            for (Periodicity p : values()) if (p.ordinal() == type) return p;

            throw new IllegalArgumentException("Periodicity not found. Amputated?");
        }
    }

    public int getType() {
        return type;
    }

    public MagazineObject() {
    }

    /**
     * Parses the first category string as the id; gives 0 for a null or empty list and throws
     * NumberFormatException for non-numeric text.
     */
    public int categoryId() {
        return categories != null && !categories.isEmpty() ? Integer.valueOf(categories.get(0)) : 0;
    }

}
