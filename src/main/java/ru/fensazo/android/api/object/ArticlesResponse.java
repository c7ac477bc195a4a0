/*
 * Article list response that also carries the issues and magazines the articles refer to, with
 * linear lookups by id into those side lists.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;

public class ArticlesResponse extends FensazoResponse {

    public int count;
    public ArrayList<ArticleObject> items;
    public ArrayList<IssueObject> issues;
    public ArrayList<MagazineObject> magazines;

    public ArticlesResponse() {
    }

    /**
     * Returns null when issues is null or holds no such id.
     */
    public IssueObject getIssueById(int issueId) {
        if (issues == null) return null;
        for (IssueObject issue : issues) {
            if (issue.id == issueId) return issue;
        }
        return null;
    }

    /**
     * Like getIssueById: it scans in order and returns the first magazine with a matching id, or
     * null when magazines is null or has no match.
     */
    public MagazineObject getMagazineById(int magazineId) {
        if (magazines == null) return null;
        for (MagazineObject magazine : magazines) {
            if (magazine.id == magazineId) return magazine;
        }
        return null;
    }
}
