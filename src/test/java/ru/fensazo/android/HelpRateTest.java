package ru.fensazo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.AppTest;
import ru.fensazo.android.activity.MainActivity;

/** Help tutorial, FAQ and legal pages; the rate-the-app prompt. */
public class HelpRateTest extends AppTest {

    @Test
    public void helpTutorialFaqAndLegalPages() {
        assertTrue(guest("tap:home", "tap:help_item", "swipe:pager:left", "swipe:pager:left", "swipe:pager:left",
                "swipe:pager:left").contains("pager ViewPager [page 5 of 5]"));
        phone.step("tap:next_button");
        phone.step("tap:home");
        phone.step("tap:faq_item");
        phone.step("tap:open_in_browser");
        assertTrue(screen().contains("title CustomTextView \"FAQ\""));
        assertTrue(phone.sentOut.get(0).getDataString().startsWith("https://help.example/faq_mobile.php"));
        // The two legal items are hidden in the drawer; each page gets its own title.
        ((MainActivity) phone.top()).onNavigationItemClick(R.id.terminos_condiciones);
        phone.settle();
        assertTrue(screen().contains("title CustomTextView \"Terms and conditions\""));
        ((MainActivity) phone.top()).onNavigationItemClick(R.id.cancel_sus);
        phone.settle();
        assertTrue(screen().contains("title CustomTextView \"Cancel subscription\""));
    }

    /** The prompt waits a day and 5 starts of the main screen. */
    @Test
    public void ratePromptAfterADayAndFiveStarts() {
        assertFalse(carla("days:2", "restart", "restart", "restart").contains("Rate this app"));
        phone.step("restart");
        assertTrue(screen().contains("Rate this app"));
        phone.step("tap:\"Rate It Now\"");
        assertTrue(phone.sentOut.get(0).getDataString().contains("id=ru.fensazo.android"));
    }
}
