/*
 * Implements AnalyticsStrategy by writing every call to the Android log at info level: each method
 * hands its event name and arguments to event, which joins them with spaces into one line. Screen
 * calls first turn their string resource into text through the application context, so that
 * context must exist before one is made.
 */
package ru.fensazo.android.util.analytics;

import android.util.Log;

import ru.fensazo.android.BaseFensazoApp;

/**
 * Reports screens and events to the log under the tag "Analytics", one line each.
 */
public class AnalyticsStrategyLatam implements AnalyticsStrategy {

    private static final String TAG = "Analytics";

    private void event(String name, Object... values) {
        // The line starts with the event name and each value follows after a single space, in
        // argument order; StringBuilder.append(Object) writes a null as null. For example
        // event("found", "cats", 3) logs found cats 3, and an event with no values logs its name
        // alone.
        StringBuilder line = new StringBuilder(name);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        Log.i(TAG, line.toString());
    }

    @Override
    public void sendScreen(int screenNameRes) {
        // getString throws Resources.NotFoundException for an id that is not a string resource, so
        // a bad id fails here rather than logging.
        event("screen", BaseFensazoApp.getAppContext().getString(screenNameRes));
    }

    @Override
    public void sendScreen(int screenNameRes, String extra) {
        // The extra becomes the third word, after the screen's name; a null extra is logged as
        // null.
        event("screen", BaseFensazoApp.getAppContext().getString(screenNameRes), extra);
    }

    @Override
    public void sendBannerVisible(String place, String type, String name) {
        event("bannerVisible", place, type, name);
    }

    @Override
    public void sendBannerClicked(String place, String type, String name) {
        event("bannerClicked", place, type, name);
    }

    @Override
    public void changeCategories() {
        event("changeCategories");
    }

    @Override
    public void firstCategoriesSet(int count) {
        event("firstCategoriesSet", count);
    }

    @Override
    public void dropReg() {
        event("dropReg");
    }

    @Override
    public void dropAuth() {
        event("dropAuth");
    }

    @Override
    public void enablePush() {
        event("enablePush");
    }

    @Override
    public void disablePush() {
        event("disablePush");
    }

    @Override
    public void magTileMode() {
        event("magTileMode");
    }

    @Override
    public void magRibbonMode() {
        event("magRibbonMode");
    }

    @Override
    public void issueDownload(int issueId) {
        event("issueDownload", issueId);
    }

    @Override
    public void issueRemove(int issueId) {
        event("issueRemove", issueId);
    }

    @Override
    public void searchResultsDropped() {
        event("searchResultsDropped");
    }

    @Override
    public void found(String query, int count) {
        // The query is logged as typed; a query with spaces spreads over several words, so the
        // count is always the last one.
        event("found", query, count);
    }

    @Override
    public void foundIssue(int issueId) {
        event("foundIssue", issueId);
    }

    @Override
    public void foundArticle(int articleId) {
        event("foundArticle", articleId);
    }

    @Override
    public void readerOpenOnline(int issueId) {
        event("readerOpenOnline", issueId);
    }

    @Override
    public void readerOpenOffline(int issueId) {
        event("readerOpenOffline", issueId);
    }

    @Override
    public void readerModeArticle(int issueId) {
        event("readerModeArticle", issueId);
    }

    @Override
    public void readerModeIssue(int issueId) {
        event("readerModeIssue", issueId);
    }

    @Override
    public void mainScreenLoaded(long elapsedMs) {
        event("mainScreenLoaded", elapsedMs);
    }

    @Override
    public void issueLoaded(long elapsedMs) {
        event("issueLoaded", elapsedMs);
    }

    @Override
    public void issuesLoaded(long elapsedMs) {
        event("issuesLoaded", elapsedMs);
    }

    @Override
    public void shelfLoaded(long elapsedMs) {
        event("shelfLoaded", elapsedMs);
    }

    @Override
    public void readerIssueLoaded(long elapsedMs) {
        event("readerIssueLoaded", elapsedMs);
    }

    @Override
    public void readerArticleLoaded(long elapsedMs) {
        event("readerArticleLoaded", elapsedMs);
    }

    @Override
    public void readerImageLoaded(String url, long elapsedMs) {
        // Long values such as the elapsed times print in decimal, e.g. 1250 becomes
        // readerImageLoaded <url> 1250.
        event("readerImageLoaded", url, elapsedMs);
    }

    @Override
    public void readerImageFullLoaded(String url, long elapsedMs) {
        event("readerImageFullLoaded", url, elapsedMs);
    }
}
