/*
 * Downloads magazine issues, articles, page images and PDFs. It stores files through FsCache and
 * keeps issue and article JSON in a per-user SQLite database. Results reach callers through
 * callbacks posted to the UI thread, notifications and local broadcasts. All state is static:
 * fixed thread pools, maps keyed by issue id that track progress and registered runnables, and a
 * LOCK-guarded map of pending PDF downloads. A full issue download starts in
 * enqueueFullIssueDownload, which obtains the issue, then runs runIssueDownload, which submits
 * image, article and thumbnail jobs and waits on them in order. Database reads and writes here go
 * through database(), which reopens the database when the signed-in profile changes.
 */
package ru.fensazo.android.api.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.shockwave.pdfium.CryptLab;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.db.persistence.SQLiteDb;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.PriorityExecutorService;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

/**
 * Разные загрузки - выпусков, статей, PDF.
 */
public class DownloadManager {

    public static final String ISSUES = "issues";
    public static final String ISSUE = "issue";
    public static final String TOC = "toc";
    public static final String ARTICLES = "articles";
    public static final String ARTICLE = "article";
    /**
     * Profile id the currently open database was created for; openDatabase compares it with the
     * current profile to decide whether to reopen.
     */
    public static long databaseUserId;
    public static final String EXT_ID = "extId";
    public static final String USER_ID = "user_id";
    /**
     * Selection strings use ? placeholders, so the String[] arguments passed with them must follow
     * the same order, e.g. id first and then user id for ID_AND_USER_CLAUSE.
     */
    public static final String USER_CLAUSE = "user_id = ?";

    public static final String OFFLINE_AND_USER_CLAUSE = "offline = ? and user_id = ?";

    public static final String ID_AND_USER_CLAUSE = "extId = ? and user_id = ?";
    /**
     * The offline argument is passed as "1" or "0", matching the offline column that
     * runIssueDownload sets to 1 once every file of an issue is stored.
     */
    public static final String ID_AND_OFFLINE_AND_USER_CLAUSE = "extId = ? and offline = ? and user_id = ?";

    public static SQLiteDb database;

    /**
     * Results are posted to the UI thread through runOnUiThread when the caller supplied an
     * activity or fragment, except on cache hits, which call back directly on the calling thread.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(Throwable exception);
    }

    /**
     * Three threads shared by issue fetches, the handler tasks that block on those fetches, and
     * the long-running runIssueDownload runnables, so a waiting handler occupies one of the three
     * threads until its fetch finishes.
     */
    public static final ExecutorService netExecutor = Executors.newFixedThreadPool(3);
    public static final Object LOCK = new Object();
    public static final ExecutorService articleExecutor = Executors.newFixedThreadPool(3);
    public static final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
    public static final PriorityExecutorService priorityPdfExecutor = PriorityExecutorService.newFixedThreadPool(3);
    public static final PriorityExecutorService backgroundPdfExecutor = PriorityExecutorService.newFixedThreadPool(3);
    /**
     * One thread only, so article downloads submitted through submitArticleDownloads run one after
     * another in table-of-contents order.
     */
    public static final ExecutorService singleArticleExecutor = Executors.newFixedThreadPool(1);

    public static final String ACTION_ISSUE_DOWNLOAD_STATUS = "ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS";
    /**
     * Ids of issues whose full download has been queued; add returning false is how
     * enqueueFullIssueDownload detects a repeat request, and runIssueDownload removes the id when
     * it ends.
     */
    public static final Set enqueuedIssues = new HashSet<>();
    /**
     * Keys are PDF urls and values are the pending download futures, read and written under LOCK.
     */
    public static final Map pdfFutures = new HashMap<>();

    /**
     * Captures the value of a double-quoted src attribute that begins with http, allowing spaces
     * around the equals sign; group 1 is the url without quotes.
     */
    public static final Pattern imgSrcPattern = Pattern.compile("src[\\s]*=[\\s]*\"(http[^\"]+)\"");

    static {
        // Runs once when the class loads; if no profile exists yet, initDatabase returns early and
        // database stays unset until openDatabase runs with a profile.
        initDatabase();
    }

    // region IssueFetching

    public static class WifiWaitException extends Exception {
    }

    /**
     * Pairs a future with its position in the list it was submitted from; runIssueDownload walks
     * these lists in order, and get discards the task result, keeping only its exceptions.
     */
    public static class ExtendedFuture {
        public Future future;
        public int index;

        public ExtendedFuture(Future future, int index) {
            this.future = future;
            this.index = index;
        }

        public void cancel(boolean mayInterruptIfRunning) {
            future.cancel(mayInterruptIfRunning);
        }

        public void get() throws InterruptedException, ExecutionException {
            future.get();
        }
    }

    /**
     * Keyed by issue id. The value is the count of jobs already finished, which lets a rerun
     * runnable skip them.
     */
    public static HashMap issueProgress = new HashMap();
    /**
     * Issue id to the Runnable that performs its full download; an entry means a download is
     * registered, and restartRunnables resubmits every one.
     */
    public static HashMap issueRunnables = new HashMap();
    public static HashMap issueTimeouts = new HashMap();
    /**
     * Ids the user asked to cancel; runIssueDownload checks this set before each job and removes
     * the id after it deletes the partial issue.
     */
    public static Set cancelledIssues = new HashSet();

    public static void notifyIssueReady(Callback cb, FullIssue result) {
        cb.onSuccess(result);
    }

    public static void notifyIssueFailure(Callback cb, Throwable t){
        cb.onError(t);
    }

    /**
     * Runs on a pool thread and blocks on future.get(). The result or any thrown exception,
     * including a failed cast or the fetch's IOException, goes to the callback on the UI thread.
     * When cb or activity is null the outcome is dropped after logging.
     */
    public static void handleIssueFuture(Future future, int issueId, Callback cb, Activity activity) {
        try {
            FullIssue fullIssue = (FullIssue)future.get();
            Log.d("DownloadManager", "issue " + issueId + " from API");

            if (cb != null && activity != null) {
                activity.runOnUiThread( () -> notifyIssueReady(cb, fullIssue) );
            }
        } catch (Throwable t) {
            if (cb != null && activity != null) {
                activity.runOnUiThread( () -> notifyIssueFailure(cb, t) );
            }
        }
    }

    @WorkerThread
    public static FullIssue downIssueSync(int issueId) throws IOException {
        return fetchFullIssue(issueId, false);
    }

    public static FullIssue cachedIssue(int issueId){
        return getLocalIssue(issueId);
    }

    @WorkerThread
    public static FullIssue getIssueInfo(int issueId) throws IOException {
        return fetchFullIssue(issueId, true);
    }

    public static FullIssue offlineIssue(int issueId){
        return getLocalIssue(issueId);
    }

    public static FullIssue fetchIssueOnline(int issueId, boolean issueSaved) throws IOException {
        return fetchFullIssue(issueId, issueSaved);
    }

    public static FullIssue downloadIssueSyncOrCache(int issueId) throws IOException {
        return downIssueSync(issueId);
    }

    /**
     * Picks the source and then submits a second task that waits for the first. The cache is used
     * only when the network is down and the issue is stored with offline = 1. Otherwise the issue
     * is fetched, and issueSaved decides whether the stored row is updated or a new one inserted.
     */
    public static void startIssueFetch(int issueId, @Nullable Activity activity, @Nullable Callback onLoaded, boolean issueSaved) {
        // проверяем соединение с интернет
        boolean isNetAvailable = Connectivity.isConnected();

        Future<FullIssue> fullIssueFuture;

        // нет соединения, но выпуск сохранён офлайн - берём его из кеша
        if (!isNetAvailable && isIssueSaved(issueId, true))
            fullIssueFuture = netExecutor.submit( () -> offlineIssue(issueId) );
        else
            fullIssueFuture = netExecutor.submit( () -> fetchIssueOnline(issueId, issueSaved) );

        netExecutor.submit( () -> handleIssueFuture(fullIssueFuture, issueId, onLoaded, activity) );
    }

    public static void enqueueIssueDownload(int id, @Nullable Fragment fragment, @Nullable Callback<FullIssue> onLoaded) {
        enqueueIssueDownload(id, fragment == null ? null : fragment.getActivity(), onLoaded);
    }

    public static void enqueueIssueDownload(int id, @Nullable Activity activity, @Nullable Callback<FullIssue> onLoaded) {
        // issueSaved is checked with offline false, so any stored row for this user counts, not
        // only fully downloaded issues.
        startIssueFetch(id, activity, onLoaded, isIssueSaved(id, false));
    }

    public static void enqueueFullIssueDownload(int issueId, String title) {
        enqueueFullIssueDownload(issueId, -1, false, title);
    }

    public static void enqueueFullIssueDownload(int issueId, boolean ignoreWifi, String title) {
        enqueueFullIssueDownload(issueId, -1, ignoreWifi, title);
    }

    /**
     * Builds "<started text>." without a title or "<started text>: <title>" with one. With
     * notificationId -1 a new progress notification is created and its id returned; otherwise the
     * given id is reused and returned unchanged.
     */
    public static int createStartNotification(int notificationId, String issueTitle, int issueId) {
        String notificationTitle = BaseFensazoApp.getAppContext().getString(R.string.download_started);
        String title;

        if (issueTitle == null)
            title = notificationTitle + '.';
        else
            title = notificationTitle + ": " + issueTitle;

        if (notificationId == -1)
            return NotificationUtils.getInstance().createProgressNotification(title, issueId);
        else {
            NotificationUtils.getInstance().createNotification(title, notificationId, -1, issueId);
            return notificationId;
        }
    }

    /**
     * Sorts the registered issue ids and returns the smallest, or 0 when none are registered; the
     * ids are Integer keys, so the cast in the return is needed.
     */
    public static int firstRunnableKey(){
        ArrayList keys = new ArrayList();
        keys.addAll(issueRunnables.keySet());
        Collections.sort(keys);

        if (keys.size() > 0)
            return ((Integer)keys.get(0));
        else
            return 0;
    }

    /**
     * Runs from the two-hour timer. It gives up only if the issue's runnable is still registered
     * and the needed link is missing: Wi-Fi off while Wi-Fi is required, or no connection at all
     * when it is not. Then progress and runnable entries are removed and the progress notification
     * is replaced by a failure one.
     */
    public static void cancelStalledIssue(int issueId, NotificationUtils nu, int notificationId, String title){
        // the download is still registered, but the required connection is missing
        if (issueRunnables.get(issueId) != null && ((!Connectivity.wifiEnabled() && Connectivity.wifiRequired()) || (!Connectivity.wifiRequired() && !Connectivity.isConnected()))) {
            issueProgress.remove(issueId);
            issueRunnables.remove(issueId);
            nu.cancel(notificationId);

            nu.createNotification(R.string.download_rly_failed, notificationId, title, issueId, true);
        }
    }

    /**
     * A linear scan of the set with Integer unboxing; it answers the same question as
     * cancelledIssues.contains(issueId).
     */
    public static boolean isIssueCancelled(int issueId) {
        Iterator i = cancelledIssues.iterator();

        while (i.hasNext()) {
            if (issueId == (Integer)i.next())
                return true;
        }

        return false;
    }

    /**
     * Indexes are 0, 1, 2 and so on, in the iteration order of fs, so each ExtendedFuture keeps
     * its submission position.
     */
    public static List wrapFutures(List fs) {
        Iterator i;
        int cnt = 0;
        List eFutures = new ArrayList();
        ExtendedFuture eFuture;

        for (i = fs.iterator(); i.hasNext(); cnt++) {
            eFuture = new ExtendedFuture((Future)i.next(), cnt);
            eFutures.add(eFuture);
        }

        return eFutures;
    }

    /**
     * Reads the token once, so every article in this batch is requested with the same token even
     * if it changes while the single-thread queue drains.
     */
    public static List submitArticleDownloads(ArticlesResponse toc) {
        final String token = FensazoTokenObject.getCurToken();
        List fs = new ArrayList<Future>();
        Iterator i = toc.items.iterator();

        while (i.hasNext()) {
            ArticleObject object = (ArticleObject)i.next();
            Future future = singleArticleExecutor.submit(() -> loadArticleForDownload(object, token));
            fs.add(future);
        }

        return fs;
    }

    /**
     * Articles whose image url is empty get no job, so the returned list can be shorter than
     * toc.items.
     */
    public static List submitThumbDownloads(ArticlesResponse toc) {
        ArrayList thumbFutures = new ArrayList<Future>();

        Iterator i = toc.items.iterator();

        while (i.hasNext()) {
            ArticleObject article = (ArticleObject)i.next();
            String url = article.getImageUrl();

            if (!url.isEmpty()) {
                Future future = imageExecutor.submit( () -> downloadThumbFile(url) );
                thumbFutures.add(future);
            }
        }

        return thumbFutures;
    }

    /**
     * Used as a Callable so an IOException ends up in the future. A stored article row is reused;
     * otherwise the article is downloaded and inserted. In both cases the images found in its HTML
     * are fetched into the file cache. Always returns null.
     */
    public static Object loadArticleForDownload(ArticleObject object, String token) throws IOException {
        ArticleObject articleObject;

        if (isArticleInCache(object.id)) {
            articleObject = getArticleIfCached(object.id);
        }
        else {
            Call<ArticleObject> articleCall = FensazoApi.getApi().downloadArticle(object.id, token, 0);
            Response<ArticleObject> articleResponse = articleCall.execute();
            articleObject = articleResponse.body();

            saveArticleToDb(articleObject);
        }

        cacheArticleFiles(articleObject);

        return null;
    }

    /**
     * Swallows IOException after printing it, since it runs on a bare Thread where an exception
     * would have no caller to report to.
     */
    public static void cacheArticleFilesQuietly(ArticleObject object){
        try {
            cacheArticleFiles(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void notifyArticleReady(Callback cb, ArticleObject result){
        cb.onSuccess(result);
    }

    public static void notifyArticleFailure(Callback cb, Throwable t){
        cb.onError(t);
    }

    /**
     * A null body is turned into a NullPointerException, so the caller gets onError instead of a
     * null article. Image caching starts on a separate new Thread, so the callback does not wait
     * for images; the article row is stored before the success callback is posted.
     */
    public static void handleArticleFuture(Future future, int articleId, Callback cb, Activity activity){
        try {
            ArticleObject article = (ArticleObject)future.get();

            if (article == null)
                throw new NullPointerException("article from server is null");

            Runnable cacheArticleRunnable = () -> cacheArticleFilesQuietly(article);
            new Thread(cacheArticleRunnable).start();

            saveArticleToDb(article);

            Log.d("DownloadManager", "article " + articleId + " from API");

            if (cb != null && activity != null) {
                activity.runOnUiThread( () -> notifyArticleReady(cb, article) );
            }
        } catch (Throwable t) {
            if (cb != null && activity != null) {
                activity.runOnUiThread( () -> notifyArticleFailure(cb, t) );
            }
        }
    }

    /**
     * The token is read on the calling thread at submission time. Priority requests share
     * netExecutor with issue fetches; others use articleExecutor. The waiting handler goes to the
     * same executor as the fetch.
     */
    public static void fetchArticle(boolean priority, int articleId, Activity activity, Callback onLoaded) {
        final String token = FensazoTokenObject.getCurToken();

        ExecutorService exec;
        if (priority) exec = netExecutor;
        else exec = articleExecutor;

        Future articleFuture = exec.submit(() -> fetchArticleFromServer(articleId, token));

        exec.submit(() -> handleArticleFuture(articleFuture, articleId, onLoaded, activity));
    }

    public static void notifyArticlesDone(Callback cb){
        cb.onSuccess(null);
    }

    public static void notifyArticlesFailure(Callback cb, Throwable t){
        cb.onError(t);
    }

    /**
     * Waits in list order and stops at the first failed future, reporting only that error; the
     * other futures are not cancelled and keep running.
     */
    public static void waitForArticles(List futures, Fragment fragment, Callback cb){
        try {
            for (Future future : (List<Future>)futures) {
                future.get();
            }

            if (fragment.getActivity() != null)
                fragment.getActivity().runOnUiThread( () -> notifyArticlesDone(cb) );
        } catch (Throwable t){
            if (fragment.getActivity() != null)
                fragment.getActivity().runOnUiThread( () -> notifyArticlesFailure(cb, t) );
        }
    }

    /**
     * The downloads are submitted in every case. The waiter is scheduled only when a callback and
     * an attached fragment exist, so otherwise nobody is told when they finish.
     */
    public static void enqArticlesDownload(@NonNull FullIssue issue, @Nullable Fragment fragment, @Nullable Callback<Void> onLoaded) {
        List futures = submitArticleDownloads(issue.toc);

        if (onLoaded != null && fragment != null && fragment.getActivity() != null) {
            netExecutor.submit( () -> waitForArticles(futures, fragment, onLoaded) );
        }
    }

    // endregion IssueFetching

    // region ImagesFetching

    public static void notifyImagesDone(Callback cb){
        cb.onSuccess(null);
    }

    public static void notifyImagesFailure(Callback cb, Throwable t){
        cb.onError(t);
    }

    /**
     * Same waiting rules as waitForArticles: list order, and the first failure ends the wait and
     * is reported through onError.
     */
    public static void waitForImages(List futures, Fragment fragment, Callback cb){
        try {
            for (Future future : (List<Future>)futures) {
                future.get();
            }

            if (fragment.getActivity() != null)
                fragment.getActivity().runOnUiThread( () -> notifyImagesDone(cb) );
        } catch (Throwable t){
            if (fragment.getActivity() != null)
                fragment.getActivity().runOnUiThread( () -> notifyImagesFailure(cb, t) );
        }
    }

    /**
     * The waiter runs on imageExecutor, the same pool as the image jobs, and holds one of its
     * threads while it waits.
     */
    public static void enqueuePagesDownload(@NonNull IssueResponseEx issueResponse, @NonNull final Fragment fragment, @NonNull final Callback<Void> onLoaded) {
        List futures = submitImageDownloads(issueResponse);

        imageExecutor.submit( () -> waitForImages(futures, fragment, onLoaded) );
    }

    /**
     * Fire-and-forget: the futures are dropped, so failures are not reported. Images from
     * getImages(false) go through loadImage and are re-encoded; those from getImages(true) are
     * written as downloaded by downloadFile. System.gc() is only a hint to the runtime.
     */
    public static void enqueuePagesDownload(@NonNull IssueResponseEx issueResponse) {
        System.gc();
        Iterator iterator;


        iterator = issueResponse.getImages(false).iterator();
        while (iterator.hasNext()) {
            ImageObject object = (ImageObject) iterator.next();
            imageExecutor.submit(() -> loadImageObject(object));
        }

        iterator = issueResponse.getImages(true).iterator();
        while (iterator.hasNext()) {
            ImageObject object = (ImageObject) iterator.next();
            imageExecutor.submit(() -> downloadCoverImage(object));
        }
    }

    // endregion ImagesFetching

    public static boolean isIssueSaved(int id, boolean offline) {
        Cursor cursor;
        final String userId = FensazoTokenObject.getCurUserId();
        if (!offline)
            cursor = database().queryPkWhere(ISSUES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(id), userId });
        else
            cursor = database().queryPkWhere(ISSUES, ID_AND_OFFLINE_AND_USER_CLAUSE, new String[]{ Integer.toString(id), "1", userId });


        return cursor.moveToFirst();
    }

    /**
     * Stores the issue and its table of contents as Gson JSON in one row keyed by extId and user
     * id; the offline column is not set here, and runIssueDownload later sets it to 1.
     */
    public static void saveIssue(@NonNull IssueResponseEx issue, @NonNull ArticlesResponse articles) {
        ContentValues values = new ContentValues();
        final String userId = FensazoTokenObject.getCurUserId();

        values.put(EXT_ID, issue.issue.id);
        values.put(USER_ID, userId);
        values.put(ISSUE, new Gson().toJson(issue));
        values.put(TOC, new Gson().toJson(articles));

        database().insertThrows(ISSUES, values);
    }

    /**
     * Returns the body as is, which is null when the server answers with an error status;
     * handleArticleFuture turns that into an error.
     */
    public static ArticleObject fetchArticleFromServer(int articleId, String token) throws IOException {
        Call<ArticleObject> call = FensazoApi.getApi().downloadArticle(articleId, token, 0);
        Response<ArticleObject> response = call.execute();
        return response.body();
    }

    public static void notifyFileReady(Callback cb, File result){
        cb.onSuccess(result);
    }

    public static void notifyFileFailure(Callback cb, Throwable t){
        cb.onError(t);
    }

    /**
     * The url is removed from pdfFutures whatever the outcome, unless a newer request has replaced
     * this future, so the next request for it starts a new download. The callback needs both
     * fragment and callback to be non-null.
     */
    public static void handlePdfFuture(Future future, Fragment fragment, Callback onLoaded, String pdfUrl){
        try {
            File file = (File)future.get();

            if (fragment != null && onLoaded != null)
                fragment.getActivity().runOnUiThread( () -> notifyFileReady(onLoaded, file) );
        } catch (Throwable t) {
            if (fragment != null && onLoaded != null) {
                try {
                    fragment.getActivity().runOnUiThread( () -> notifyFileFailure(onLoaded, t) );
                } finally {
                    synchronized (LOCK) {
                        if (pdfFutures.get(pdfUrl) == future) pdfFutures.remove(pdfUrl);
                    }
                }
            }
        }

        synchronized (LOCK) {
            if (pdfFutures.get(pdfUrl) == future) pdfFutures.remove(pdfUrl);
        }
    }

    /**
     * A cached file is returned synchronously on the calling thread. Otherwise, under LOCK, a
     * pending download of the same url is cancelled, every pending PDF future gets reducePriority
     * with !isImportant, and a fresh download plus its handler are queued with priority 1 when
     * important, 2 otherwise. The cancelled request's handler then sees CancellationException and
     * reports onError to its own caller.
     */
    public static void enqueuePdfDownload(boolean isImportant, @NonNull String pdf, @Nullable Fragment fragment, @Nullable Callback<File> onLoaded) {
        final PriorityExecutorService imp;
        if (isImportant) imp = priorityPdfExecutor;
        else imp = backgroundPdfExecutor;

        Context context = BaseFensazoApp.getAppContext();

        if (FsCache.INSTANCE.inCache(context, pdf)) {
            if(onLoaded != null)
                onLoaded.onSuccess(FsCache.INSTANCE.getFile(context, pdf));
        } else {
            Future f;
            synchronized (LOCK) {
                f = (Future) pdfFutures.get(pdf);

                if (f != null) f.cancel(false);

                try {
                    Iterator i = pdfFutures.values().iterator();

                    while (i.hasNext()) {
                        PriorityExecutorService.reducePriority((Future) i.next(), !isImportant);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
                Future pdfFuture = imp.submit( () -> downloadPdfFile(pdf), isImportant ? 1 : 2 );
                pdfFutures.put(pdf, pdfFuture);
                imp.submit( () -> handlePdfFuture(pdfFuture, fragment, onLoaded, pdf), isImportant ? 1 : 2 );
            }
        }
    }

    public static void enqueueFullIssueDownload(int issueId, int notificationId, String title) {
        enqueueFullIssueDownload(issueId, notificationId, false, title);
    }

    /**
     * Holds one open cursor over the ISSUE column only, so getString(0) is that column. next may
     * be called only while hasNext is true, because it reads the current row before advancing.
     */
    public static class IssueIterator implements Iterator<IssueResponseEx> {
        public final Cursor cursor;
        public boolean hasRows;

        public IssueIterator(boolean requireOffline) {
            final String userId = FensazoTokenObject.getCurUserId();
            if (requireOffline) {
                cursor = database().queryColsWhere(ISSUES, new String[] { ISSUE }, OFFLINE_AND_USER_CLAUSE, new String[] { "1", userId });
            } else {
                cursor = database().queryColsWhere(ISSUES, new String[] { ISSUE }, USER_CLAUSE, new String[] { userId });
            }
            hasRows = cursor.moveToFirst();
        }

        @Override
        public boolean hasNext() {
            return hasRows;
        }

        @Override
        public IssueResponseEx next() {
            final String json = cursor.getString(0);
            final IssueResponseEx response = new Gson().fromJson(json, IssueResponseEx.class);
            hasRows = cursor.moveToNext();
            return response;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }

    /**
     * Each iteration of the returned Iterable runs a new query, so two for-each loops over it see
     * two separate cursors.
     */
    public static Iterable<IssueResponseEx> getCachedIssues(boolean offlineOnly) {
        return () -> createIssueIterator(offlineOnly);
    }

    public static Iterator<IssueResponseEx> createIssueIterator(boolean offlineOnly) {
        return new IssueIterator(offlineOnly);
    }

    /**
     * Small images are decoded directly; those over SIZE_FOR_OPTIMIZATION bytes are subsampled
     * first. A bitmap larger than the screen in either direction is scaled to the screen width
     * with height kept proportional, e.g. 2000x1500 on a 1080-wide screen becomes 1080x810. The
     * result is written as JPEG quality 90 into the given file. Null bytes return null before any
     * file is opened.
     */
    public static File getFileImg(byte[] bytes, String imageURL, File file) throws FileNotFoundException {
        FileOutputStream outputStream;
        Bitmap bitmap;
        final Point size = AndroidUtils.getScreenSize();

        if (bytes == null)
            return null;

        outputStream = new FileOutputStream(file);

        if(bytes.length>SIZE_FOR_OPTIMIZATION){
            bitmap = decodeSampledBitmapFromResource(bytes);
        } else {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        if (bitmap == null) {
            Log.d("DEBUG", "Temporal URL is Broken: " + imageURL);
        } else {
            //make sure the bitmap is not bigger than the screen
            if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y) {
                int scaledW, scaledH;
                scaledW = size.x;
                scaledH = bitmap.getHeight() * scaledW / bitmap.getWidth(); //maintain proportion
                Bitmap cropped = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
                bitmap.recycle();

                cropped.compress(Bitmap.CompressFormat.JPEG, 90, new BufferedOutputStream(outputStream, 1024));
                cropped.recycle();
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new BufferedOutputStream(outputStream, 1024));
                bitmap.recycle();
            }
        }

        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Requires a stored row for this id and user; without one, moveToFirst leaves the cursor
     * before the first row and getString throws.
     */
    public static FullIssue getLocalIssue(int issueId) {
        Cursor cursor;
        final String userId = FensazoTokenObject.getCurUserId();
        cursor = database().queryWhere(ISSUES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(issueId), userId });
        cursor.moveToFirst();

        final int issueCol = cursor.getColumnIndexOrThrow(ISSUE);
        final int tocCol = cursor.getColumnIndexOrThrow(TOC);

        final String issueJson = cursor.getString(issueCol);
        final String tocJson = cursor.getString(tocCol);

        final IssueResponseEx issue = new Gson().fromJson(issueJson, IssueResponseEx.class);
        final ArticlesResponse toc = new Gson().fromJson(tocJson, ArticlesResponse.class);

        Log.d("DownloadManager", "issue " + issueId + " from cache");
        return new FullIssue(issue, toc);
    }

    /**
     * Both requests run synchronously one after the other on the calling thread. A 403 on either
     * throws IOException("403") before any body is read; a missing body throws
     * NullPointerException after logging the status code. The issue is then updated if it is
     * already stored, or inserted.
     */
    public static FullIssue fetchFullIssue(int issueId, boolean issueSaved) throws IOException {
        Call<ArticlesResponse> articlesCall = FensazoApi.getApi().issueArticles(issueId, FensazoTokenObject.getCurToken(), 1);
        Response<ArticlesResponse> articlesResponseResponse = articlesCall.execute();
        Call<IssueResponseEx> issueCall = FensazoApi.getApi().issuePages(issueId, 1, FensazoTokenObject.getCurToken());
        Response<IssueResponseEx> issueExResponse = issueCall.execute();

        if (issueExResponse.code() == 403 || articlesResponseResponse.code() == 403) {
            throw new IOException("403");
        }

        final ArticlesResponse toc = articlesResponseResponse.body();
        final IssueResponseEx issue = issueExResponse.body();
        if (toc == null) {
            Log.d("DownloadManager", "code: " + articlesResponseResponse.code());
            throw new NullPointerException("TOC for issue " + issueId + " is null");
        }
        if (issue == null) {
            Log.d("DownloadManager", "code: " + issueExResponse.code());
            throw new NullPointerException("Issue " + issueId + " is null");
        }

        if (issueSaved) {
            // keep the already cached cover images of the stored issue
            final String userId = FensazoTokenObject.getCurUserId();
            // issueSaved true means a stored row must exist, since the cursor is read without
            // checking moveToFirst.
            Cursor cursor = database().queryWhere(ISSUES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(issueId), userId });
            cursor.moveToFirst();
            String json = cursor.getString(cursor.getColumnIndexOrThrow(ISSUE));
            IssueResponseEx cachedIssue = new Gson().fromJson(json, IssueResponseEx.class);
            List<ImageObject> cachedImages = cachedIssue.getImages(true);
            FsCache fsCache = FsCache.INSTANCE;
            Context context = BaseFensazoApp.getAppContext();
            // Assumes position i in getImages(true) matches position i in issue.content.pdf: each
            // entry whose url is already in the file cache replaces the freshly fetched entry at
            // the same index.
            for (int i = 0; i < cachedImages.size(); ++i) {
                ImageObject io = cachedImages.get(i);
                if (fsCache.inCache(context, io.url)) {
                    issue.content.pdf.set(i, io);
                }
            }

            updateIssue(issue, toc);
        } else {
            saveIssue(issue, toc);
        }

        return new FullIssue(issue, toc);
    }

    /**
     * A repeat request for a queued issue is ignored when notificationId is -1. With an explicit
     * id it goes on, re-posting the notification and resubmitting only if no runnable is
     * registered. The issue comes from the server unless a row for it is already stored.
     */
    public static void enqueueFullIssueDownload(int issueId, int notificationId, boolean ignoreWifi, String title) {
        if (!enqueuedIssues.add(issueId)) {
            if (notificationId == -1) return;
        }

        NotificationUtils nu = NotificationUtils.getInstance();
        notificationId = createStartNotification(notificationId, title, issueId);
        nu.putNotification(notificationId);
        final int id = notificationId;

        Future fullIssueFuture;

        if (!isIssueSaved(issueId, false))
            fullIssueFuture = netExecutor.submit( () -> downloadIssueSyncOrCache(issueId) );
        else
            fullIssueFuture = netExecutor.submit( () -> cachedIssue(issueId) );

        int firstKey = firstRunnableKey();

        // Progress restarts at 0 on every enqueue, so the runnable submitted here downloads every
        // job; only restartRunnables reruns with earlier progress kept.
        issueProgress.put(issueId, 0);

        // A timer is posted whenever issueTimeouts has no entry for this id. new Handler() binds
        // to the calling thread's Looper, so this method must be called from a thread that has
        // one, such as the UI thread.
        if (issueTimeouts.get(issueId) == null) {
            Runnable cancelIssue = () -> cancelStalledIssue(issueId, nu, id, title);

            Handler handler = new Handler();
            // 60 * 60 * 1000 * 2 = 7,200,000 ms, i.e. two hours before cancelStalledIssue checks
            // the download.
            handler.postDelayed(cancelIssue, (((60 * 60) * 1000) * 2));
        }

        Runnable runnable = () -> runIssueDownload(id, fullIssueFuture, title, issueId, nu, ignoreWifi);

        // Only one runnable per issue is registered and submitted; a later request while one is
        // registered leaves that runnable in charge.
        if (issueRunnables.get(issueId) == null) {
            issueRunnables.put(issueId, runnable);
            netExecutor.submit(runnable);
        }
    }

    public static void enqueueArticleDownload(boolean priority, final int articleId, @Nullable Fragment fragment, @Nullable Callback<ArticleObject> onLoaded) {
        enqueueArticleDownload(priority, articleId, fragment == null ? null : fragment.getActivity(), onLoaded);
        Log.d("ApiRequest", "start " + ( priority ? "current" : "nb" ) + " openArticleById " + articleId);
    }

    /**
     * A stored article is passed to onLoaded directly on the calling thread, even when activity is
     * null; only a cache miss goes to the network.
     */
    public static void enqueueArticleDownload(boolean priority, final int articleId, @Nullable Activity activity, @Nullable Callback<ArticleObject> onLoaded) {
        final ArticleObject cached = getArticleIfCached(articleId);
        if (cached == null) {
            fetchArticle(priority, articleId, activity, onLoaded);
        } else {
            if (onLoaded != null) {
                onLoaded.onSuccess(cached);
                Log.d("DownloadManager", "article " + articleId +" from cache");
            }
        }
    }

    /**
     * Returns the cached file without a request when present. On a failed fetch it sleeps 5
     * seconds and tries once more, letting a second failure propagate. The time recorded for
     * analytics covers both attempts. Urls ending in .pdf are passed through CryptLab.encodeAES
     * keyed by the url before the bytes are written unchanged to the cache file.
     */
    public static File downloadFile(String url) throws IOException {
        File file = null;
        FileOutputStream outputStream = null;
        byte[] bytes;
        Context context = BaseFensazoApp.getAppContext();
        FsCache cache = FsCache.INSTANCE;
        file = cache.getFile(context, url);

        if (cache.inCache(context, url))
            return file;

        long downloadStartTime = SystemClock.uptimeMillis();
        bytes = null;

        try {
            bytes = fetchBytes(url);
        } catch (Exception e) {
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException i_e) {
                i_e.printStackTrace();
            }
            bytes = fetchBytes(url);
        }

        getAnalyticsStrategy().readerImageLoaded(url, SystemClock.uptimeMillis() - downloadStartTime);

        if (url.endsWith(".pdf")) {
            try {
                bytes = CryptLab.encodeAES(bytes, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The finally block closes the stream again if write or close threw; a second close of a
        // closed stream is ignored by the catch.
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
            outputStream.close();
        } finally {
            if (outputStream != null) try {
                outputStream.close();
            } catch (Exception e) {
            }
        }

        return file;
    }

    /**
     * The body of a successful answer. An error status throws, so its body is never cached.
     */
    public static byte[] fetchBytes(String url) throws IOException {
        // Uses the long-timeout OkHttp client; try-with-resources closes the response, and its
        // body, on both the success and the error path.
        try (okhttp3.Response response = FensazoApi.getApiLongOk().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            return response.body().bytes();
        }
    }

    public static File downloadCoverImage(ImageObject object) throws IOException {
       return downloadFile(object.url);
    }

    public static File downloadImageFile(ImageObject object) throws IOException {
        return downloadFile(object.url);
    }

    public static File downloadThumbFile(String thumbUrl) throws IOException {
        return downloadFile(thumbUrl);
    }

    public static File downloadPdfFile(String pdf) throws IOException {
        return downloadFile(pdf);
    }

    /**
     * Fetches every inline image url found in the article HTML; the first failing url stops the
     * loop and the IOException reaches the caller.
     */
    public static void cacheArticleFiles(ArticleObject article) throws IOException {
        List<String> urls = extractImageUrls(article.content);

        for (String url : urls) {
            loadImage(url);
        }
    }

    public static File loadThumbImage(ImageObject object) throws IOException {
        return loadImage(object.url);
    }

    public static File loadPageImage(ImageObject object) throws IOException {
        return loadImage(object.url);
    }

    public static File loadImageObject(ImageObject object) throws IOException {
        return loadImage(object.url);
    }

    public static File loadImageFromObject(ImageObject object) throws IOException {
        return loadImage(object.url);
    }

    /**
     * Same cache check and single retry after 5 seconds as downloadFile, but the bytes go through
     * getFileImg, so the stored file is a re-encoded JPEG limited to the screen size rather than
     * the original bytes.
     */
    public static File loadImage(String url) throws IOException {
        File f = null;
        byte[] bytes;
        Context context = BaseFensazoApp.getAppContext();

        FsCache fsCache = FsCache.INSTANCE;
        f = fsCache.getFile(context, url);

        if (fsCache.inCache(context, url))
            return f;

        try {
            bytes = fetchBytes(url);
        } catch (Exception e) {
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException i_e) {
                i_e.printStackTrace();
            }
            bytes = fetchBytes(url);
        }

        f = getFileImg(bytes, url, f);

        return f;
    }

    /**
     * The order of the returned futures matters, since runIssueDownload waits on them in sequence.
     * When getImages(true) has at least as many entries as getImages(false), those entries are
     * stored as downloaded and thumbnails are re-encoded; images from getImages(false) are then
     * not submitted. Otherwise getImages(true) images, thumbnails and getImages(false) images are
     * all submitted, in that order.
     */
    public static List submitImageDownloads(IssueResponseEx issue) {
        List pages = issue.getImages(false);
        List covers = issue.getImages(true);
        List thumbs = issue.getThumbs();
        List futures;
        Iterator i;

        if (covers.size() >= pages.size()) {
            futures = new ArrayList<>(pages.size());

            i = covers.iterator();
            while (i.hasNext()) {
                ImageObject object = (ImageObject)i.next();
                futures.add(imageExecutor.submit( () -> downloadImageFile(object) ));
            }

            i = thumbs.iterator();
            while (i.hasNext()) {
                ImageObject object = (ImageObject)i.next();
                futures.add(imageExecutor.submit( () -> loadThumbImage(object) ));
            }
        } else {
            futures = new ArrayList<>(pages.size() + covers.size() + thumbs.size());

            i = covers.iterator();
            while (i.hasNext()) {
                ImageObject object = (ImageObject)i.next();
                futures.add(imageExecutor.submit( () -> downloadPageImage(object) ));
            }

            i = thumbs.iterator();
            while (i.hasNext()) {
                ImageObject object = (ImageObject)i.next();
                futures.add(imageExecutor.submit( () -> loadPageImage(object) ));
            }

            i = pages.iterator();
            while (i.hasNext()) {
                ImageObject object = (ImageObject)i.next();
                futures.add(imageExecutor.submit( () -> loadImageFromObject(object) ));
            }
        }

        return futures;
    }

    public static File downloadPageImage(ImageObject object) throws IOException {
        return downloadFile(object.url);
    }

    /**
     * Uses insert, not insertThrows, and stores the whole article as Gson JSON under its id and
     * the current user id.
     */
    public static void saveArticleToDb(ArticleObject article) {
        ContentValues values = new ContentValues();
        final String userId = FensazoTokenObject.getCurUserId();
        values.put(EXT_ID, article.id);
        values.put(USER_ID, userId);
        values.put(ARTICLE, new Gson().toJson(article));

        database().insert(ARTICLES, values);
    }

    /**
     * Returns null when no row exists for this id and user; otherwise the stored JSON is parsed
     * back into an ArticleObject.
     */
    public static ArticleObject getArticleIfCached(int articleId) {
        Cursor cursor;
        final String userId = FensazoTokenObject.getCurUserId();
        cursor = database().queryWhere(ARTICLES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(articleId), userId });

        if (!cursor.moveToFirst())
            return null;

        String json = cursor.getString(cursor.getColumnIndexOrThrow(ARTICLE));

        return new Gson().fromJson(json, ArticleObject.class);
    }

    public static AnalyticsStrategy getAnalyticsStrategy() {
        return BaseFensazoApp.getAnalyticsStrategy();
    }

    public static ArrayList<ExecutorService> getExecutors() {
        ArrayList<ExecutorService> result = new ArrayList<>();

        result.add(imageExecutor);
        result.add(singleArticleExecutor);

        return result;
    }

    /**
     * Ids of articles being loaded; loadArticleComplete removes by value because its parameter is
     * an Integer, so remove(Object) is chosen rather than remove(int index).
     */
    public static LinkedList loadedArticles = new LinkedList();

    public static void loadArticle(Integer id) {
        loadedArticles.add(id);
    }

    public static boolean hasArticle(Integer id) {
        return loadedArticles.indexOf(id) >= 0;
    }

    public static void loadArticleComplete(Integer id) {
        loadedArticles.remove(id);
    }

    public static boolean isArticlesLoaderEmpty(){
        return loadedArticles.isEmpty();
    }

    /**
     * With includeOffline false only rows with offline = 0 are touched; otherwise all of this
     * user's issues. Files and article rows are removed first, while the issue JSON can still be
     * read, and the issue rows are deleted afterwards.
     */
    public static void deleteAllIssues(boolean includeOffline) {
        Cursor cursor;
        final String userId = FensazoTokenObject.getCurUserId();

        if (!includeOffline)
            cursor = database().queryColsWhere(ISSUES, new String[]{ ISSUE, TOC }, OFFLINE_AND_USER_CLAUSE, new String[]{ "0", userId });
        else
            cursor = database().queryColsWhere(ISSUES, new String[]{ ISSUE, TOC }, USER_CLAUSE, new String[]{ userId });

        if (cursor.moveToFirst()) {
            Context context = BaseFensazoApp.getAppContext();

            do {
                // Column 0 is ISSUE and column 1 is TOC because that is the order of the requested
                // column array.
                deleteIssueImages(context, cursor.getString(0));
                deleteArticles(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        if (!includeOffline)
            database().delete(ISSUES, OFFLINE_AND_USER_CLAUSE, new String[]{ "0", userId });
        else
            database().delete(ISSUES, USER_CLAUSE, new String[]{ userId });
    }

    /**
     * For each table-of-contents item, the stored article's inline images, its thumbnail file and
     * its database row are removed. An article without a stored row only loses its thumbnail and
     * row, since deleteArticleFiles returns early on null.
     */
    public static void deleteArticles(String tocJson) {
        ArticlesResponse toc = new Gson().fromJson(tocJson, ArticlesResponse.class);
        Iterator<ArticleObject> iterator = toc.items.iterator();
        final String userId = FensazoTokenObject.getCurUserId();
        Context context = BaseFensazoApp.getAppContext();

        while (iterator.hasNext()) {
            ArticleObject article = iterator.next();
            ArticleObject articleCached = getArticleIfCached(article.id);
            deleteArticleFiles(articleCached);
            FsCache.INSTANCE.getFile(context, article.getImageUrl()).delete();

            database().delete(ARTICLES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(article.id), userId });
        }
    }

    public static void deleteArticleFiles(ArticleObject article) {
        if (article == null)
            return;
        Context context = BaseFensazoApp.getAppContext();
        List<String> urls = extractImageUrls(article.content);
        for (String url : urls) {
            FsCache.INSTANCE.getFile(context, url).delete();
        }
    }

    /**
     * Finds only double-quoted src values that start with http. Html.fromHtml decodes entities,
     * e.g. &amp; becomes &, so the url matches the one loadImage caches in cacheArticleFiles.
     */
    public static List<String> extractImageUrls(String text) {
        ArrayList<String> urls = new ArrayList<>();
        Matcher m = imgSrcPattern.matcher(text);
        while (m.find()) {
            if (m.groupCount() == 1) {
                CharSequence url = Html.fromHtml(m.group(1)).toString();
                urls.add(url.toString());
            }
        }
        return urls;
    }

    /**
     * Requires a stored row for this id and user, since the cursor is read without checking
     * moveToFirst.
     */
    public static void deleteIssue(int issueId) {
        Cursor cursor;
        final String userId = FensazoTokenObject.getCurUserId();

        cursor = database().queryColsWhere(ISSUES, new String[]{ ISSUE, TOC }, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(issueId), userId });

        cursor.moveToFirst();
        deleteIssueImages(BaseFensazoApp.getAppContext(), cursor.getString(0));
        deleteArticles(cursor.getString(1));

        database().delete(ISSUES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(issueId), userId });
    }

    /**
     * Deletes the cached files of both getImages(true) and getImages(false) entries; urls that
     * were never cached only yield a false delete result.
     */
    public static void deleteIssueImages(Context context, String json) {
        IssueResponseEx issue = new Gson().fromJson(json, IssueResponseEx.class);
        FsCache fsCache = FsCache.INSTANCE;

        Iterator<ImageObject> i;

        for(i = issue.getImages(true).iterator(); i.hasNext();)
            fsCache.getFile(context, i.next().url).delete();

        for(i = issue.getImages(false).iterator(); i.hasNext();)
            fsCache.getFile(context, i.next().url).delete();
    }

    public static void cancelIssue(int issueId) {
        cancelledIssues.add(issueId);
    }

    /**
     * Marks every currently enqueued issue as cancelled; each running download notices this before
     * its next job.
     */
    public static void cancelAllIssues(int issueId) {
        Iterator i = enqueuedIssues.iterator();

        while (i.hasNext()) {
            cancelledIssues.add((Integer)i.next());
        }
    }

    public static boolean isIssueEnqueued(int issueId) {
        return enqueuedIssues.contains(issueId);
    }

    /**
     * Updates the notification with the formatted downloading text and sends a local broadcast
     * with "id" and "progress" extras; progress is the percentage the caller computed.
     */
    public static void broadcastProgress(NotificationUtils nu, int issueId, int notId, String issueTitle, int progress) {
        String downloading = BaseFensazoApp.getAppContext().getString(R.string.downloading);
        nu.createNotification(String.format(Locale.getDefault(), downloading, issueTitle), notId, progress, issueId);
        nu.putNotification(notId);
        Intent intent = new Intent(ACTION_ISSUE_DOWNLOAD_STATUS);

        intent.putExtra("id", issueId);
        intent.putExtra("progress", progress);

        LocalBroadcastManager.getInstance(BaseFensazoApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Rewrites both JSON columns of the row matching the issue id and current user.
     */
    public static void updateIssue(@NonNull IssueResponseEx issue, @NonNull ArticlesResponse toc) {
        ContentValues values = new ContentValues();
        final String userId = FensazoTokenObject.getCurUserId();
        values.put(ISSUE, new Gson().toJson(issue));
        values.put(TOC, new Gson().toJson(toc));

        database().update(ISSUES, values, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(issue.issue.id), userId });
    }

    /**
     * Rewrites only the TOC column; the issue argument supplies just the row's id.
     */
    public static void updateArticles(@NonNull IssueResponseEx issue, @NonNull ArticlesResponse toc) {
        ContentValues values = new ContentValues();
        final String userId = FensazoTokenObject.getCurUserId();

        values.put(TOC, new Gson().toJson(toc));

        database().update(ISSUES, values, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(issue.issue.id), userId });
    }

    /**
     * Runs as the registered runnable of one issue. It waits for the issue, submits all its jobs
     * and waits on them in a fixed order. On success it marks the row offline; on cancellation it
     * deletes the issue. Wi-Fi or connection loss leaves the runnable registered for
     * restartRunnables.
     */
    public static void runIssueDownload(int notificationId, Future cachedIssueFeature, String issueTitle, int issueId, NotificationUtils notificationUtils, boolean ignoreWifi) {
        List allFutures = new ArrayList();
        List articleFutures = new ArrayList();
        List thumbFutures = new ArrayList();
        String shownTitle = null;
        int current = 0;
        // Starts at 1 so the percentages computed in the catch block never divide by zero when an
        // error happens before the real total is known.
        int total = 1;

        try {
            FullIssue fullIssue = (FullIssue)cachedIssueFeature.get();

            // Without a supplied title the notification shows the magazine name followed by its
            // short number and date.
            if (issueTitle == null) { //use magazine name and short number and date
                String temp = fullIssue.issue.magazine.name;
                temp += " ";
                temp += fullIssue.issue.issue.getShortNumAndDate(fullIssue.issue.magazine);
                issueTitle = temp;
            }
            shownTitle = issueTitle;

            boolean cancel = isIssueCancelled(issueId);

            if (!cancel) {
                List imageFutures = submitImageDownloads(fullIssue.issue);
                allFutures = wrapFutures(imageFutures);
                articleFutures = wrapFutures(submitArticleDownloads(fullIssue.toc));
                thumbFutures = wrapFutures(submitThumbDownloads(fullIssue.toc));

                // One more than the job count accounts for the large cover loaded right after.
                // Example: 20 image jobs, 10 articles and 10 thumbnails give total 41, so 20
                // finished jobs show 20 * 100 / 41 = 48%.
                total = allFutures.size() + articleFutures.size() + thumbFutures.size();
                total++;
                loadImage(fullIssue.issue.issue.getLargeImageUrl());
            } else {
                total = 1;
            }

            // Before any job is waited on, this reports stored progress, which is 0 for a fresh
            // enqueue and larger for a restarted runnable.
            broadcastProgress(notificationUtils, issueId, notificationId, issueTitle, (((int)issueProgress.get(issueId)) * 100) / total);

            Iterator i = allFutures.iterator();
            ExtendedFuture future;

            while (i.hasNext()) {
                future = (ExtendedFuture)i.next();
                cancel = isIssueCancelled(issueId);

                // Skips jobs finished in an earlier run: with stored progress 3, jobs 0, 1 and 2
                // are cancelled and counted, and waiting starts at job 3. A cancelled issue also
                // cancels each job but still counts it, so current keeps matching the job index.
                if (cancel || ((int)issueProgress.get(issueId)) > current) {
                    future.cancel(true);
                    current++;
                } else {
                    broadcastProgress(notificationUtils, issueId, notificationId, issueTitle, (current * 100) / total);

                    // Checked before every wait, so turning Wi-Fi off pauses the download at the
                    // next job instead of letting it continue on mobile data, unless ignoreWifi is
                    // set.
                    if (!ignoreWifi && Connectivity.wifiRequired() && !Connectivity.wifiEnabled())
                        throw new WifiWaitException();

                    future.get();
                    current++;
                    issueProgress.put(issueId, current);
                }
            }

            i = articleFutures.iterator();

            while (i.hasNext()) {
                future = (ExtendedFuture)i.next();
                cancel = isIssueCancelled(issueId);

                if (cancel || ((int)issueProgress.get(issueId)) > current) {
                    future.cancel(true);
                    current++;
                } else {
                    broadcastProgress(notificationUtils, issueId, notificationId, issueTitle, (current * 100) / total);

                    if (!ignoreWifi && Connectivity.wifiRequired() && !Connectivity.wifiEnabled())
                        throw new WifiWaitException();

                    future.get();
                    current++;
                    issueProgress.put(issueId, current);
                }
            }

            i = thumbFutures.iterator();

            while (i.hasNext()) {
                future = (ExtendedFuture)i.next();
                cancel = isIssueCancelled(issueId);

                if (cancel || ((int)issueProgress.get(issueId)) > current) {
                    future.cancel(true);
                    current++;
                } else {
                    broadcastProgress(notificationUtils, issueId, notificationId, issueTitle, (current * 100) / total);

                    if (!ignoreWifi && Connectivity.wifiRequired() && !Connectivity.wifiEnabled())
                        throw new WifiWaitException();

                    future.get();
                    current++;
                    issueProgress.put(issueId, current);
                }
            }

            if (!cancel) {
                    // The id is an int concatenated into the SQL; this update matches on extId
                    // alone, without a user filter.
                    database().exec("UPDATE " + ISSUES + " SET offline = 1 WHERE " + EXT_ID + " = " + issueId);

                    notificationUtils.cancel(notificationId);
                    String notificationText = BaseFensazoApp.getAppContext().getString(R.string.download_finished);
                    notificationText = String.format(Locale.getDefault(), notificationText, issueTitle);
                    notificationUtils.createNotification(notificationText);
            } else {
                // A cancelled download removes the stored issue, its files and article rows, then
                // clears the cancel mark so the issue can be queued again.
                deleteIssue(issueId);
                cancelledIssues.remove(issueId);

                notificationUtils.cancel(notificationId);

                if (issueTitle == null)
                    notificationUtils.createNotification(R.string.download_rly_cancel);
                else {
                    String notificationText = BaseFensazoApp.getAppContext().getString(R.string.download_cancel);
                    notificationText = String.format(Locale.getDefault(), notificationText, issueTitle);

                    notificationUtils.createNotification(notificationText, notificationId, issueTitle, issueId, false);
                }
            }

            issueProgress.remove(issueId);
            issueRunnables.remove(issueId);
        } catch (Throwable e) {
            e.printStackTrace();

            // A failure while connected, other than the Wi-Fi pause, is final: state is cleared
            // and a failure notice shown. Otherwise progress and the runnable stay, and the
            // notification shows the waiting-for-Wi-Fi or waiting-for-connection text with the
            // last percentage.
            if (Connectivity.isConnected() && !(e instanceof WifiWaitException)) {
                issueProgress.remove(issueId);
                issueRunnables.remove(issueId);
                notificationUtils.cancel(notificationId);
                if (shownTitle == null)
                    notificationUtils.createNotification(BaseFensazoApp.getAppContext().getString(R.string.download_rly_failed));
                else
                    notificationUtils.createNotification(BaseFensazoApp.getAppContext().getString(R.string.download_rly_failed), notificationId, shownTitle, issueId, true);
            } else if (!ignoreWifi && Connectivity.wifiRequired() && !Connectivity.wifiEnabled()) {
                notificationUtils.createNotification(BaseFensazoApp.getAppContext().getString(R.string.download_waiting_wifi), notificationId, ((current * 100) / total), issueId);
            } else {
                notificationUtils.createNotification(BaseFensazoApp.getAppContext().getString(R.string.download_waiting_internet), notificationId, ((current * 100) / total), issueId);
            }
            Log.e("DownloadManager", "error while downloading issue", e);
        } finally {
            ExtendedFuture future;
            Iterator it = articleFutures.iterator();
            while(it.hasNext()){
                future = (ExtendedFuture)it.next();
                future.cancel(false);
            }

            it = allFutures.iterator();
            while(it.hasNext()){
                future = (ExtendedFuture)it.next();
                future.cancel(false);
            }

            it = thumbFutures.iterator();
            while(it.hasNext()){
                future = (ExtendedFuture)it.next();
                future.cancel(false);
            }

            articleFutures.clear();
            allFutures.clear();
            thumbFutures.clear();
            enqueuedIssues.remove(issueId);

            Intent aIntent = new Intent(ACTION_ISSUE_DOWNLOAD_STATUS);
            aIntent.putExtra("id", issueId);
            aIntent.putExtra("finish", true);
            LocalBroadcastManager.getInstance(BaseFensazoApp.getAppContext()).sendBroadcast(aIntent);
        }
    }

    /**
     * Resubmits every registered runnable. Each one rebuilds and resubmits its jobs, skips those
     * below its stored progress and continues from there.
     */
    public static void restartRunnables(){
        Set keys = issueRunnables.keySet();
        Iterator iterator = keys.iterator();

        while (iterator.hasNext()){
            Runnable runnable = (Runnable)issueRunnables.get(((Integer)iterator.next()));
            netExecutor.submit(runnable);
        }
    }

    /**
     * Checks only for the presence of a row for this id and user; the JSON is not read.
     */
    public static boolean isArticleInCache(int id) {
        Cursor cursor;
        final String userId = FensazoTokenObject.getCurUserId();
        cursor = database().queryPkWhere(ARTICLES, ID_AND_USER_CLAUSE, new String[]{ Integer.toString(id), userId });

        return cursor.moveToFirst();
    }

    public static SQLiteDb database() {
        return openDatabase();
    }

    /**
     * With skipAuth a new database for user id 0 is created on every call. Otherwise the database
     * is reopened only when the profile id differs from databaseUserId.
     */
    public static SQLiteDb openDatabase() {
        if (FensazoProfileObject.skipAuth) {
            database = new SQLite(BaseFensazoApp.getAppContext(), 0L).getWritableDb();
        } else if (databaseUserId != FensazoProfileObject.getInstance().id) {
            initDatabase();
        }
        return database;
    }

    /**
     * Without a profile nothing changes, so database keeps its previous value; otherwise the
     * database for the profile's id is opened and that id recorded.
     */
    public static void initDatabase() {
        if (FensazoProfileObject.getInstance() == null) {
            return;
        }
        long newUserId = FensazoProfileObject.getInstance().id;
        database = new SQLite(BaseFensazoApp.getAppContext(), newUserId).getWritableDb();
        databaseUserId = newUserId;
    }

    // размер в байтах, начиная с которого изображение декодируется с уменьшением
    private static final int SIZE_FOR_OPTIMIZATION = 500 * 1000;

    /**
     * Doubles inSampleSize while the halved size still meets both requested sizes. Example:
     * 4000x3000 with a request of 1000x750 gives 2000/1 and 1500/1, so 2, then 2000/2 and 1500/2,
     * so 4, then 2000/4 = 500 is too small, so 4 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The first pass only reads dimensions. The requested size shrinks each side by the square
     * root of the size ratio, computed with integer division: 2,000,000 bytes give 2,000,000 /
     * 500,000 = 4, root 2, so a 4000x3000 image is requested at 2000x1500 and decoded with
     * inSampleSize 2.
     */
    public static Bitmap decodeSampledBitmapFromResource(byte[] res) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(res, 0, res.length, options);

        // Reached only when res.length exceeds SIZE_FOR_OPTIMIZATION, so the quotient is at least
        // 1 and the requested size never exceeds the original.
        double ratioSquareRoot = Math.sqrt(res.length/SIZE_FOR_OPTIMIZATION);
        int reqHeight = (int) (options.outHeight/ratioSquareRoot);
        int reqWidth = (int) (options.outWidth/ratioSquareRoot);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(res, 0, res.length, options);
    }
}
