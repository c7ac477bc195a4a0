/*
 * Checks the four tabs of the My shelf screen by driving the app through phone steps. issue()
 * opens an issue page from the running MainActivity and runs steps there to read, favourite,
 * bookmark or download the issue. shelf() then goes through the drawer's home and my_shelf_item to
 * the named tab and returns the screen dump that the assertions search. shown() looks at the live
 * view tree by id name instead of the dump text. Each test starts with carla() and builds its own
 * shelf content before it opens the tab.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.AppTest;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;

/** The shelf's history, favourites, bookmarks and downloads. */
public class MyShelfTest extends AppTest {

    /** Opens the issue's page, as a promo, search hit or push does, then does the steps there. */
    private void issue(int id, String... steps) {
        ((MainActivity) phone.top()).showIssue(id);
        // Lets the issue page come up before the steps run, so the first step does not act on a
        // screen that is still loading.
        phone.settle();
        for (String step : steps) {
            phone.step(step);
        }
    }

    private String shelf(String tab) {
        phone.step("tap:home");
        phone.step("tap:my_shelf_item");
        phone.step("tap:\"" + tab + "\"");
        return screen();
    }

    private boolean shown(String id) {
        // Matches the resource id names of the views now on screen, so an id with no view, such as
        // page_layout on an empty tab, gives false.
        return phone.views().stream().anyMatch(v -> id.equals(phone.idName(v)));
    }

    @Test
    public void emptyShelfShowsEachTabsMessage() {
        carla();
        for (String tab : new String[]{"History", "Favourites", "Bookmarks", "Downloads"}) {
            assertTrue(shelf(tab).contains("my_shelf_message"));
            // The tab name is the failure message, so a failing run shows which tab still listed
            // issues.
            assertFalse(tab, shown("page_layout"));
        }
    }

    @Test
    public void historyListsTheIssuesRead() {
        carla();
        issue(302, "tap:button_read", "tap:\"Table of contents\"", "back", "back");
        issue(101, "tap:button_read", "tap:\"Read online\"", "back", "back");
        String s = shelf("History");
        assertTrue(s, s.contains("\"Morning Post\"") && s.contains("\"Tech Monthly\""));
    }

    @Test
    public void favouritesListAndUnfavourite() {
        carla();
        issue(302, "tap:favourite", "back");
        issue(202, "tap:favourite", "back");
        String s = shelf("Favourites");
        assertTrue(s, s.contains("\"Morning Post\"") && s.contains("\"World Weekly\""));
        // Unticking the first item's favourite box removes that issue from the list.
        phone.step("tap:favourite_check_box");
        // Splitting the dump on issue_cover_view gives one more piece than there are covers, hence
        // the minus one: two covers give three pieces, and one cover gives two.
        assertEquals(1, screen().split("issue_cover_view").length - 1);
    }

    @Test
    public void bookmarkOpensTheReaderAtItsPageAndDeletes() {
        carla();
        issue(302, "tap:button_read", "tap:\"Table of contents\"", "tap:bookmark", "swipe:pager:left",
                "swipe:pager:left", "tap:bookmark", "back", "back");
        assertTrue(shelf("Bookmarks").contains("\"Morning Post\""));
        // Taps the second bookmark image. The bookmark set after the two swipes is on the last
        // page, so the reader must open at page 3 of 3.
        phone.step("tap:bookmark_image_view:2");
        assertTrue(screen().contains("PDFViewPager [page 3 of 3]"));
        phone.step("back");
        phone.step("tap:delete_bookmarks_text_view");
        phone.step("tap:\"Delete\"");
        assertFalse(shown("page_layout"));
    }

    /** Read offline from the downloads: ReadingTest. */
    @Test
    public void downloadsOpenSwitchModeAndDelete() {
        carla();
        issue(302, "tap:download", "tap:\"Yes\"", "back");
        issue(202, "tap:download", "tap:\"Yes\"", "back");
        String s = shelf("Downloads");
        assertTrue(s, s.contains("\"Morning Post\"") && s.contains("\"World Weekly\""));
        phone.step("tap:grid_mode");
        // After the tap, the stored issuesGridMode preference must read false.
        assertFalse(SharedPreferencesAPI.getBoolean("issuesGridMode"));
        phone.step("tap:issue_cover_view");
        assertTrue(phone.top() instanceof ReaderActivity);
        phone.step("back");
        phone.step("tap:delete_button");
        phone.step("tap:\"Delete\"");
        s = screen();
        // Delete removes only the first listed download, Morning Post, and World Weekly stays on
        // the tab.
        assertTrue(s, !s.contains("\"Morning Post\"") && s.contains("\"World Weekly\""));
    }
}
