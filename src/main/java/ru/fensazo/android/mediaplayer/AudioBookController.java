/*
 * Drives an audiobook screen for one issue. It parses the issue passed in the fragment arguments
 * and downloads the full issue. From that download it builds a pager adapter over pages or
 * spreads, a table-of-contents adapter, a thumbnail preview strip and a player playlist with one
 * entry per article media file. The fragment calls onStart to load everything, then onPageSelected
 * and onOptionsItemSelected while the screen is in use, and onStop to save the playback position
 * and close the reading session. Each page view becomes a comma-separated record in
 * pendingStatistics and sentStatistics, and a Handler-driven task checks every 30 seconds whether
 * to send them while a session id exists. Bookmarks and favourites change local state at once and
 * are then sent to the server; the inner adapters read the controller's fields such as landTablet,
 * bookmarks and the article-mode flag.
 */
package ru.fensazo.android.mediaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.download.FullIssue;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.reader.ReaderArticleFragment;
import ru.fensazo.android.fragment.reader.ReaderPageFragment;
import ru.fensazo.android.mediaplayer.AudioBookFragment.ArticleViewHolder;
import ru.fensazo.android.mediaplayer.AudioBookFragment.BookmarkViewHolder;
import ru.fensazo.android.mediaplayer.AudioBookFragment.VariableScrollSpeedLinearLayoutManager;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

/**
 * Registered as the player's play listener, so the first play after a load can seek to the saved
 * position.
 */
public final class AudioBookController implements VideoPlayerEvents.OnPlayListener {
    /**
     * Both fields hold the fragment passed to the constructor, and the methods use them
     * interchangeably.
     */
    public final AudioBookFragment fragment;
    public final AudioBookFragment ownerFragment;
    public final LoadHandler loadHandler;

    public ReaderAdapter pagerAdapter;
    public TocAdapter tocAdapter;
    public MagazineObject magazine;
    public PreviewAdapter previewAdapter;
    /**
     * Page number of the current page. On landscape tablets it is the left page of the shown
     * spread, and fragmentToPage turns it back into the spread index.
     */
    public int currentPage;
    /**
     * The bookmark menu handler acts on this state. It flips only in the success callback of the
     * server request.
     */
    public boolean bookmarked;
    /**
     * Flips only after the server confirms a favour or unfavour request.
     */
    public boolean favourite;
    /**
     * When true, the pager shows one item per entry of pageIndexes instead of one per page or
     * spread.
     */
    public boolean inArticleMode;
    /**
     * Bookmarked page numbers as Integers, merged from shared preferences and the server. The
     * preview strip marks every position found in this set.
     */
    public Set bookmarks;
    /**
     * Set in onStart. It chooses the spread layout in ReaderAdapter and makes the page/spread
     * conversions active.
     */
    public boolean landTablet;
    /**
     * Starts at -1. getItem builds an article fragment by id only when the article id differs from
     * this value.
     */
    public int lastArticleId;
    /**
     * Set once the saved position has been restored, so later plays do not seek again.
     */
    public boolean positionRestored;

    public IssueObject mIssue;

    /**
     * Reading-session id from the open call. Statistics are neither updated nor closed while it is
     * null.
     */
    public String sessionId;
    /**
     * pendingStatistics holds records not yet sent, and sentStatistics holds the batch of an
     * update still unconfirmed. That batch is merged back into pending before the next send, so a
     * failed update loses nothing.
     */
    public List pendingStatistics, sentStatistics;
    /**
     * Stays zero until the first recordPageView call, so that call only starts the timer and
     * writes no record.
     */
    public long pageStartTime;
    public long readingSequence;
    /**
     * Static, so the five-minute resend interval is shared by every controller in the process.
     */
    public static long lastStatisticTime;
    /**
     * Created in the constructor, so it posts to the constructing thread's looper. statisticsTask
     * and its rescheduling run there.
     */
    public Handler        handler;
    public Runnable statisticsTask;
    private boolean statisticsStopped;

    public AudioBookController(AudioBookFragment fragment){
        // The method reference binds the analytics strategy returned at construction time, and
        // LoadHandler calls readerIssueLoaded on it.
        loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::readerIssueLoaded);
        lastArticleId = -1;
        pendingStatistics = new ArrayList();
        sentStatistics = new ArrayList();
        pageStartTime = 0;
        readingSequence = 0;
        handler = new Handler();
        // Self-rescheduling task: it waits 30 seconds between runs and has at most one update
        // request in flight, because the next run is only posted from that request's callbacks.
        statisticsTask = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Send only when there is something new or at least every five minutes
                if (sessionId == null || pendingStatistics == null || (pendingStatistics.isEmpty() && now - lastStatisticTime < 300000)) {
                    handler.postDelayed(statisticsTask, 30000);
                    return;
                }

                // Unconfirmed records from an earlier update are merged back, then the whole batch
                // moves to sentStatistics. For example, 2 pending plus 3 unconfirmed gives 5 sent
                // and an empty pending list.
                pendingStatistics.addAll(sentStatistics);
                sentStatistics.clear();
                sentStatistics.addAll(pendingStatistics);
                pendingStatistics.clear();

                FensazoApi.getApi().statisticIssueUpdate(sessionId, sentStatistics, FensazoTokenObject.getCurToken())
                        .enqueue(new ResponseCallback<StatisticIssueResponse>() {
                            @Override
                            public void onSuccess(StatisticIssueResponse result) {
                                Debug.info("Update statistic success");
                                // Only a confirmed update clears the in-flight batch and restarts
                                // the five-minute interval.
                                sentStatistics.clear();
                                lastStatisticTime = System.currentTimeMillis();
                                if (!statisticsStopped) {
                                    handler.postDelayed(statisticsTask, 30000);
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                // On failure sentStatistics is kept, so the next run merges it
                                // back and sends it again.
                                Debug.error("Error on update statistic");
                                if (!statisticsStopped) {
                                    handler.postDelayed(statisticsTask, 30000);
                                }
                            }

                        });
            }
        };

        this.fragment = fragment;
        ownerFragment = fragment;

    }

    public boolean hasArticle() {
        return true;
    }

    public IssueObject getIssue() {
        return mIssue;
    }

    private AnalyticsStrategy getAnalyticsStrategy() {
        return BaseFensazoApp.getAnalyticsStrategy();
    }

    private void hideProgress() {
        fragment.hideProgress();
    }

    private void showProgress() {
        fragment.showProgress();
    }

    public void updateIcons() {

    }

    /**
     * Turns {3, 4} into "3, 4" by stripping the brackets from Arrays.toString. An empty array
     * gives an empty string. Bookmark requests use this form.
     */
    public final String intsToString(int[] array) {
        String s = Arrays.toString(array);
        s = s.replace("[", "");
        s = s.replace("]", "");
        return s;
    }

    private Bundle getArguments(){
        return ownerFragment.getArguments();
    }

    /**
     * Returns null when there are no arguments or no value under the name. A non-Integer value
     * there would fail the cast.
     */
    public final Integer readIntArg(@NonNull String name) {
        final Bundle args = getArguments();
        return args != null ? (Integer) args.get(name) : null;
    }

    /**
     * Needs pagerAdapter, so it only works after the download has built it. Each media entry of
     * each article becomes one playlist item, in table-of-contents order.
     */
    public final LinkedList buildPlaylist() {
        LinkedList<PlaylistItem> myPlaylist = new LinkedList();
        try {
            // Chapter counter runs across all articles, so titles are numbered 1, 2, 3 over the
            // whole issue rather than restarting per article.
            int i = 1;
            for (int articlePos = 0; articlePos < pagerAdapter.getToc().items.size(); articlePos++) {
                ArticleObject obj = null;
                try{
                // Kept inside the loop bound, so this lookup cannot go out of range; obj stays
                // null only if the list holds a null entry.
                obj = pagerAdapter.getToc().items.get(articlePos);
            }catch( IndexOutOfBoundsException e){
                    Log.d("Error", e.toString());
                    }
                if(obj==null){
                    Debug.error("Empty Play list!");
                }
                else {
                    for (int mediaPos = 0; mediaPos < obj.media.size(); mediaPos++) {
                        // Rebuilding through the multi-argument URI constructor quotes characters
                        // not legal in a URI, such as spaces, which new URL accepts as they are.
                        URL url = new URL(obj.media.get(mediaPos).url);
                        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                        PlaylistItem.Builder item = new PlaylistItem.Builder().file(uri.toString());
                        // The image is the thumbnail of pages[mediaPos + 1], so this index
                        // restarts at 1 for the first media entry of every article.
                        myPlaylist.add(
                                item.image(pagerAdapter.getPages()[mediaPos + 1].thumbUrl
                                ).description(obj.description
                                ).title(obj.title + " - Capitulo " + i
                                ).build());
                        i++;
                    }
                }
            }


        }catch (Exception e){
            // Any failure, such as a malformed URL or an out-of-range thumbnail index, ends the
            // whole loop, and only the items built so far are returned.
            e.printStackTrace();
            Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
        }

        return myPlaylist;
    }

    /**
     * Starts two requests in parallel, a statistics session open and the full-issue download.
     * Every adapter, the bookmarks and the player are set up in the download callback, so none of
     * them exist before it succeeds.
     */
    public void loadIssue() {

        // Requires an "issue" JSON string in the arguments. Gson maps it to IssueObject, and the
        // id is needed by both requests below.
        mIssue = new Gson().fromJson(getArguments().getString("issue"), IssueObject.class);

        updateIcons();
        loadHandler.loadingStarted();

        showProgress();
        Debug.info("reader load content");

        FensazoApi.getApi().statisticIssueOpen(mIssue.id, FensazoTokenObject.getCurToken(),
                "2", "com.example.app", "4.6", 406)
                .enqueue(new ResponseCallback<StatisticIssueOpenResponse>() {
                    @Override
                    public void onSuccess(StatisticIssueOpenResponse result) {
                        Debug.info("Reader session id: " + result.session);
                        sessionId = result.session;
                        // Removing first keeps a single task chain when loadIssue runs again, for
                        // example on a later onStart.
                        handler.removeCallbacks(statisticsTask);
                        handler.postDelayed(statisticsTask, 30000);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Debug.error("Start reader session error: " + message);
                    }

                });

        DownloadManager.enqueueIssueDownload(mIssue.id, ownerFragment, new DownloadManager.Callback<FullIssue>() {

            @Override
            public void onSuccess(FullIssue result) {
                magazine = result.issue.magazine;

                // An empty toc leaves any adapter from an earlier load in place, and falls back to
                // an empty adapter only when none exists yet.
                if(result.toc.items.size() != 0) {
                    tocAdapter = new TocAdapter(result.toc);
                }
                if(tocAdapter == null){
                    tocAdapter = new TocAdapter();
                }
                    // Built after landTablet is known, because the constructor chooses spreads or
                    // single pages from it.
                    pagerAdapter = new ReaderAdapter(ownerFragment.getFragmentManager(), result);

                // Previews come from the issue thumbnails and go into the fragment's previews
                // RecyclerView.
                previewAdapter = new PreviewAdapter(ownerFragment.previews, result.issue.getThumbs());
                fragment.setupPreviews(previewAdapter);

                hideProgress();

                try {
                    // Saved under "bookmarks" plus the issue id. Malformed JSON is only logged,
                    // and the finally block still guarantees a non-null set.
                    bookmarks = (Set) SharedPreferencesAPI.getObjectApi("bookmarks" + getIssue().id, SetOfInts.type);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } finally {
                    if (bookmarks == null) {
                        bookmarks = new HashSet();
                    }
                }

                // Each branch ends in loadingFinished. Online with a login, that happens only
                // after the bookmark request answers, on success or on error.
                if (Connectivity.isConnected()) {
                    if (FensazoProfileObject.skipAuth) {
                        updateIcons();
                        loadHandler.loadingFinished();
                    } else {
                        FensazoApi.getApi().getBookmarkedPages(getIssue().id,
                                FensazoTokenObject.getInstance().getToken()
                        ).enqueue(new FragmentResponseCallback<Set<Integer>>(ownerFragment) {
                            @Override
                            public void onSuccess(@NonNull Set<Integer> result) {
                                // Server bookmarks are added to the locally stored set rather than
                                // replacing it.
                                bookmarks.addAll(result);
                                updateIcons();
                                loadHandler.loadingFinished();
                            }

                            @Override
                            public void onError(int code, String message) {
                                updateIcons();
                                loadHandler.loadingFinished();
                            }
                        });
                    }
                    getAnalyticsStrategy().readerOpenOnline(getIssue().id);
                } else {
                    updateIcons();
                    getAnalyticsStrategy().readerOpenOffline(getIssue().id);
                    loadHandler.loadingFinished();
                }

                // An "articleId" argument is handled once: its first page and id are logged, and
                // onReaderReady is called.
                final Integer articleId = readIntArg("articleId");
                if (articleId != null) {

                    Log.e("page0", Integer.toString(tocAdapter.findArticle(articleId).pages[0]));
                    Log.e("articleId", Integer.toString(articleId));
                    onReaderReady();
                    // Overwriting the key with null makes readIntArg return null on later loads,
                    // so this branch runs only on the first load.
                    getArguments().putParcelable("articleId", null);
                }


                PlayerConfig config = new PlayerConfig.Builder()
                        .playlist(buildPlaylist()
                        ).build();
                // Removing before adding keeps a single listener registration when the issue is
                // loaded again.
                ownerFragment.getmPlayerView().removeOnPlayListener(AudioBookController.this);
                ownerFragment.getmPlayerView().addOnPlayListener(AudioBookController.this);
                ownerFragment.getmPlayerView().setup(config);
            }

            @Override
            public void onError(Throwable t) {
                hideProgress();
                // A 403 wrapped in an ExecutionException closes the activity and sets the app-wide
                // flag for the subscription dialog. Other errors go to the generic failure
                // handler.
                if (t instanceof ExecutionException && "403".equals(t.getCause().getMessage())) {
                    ownerFragment.getActivity().finish();
                    BaseFensazoApp.showSubscriptionDialog = true;
                } else {
                    FragmentResponseCallback.fail(new Exception(), ownerFragment);
                }
            }
        });
    }


    public boolean isInArticleMode(){
        return inArticleMode;
    }

    public void setInArticleMode(boolean inArticleMode) {
        this.inArticleMode = inArticleMode;
    }


    /**
     * Also scrolls the preview strip, once it exists, to the preview with the same number as the
     * page.
     */
    public final void setCurrentPage(int page) {
        currentPage = page;
        updateIcons();
        if (previewAdapter != null) {
            previewAdapter.scrollToPreview(currentPage);
        }
    }

    // On landscape tablets the pager shows the cover alone, then two pages per spread
    public final int fragmentToPage(int page) {
        if (!landTablet) return page;

        if (page == 0) {
            return 0;
        } else {
            // Pages 1 and 2 map to spread 1, and pages 3 and 4 to spread 2: (3 + 1) / 2 = 2 and (4
            // + 1) / 2 = 2 by integer division.
            return (page + 1) / 2;
        }
    }

    /**
     * Inverse for the left page: spread 2 gives 2 * 2 - 1 = 3. So
     * fragmentToPage(pageToFragment(s)) is s, while page 4 comes back as 3.
     */
    public final int pageToFragment(int page) {
        if (!landTablet) return page;

        if (page == 0) {
            return 0;
        } else {
            return page * 2 - 1;
        }
    }

    /**
     * Closes the timing of the page being left and starts timing the next one. Call it before
     * currentPage changes, or the time is charged to the wrong page.
     */
    public final void recordPageView() {
        if (pagerAdapter == null) return;

        if (pageStartTime > 0 ) {
            long now = System.currentTimeMillis();
            // currentPage is a page number, so it is converted to a spread index before indexing
            // the pages array.
            ReaderAdapter.Page page = pagerAdapter.getPage(fragmentToPage(currentPage));

            if(page != null) {
                StringBuilder s = new StringBuilder();
                // Record layout is r<sequence>,<page>,<seconds>,<articleId>,<articleMode>. For
                // example, sequence 3 on page 4 for 12.5 s in article 57 in page mode gives
                // r3,4,12.5,57,0.
                s.append("r");
                s.append(readingSequence);
                s.append(",");

                s.append(currentPage);
                s.append(",");

                s.append( (now - pageStartTime) / 1000.0F);
                s.append(",");

                if (page.articleId > 0) {
                    s.append(page.articleId);
                    s.append(",");

                    s.append(isInArticleMode() ? 1 : 0);
                }
                else {
                    // Without an article the id field stays empty, giving for example r3,0,4.2,,0.
                    s.append(",");
                    s.append(0);
                }
                pendingStatistics.add(s.toString());

                // In spread mode the right-hand page gets its own record with the same sequence,
                // seconds and left-page article id, except on the cover and the last position.
                if (!isInArticleMode() && landTablet && currentPage != 0 &&
                        currentPage < pagerAdapter.getCount() - 1 &&
                        pagerAdapter.getPage(currentPage + 1) != null)
                {
                    s = new StringBuilder();
                    s.append("r");
                    s.append(readingSequence);
                    s.append(",");

                    s.append(currentPage + 1);
                    s.append(",");

                    // The elapsed time is written the same way as for the left page.
                    s.append((now - pageStartTime) / 1000.0F);
                    s.append(",");

                    if (page.articleId > 0) {
                        s.append(page.articleId);
                        s.append(",");

                        s.append(isInArticleMode() ? 1 : 0);
                    } else {
                        s.append(",");
                        s.append(0);
                    }
                    pendingStatistics.add(s.toString());
                }
            }
        }
        // The sequence advances on every call, including the first call, which writes no record.
        ++readingSequence;

        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Updates the in_favorite flag of the matching article in the toc adapter and writes the toc
     * into the stored issue. No matching id means nothing happens.
     */
    public final void setArticleFavourite(int articleId, boolean favourite) {
        ArticleObject object = null;
        for(Object item: tocAdapter.articles)
        {
            ArticleObject article = (ArticleObject) item;
            if(article.id == articleId) {
                object = article;
                break;
            }
        }

        if (object == null) {
            return;
        }
        object.in_favorite = favourite ? 1 : 0;

        // The download call is used to get the full issue so that its toc can be replaced and
        // saved again.
        DownloadManager.enqueueIssueDownload(mIssue.id, ownerFragment, new DownloadManager.Callback<FullIssue>() {
            @Override
            public void onSuccess(FullIssue result) {
                // Writes the adapter's article list, which now carries the new flag, into the
                // stored issue. If saving throws, updateIssue is tried instead.
                result.toc.items = tocAdapter.articles;
                try {
                    DownloadManager.saveIssue(result.issue, result.toc);
                } catch (Exception e) {
                    e.printStackTrace();
                    DownloadManager.updateIssue(result.issue, result.toc);
                }
            }

            // A failed lookup is ignored, so the flag changes only in memory.
            @Override
            public void onError(Throwable t) {
            }

        });
    }

    public void onReaderReady(){

    }

    /**
     * Returns the stored position of the player's current playlist item, or -1 when the cache
     * cannot be read or has no entry. Positions are keyed by issue id, first toc article id and
     * playlist index.
     */
    public long getSavedPosition(){

        if(PlayListItemLastPosition.initFromCache()){

            final PlayListItemLastPosition lastPos  = PlayListItemLastPosition.find(getIssue().id, pagerAdapter.getToc().items.get(0).id, fragment.getmPlayerView().getPlaylistIndex());
            if(lastPos != null) {
                return lastPos.lastPosition;
            }
        }

        return -1;
    }

    /**
     * Handles the bookmark and favourite menu items. Each first sends guests to login and offline
     * users to a no-connection dialog, before any state changes.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        ApiInterface api;
        switch (item.getItemId()) {
            case R.id.bookmark:
                api = FensazoApi.getApi();
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(ownerFragment.getActivity());
                    return true;
                }
                if (!Connectivity.isConnected()) {
                    IssueFragment.openNoConnectionDialog(fragment);
                    updateIcons();
                    return true;
                }

                // The local set changes before the server answers; only the bookmarked flag waits
                // for success.
                if (bookmarked) {
                    if (isInArticleMode()) {
                        // In article mode the bookmarked page is the first page of the current
                        // article run, taken from pageIndexes.
                        int page = (Integer) pagerAdapter.pageIndexes.get(fragmentToPage(currentPage));
                        bookmarks.remove(page);
                    } else {
                        bookmarks.remove(currentPage);
                        // On a spread the right-hand page changes too, except on the cover, which
                        // has no partner.
                        if (landTablet && currentPage != 0) {
                            bookmarks.remove(currentPage + 1);
                        }
                    }
                } else {
                    if (isInArticleMode()) {
                        int page = (Integer) pagerAdapter.pageIndexes.get(fragmentToPage(currentPage));
                        bookmarks.add(page);
                    } else {
                        bookmarks.add(currentPage);
                        if (landTablet && currentPage != 0) {
                            bookmarks.add(currentPage + 1);
                        }
                    }
                }

                // Flips bookmarked only after success and only while the fragment is attached. It
                // then redraws the previews so their markers follow the set.
                FragmentResponseCallback callback = new FragmentResponseCallback(ownerFragment) {
                    @Override
                    public void onSuccess(@NonNull Object result) {
                        if(!fragment.isAdded()) return;

                        bookmarked = !bookmarked;
                        updateIcons();
                        if(previewAdapter != null) {
                            previewAdapter.notifyDataSetChanged();
                        }
                    }
                };
                String token = FensazoTokenObject.getInstance().getToken();
                // Still the state from before this toggle, because bookmarked flips only in the
                // callback.
                if (bookmarked) {
                    if (isInArticleMode()) {
                        int[] ints = {(Integer) pagerAdapter.pageIndexes.get(fragmentToPage(currentPage))};
                        api.removeBookmark(getIssue().id, intsToString(ints), token)
                                .enqueue(callback);
                    } else if (landTablet) {
                        // Spread mode sends both pages in one request.
                        api.removeBookmark(getIssue().id, intsToString(new int[]{currentPage, currentPage + 1}), token)
                                .enqueue(callback);
                    } else {
                        api.removeBookmark(getIssue().id, intsToString(new int[]{currentPage}), token)
                                .enqueue(callback);
                    }
                } else {
                    if (isInArticleMode()) {
                        int[] ints = {(Integer) pagerAdapter.pageIndexes.get(fragmentToPage(currentPage))};
                        api.addBookmark(getIssue().id, intsToString(ints), token)
                                .enqueue(callback);
                    } else if (landTablet) {
                        api.addBookmark(getIssue().id, intsToString(new int[]{currentPage, currentPage + 1}), token)
                                .enqueue(callback);
                    } else {
                        api.addBookmark(getIssue().id, intsToString(new int[]{ currentPage }), token)
                                .enqueue(callback);
                    }
                }
                return true;
            case R.id.favourite:
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(ownerFragment.getActivity());
                    return true;
                }
                if (!Connectivity.isConnected()) {
                    IssueFragment.openNoConnectionDialog(fragment);
                    updateIcons();
                    return true;
                }

                api = FensazoApi.getApi();
                FragmentResponseCallback favouriteCallback = new FragmentResponseCallback<Integer>(ownerFragment) {
                    @Override
                    public void onSuccess(@NonNull Integer articleId) {
                        favourite = !favourite;
                        updateIcons();
                    }
                };
                token = FensazoTokenObject.getInstance().getToken();
                // In article mode the article comes from the first page of the current run, found
                // through pageIndexes; in page mode it comes from the current page.
                int articleId = isInArticleMode()
                        ? pagerAdapter.pages[(Integer) pagerAdapter.pageIndexes.get(fragmentToPage(currentPage))].articleId
                        : pagerAdapter.pages[fragmentToPage(currentPage)].articleId;
                // The stored issue is updated at once through setArticleFavourite, without waiting
                // for the server; only the favourite flag waits for success.
                if (favourite) {
                    api.unfavorArticle(articleId, token)
                            .enqueue(favouriteCallback);
                    setArticleFavourite(articleId, false);
                } else {
                    api.favorArticle(articleId, token)
                            .enqueue(favouriteCallback);
                    setArticleFavourite(articleId, true);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * The pager position is converted to its left page number. The view of the page being left is
     * recorded before currentPage changes, so its time is charged to that page.
     */
    public void onPageSelected(int page_position){
        int page = pageToFragment(page_position);
        recordPageView();
        Debug.info("Reader go to page: " + page);
        setCurrentPage(page);
    }

    @Override
    public void onPlay(PlayerState state) {
        // Only the first play with a saved position above 1 ms seeks. positionRestored is not
        // reset here, so later plays continue from where they are.
        if(!positionRestored){
            long position = getSavedPosition();
            if (position > 1) {
                positionRestored = true;
                fragment.getmPlayerView().seek(position);
                }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        savePosition();
    }

    /**
     * landTablet must be read before loadIssue, because the adapters built from the download
     * choose their layout from it. statisticsStopped is cleared so update callbacks reschedule
     * again.
     */
    public void onStart(){
        landTablet = AndroidUtils.isLandTablet();
        statisticsStopped = false;
        loadIssue();
    }

    /**
     * The task is cancelled and stopped first, so it cannot start another update. The final page
     * view is then recorded so that it goes into the close request.
     */
    public void onStop(){
        savePosition();
        statisticsStopped = true;
        handler.removeCallbacks(statisticsTask);
        recordPageView();
        // Records of an update the server has not confirmed go with the close.
        pendingStatistics.addAll(sentStatistics);

        if (sessionId != null) {
            FensazoApi.getApi().statisticIssueClose(sessionId, pendingStatistics, FensazoTokenObject.getCurToken())
                    .enqueue(new ResponseCallback<StatisticIssueResponse>() {
                        @Override
                        public void onSuccess(StatisticIssueResponse result) {
                            Debug.info("Update statistic close success");
                            // A failed close is only logged, and its records stay in the lists.
                            sentStatistics.clear();
                        }

                        @Override
                        public void onError(int code, String message) {
                            Debug.error("Error on update close statistic");
                        }
                    });
        }
    }

    /**
     * Saves only a positive player position, under the same keys getSavedPosition reads, so a zero
     * position is never stored.
     */
    public void savePosition(){

        if(PlayListItemLastPosition.initFromCache()){

            final long position = fragment.getmPlayerView().getPosition();

            if(position > 0) {
                PlayListItemLastPosition.save(new PlayListItemLastPosition(getIssue().id, pagerAdapter.getToc().items.get(0).id, fragment.getmPlayerView().getPlaylistIndex(), position));
            }
        }
    }

    /**
     * TypeToken subclass that captures Set<Integer>, so Gson can deserialize the bookmark set with
     * its element type. type is computed once when the class loads.
     */
    public static class SetOfInts extends TypeToken<Set<Integer>> {
        public static Type type = new SetOfInts().getType();
    }


    public class TocAdapter extends ClickableRecyclerAdapter<ArticleViewHolder> {

        /**
         * When built from a response this is the same list object as toc.items, so favourite
         * changes to its articles are also seen through the toc.
         */
        public final ArrayList articles;

        public TocAdapter(@NonNull ArticlesResponse toc) {
            this.articles = toc.items;
        }

        public TocAdapter(){
            this.articles = new ArrayList();
        }

        /**
         * Linear search by id. Returns null when no article matches.
         */
        public ArticleObject findArticle(int id){
            for(Object article: articles){
                if(((ArticleObject) article).id == id){
                    return ((ArticleObject) article);
                }
            }
            return null;
        }

        public void bindArticle(@NonNull ArticleViewHolder viewHolder, int position) {
            viewHolder.bind((ArticleObject)articles.get(position));
        }

        @NonNull
        @Override
        public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ArticleViewHolder(this, ownerFragment.getLayoutInflater(null).inflate(R.layout.item_toc, parent, false));
        }

        /**
         * A click acts only when offline: it queries the issue's saved state with true as the
         * second argument and does not use the answer.
         */
        public void onArticleClick(@NonNull ArticleViewHolder holder) {
            if (!Connectivity.isConnected()) {
                DownloadManager.isIssueSaved(getIssue().id, true);
            }
        }

        /**
         * Treated like a click. Returns false as the long-click result.
         */
        public boolean onArticleLongClick(@NonNull ArticleViewHolder holder) {
            onArticleClick(holder);
            return false;
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ArticleViewHolder viewHolder, int position) {
            bindArticle(viewHolder, position);
        }

        @Override
        public void onItemClick(@NonNull ArticleViewHolder holder) {
            onArticleClick(holder);
        }


        @Override
        public boolean onLongItemClick(@NonNull ArticleViewHolder holder) {
            return onArticleLongClick(holder);
        }

    }

    /**
     * Pager adapter over single pages, or over spreads on landscape tablets. In article mode it
     * serves one item per pageIndexes entry instead.
     */
    public class ReaderAdapter extends FragmentStatePagerAdapter {
        public final Page[] pages;
        public ArrayList pageIndexes;
        public final ArticlesResponse toc;
        public final IssueResponseEx issueResponse;

        public ReaderAdapter(FragmentManager fm, FullIssue issue) {
            super(fm);

            // getImages(true) supplies the page URLs, getImages(false) supplies the width and
            // height for the aspect ratio, and getThumbs supplies the preview URLs.
            List<ImageObject> pages = issue.issue.getImages(true);
            List<ImageObject> pagesFull = issue.issue.getImages(false);
            List<ImageObject> thumbs = issue.issue.getThumbs();
            final ArticlesResponse toc = issue.toc;
            this.issueResponse = issue.issue;
            this.toc = toc;
            System.out.println(new Gson().toJson(issue).toString());

            this.pages = landTablet ?
                    buildSpreadPages(pages, thumbs, toc) :
                    buildSinglePages(pages, thumbs, pagesFull, toc);
            pageIndexes = new ArrayList(this.pages.length);
            // Index of the first page of every article run
            int lastId = -1;
            // Article id 0 marks a page with no article: it gets its own entry but does not change
            // lastId. For ids [0, 0, 5, 5, 0, 7] the entries are 0, 1, 2, 4, 5.
            for (int i = 0; i < this.pages.length; i++) {
                int articleId = this.pages[i].articleId;
                if (articleId != lastId) {
                    lastId = articleId != 0 ? articleId : lastId;
                    pageIndexes.add(i);
                }
            }
        }


        // Cover alone plus one spread for every two following pages
        private int toPageCount(int size) {
            // For 5 pages: (5 - 1) % 2 is 0, so (5 - 1) / 2 + 1 = 3, the cover plus (1,2) and
            // (3,4). For 6 pages: 6 / 2 + 1 = 4, with a final single page 5.
            return (size - ((size - 1) % 2 == 1 ? 0 : 1)) / 2 + 1;
        }

        /**
         * Returns null for an index outside the array instead of throwing.
         */
        public Page getPage(int position) {
            return position < pages.length && position >= 0 ? pages[position] : null;
        }

        public Page[] getPages() {
            return pages;
        }

        public ArticlesResponse getToc(){
            return toc;
        }

        /**
         * Width and height arrive as numeric strings, and a non-numeric value throws
         * NumberFormatException. The aspect ratio is height over width, for example 1200 / 800 =
         * 1.5.
         */
        public final Page[] buildSinglePages(@NonNull List<ImageObject> pages,
                                        @NonNull List<ImageObject> thumbs,
                                        @NonNull List<ImageObject> fullPages,
                                        @NonNull ArticlesResponse toc) {
            Page[] ret = new Page[pages.size()];
            for (int i = 0; i < ret.length; i++) {
                Page page = new Page();
                page.url = pages.get(i).url;
                page.thumbUrl = thumbs.get(i).url;

                float width = Integer.parseInt(fullPages.get(i).width);
                float height = Integer.parseInt(fullPages.get(i).height);

                page.aspectRatio = height/width;
                ret[i] = page;
            }
            // A later article overwrites an earlier one on a shared page, and a page number
            // outside the array throws.
            for (ArticleObject article: toc.items)
            {
                for (int page: article.pages) {
                    ret[page].articleId = article.id;
                }
            }
            return ret;
        }

        /**
         * Called only when landTablet is true, so fragmentToPage below maps article page numbers
         * to spread indexes.
         */
        public final Page[] buildSpreadPages(@NonNull List<ImageObject> pages,
                                        @NonNull List<ImageObject> thumbs,
                                        @NonNull ArticlesResponse toc) {
            int size = toPageCount(pages.size());

            Page[] ret = new Page[size];
            // The cover has only a URL; its thumbnail and aspect ratio stay unset.
            ret[0] = new Page();
            ret[0].url = pages.get(0).url;
            for (int i = 1; i < ret.length; i++) {
                TwoPages page = new TwoPages();
                // Spread i holds pages 2i - 1 and 2i. When the page count is even the last spread
                // has no second page; for example, 6 pages give (1,2), (3,4) and (5).
                int index = i * 2;
                page.url = pages.get(index - 1).url;
                page.thumbUrl = thumbs.get(index - 1).url;
                if (index < pages.size()) {
                    page.secondUrl = pages.get(index).url;
                    page.secondThumbUrl = thumbs.get(index).url;
                }
                ret[i] = page;
            }
            for (ArticleObject article: toc.items)
            {
                for (int page: article.pages) {
                    ret[fragmentToPage(page)].articleId = article.id;
                }
            }
            return ret;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged recreate every item. This is needed when
         * article mode changes both the count and what each position shows.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return isInArticleMode() ? pageIndexes.size() : pages.length;
        }

        public Handler handler = new Handler();

        /**
         * In article mode the position is first mapped through pageIndexes. A cached article gives
         * an article fragment, and a positive id other than lastArticleId gives one that loads by
         * id. Otherwise a page fragment is built from the mapped position.
         */
        @Override
        public Fragment getItem(int position) {
            boolean inArticle = isInArticleMode();
            int articleId = -1;
            if (inArticle) {
                try {
                    position = (Integer) pageIndexes.get(position);
                    articleId = pages[position].articleId;

                } catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
                final ArticleObject cached = DownloadManager.getArticleIfCached(articleId);
                if(cached != null) {
                    return ReaderArticleFragment.obtain(cached, getIssue(), magazine);
                }
                else if (lastArticleId != articleId && articleId > 0)
                {
                    return ReaderArticleFragment.obtain(true, articleId, getIssue(), magazine);
                }
            }

            // A TwoPages spread also passes its right-hand URL; a single page passes null.
            final Page page = pages[position];
            return ReaderPageFragment.obtain(
                    page.url,
                    page.articleId,
                    (page instanceof TwoPages) ? ((TwoPages) page).secondUrl : null,
                    true,
                    page.thumbUrl,
                    page.aspectRatio);

        }

        /**
         * Polls every 400 ms until the articles loader is empty, then refreshes the pager. If the
         * fragment has lost its activity, polling stops and only the progress view is hidden.
         */
        public Runnable waitForArticles = new Runnable() {
            @Override
            public void run() {
                if (ownerFragment.getActivity() != null && DownloadManager.isArticlesLoaderEmpty()) {
                    notifyDataSetChanged();
                    hideProgress();
                }
                else if (ownerFragment.getActivity() == null){
                        hideProgress();
                }
                else {
                    handler.postDelayed(this, 400);
                }
            }
        };

        /**
         * articleId 0 means the page belongs to no article, which is how pageIndexes and
         * recordPageView treat it.
         */
        public class Page {
            public String url;
            public String thumbUrl;
            public float aspectRatio;
            public boolean flag;
            public int articleId;

            Page() {
                flag = false;
                articleId = 0;
            }
        }

        public class TwoPages extends Page {
            public String secondUrl;
            public String secondThumbUrl;
            public boolean secondFlag;

            public TwoPages() {
                secondFlag = false;
            }
        }


    }

    /**
     * Preview strip of page thumbnails. A tap selects the playlist item with the same index and
     * keeps a highlight on the selected preview.
     */
    public class PreviewAdapter extends ClickableRecyclerAdapter<BookmarkViewHolder> {
        public final String[] imageUrls;
        public final RecyclerView recyclerView;
        public int selectedIndex;

        public PreviewAdapter(@NonNull RecyclerView recyclerView,
                       @NonNull List<ImageObject> images) {
            // The first image is skipped when there is more than one
            if(images.size() > 1 ) {
                // With images A, B and C the strip shows B and C, so preview position p shows
                // image p + 1. A lone image is shown as it is.
                this.imageUrls = new String[images.size() - 1];
                for (int i = 1; i <= imageUrls.length; i++) {
                    imageUrls[i - 1] = images.get(i).url;
                }
            }
            else {
                this.imageUrls = new String[images.size()];
                for (int i = 0; i < imageUrls.length; i++) {
                    imageUrls[i] = images.get(i).url;
                }
            }
            this.recyclerView = recyclerView;
        }

        @NonNull
        @Override
        public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = ownerFragment.getLayoutInflater(null).inflate(R.layout.item_preview, parent, false);
            return ownerFragment.new BookmarkViewHolder(this, v);
        }

        @Override
        public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
            bindPreview(holder, position);
        }

        @Override
        public void onViewRecycled(@NonNull BookmarkViewHolder holder) {
            onPreviewRecycled(holder);
        }

        @Override
        public void onItemClick(@NonNull BookmarkViewHolder holder) {
            selectPreview(holder);
        }

        @Override
        public boolean onLongItemClick(@NonNull BookmarkViewHolder holder) {
            return onPreviewLongClick(holder);
        }

        public boolean onPreviewLongClick(@NonNull BookmarkViewHolder holder) {
            selectPreview(holder);
            return false;
        }

        /**
         * The preview's adapter position is used directly as the player's playlist index.
         */
        public void selectPreview(@NonNull BookmarkViewHolder holder) {
            int viewHolderIndex = holder.getAdapterPosition();
            fragment.getmPlayerView().playlistItem(viewHolderIndex);
            scrollToPreview(viewHolderIndex);
        }

        public void scrollToPreview(int position) {
            // Clears the highlight on the previous selection if its holder is on screen.
            // Off-screen holders are highlighted or not in bindPreview.
            BookmarkViewHolder holder = (BookmarkViewHolder)recyclerView.findViewHolderForAdapterPosition(selectedIndex);
            if (holder != null) holder.setActive(false);


            holder = (BookmarkViewHolder)recyclerView.findViewHolderForAdapterPosition(position);

            if (holder != null) {
                holder.setActive(true);
            }

            selectedIndex = position;

            VariableScrollSpeedLinearLayoutManager llm = null;
            llm = (VariableScrollSpeedLinearLayoutManager) ownerFragment.previews.getLayoutManager();

            // The visible range is read before the jump to the top, so the offset uses the range
            // that was shown before scrolling.
            int firstPosition = llm.findFirstCompletelyVisibleItemPosition();
            int lastPosition = llm.findLastCompletelyVisibleItemPosition();

            // Jumping to the top first makes every smooth scroll start from position 0.
            llm.scrollToPositionWithOffset(0, 0);

            // Overshoot by half the visible range so the selected preview ends up near the middle
            try {
                // With items 0 to 4 fully visible and position 10: min(10, 4) = 4, and 10 is past
                // the middle 2, so the target is 10 + 4 / 2 = 12, capped at the item count.
                // Position 1 gives 1 + (1 * -1) / 2 = 1 by integer division.
                recyclerView.smoothScrollToPosition(
                        Math.min(
                                position + (Math.min(position, (lastPosition - firstPosition)) * ((position < (lastPosition + firstPosition) / 2) ? -1 : 1) / 2),
                                ownerFragment.previews.getAdapter().getItemCount())
                );
            } catch (Exception e) {
                // Any exception from the offset scroll falls back to scrolling straight to the
                // position.
                e.printStackTrace();
                recyclerView.smoothScrollToPosition(position);
            }
        }

        public void onPreviewRecycled(@NonNull BookmarkViewHolder holder) {
            holder.unbind();
        }

        /**
         * The bookmark marker tests this preview position against the bookmark set. The highlight
         * is set here because scrollToPreview only reaches holders that are on screen.
         */
        public void bindPreview(@NonNull BookmarkViewHolder holder, int position) {
            holder.bindImage(imageUrls[position], bookmarks != null && bookmarks.contains(position));
            if (position == selectedIndex) {
                holder.setActive(true);
            }
        }

        @Override
        public int getItemCount() {
            return imageUrls.length;
        }

    }



}
