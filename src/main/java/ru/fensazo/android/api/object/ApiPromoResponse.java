package ru.fensazo.android.api.object;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Random;

/**
 * Wraps the promo list reply and selects from its items: filtering by type or place tag, splitting
 * the first twenty into two halves, or picking one at random with a fallback type.
 */
public class ApiPromoResponse extends FensazoResponse {

    public ArrayList<ApiPromoObject> items;

    /**
     * Matches type exactly and case-sensitively. Each call builds a new list, so callers can
     * change the result without touching items.
     */
    public ArrayList<ApiPromoObject> getPromosForType(String type) {
        ArrayList<ApiPromoObject> list = new ArrayList<>();

        for (ApiPromoObject promoObject : items) {
            if (promoObject.type.equals(type)) list.add(promoObject);
        }

        return list;
    }

    /**
     * Keeps every item whose placeTags contains place, so one promo can appear for several places.
     */
    public ArrayList<ApiPromoObject> getPromosForPlace(String place) {
        ArrayList<ApiPromoObject> list = new ArrayList<>();

        for (ApiPromoObject promoObject : items) {
            if (promoObject.placeTags.contains(place)) list.add(promoObject);
        }

        return list;
    }

    /**
     * second=false returns the first min(size/2, 10) items. true returns indexes from
     * min(size,20)/2 up to min(size,20). With 7 items that is 0-2 and 3-6, and with 30 items it is
     * 0-9 and 10-19, so nothing past index 19 is ever used.
     */
    public ArrayList<ApiPromoObject> getHalf(boolean second) {
        ArrayList<ApiPromoObject> list = new ArrayList<>();
        int count = Math.min(items.size()/2, 10);
        if (!second) {
            for (int i = 0; i<count; i++) {
                list.add(items.get(i));
            }

        } else {
            count = Math.min(items.size(), 20);
            for (int i = count/2; i<count; i++) {
                list.add(items.get(i));
            }
        }

        return list;
    }

    /**
     * Prefers "issue" promos and falls back to "article" ones. Returns null when items is null or
     * empty or neither type matches. A fresh Random picks uniformly, so with 3 issue promos each
     * has a one-in-three chance.
     */
    @Nullable
    public ApiPromoObject getRandomIssuePromo() {
        if (items == null || items.size() == 0) return null;
        ArrayList<ApiPromoObject> array = getPromosForType("issue");
        if (array.isEmpty()) array = getPromosForType("article");
        if (array.isEmpty()) return null;
        Random random = new Random();
        return array.get(random.nextInt(array.size()));
    }

    /**
     * Mirrors getRandomIssuePromo with the preference reversed: "article" first, then "issue".
     */
    public ApiPromoObject getRandomArticlePromo() {
        if (items == null || items.size() == 0) return null;
        ArrayList<ApiPromoObject> array = getPromosForType("article");
        if (array.isEmpty()) array = getPromosForType("issue");
        if (array.isEmpty()) return null;
        Random random = new Random();
        return array.get(random.nextInt(array.size()));
    }
}
