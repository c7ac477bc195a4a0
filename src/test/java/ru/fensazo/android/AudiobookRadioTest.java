/*
 * Tests the audiobook and radio players through the printed screen, the player fields and the
 * fragment shown in R.id.fragments_layout. The player tests reach a free issue through open(),
 * which signs in as a guest and taps the first issue cover. The position test instead saves and
 * reloads PlayListItemLastPosition directly.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import host.AppTest;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.mediaplayer.AudioBookFragment;
import ru.fensazo.android.mediaplayer.PlayListItemLastPosition;

/** Listening to an audiobook and playing a radio stream, as a guest on free issues. */
public class AudiobookRadioTest extends AppTest {

    /**
     * Runs the guest path to the issue under the given drawer item, then the extra steps, and
     * returns the screen those steps leave.
     */
    private String open(String drawerItem, String... steps) {
        guest("tap:home", drawerItem, "tap:issue_cover_view");
        return steps(steps);
    }

    /**
     * The caller casts the result to the type it expects, such as AudioBookFragment or
     * IssueFragment.
     */
    private Object fragment() {
        return ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
    }

    @Test
    public void audiobookPlaysChaptersResumesAndHasItsSession() {
        String screen = open("tap:audiobooks_item", "tap:button_read");
        assertTrue(screen, screen.contains("jw_title TextView \"Chapter one - Capitulo 1\"")
                && screen.contains("a501_1.wav playing at 3.") && screen.contains("menu bookmark"));
        phone.step("back");
        // Reloading from the cache makes find return the position saved when the player was left
        // with back.
        PlayListItemLastPosition.initFromCache();
        long kept = PlayListItemLastPosition.find(501, 5011, 0).lastPosition;
        phone.step("tap:button_read");
        // Resumed where it was left: a fresh start plays no more than one settle (3-4 s) from 0.
        AudioBookFragment fragment = (AudioBookFragment) fragment();
        // For example, a kept position of 4000 ms requires the player to be past 5500 ms, which a
        // start from 0 would not reach.
        assertTrue(fragment.playerView.getPosition() > kept + 1500);
        // The session manager must drive the same player view the fragment shows.
        assertSame(fragment.playerView, fragment.playbackService.sessionManager.playerView);
        phone.step("tap:jw_next");
        assertTrue(screen().contains("a501_2.wav playing"));
        // The fragment hears of fullscreen and hides the action bar.
        phone.step("tap:jw_fullscreen");
        assertFalse(screen().contains("menu bookmark"));
    }

    /** Issue 1, article 23 and issue 12, article 3 keep their own positions. */
    @Test
    public void positionsOfItemsWithTheSameDigitsStayApart() {
        // Both keys read as the digits 123 when joined, so these two saves check that the two
        // items do not share one entry.
        PlayListItemLastPosition.save(new PlayListItemLastPosition(1, 23, 0, 1000));
        PlayListItemLastPosition.save(new PlayListItemLastPosition(12, 3, 0, 2000));
        PlayListItemLastPosition.initFromCache();
        assertEquals(1000, PlayListItemLastPosition.find(1, 23, 0).lastPosition);
        assertEquals(2000, PlayListItemLastPosition.find(12, 3, 0).lastPosition);
    }

    @Test
    public void radioPlaysAndPauses() {
        assertTrue(open("tap:radios_item", "tap:button_read").contains("radio.wav playing"));
        phone.step("tap:button_read");
        assertTrue(screen().contains("radio.wav paused"));
    }

    @Test
    public void streamThatFailsShowsToast() {
        open("tap:radios_item");
        ((IssueFragment) fragment()).issue.streamUrl += ".gone";
        phone.step("tap:button_read");
        screen();
        assertTrue(phone.toasts.contains("This station has no stream"));
    }
}
