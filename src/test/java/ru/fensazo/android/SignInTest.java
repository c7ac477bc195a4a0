/*
 * Walks the login flow from a fresh start, through the six welcome pages and the login page, and
 * checks each screen dump with has(). has() names the missing part and prints the whole dump on
 * failure. signIn() builds the three steps for e-mail, password and the sign-in tap, and the
 * sign-in, error, guest and log-out tests reuse them. Other tests restart the app, or cut the
 * network or the backend, to check where the app routes on start.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import host.AppTest;
import ru.fensazo.android.api.object.CategoryObject;

/** Routing at start, welcome, sign-in, password, guest, web pages, categories, log out. */
public class SignInTest extends AppTest {

    private static String[] signIn(String user, String password) {
        return new String[]{"type:email_edit_text=" + user, "type:password_edit_text=" + password, "tap:sign_in_button"};
    }

    private static void has(String screen, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    @Test
    public void welcomePagesLeadToTheLoginPage() {
        // A start with no steps is the first start and shows welcome page 1 of 6; the WELCOME
        // steps reach the login fragment on page 6.
        has(run(), "LoginActivity  fragments: WelcomeFragment PageFragment", "[page 1 of 6]");
        has(steps(WELCOME), "fragments: WelcomeFragment LoginFragment", "[page 6 of 6]", "sign_in_button");
    }

    /** The first login's flag no longer sends each later start to the picker; the categories stay stored. */
    @Test
    public void firstSignInPicksCategoriesOnce() {
        has(welcome(signIn("ana@example.com", "ana-pass-1")), "fragments: CategoriesFragment", "\"Classics\"");
        has(steps("tap:\"Classics\"", "tap:tick_button"), "== MainActivity  fragments: MainFragment");
        // After a restart the same user goes straight to the main screen, not back to the picker.
        has(steps("restart"), "== MainActivity  fragments: MainFragment");
        assertEquals(9, CategoryObject.count());
    }

    @Test
    public void signInPutsThePrefixInFront() {
        welcome(signIn("carla@example.com", "carla-pass-3"));
        // Signed in with a plain e-mail, the drawer shows the name with 55 in front and offers Log
        // out.
        has(steps("tap:home"), "== MainActivity  fragments: MainFragment", "\"55carla@example.com\"",
                "logout_image CustomClickableTextView \"Log out\"");
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        // Errors in order: an empty e-mail, an empty password, a wrong password that stays on
        // LoginActivity, and an unknown user who is offered registration.
        has(welcome("tap:sign_in_button"), "\"Enter a valid e-mail or phone number\"");
        has(steps(signIn("ana@example.com", "")), "\"Enter your password\"");
        has(steps(signIn("ana@example.com", "wrong")), "\"Wrong user name or password\"", "== LoginActivity");
        has(steps(signIn("nobody@example.com", "x")), "\"You need to register first. Register now?\"");
    }

    @Test
    public void forgottenPasswordIsSent() {
        has(welcome("tap:forgot_pass_text"), "\"Enter a valid e-mail or phone number\"");
        has(steps("type:email_edit_text=ana@example.com", "tap:forgot_pass_text"),
                "\"We have sent your password to your e-mail.\"");
        // tap:ok dismisses the "sent" notice; an unknown address then gives the "not correct"
        // message.
        has(steps("tap:ok", "type:email_edit_text=nobody@example.com", "tap:forgot_pass_text"),
                "\"The data you entered is not correct\"");
    }

    /** The guest route at start, and login from the drawer's login item and from a login prompt. */
    @Test
    public void guestComesBackAsGuestAndSignsIn() {
        // Guest entry followed by a restart lands on MainActivity, where the drawer offers Log in
        // instead of Log out.
        has(welcome("tap:login_header", "restart", "tap:home"), "== MainActivity", "logout_image CustomClickableTextView \"Log in\"");
        has(steps("tap:logout_image"), "== LoginActivity");
        // Favouriting as a guest asks the user to log in; Yes leads to the login page, where
        // signIn finishes the login.
        steps("back", "tap:favourite_check_box", "tap:\"Yes\"");
        steps(signIn("carla@example.com", "carla-pass-3"));
        has(steps("tap:home"), "== MainActivity", "\"Log out\"");
    }

    @Test
    public void loginLinksOpenTheirPages() {
        // Pairs of a link's view id and the page it must load; the loop reads them two at a time,
        // starting with registrate_button and registro.php.
        String[] pages = {"registrate_button", "registro.php", "help_button", "loginhelp_mobile.php",
                "terms_text_view", "terminos_mobile.php"};
        welcome();
        for (int i = 0; i < pages.length; i += 2) {
            phone.step("tap:" + pages[i]);
            // Each link loads its page in the embedded WebView under the portal's address.
            assertTrue(((WebView) phone.find("webViewEmbedded", 1)).getUrl().startsWith("https://portal.example/" + pages[i + 1]));
            phone.step("back");
        }
    }

    /** Offline start: a new install gets the no-connection notice, then login (a signed-in user: ReadingTest). */
    @Test
    public void offlineStartWithoutTokenGoesToLogin() {
        // With the network off, a restart of a new install stops at PreloadActivity's notice; its
        // button1 leads on to login.
        has(run("net:off", "restart"), "== PreloadActivity", "\"No internet connection\"");
        has(steps("tap:button1"), "== LoginActivity");
    }

    /** With the backend unreachable, a guest's entry is told so on the login page. */
    @Test
    public void guestEntryWithTheBackendDownIsTold() {
        welcome();
        backend.down();
        // The failure shows as a toast while the app stays on LoginActivity.
        has(steps("tap:login_header"), "== LoginActivity", "toast \"Something went wrong, please try again\"");
    }

    /** push.unregister-device goes out with the token it names. */
    @Test
    public void logOutUnregistersAndShowsLogin() {
        welcome(signIn("carla@example.com", "carla-pass-3"));
        // After log out is confirmed, the login activity shows a single page, and the first
        // message under the unregister_push log tag must be success.
        has(steps("tap:home", "tap:logout_image", "tap:\"Yes\""), "== LoginActivity", "[page 1 of 1]");
        assertEquals("success", ShadowLog.getLogsForTag("unregister_push").get(0).msg);
    }
}
