/*
 * Checks what gets logged for a plain OkHttpClient with no interceptor added, using NetLogTest's
 * server and its captured records. A successful GET yields one record with protocol "HTTP", its
 * lengths and method. A refused connection yields one record with status 0 and the caller's stack
 * trace, and the exception still reaches the caller.
 */
package netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;

public class MintAspectOkHttpTest extends NetLogTest {
    private final OkHttpClient client = new OkHttpClient();

    @Test
    public void logsWovenExecute() throws IOException {
        assertEquals(200, client.newCall(new Request.Builder().url(url).build()).execute().code());
        assertEquals(1, records.size());
        String record = records.get(0);
        assertLogged(record, url, "HTTP", 200);
        // The GET has no body, so requestLength is 0, and the 5 bytes of "hello" give
        // responseLength 5.
        assertTrue(record, record.contains(" requestLength=0 responseLength=5 "));
        assertTrue(record, record.contains("httpMethod=GET"));
    }

    @Test(timeout = 3000)
    public void executesBesideASlowExecute() throws Exception {
        // The 3-second timeout fails the test if the second execute() is held up while the /slow
        // request waits at the server.
        getBesideSlowGet(u -> client.newCall(new Request.Builder().url(u).build()).execute().close());
    }

    @Test
    public void logsRefusedExecuteAndRethrowsIt() throws IOException {
        String refused = refusedUrl();
        try {
            client.newCall(new Request.Builder().url(refused).build()).execute();
            fail("the connection should be refused");
        } catch (IOException e) {
            // Exactly one record is expected for the refused call, so the failure is logged once
            // and then rethrown.
            assertEquals(1, records.size());
            assertRefused(records.get(0), refused, "HTTP", e);
        }
    }
}
