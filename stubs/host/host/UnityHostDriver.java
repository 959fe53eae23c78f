package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command's entry (not a test): under Robolectric it starts the activity named by
 * -Ddriver.activity (default the game's) and runs the calls file named by -Ddriver.calls through
 * UnityHost, one line at a time. -Ddriver.log=true also prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostDriver {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String activity = System.getProperty("driver.activity", "");
        if (activity.isEmpty())
            activity = "com.zalvovan.ideathmcbt.IdeaTHMCBTActivity";
        String calls = System.getProperty("driver.calls", "");
        if (calls.isEmpty())
            calls = "stubs/host/example.calls";
        if (Boolean.getBoolean("driver.log"))
            ShadowLog.stream = System.out;
        System.out.println("START " + activity);
        UnityHost host = UnityHost.start((Class<? extends Activity>) Class.forName(activity));
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8))
            host.call(line);
    }
}
