/*
 * Issue list response with an optional section name, the magazines the issues belong to, and a
 * lookup by magazine id.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IssuesResponse extends FensazoResponse {

    @SerializedName("section_name")
    public String sectionName;
    public ArrayList<IssueObject> items;
    public ArrayList<MagazineObject> magazines;

    public IssuesResponse() {
    }

    /**
     * Returns null when magazines is null or holds no such id.
     */
    public MagazineObject getMagazineById(int magazineId) {
        // Linear scan in list order, so when ids repeat the first matching magazine wins.
        if (magazines == null) return null;
        for (MagazineObject magazine : magazines) {
            if (magazine.id == magazineId) return magazine;
        }
        return null;
    }
}
