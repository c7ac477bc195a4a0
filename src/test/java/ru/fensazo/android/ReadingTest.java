/*
 * Drives the reader from an issue's page. It covers who may open which issue or article under the
 * subscription and credit models, buying with credits, page turning and resuming, contents and
 * article mode, reading aloud, bookmarks on single pages and on spreads, statistics, and offline
 * downloads. issue() opens the page the way a banner does; read() adds the Read tap and, where
 * offered, Read online. carla(), guest() and bruno() choose the user. Several tests check the
 * outcome directly through FensazoApi with the current token, or through DownloadManager and
 * FsCache.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.AppTest;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.IssueProgressReceiver;

/**
 * Open an issue past the paywall, buy it, read it, its contents and article mode,
 * listening, bookmarks, reading statistics, offline downloads and articles.
 */
public class ReadingTest extends AppTest {

    /**
     * User names in the form the drawer shows after sign-in, with 55 in front of the typed e-mail.
     */
    private static final String CARLA_USER = "55carla@example.com", BRUNO_USER = "55bruno@example.com";
    /**
     * The step that taps away the reader's "Tap the page" hint; tests add it wherever the reader
     * opens.
     */
    private static final String TUTORIAL = "tap:\"Tap the page\"";

    /**
     * Signs in the second user and completes the category picker with a category and the tick.
     */
    private void bruno() {
        welcome("type:email_edit_text=bruno@example.com", "type:password_edit_text=bruno-pass-2", "tap:sign_in_button",
                "tap:category_text_view", "tap:tick_button");
    }

    /** The issue's screen, as a banner opens it, then the steps. */
    private String issue(int issue, String... steps) {
        // The static showIssue overload, given the top activity cast to BaseActivity.
        MainActivity.showIssue(issue, (BaseActivity) phone.top());
        phone.settle();
        return steps(steps);
    }

    /** The issue's screen, Read, and "Read online" where offered, then the steps. */
    private String read(int issue, String... steps) {
        // Taps Read online only when the screen offers it, so the same helper serves issues where
        // Read alone opens the reader.
        if (issue(issue, "tap:button_read").contains("\"Read online\"")) {
            phone.step("tap:\"Read online\"");
        }
        return steps(steps);
    }

    private Set<Integer> bookmarks() throws Exception {
        // Reads the bookmarked pages of issue 101 from the backend with the signed-in token. A
        // null body becomes an empty set, so the tests can compare sets with assertEquals.
        Set<Integer> pages = FensazoApi.getApi().getBookmarkedPages(101, FensazoTokenObject.getCurToken()).execute().body();
        return pages == null ? Set.of() : pages;
    }

    @Test
    public void guestReadsFreeIssuesAndIsAskedToLogInForOthers() {
        guest();
        String screen = read(302, TUTORIAL);
        // For a guest, issue 302 opens in the image reader at page 1 of 3.
        assertTrue(screen, screen.contains("ImageReaderPageFragment") && screen.contains("\"1 / 3\""));
        phone.step("back");
        // Issue 103 instead asks the guest to log in.
        assertTrue(read(103).contains("Log in to use this feature"));
    }

    @Test
    public void subscriptionModelRefusesWhatTheStatusDoesNotCover() {
        carla();
        // A free article of a basic issue opens in article mode all the same.
        MainActivity.showArticle(1021, 102, (BaseActivity) phone.top());
        phone.settle();
        String screen = steps(TUTORIAL);
        assertTrue(screen, screen.contains("ReaderArticleFragment") && screen.contains("\"Letter from the editor This month"));
        phone.step("back");
        MainActivity.showArticle(1031, 103, (BaseActivity) phone.top());
        phone.settle();
        // Article 1031 of issue 103, unlike article 1021, is refused with the subscribe notice.
        assertTrue(steps().contains("Subscribe to read this content."));
        phone.step("back");
        assertTrue(read(102).contains("Subscribe to read this content."));
        phone.step("back");
        // With status 1 set on the backend, issue 103 now asks for premium, while issue 102 opens
        // the reader.
        backend.setStatus(CARLA_USER, 1);
        assertTrue(read(103).contains("This content needs a premium subscription."));
        phone.step("back");
        assertTrue(read(102).contains("== ReaderActivity"));
    }

    @Test
    public void creditModelRefusesWithoutStatusOrCredit() {
        bruno();
        assertTrue(read(102).contains("Subscribe to read this content."));
        phone.step("back");
        backend.setStatus(BRUNO_USER, 1);
        // Under this user's model, a status alone is not enough; issue 102 asks for credits.
        assertTrue(read(102).contains("You do not have enough credits for this issue"));
    }

    @Test
    public void issueIsBoughtWithCreditsAndAFreeOneBeforeItsDownload() throws Exception {
        bruno();
        backend.setStatus(BRUNO_USER, 1);
        backend.giveCredit(BRUNO_USER, 100);
        // With a status and 100 credits, reading issue 102 offers to buy it with credits.
        assertTrue(read(102).contains("Buy this issue with your credits and read it now?"));
        assertTrue(steps("tap:\"Read\"").contains("== ReaderActivity"));
        // The Read tap buys the issue: 70 credits are left, so issue 102 cost 30.
        assertEquals(70, (int) FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).execute().body().credit);
        phone.step("back");
        String screen = issue(202, "tap:button_read", "tap:\"Download to read offline\"");
        // Download from the Read menu asks first, because the device is not on Wi-Fi.
        assertTrue(screen, screen.contains("You are not on Wi-Fi. Download anyway?"));
    }

    @Test
    public void pdfIssueTurnsPagesJumpsByThumbnailAndResumes() {
        guest();
        String screen = read(202, TUTORIAL);
        assertTrue(screen, screen.contains("PdfReaderPageFragment") && screen.contains("\"1 / 3\""));
        // Swiping left turns to 2 / 3. Expanding and tapping preview 3 jumps to 3 / 3, and reading
        // issue 202 again later resumes there.
        assertTrue(steps("swipe:pager:left").contains("\"2 / 3\""));
        assertTrue(steps("tap:expand", "tap:preview:3").contains("\"3 / 3\""));
        phone.step("back");
        phone.step("back");
        assertTrue(read(202).contains("\"3 / 3\""));
    }

    /**
     * Opens issue 101 as a guest, dismisses the hint and picks "Batteries that last" from the
     * contents, which leaves the reader in article mode.
     */
    private String article() {
        guest();
        return read(101, TUTORIAL, "tap:table_of_contents", "tap:\"Batteries that last\"");
    }

    @Test
    public void contentsOpenAnArticleInArticleMode() {
        String screen = article();
        assertTrue(screen, screen.contains("webView VideoEnabledWebView \"Batteries that last New cells")
                && screen.contains("article_mode SelectableImageButton [on]"));
        screen = steps("tap:article_mode");
        // Leaving article mode shows the page the article sits on, which is page 3 of 3.
        assertTrue(screen, screen.contains("ImageReaderPageFragment") && screen.contains("\"3 / 3\""));
    }

    @Test
    public void articleIsReadAloudUntilStopped() {
        article();
        // The article is spoken in lower case; the second tap stops it, so nothing is speaking
        // afterwards.
        assertTrue(steps("tap:tts_mode").contains("speaking \"batteries that last new cells keep a phone alive for a week.\""));
        assertFalse(steps("tap:tts_mode").contains("speaking"));
    }

    @Test
    public void pageIsBookmarkedAndUnbookmarked() throws Exception {
        carla();
        assertTrue(read(101, TUTORIAL, "swipe:pager:left", "tap:bookmark").contains("(icon bookmark_on)"));
        // The screen counts pages from 1 and the backend from 0: one swipe from 1 / 3 shows 2 / 3,
        // and the bookmark is stored as page 1.
        assertEquals(Set.of(1), bookmarks());
        assertTrue(steps("tap:bookmark").contains("(icon bookmark)"));
        assertEquals(Set.of(), bookmarks());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void spreadIsBookmarkedAndUnbookmarkedOnALandscapeTablet() throws Exception {
        carla();
        assertTrue(read(101, TUTORIAL, "swipe:pager:left", "tap:bookmark").contains("(icon bookmark_on)"));
        // On a landscape tablet one swipe shows a two-page spread, and the bookmark covers both of
        // its pages, 1 and 2.
        assertEquals(Set.of(1, 2), bookmarks());
        assertTrue(steps("tap:bookmark").contains("(icon bookmark)"));
        assertEquals(Set.of(), bookmarks());
    }

    @Test
    public void statisticsAreSentWhileReadingAndOnClose() {
        carla();
        read(101, TUTORIAL, "swipe:pager:left");
        // Moves the main looper's clock forward 30 seconds, so that an update is sent while the
        // reader is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        phone.settle();
        // The [0-9.]+ field changes from run to run, so it is the only field the pattern leaves
        // open.
        assertTrue(backend.statistics(CARLA_USER).stream().anyMatch(s -> s.matches("r1,0,[0-9.]+,,0")));
        phone.step("back");
        // Closing the reader sends a further entry, which here names article 1011.
        assertTrue(backend.statistics(CARLA_USER).stream().anyMatch(s -> s.matches("r2,1,[0-9.]+,1011,0")));
    }

    /**
     * A download cut off by a lost network goes on by itself when the network is back; the issue is read offline from the
     * downloads, where a signed-in user starts when offline.
     */
    @Test
    public void downloadGoesOnWhenTheNetworkIsBackAndIsReadOffline() throws Exception {
        carla();
        List<Integer> progress = new ArrayList<>();
        // Records each progress percentage for issue 202. It is registered on the top activity
        // before the download starts, so no update is missed.
        new IssueProgressReceiver(202) {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        }.register(phone.top());
        issue(202, "tap:button_read", "tap:\"Download to read offline\"");
        // The file answers are held, then the network and the backend go away before release, so
        // the held download cannot complete.
        backend.hold();
        steps("tap:\"Yes\"", "net:off");
        backend.down();
        backend.release();
        phone.settle();
        assertFalse(DownloadManager.isIssueSaved(202, true));
        backend.up();
        // With the backend up again, turning the network back on is enough for the download to
        // resume and finish.
        phone.step("net:on");
        assertTrue(DownloadManager.isIssueSaved(202, true));
        // Progress must have come in more than five steps, and the last value must be above 50.
        assertTrue(progress.toString(), progress.size() > 5 && progress.get(progress.size() - 1) > 50);
        backend.down();
        String screen = steps("net:off", "restart");
        // An offline restart of a signed-in user opens My shelf at page 4 of 4, the last of the
        // four shelf tabs, where the downloads are.
        assertTrue(screen, screen.contains("== MainActivity  fragments: MyShelfFragment") && screen.contains("[page 4 of 4]"));
        screen = steps("tap:issue_cover_view", TUTORIAL);
        // The downloaded PDF issue opens offline at 1 / 3.
        assertTrue(screen, screen.contains("PdfReaderPageFragment") && screen.contains("\"1 / 3\""));
    }

    /** A page the server refuses is not kept as if it were the page. */
    @Test
    public void refusedPageIsNotCached() {
        String url = backend.apiUrl() + "locked/p202_1.pdf";
        // Paths under locked/ are refused, so downloadPdfFile must throw IOException and must not
        // leave the URL in FsCache.
        assertThrows(IOException.class, () -> DownloadManager.downloadPdfFile(url));
        assertFalse(FsCache.INSTANCE.inCache(RuntimeEnvironment.getApplication(), url));
    }

    @Test
    public void cancelledDownloadLeavesNothingBehind() {
        carla();
        DownloadManager.enqueueFullIssueDownload(101, true, "Tech Monthly 1");
        // Cancelled right after enqueueing and before any settling, so the issue is neither saved
        // nor left in the queue.
        DownloadManager.cancelIssue(101);
        phone.settle();
        assertFalse(DownloadManager.isIssueSaved(101, false));
        assertFalse(DownloadManager.isIssueEnqueued(101));
    }

    @Test
    public void articleFromTheHomeListOpensInArticleMode() {
        // An article tapped in a guest's home list opens straight in article mode.
        String screen = guest("tap:article_description_text_view", TUTORIAL);
        assertTrue(screen, screen.contains("ReaderArticleFragment") && screen.contains("\"Marathon day Ten thousand runners"));
    }
}
