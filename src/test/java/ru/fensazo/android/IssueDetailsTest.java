package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Stream;

import host.AppTest;
import ru.fensazo.android.fragment.IssuesFragment;

/** Jobs 24-30 on an issue's screen: previews, details, favourites, rating, comments, sharing. */
public class IssueDetailsTest extends AppTest {

    /** Past the welcome pages, signed in as carla (who goes straight home) or as a guest. */
    static String[] as(boolean carla, String... steps) {
        String[] in = !carla ? new String[]{"tap:login_header"} : new String[]{"type:email_edit_text=carla@example.com",
                "type:password_edit_text=carla-pass-3", "tap:sign_in_button"};
        return Stream.of(new String[]{"swipe:pager:left", "swipe:pager:left", "swipe:pager:left", "swipe:pager:left",
                "tap:next_button"}, in, steps).flatMap(Arrays::stream).toArray(String[]::new);
    }

    private String step(String step) {
        phone.step(step);
        return screen();
    }

    @Test
    public void detailsRefreshAndCategory() throws Exception {
        String s = run(as(true, "tap:issue_cover_view"));
        for (String t : new String[]{"World Weekly", "11 | Mar 2024", "News", "Read free", "Free travel issue: rivers, cities and coffee.",
                "Other issues", "10 | Mar 2024", "Recommended"}) {
            assertTrue(t, s.contains('"' + t + '"'));
        }
        backend.down();
        assertTrue(step("swipe:swipe_refresh:down").contains("No internet connection"));
        backend.up();
        phone.step("back");
        phone.step("tap:category_name");
        IssuesFragment issues = (IssuesFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
        assertEquals("1", issues.selectedCategoryId);
    }

    @Test
    public void previewsFullScreenZoom() {
        String s = run(as(false, "tap:issue_cover_view", "tap:pager"));
        assertTrue(s.contains("PreviewsFragment") && s.contains("[page 1 of 2]") && s.contains("[zoom 1.0]"));
        assertTrue(step("doubletap:pager").contains("[zoom 2.0]"));
        assertTrue(step("swipe:pager:left").contains("[page 2 of 2]"));
    }

    @Test
    public void favouriteAndUnfavouriteIssue() {
        assertTrue(run(as(true, "tap:issue_cover_view", "tap:favourite")).contains("(icon fav_white)"));
        assertTrue(step("back").contains("favourite_check_box AppCompatCheckBox [on]"));
        phone.step("tap:issue_cover_view");
        phone.step("tap:favourite");
        assertFalse(step("back").contains("[on]"));
    }

    @Test
    public void favouriteAndUnfavouriteArticle() {
        run(as(true, "tap:article_check_box", "tap:home", "tap:articles_item"));
        assertTrue(((android.widget.Checkable) phone.find("article_check_box", 1)).isChecked());
        phone.step("tap:article_check_box");
        phone.step("tap:home");
        assertTrue(step("tap:main_screen_item").contains("article_check_box AppCompatCheckBox [off]"));
    }

    @Test
    public void rateIssue() {
        run(as(true, "tap:issue_cover_view", "rate:issue_rating=4", "back"));
        assertTrue(step("tap:issue_cover_view").contains("issue_rating MaterialRatingBar [4.0]"));
    }

    @Test
    public void emptyCommentIsNotSentThenACommentIs() {
        assertTrue(run(as(true, "tap:issue_cover_view", "tap:commentButton", "tap:button_chatbox_send")).contains("\"Comments\""));
        phone.step("type:edittext_chatbox=Great issue");
        String s = step("tap:button_chatbox_send");
        assertTrue(s.contains("\"Great issue\"") && s.contains("\"****************.com\""));
        assertTrue(step("back").contains("comments_text_view CustomTextView \"1 comments\""));
    }

    @Test
    public void shareIssue() {
        run(as(false, "tap:issue_cover_view", "tap:share"));
        Intent send = phone.sentOut.get(phone.sentOut.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Morning Post 101\nMarathon day in the city.\n" + backend.apiUrl() + "share/issue/302",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guestAskedToLogInToFavourRateOrComment() {
        String prompt = "Log in to use this feature. Log in now?";
        assertTrue(run(as(false, "tap:issue_cover_view", "tap:favourite")).contains(prompt));
        phone.step("back");
        assertTrue(step("rate:issue_rating=3").contains(prompt));
        phone.step("back");
        assertTrue(step("tap:commentButton").contains(prompt));
        assertTrue(step("tap:\"Yes\"").contains("LoginActivity"));
    }
}
