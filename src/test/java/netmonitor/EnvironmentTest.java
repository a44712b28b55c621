package netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.splunk.mint.instrumentation.Environment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;

/**
 * Disabling is one-way on the shared instance, so this class runs in a JVM of its own.
 */
public class EnvironmentTest extends NetLogTest {

    @Test
    public void disabledMonitoringPassesCallsThroughUnlogged() throws IOException {
        Environment.getInstance().disableNetworkMonitoring();
        Request request = new Request.Builder().url(url).build();
        assertEquals(200, new OkHttpClient().newCall(request).execute().code());
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertTrue(records.toString(), records.isEmpty());
    }
}
