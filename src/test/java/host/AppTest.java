package host;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import ru.fensazo.android.util.settings.ApiSettings;

/**
 * Base of the app's tests: a fresh backend replacement and phone for each test, and the app's
 * static state dropped after it, as a new process would start with none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;
    protected Phone phone;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startPhone() throws Exception {
        backend = BackendServer.start();
        ApiSettings.API_URL = backend.apiUrl();
        ApiSettings.MSISDN_URL = backend.msisdnUrl();
        phone = new Phone(new PrintStream(printed, true, "UTF-8"));
    }

    @After
    public void stopPhone() throws Exception {
        backend.stop();
        resetStatics();
    }

    /** What the phone prints of its screen now (and what it printed since the last call). */
    protected String screen() {
        phone.print();
        String text = printed.toString();
        printed.reset();
        return text;
    }

    /** Launches the app, then does the steps, as the start command does. */
    protected String run(String... steps) {
        phone.launch();
        for (String step : steps) {
            phone.step(step);
        }
        return screen();
    }

    /** The static fields in which the app keeps the state of its process. */
    private static final String[] STATE = {"BaseFensazoApp#showSubscriptionDialog", "api.FensazoApi#api",
            "api.FensazoApi#client", "api.MsisdnApi#api", "api.MsisdnApi#client", "api.SharedPreferencesAPI#db",
            "api.SharedPreferencesAPI#dbInitState", "api.download.DownloadManager#database",
            "api.download.DownloadManager#databaseUserId", "api.object.FensazoTokenObject#fensazoToken",
            "api.object.FensazoProfileObject#instance", "api.object.CategoryObject#cacheCategories",
            "api.object.CategoriesResponse#instance", "api.object.InterestingCategoriesResponse#instance",
            "api.object.SubscriptionInfoResponse#instance", "api.object.GetPhoneResponse#instance",
            "activity.BaseActivity#currentActivity", "fragment.IssueFragment#alertDialog",
            "fragment.IssueFragment#radioManager", "fragment.MainFragment#alreadyshowExpireMessage",
            "fragment.ArticlesFragment#instance", "fragment.reader.ReaderController#lastStatisticSync",
            "mediaplayer.AudioBookController#lastStatisticTime", "mediaplayer.AudioBookFragment#instance",
            "mediaplayer.PlayListItemLastPosition#cacheItems", "util.NotificationUtils#context",
            "util.WifiDownloader#instance", "radio.player.RadioManager#instance", "util.AndroidUtils#lastCheck"};

    /** Sets the app's process state back to what a new process starts with. */
    private static void resetStatics() throws Exception {
        ru.fensazo.android.db.DatabaseManager.getInstance().release();
        for (String name : STATE) {
            String[] parts = name.split("#");
            Field field = Class.forName("ru.fensazo.android." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L
                    : type == int.class ? (Object) 0 : null);
        }
        ru.fensazo.android.api.download.DownloadManager.enqueuedIssues.clear();
        ru.fensazo.android.api.download.DownloadManager.pdfFutures.clear();
        ru.fensazo.android.util.WifiDownloader.pending.clear();
        ru.fensazo.android.fragment.MyShelfFragment.selectedTab = ru.fensazo.android.fragment.MyShelfFragment.HISTORY_TAB;
        ru.fensazo.android.api.object.FensazoProfileObject.skipAuth = true;
    }
}
