/*
 * Tests browsing as a guest or as carla through step strings, then checks the printed screen. Some
 * tests read views through phone.find(id, index) or read fragments inside R.id.fragments_layout.
 * Some tests add magazines to the backend first, so the catalogue has enough issues to page
 * through.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import java.util.Arrays;

import host.AppTest;
import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.fragment.ArticlesListFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.SwipeRefreshIssuesList;

/** Home screen, banners, catalogue, grid and ribbon, quick actions, articles by category. */
public class BrowseTest extends AppTest {

    @Test
    public void homeShowsSectionsAndTitlesOpenTheirLists() {
        String s = guest();
        for (String t : new String[]{"Robots and satellites.", "Marathon day", "Recommended", "Free", "Most read", "Newest", "Editor's choice"}) {
            assertTrue(t, s.contains('"' + t + '"'));
        }
        // The find index counts from 1, so this is the first articles_layout.
        ArticlesPagerLayout articles = (ArticlesPagerLayout) phone.find("articles_layout", 1);
        int at = articles.pager.getCurrentItem();
        // A single run() call must move the pager forward by exactly one page.
        articles.run();
        assertEquals(at + 1, articles.pager.getCurrentItem());
        phone.step("tap:\"Most read\"");
        assertEquals("MOST READ", currentCategory());
    }

    /**
     * The pager's current item counts from 0 and find's index counts from 1. So if current item 2
     * is showing, this reads the third category_text_view.
     */
    private String currentCategory() {
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) phone.find("issues_lists", 1);
        return ((android.widget.TextView) phone.find("category_text_view", pager.getCurrentItem() + 1)).getText().toString();
    }

    @Test
    public void bannersOpenIssueCategoryAndPage() {
        assertTrue(guest("tap:promo_image_view:2").contains("magazine_name CustomTextView \"World Weekly\""));
        // Each pass goes back, swipes the banner pager one page left and taps the second banner
        // again, reaching a banner of a different kind.
        steps("back", "swipe:pager:2:left", "tap:promo_image_view:2");
        assertEquals("Technology", currentCategory());
        steps("back", "swipe:pager:2:left", "tap:promo_image_view:2");
        assertTrue(screen().contains("BrowserFragment"));

        ApiPromoObject promo = new ApiPromoObject();
        // An issue date of 2024-03-01 must give a label ending in the two-digit year " 24".
        promo.issueDate = "2024-03-01";
        assertTrue(promo.getLongNumAndDate().endsWith(" 24"));
        ApiPromoResponse promos = new ApiPromoResponse();
        promos.items = new java.util.ArrayList<>(Arrays.asList(promo, new ApiPromoObject()));
        // With two items, getHalf(false) starts with the first item and getHalf(true) starts with
        // the second.
        assertEquals(promo, promos.getHalf(false).get(0));
        assertEquals(promos.items.get(1), promos.getHalf(true).get(0));
    }

    @Test
    public void catalogueByTypeAndCategoryShowsEmptyCategory() {
        String s = guest("tap:home", "tap:books_item");
        assertTrue(s.contains("\"Books\"") && s.contains("\"Fiction\"") && s.contains("No issues here yet"));
        phone.step("tap:\"ALL\"");
        assertTrue(screen().contains("\"Short Tales\""));
    }

    @Test
    public void categoryPagesByEightAndGridCardsUnderBannerSelectTheirIssue() {
        // Only the first magazine's id is kept, and nine magazines are added with the same other
        // arguments.
        int first = backend.addMagazine("Gadgets", 1, "2");
        for (int i = 0; i < 8; i++) {
            backend.addMagazine("Gadgets " + i, 1, "2");
        }
        guest("tap:home", "tap:journals_item", "tap:\"Technology\"");
        IssuesFragment issues = (IssuesFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragments_layout);
        // The test expects the second cover to be the first magazine added, and a long press
        // selects it.
        phone.find("issue_cover_view", 2).performLongClick();
        assertEquals(first, issues.selectedIssue.id);
        // The broadcast for that id must place a download progress view in the same parent as its
        // cover.
        issues.sendDownloadStatusBroadcast(first);
        phone.settle();
        assertSame(phone.find("issue_cover_view", 2).getParent(), phone.find("issue_download_progress", 1).getParent());
        // The test expects 10 items only after the swipe up on the third cover, which loads the
        // next page.
        phone.step("swipe:issue_cover_view:3:up");
        assertEquals(10, ((SwipeRefreshIssuesList) phone.find("selected_issues_list", 1)).itemsCount());
    }

    @Test
    public void ribbonViewIsKeptAndOpensTheTappedIssue() {
        backend.addMagazine("Gadget Weekly", 1, "2");
        // Switching to grid mode and then leaving and coming back checks that the chosen view is
        // kept.
        guest("tap:home", "tap:journals_item", "tap:\"Technology\"", "tap:grid_mode", "tap:home", "tap:journals_item");
        assertTrue(screen().contains("Swipe down for actions"));
        phone.step("tap:issue_cover_view:2");
        assertTrue(screen().contains("magazine_name CustomTextView \"Gadget Weekly\""));
    }

    @Test
    public void swipeDownGivesQuickActions() {
        // A swipe down on a cover opens its quick actions, where favourite_button sets the
        // favourite checkbox.
        carla("tap:home", "tap:journals_item", "tap:grid_mode", "swipe:issue_cover_view:down", "tap:favourite_button");
        assertTrue(screen().contains("favourite_check_box AppCompatCheckBox [on]"));
        // button1 is the dialog's positive button, so it confirms the download before the actions
        // are opened again.
        steps("swipe:issue_cover_view:down", "tap:download_button", "tap:button1", "swipe:issue_cover_view:down");
        assertTrue(screen().contains("\"Remove download\""));
    }

    /** The articles' tabs are all categories, also after a catalogue page that shows only its own. */
    @Test
    public void articlesByCategoryPageByTwelve() {
        String s = guest("tap:home", "tap:podcasts_item", "tap:home", "tap:articles_item", "tap:\"ALL\"");
        assertTrue(s.contains("ArticlesFragment") && s.contains("\"FREE\"") && s.contains("\"Technology\""));
        // The list fragments are children of the first fragment, and categoryId -4 picks the ALL
        // tab's list.
        ArticlesListFragment all = (ArticlesListFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager()
                .getFragments().get(0).getChildFragmentManager().getFragments().stream()
                .filter(f -> ((ArticlesListFragment) f).categoryId == -4).findFirst().get();
        // Scrolling to position 11 reaches the twelfth article, the last one of the first page. A
        // total above 12 together with a matching list size shows that a second page loaded.
        all.recyclerView.scrollToPosition(11);
        phone.settle();
        assertTrue(all.totalCount > 12);
        assertEquals(all.totalCount, all.articles.size());
        phone.step("tap:\"Talks\"");
        assertTrue(screen().contains("No articles here yet"));
    }
}
