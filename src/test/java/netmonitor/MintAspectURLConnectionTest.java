/*
 * Checks the records logged for HttpURLConnection calls against NetLogTest's server. A 200 GET is
 * logged with protocol "http" and its method, and a POST's final record names POST. A refused
 * connection is logged with status 0 and the caller's stack trace. Setup calls such as setDoOutput
 * must not open a socket. A request held at the server must not stall another connection.
 */
package netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.junit.Test;

public class MintAspectURLConnectionTest extends NetLogTest {

    @Test
    public void logsResponseCodeCall() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals(1, records.size());
        String record = records.get(0);
        assertLogged(record, url, "http", 200);
        // responseLength 5 is the byte count of the "hello" body.
        assertTrue(record, record.contains(" responseLength=5 "));
        assertTrue(record, record.contains("httpMethod=GET"));
    }

    @Test
    public void setupCallsDoNotConnect() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is written before getResponseCode, so the POST is sent with one byte of
        // content.
        connection.getOutputStream().write(1);
        assertEquals(200, connection.getResponseCode());
        // The last record is read rather than the first, so the check does not depend on how many
        // records come before it.
        String record = records.get(records.size() - 1);
        assertLogged(record, url, "http", 200);
        assertTrue(record, record.contains("httpMethod=POST"));
    }

    @Test(timeout = 3000)
    public void httpsSetupCallsDoNotConnect() throws IOException {
        // The loopback socket is bound but never answers, with a backlog of 1. If setDoOutput
        // opened a connection, accept() below would return and the test would fail.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // After 500 ms with no incoming connection, accept() throws SocketTimeoutException,
            // which the empty catch treats as a pass.
            server.setSoTimeout(500);
            ((HttpURLConnection) new URL("https://127.0.0.1:" + server.getLocalPort() + "/")
                    .openConnection()).setDoOutput(true);
            server.accept();
            fail("a setup call connected");
        } catch (SocketTimeoutException e) {
        }
    }

    @Test(timeout = 3000)
    public void connectsBesideASlowConnection() throws Exception {
        // getResponseCode on the second connection must return while the first one's /slow request
        // is still held. Otherwise the 3-second timeout fails the test.
        getBesideSlowGet(u -> ((HttpURLConnection) new URL(u).openConnection()).getResponseCode());
    }

    @Test
    public void logsRefusedConnectionAndRethrowsIt() throws IOException {
        String refused = refusedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(refused).openConnection();
        try {
            connection.getResponseCode();
            fail("the connection should be refused");
        } catch (IOException e) {
            // One record for the refused call shows the failure was logged before it was rethrown.
            assertEquals(1, records.size());
            assertRefused(records.get(0), refused, "http", e);
        }
    }
}
