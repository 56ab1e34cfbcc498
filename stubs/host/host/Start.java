/*
 * The start: runs a script against a program under the Robolectric host (see Device for the lines).
 * The program is the one whose manifest and resources the class path holds (stubs/start sets it).
 */
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {SystemMediaSessions.class, SystemTv.class, SystemBranch.class, SystemSpeech.class, SystemWeb.class, SystemServices.class},
        instrumentedPackages = "io.branch.referral")
public class Start {
    private static final String SCRIPT = "host.script";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: stubs/start <androidtv|firetv> <script>");
            System.exit(2);
        }
        System.setProperty(SCRIPT, args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        for (String line : Files.readAllLines(Paths.get(System.getProperty(SCRIPT)))) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                device.perform(line.trim());
            }
        }
    }
}
