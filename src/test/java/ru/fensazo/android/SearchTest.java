/*
 * Types into the search field to check the suggestion list, then submits with enter to check the
 * counts on the magazine and article tabs and the logged analytics event. It also checks that each
 * result opens its issue page or the reader. A query with no match must give zero counts and no
 * suggestions.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import host.AppTest;

/** Suggestions while typing, then results in the issues and articles tabs, each opening its item. */
public class SearchTest extends AppTest {

    @Test
    public void suggestionsThenResultsOpenTheirItems() {
        assertTrue(guest("tap:search", "type:search_edit_text=river").contains("test_text_view CustomTextView \"Rivers and cities\""));
        phone.step("enter:search_edit_text");
        String s = screen();
        assertTrue(s.contains("\"Magazines (1)\"") && s.contains("\"Articles (1)\"") && s.contains("issue_heading"));
        // Showing the results logs a screen event under the Analytics tag, which Robolectric's
        // ShadowLog keeps for this check.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("screen SearchResultScreen Magazines")));
        phone.step("tap:issue_heading");
        // The magazine hit opens its issue page, recognised here by the issue's description.
        assertTrue(screen().contains("\"Free travel issue: rivers, cities and coffee.\""));
        phone.step("back");
        phone.step("tap:articles_tab");
        phone.step("tap:article_heading");
        assertTrue(screen().contains("ReaderActivity"));
    }

    @Test
    public void emptySearch() {
        String s = guest("tap:search", "type:search_edit_text=qqq", "enter:search_edit_text");
        assertTrue(s.contains("\"Magazines (0)\"") && s.contains("\"Articles (0)\"") && s.contains("\"No articles found\""));
        // test_text_view is the id of a suggestion row, so no row may appear for qqq.
        assertFalse(s.contains("test_text_view"));
    }
}
