/*
 * Tests an issue's screen, signing in as carla or as a guest, and checks the printed text after
 * each step. Steps such as rate:, type: and doubletap: are passed to the phone, along with taps
 * and swipes. Some tests also read the sent intents, the fragment in R.id.fragments_layout or a
 * checkbox directly.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import host.AppTest;
import ru.fensazo.android.fragment.IssuesFragment;

/** An issue's screen: previews, details, favourites, rating, comments, sharing. */
public class IssueDetailsTest extends AppTest {

    @Test
    public void detailsRefreshAndCategory() throws Exception {
        String s = carla("tap:issue_cover_view");
        for (String t : new String[]{"World Weekly", "11 | Mar 2024", "News", "Read free", "Free travel issue: rivers, cities and coffee.",
                "Other issues", "10 | Mar 2024", "Recommended"}) {
            assertTrue(t, s.contains('"' + t + '"'));
        }
        // The backend is down only during the pull to refresh, and it is brought back up so the
        // later steps load normally.
        backend.down();
        assertTrue(steps("swipe:swipe_refresh:down").contains("No internet connection"));
        backend.up();
        phone.step("back");
        phone.step("tap:category_name");
        IssuesFragment issues = (IssuesFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
        assertEquals("1", issues.selectedCategoryId);
    }

    @Test
    public void previewsFullScreenZoom() {
        String s = guest("tap:issue_cover_view", "tap:pager");
        assertTrue(s.contains("PreviewsFragment") && s.contains("[page 1 of 2]") && s.contains("[zoom 1.0]"));
        // A double tap takes the preview zoom from 1.0 to 2.0.
        assertTrue(steps("doubletap:pager").contains("[zoom 2.0]"));
        assertTrue(steps("swipe:pager:left").contains("[page 2 of 2]"));
    }

    @Test
    public void favouriteAndUnfavouriteIssue() {
        assertTrue(carla("tap:issue_cover_view", "tap:favourite").contains("(icon fav_white)"));
        assertTrue(steps("back").contains("favourite_check_box AppCompatCheckBox [on]"));
        phone.step("tap:issue_cover_view");
        phone.step("tap:favourite");
        // The second favourite tap clears the mark, so the list no longer shows any checkbox on.
        assertFalse(steps("back").contains("[on]"));
    }

    @Test
    public void favouriteAndUnfavouriteArticle() {
        carla("tap:article_check_box", "tap:home", "tap:articles_item");
        // Casting to Checkable reads the checkbox state directly instead of from the printed
        // screen.
        assertTrue(((android.widget.Checkable) phone.find("article_check_box", 1)).isChecked());
        phone.step("tap:article_check_box");
        phone.step("tap:home");
        assertTrue(steps("tap:main_screen_item").contains("article_check_box AppCompatCheckBox [off]"));
    }

    @Test
    public void rateIssue() {
        carla("tap:issue_cover_view", "rate:issue_rating=4", "back");
        assertTrue(steps("tap:issue_cover_view").contains("issue_rating MaterialRatingBar [4.0]"));
    }

    @Test
    public void emptyCommentIsNotSentThenACommentIs() {
        // The send is tapped with the box still empty, and the Comments screen must stay in place.
        String c = carla("tap:issue_cover_view", "tap:commentButton", "tap:button_chatbox_send");
        assertTrue(c, c.contains("\"Comments\""));
        phone.step("type:edittext_chatbox=Great issue");
        String s = steps("tap:button_chatbox_send");
        assertTrue(s.contains("\"Great issue\"") && s.contains("\"***************.com\""));
        // The count on the issue screen must go up to one after the comment is sent.
        assertTrue(steps("back").contains("comments_text_view CustomTextView \"1 comments\""));
    }

    @Test
    public void shareIssue() {
        guest("tap:issue_cover_view", "tap:share");
        // The share intent is the last intent the phone sent out.
        Intent send = phone.sentOut.get(phone.sentOut.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the issue title, its description line, and then the backend URL
        // followed by share/issue/302.
        assertEquals("Morning Post 101\nMarathon day in the city.\n" + backend.apiUrl() + "share/issue/302",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guestAskedToLogInToFavourRateOrComment() {
        // A guest gets the same prompt for favouring, rating and commenting, and back dismisses it
        // between attempts.
        String prompt = "Log in to use this feature. Log in now?";
        assertTrue(guest("tap:issue_cover_view", "tap:favourite").contains(prompt));
        phone.step("back");
        assertTrue(steps("rate:issue_rating=3").contains(prompt));
        phone.step("back");
        assertTrue(steps("tap:commentButton").contains(prompt));
        assertTrue(steps("tap:\"Yes\"").contains("LoginActivity"));
    }
}
