package host;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import ru.fensazo.android.util.settings.ApiSettings;

/**
 * Base of the app's tests: a fresh backend replacement and phone for each test, and the app's
 * static state dropped after it, as a new process would start with none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The welcome pages, passed to the login page. */
    protected static final String[] WELCOME = {"swipe:pager:left", "swipe:pager:left", "swipe:pager:left",
            "swipe:pager:left", "tap:next_button"};

    /** Carla (basic model, categories picked before) signs in on the login page and goes straight home. */
    protected static final String[] CARLA = {"type:email_edit_text=carla@example.com",
            "type:password_edit_text=carla-pass-3", "tap:sign_in_button"};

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
        phone.closeAll();
        backend.stop();
        Phone.resetStatics();
    }

    /** What the phone prints of its screen now (and what it printed since the last call). */
    protected String screen() {
        phone.print();
        String text = printed.toString();
        printed.reset();
        return text;
    }

    /** Does the steps, then gives the screen. */
    protected String steps(String... steps) {
        for (String step : steps) {
            phone.step(step);
        }
        return screen();
    }

    /** Launches the app, passes the welcome pages, then does the steps. */
    protected String welcome(String... steps) {
        run(WELCOME);
        return steps(steps);
    }

    /** Past the welcome pages, carla signs in, then the steps. */
    protected String carla(String... steps) {
        welcome(CARLA);
        return steps(steps);
    }

    /** Past the welcome pages as a guest, then the steps. */
    protected String guest(String... steps) {
        welcome("tap:login_header");
        return steps(steps);
    }

    /** Launches the app, then does the steps, as the start command does. */
    protected String run(String... steps) {
        phone.launch();
        return steps(steps);
    }
}
