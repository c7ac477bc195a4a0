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

    /** Launches the app, then does the steps, as the start command does. */
    protected String run(String... steps) {
        phone.launch();
        for (String step : steps) {
            phone.step(step);
        }
        return screen();
    }
}
