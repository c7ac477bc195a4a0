/*
 * Declares the calls through which screens are counted and user actions and load times are
 * reported; AnalyticsStrategyLatam writes each one as a log line.
 */
package ru.fensazo.android.util.analytics;

import androidx.annotation.StringRes;

/**
 * Screens and events that the app reports to its analytics.
 */
public interface AnalyticsStrategy {

    /**
     * Takes a string resource id, which AnalyticsStrategyLatam resolves to the screen's name
     * through the app context.
     */
    void sendScreen(@StringRes int screenNameRes);

    void sendScreen(@StringRes int screenNameRes, String extra);

    void sendBannerVisible(String place, String type, String name);

    void sendBannerClicked(String place, String type, String name);

    void changeCategories();

    void firstCategoriesSet(int count);

    void dropReg();

    void dropAuth();

    void enablePush();

    void disablePush();

    void magTileMode();

    void magRibbonMode();

    void issueDownload(int issueId);

    void issueRemove(int issueId);

    void searchResultsDropped();

    void found(String query, int count);

    void foundIssue(int issueId);

    void foundArticle(int articleId);

    void readerOpenOnline(int issueId);

    void readerOpenOffline(int issueId);

    void readerModeArticle(int issueId);

    void readerModeIssue(int issueId);

    /**
     * Each load call takes a duration in milliseconds, as a long.
     */
    void mainScreenLoaded(long elapsedMs);

    void issueLoaded(long elapsedMs);

    void issuesLoaded(long elapsedMs);

    void shelfLoaded(long elapsedMs);

    void readerIssueLoaded(long elapsedMs);

    void readerArticleLoaded(long elapsedMs);

    /**
     * The two image calls also carry the URL of the image that loaded.
     */
    void readerImageLoaded(String url, long elapsedMs);

    void readerImageFullLoaded(String url, long elapsedMs);
}
