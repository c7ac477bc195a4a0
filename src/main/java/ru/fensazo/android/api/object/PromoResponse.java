/*
 * Promo list reply with helpers that split the list into two parts, filter it by type and pick a
 * random entry.
 */
package ru.fensazo.android.api.object;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Random;

public class PromoResponse extends FensazoResponse {

    public ArrayList<PromoObject> response;

    public PromoResponse() {

    }

    /**
     * With n promos, size is min(n/2, 10). The first half is indices 0 to size-1 and the second is
     * size to min(n, 20)-1. So 7 promos split into 3 and 4, and 30 split into 10 and 10, with
     * entries past 20 dropped.
     */
    public ArrayList<PromoObject> getHalf(boolean first) {

        ArrayList<PromoObject> res = new ArrayList<>();

        int size = Math.min(response.size() / 2, 10);

        if (first)  {
            for (int i = 0; i < size; i++)  {
                res.add(response.get(i));
            }

        } else {

            int last = Math.min(response.size(), 20);

            for (int i = size; i < last; i++)  {
                res.add(response.get(i));
            }
        }

        return res;
    }

    /**
     * Keeps entries whose type exactly equals the argument, case included.
     */
    public ArrayList<PromoObject> getPromosForType(String type) {

        ArrayList<PromoObject> res = new ArrayList<>();

        for (PromoObject p : response)
            if (p.type.equals(type)) res.add(p);

        return res;
    }

    /**
     * will prefer articles, return null if none
     * */
    public PromoObject getRandomArticlePromo() {

        // Falls back to issue promos when no article exists; the pick is uniform, using a new
        // Random on each call.
        if (response == null || response.size() == 0) return null;

        ArrayList<PromoObject> promos = getPromosForType("article");

        if(promos.isEmpty()) promos = getPromosForType("issue");

        if (promos.isEmpty()) return null;

        return promos.get(new Random().nextInt(promos.size()));
    }

    /**
     * will prefer issues, return null if none
     * */
    @Nullable
    public PromoObject getRandomIssuePromo() {

        if (response == null || response.size() == 0) return null;

        ArrayList<PromoObject> promos = getPromosForType("issue");

        if(promos.isEmpty()) promos = getPromosForType("article");

        if (promos.isEmpty()) return null;

        // Same uniform pick as getRandomArticlePromo.
        return promos.get(new Random().nextInt(promos.size()));
    }
}
