/*
 * Checks the records of an OkHttpClient built with OkHttpInterceptor. Each successful call yields
 * two records, and the first has protocol "http", request and response lengths, and extraInfo
 * holding only the method. Lengths that are not known are logged as -1. A refused call is logged
 * with status 0 and the stack trace, and the exception is still thrown to the caller.
 */
package netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.mint.hook.OkHttpInterceptor;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;

/**
 * The interceptor's record comes first; the woven execute() logs the same call after it.
 */
public class OkHttpInterceptorTest extends NetLogTest {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new OkHttpInterceptor()).build();

    @Test
    public void logsCallWithLengthsAndMethod() throws IOException {
        // The explicit Content-Length of 4 matches the four bytes of "ping", which the first
        // record reports as requestLength=4.
        Request request = new Request.Builder().url(url).header("Content-Length", "4")
                .post(RequestBody.create(null, "ping")).build();
        assertEquals(200, client.newCall(request).execute().code());
        // Two records are expected for the one call: the interceptor's first, then a second for
        // the same call.
        assertEquals(2, records.size());
        String record = records.get(0);
        assertLogged(record, url, "http", 200);
        assertTrue(record, record.endsWith(
                " requestLength=4 responseLength=5 extraInfo={httpMethod=POST}"));
    }

    @Test
    public void logsMissingContentLengthAsMinusOne() throws IOException {
        // The GET has no body and /chunked sends no Content-Length. So the first record shows -1
        // for both lengths, and the second shows -1 for the response.
        client.newCall(new Request.Builder().url(url + "chunked").build()).execute().close();
        assertTrue(records.get(0), records.get(0).contains(" requestLength=-1 responseLength=-1 "));
        assertTrue(records.get(1), records.get(1).contains(" responseLength=-1 "));
    }

    @Test
    public void logsRefusedCallAndRethrowsIt() throws IOException {
        String refused = refusedUrl();
        try {
            client.newCall(new Request.Builder().url(refused).build()).execute();
            fail("the connection should be refused");
        } catch (IOException e) {
            String record = records.get(0);
            assertRefused(record, refused, "http", e);
            // No response arrived, so responseLength is -1 while the GET method is still recorded.
            // The newline right after extraInfo begins the appended stack trace.
            assertTrue(record, record.contains(" responseLength=-1 extraInfo={httpMethod=GET}\n"));
        }
    }
}
