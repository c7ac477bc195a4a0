/*
 * Checks the profile screen that the drawer's options item opens. It covers the status label and
 * the interest count, the push switch, the Wi-Fi-only download setting, and category editing on
 * phone and tablet layouts. profile() signs in with carla() and those two taps, runs the given
 * steps and returns the screen dump. Some tests set backend state first, or call DownloadManager
 * directly to create the download the screen should act on.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import host.AppTest;
import ru.fensazo.android.api.download.DownloadManager;

/** Profile and subscription status, push and Wi-Fi settings, interest categories. */
public class ProfileTest extends AppTest {

    private String profile(String... steps) {
        carla("tap:home", "tap:options_item");
        return steps(steps);
    }

    @Test
    public void profileShowsStatusAndCategoryCount() {
        // Set before profile() runs, so the first load of the screen already shows the premium
        // label.
        backend.setStatus("55carla@example.com", 6);
        String s = profile();
        assertTrue(s, s.contains("\"Premium subscription\"") && s.contains("profile_interesting_count CustomTextView \"2\""));
    }

    /** Each change is saved on the backend, the second one too. */
    @Test
    public void pushSettingIsKeptOnTheBackend() {
        // Switches push off, taps profile_cancel, then goes to help and back, so the switch is
        // read only after the profile screen is rebuilt.
        String s = profile("tap:profile_push_notifications", "tap:profile_cancel", "tap:help_item", "back");
        assertTrue(s, s.contains("push_notifications_switch SwitchCompat [off]"));
        // The switch is turned on again and the profile is reopened from the drawer, which shows
        // that the second change is kept as well.
        phone.step("tap:profile_push_notifications");
        phone.step("back");
        phone.step("tap:home");
        phone.step("tap:options_item");
        assertTrue(screen().contains("push_notifications_switch SwitchCompat [on]"));
    }

    /** A download that waits for Wi-Fi goes on by itself when Wi-Fi comes. */
    @Test
    public void wifiOnlyHoldsDownloadsOffWifi() {
        profile("tap:profile_only_wifi", "back");
        DownloadManager.enqueueFullIssueDownload(302, false, "Morning Post");
        phone.settle();
        // Only settled once so far, and the device is not on Wi-Fi yet, so the issue must not be
        // saved.
        assertFalse(DownloadManager.isIssueSaved(302, true));
        phone.step("net:wifi");
        // A loaded machine may leave the downloads quiet for a moment before they are done.
        for (int i = 0; i < 5 && !DownloadManager.isIssueSaved(302, true); i++) {
            phone.settle();
        }
        assertTrue(DownloadManager.isIssueSaved(302, true));
    }

    @Test
    public void phoneEditsCategoriesInAFragment() {
        String s = profile("tap:categories_layout", "tap:\"Classics\"", "tap:tick_button");
        // On a phone the picker replaces ProfileFragment and then returns to it. Adding Classics
        // raises the count from 2 to 3.
        assertTrue(s, s.contains("fragments: ProfileFragment\n") && s.contains("profile_interesting_count CustomTextView \"3\""));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletEditsCategoriesInADialog() {
        String s = profile("tap:categories_layout");
        assertTrue(s, s.contains("ProfileCategoriesDialogFragment"));
        phone.step("tap:\"Classics\"");
        // button1 is Android's id for a dialog's positive button, so this tap confirms the picked
        // category.
        phone.step("tap:button1");
        s = screen();
        assertTrue(s, s.contains("profile_interesting_count CustomTextView \"3\""));
    }
}
