/*
 * Feeds pushes, notification taps and device tokens to the app through phone steps. It checks the
 * notifications listed in the screen dump, the activity each tap leads to, and the push requests
 * the backend records. Steps of the form notify:N and notify:N:Action act on a numbered
 * notification and on one of its actions. Two tests begin with run("token:tok-1") so that a device
 * token exists before any sign-in. The last test follows one download's notification through
 * cancel, retry and finish.
 */
package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import host.AppTest;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;

/** A push and its notification, the device's push registration, download notifications. */
public class PushTest extends AppTest {

    /** A guest's topic push is dropped: no topic list was ever saved. */
    @Test
    public void pushOpensItsIssueArticleOrUrl() {
        // The topic push, with only a title, comes first; only the issue push may reach the tray.
        String s = guest("push:from=/topics/news,title=Hi", "push:type=kzissue,id=102,title=New issue,body=Read it");
        assertTrue(s, s.contains("notification 1 \"New issue\" \"Read it\"") && !s.contains("\"Hi\""));
        // Tapping the notification opens the issue's page, which is recognised here by its
        // description text.
        s = steps("notify:1");
        assertTrue(s, s.contains("IssueFragment") && s.contains("\"Quantum computers come home.\""));
        steps("push:type=kzarticle,id=1011,issue_id=101,title=Chip race", "notify:1");
        assertTrue(phone.top() instanceof ReaderActivity);
        steps("back", "push:type=kzurl,url=https://portal.example/offer,title=Offer", "notify:1");
        // A url push hands its address to another app, so the first intent the app sent out must
        // carry it.
        assertEquals("https://portal.example/offer", phone.sentOut.get(0).getDataString());
        // An image that can't be fetched leaves the notification without it.
        backend.down();
        // image_src points at the backend that was just stopped, so fetching the image fails.
        s = steps("push:type=kzissue,id=102,title=Cover,image_src=" + backend.apiUrl() + "files/cover.png");
        assertTrue(s, s.contains("notification 1 \"Cover\""));
    }

    /** A user's topic pushes; with the app closed, a data push of a type the app doesn't know and a tray push. */
    @Test
    public void topicsUnknownTypeAndTrayPush() {
        run("token:tok-1");
        steps(WELCOME);
        steps(CARLA);
        // After sign-in the news topic push is shown and the push for the other topic is dropped.
        String s = steps("push:from=/topics/news,type=kzissue,id=101,title=News", "push:from=/topics/other,title=Other");
        assertTrue(s, s.contains("notification 1 \"News\"") && !s.contains("\"Other\""));
        // A type the app does not know still gets a notification, with the app name as its title
        // and the push text as its body.
        s = steps("back", "push:type=something,text=Plain news", "push:type=kzissue,id=102,title=New issue");
        assertTrue(s, s.contains("notification 1 \"Fensazo\" \"Plain news\"") && s.contains("notification 2 \"New issue\""));
        assertNotNull(phone.notifications().get(0).getNotification().getLargeIcon());
        s = steps("notify:2");
        assertTrue(s, s.contains("IssueFragment") && s.contains("\"Quantum computers come home.\""));
        s = steps("notify:1");
        // The plain notification opens MainActivity's main page, and no dialog shows with it.
        assertTrue(s, s.contains("== MainActivity  fragments: MainFragment") && !s.contains("alert_title"));
    }

    @Test
    public void deviceRegistersAsGuestAndSignedInAndUnregistersOnLogout() {
        run("token:tok-1");
        steps(WELCOME);
        // Enters as a guest first, then logs out from the drawer before the signed-in login below.
        steps("tap:login_header", "tap:home", "tap:logout_image");
        steps(CARLA);
        steps("tap:home", "tap:logout_image", "tap:button1");
        List<String> push = new ArrayList<>();
        // Keeps only the push requests and masks each session token, cutting everything from
        // &format on, so fixed strings can be compared. For example,
        // push.set?device_id=D&token=abc&format=x becomes push.set?device_id=D&token=T.
        for (String r : backend.requests()) {
            if (r.startsWith("push.")) {
                push.add(r.replaceAll("&token=[^&]+", "&token=T").replaceAll("&format.*", ""));
            }
        }
        String device = "push.register-device?device_token=tok-1&device_id=3f2a9c1d7e5b4a60";
        // The device must be registered once without a token (as a guest) and once with one, and
        // the last push request must unregister it.
        assertTrue(push.toString(), push.contains(device) && push.contains(device + "&token=T")
                && push.get(push.size() - 1).equals("push.unregister-device?device_id=3f2a9c1d7e5b4a60&token=T"));
    }

    @Test
    public void downloadNotificationsCancelRetryAndFinish() {
        run(WELCOME);
        steps(CARLA);
        // Puts the device on Wi-Fi before the download starts.
        steps("net:wifi");
        ((MainActivity) phone.top()).showIssue(302);
        phone.settle();
        // Holding the backend's answers keeps the download busy, so the started notification with
        // its Cancel action can be seen.
        backend.hold();
        String title = "Morning Post 101 | 16 Mar 2024";
        String s = steps("tap:download");
        assertTrue(s, s.contains("notification 1 \"Fensazo\" \"Download started: " + title + "\" [busy] [Cancel]"));
        steps("notify:1:Cancel");
        // Released only after Cancel, so the notification turns to cancelled with Retry rather
        // than finished.
        backend.release();
        phone.settle();
        s = screen();
        assertTrue(s, s.contains("notification 1 \"Fensazo\" \"Download cancelled: " + title + "\" [Retry]"));
        s = steps("notify:1:Retry");
        // Retry runs the download to the end, and notification 1 is reused for the result.
        assertTrue(s, s.contains("notification 1 \"Fensazo\" \"Download finished: " + title + "\""));
    }
}
