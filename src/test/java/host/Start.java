/*
 * Runs the app against a local backend and prints what the phone shows, for a run driven by a list
 * of steps. The steps come from an optional UTF-8 file named by the system property start.steps,
 * one step per line. The backend is started and its URLs are written into ApiSettings before the
 * app is launched. Four backend: words control the server directly, and every other line is passed
 * to the phone. The screen is printed after each step.
 */
package host;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import ru.fensazo.android.util.settings.ApiSettings;

/**
 * The start command (./start): brings up the backend replacement on this machine, launches the app
 * on the Robolectric phone, prints the screen, then does each step given and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Without the property, steps stays empty, so the run only launches the app and prints two
        // screens.
        String file = System.getProperty("start.steps");
        List<String> steps = file == null ? Collections.emptyList()
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        java.util.logging.LogManager.getLogManager().reset();
        BackendServer backend = BackendServer.start();
        // These URLs must be set before phone.start, or the app's first requests would not reach
        // the local backend.
        ApiSettings.API_URL = backend.apiUrl();
        ApiSettings.MSISDN_URL = backend.msisdnUrl();
        try {
            Phone phone = new Phone(System.out);
            phone.start(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            phone.print();
            phone.settle();
            phone.print();
            for (String step : steps) {
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("> " + step);
                if (step.equals("backend:down")) {
                    backend.down();
                } else if (step.equals("backend:up")) {
                    backend.up();
                } else if (step.equals("backend:hold")) {
                    backend.hold();
                } else if (step.equals("backend:release")) {
                    backend.release();
                    // Settling after a release lets the held requests finish before the screen is
                    // printed.
                    phone.settle();
                } else {
                    phone.step(step);
                }
                phone.print();
            }
        } finally {
            // Stopping in finally shuts the server down even when a step throws.
            backend.stop();
        }
    }
}
