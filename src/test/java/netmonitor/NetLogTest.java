/*
 * Gives each subclass test a fresh loopback HttpServer and a list of the messages NetLogManager's
 * logger publishes during that test. startServer attaches the log handler and starts the server
 * before each test, and stopServer undoes both afterwards. getBesideSlowGet coordinates two
 * threads through two latches, holding one request at the server while another runs. The assert
 * helpers check the logged line's prefix and the stack trace appended to it.
 */
package netmonitor;

import static org.junit.Assert.assertTrue;

import com.splunk.mint.instrumentation.common.MintAspectHelper;
import com.splunk.mint.network.NetLogManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;

/**
 * Serves "hello" on 127.0.0.1 (without Content-Length under /chunked, held back under /slow) and
 * keeps the messages that NetLogManager logs.
 */
public abstract class NetLogTest {
    /**
     * The name is the same as NetLogManager's logger, so Logger.getLogger returns that logger and
     * this handler receives its records.
     */
    private static final Logger LOGGER = Logger.getLogger(NetLogManager.class.getName());

    /**
     * Holds only the raw message of each record, in the order it was published; it is refilled
     * fresh for each test instance.
     */
    protected final List<String> records = new ArrayList<String>();
    protected String url;
    private HttpServer server;
    /**
     * slowArrived opens once a /slow request has reached the handler. slowReleased lets that
     * request continue.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            records.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void startServer() throws IOException {
        // The handler is attached before the server starts, so no record from the test's calls is
        // missed.
        LOGGER.addHandler(handler);
        // Port 0 picks any free port and backlog 0 uses the system default; the real port is read
        // back when url is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream requestBody = exchange.getRequestBody();
            // The request body is read to its end before the response is sent, so a POST's upload
            // is fully consumed.
            while (requestBody.read() != -1) {
            }
            try {
                if (exchange.getRequestURI().getPath().equals("/slow")) {
                    slowArrived.countDown();
                    // The wait is capped at 5 seconds, so a test that never releases the request
                    // still lets the handler finish.
                    slowReleased.await(5, TimeUnit.SECONDS);
                }
                // Long enough for a logged HttpURLConnection call to last at least 1 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            byte[] body = "hello".getBytes("UTF-8");
            boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
            // A length of 0 makes HttpServer send the body chunked with no Content-Length.
            // Otherwise the header is 5, the length of "hello".
            exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool runs each exchange on its own thread, so a held /slow handler does not
        // block other requests. The default executor would handle them one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The URL ends in "/", so subclasses build paths like url + "slow" and url + "chunked".
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Removing the handler keeps later tests' records out of this instance's list.
        LOGGER.removeHandler(handler);
    }

    /** An address on which nothing listens, so connecting to it is refused. */
    protected static String refusedUrl() throws IOException {
        // Binding to port 0 reserves a free port and closing frees it again, so nothing is
        // listening there and connecting is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    protected interface Get {
        void get(String url) throws Exception;
    }

    /** Gets url while another thread's get of /slow is held at the server. */
    protected void getBesideSlowGet(Get get) throws Exception {
        Thread slow = new Thread(() -> {
            try {
                get.get(url + "slow");
            } catch (Exception e) {
                // The exception is wrapped because Runnable cannot throw checked exceptions. It
                // only ends the slow thread and does not fail the test.
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        // The main get starts only after the slow request is inside the handler, so the two calls
        // really overlap.
        slowArrived.await();
        get.get(url);
        // If the main get throws, this release is skipped and the held handler returns only after
        // its 5-second cap.
        slowReleased.countDown();
        slow.join();
    }

    protected static void assertLogged(String record, String url, String protocol, int statusCode) {
        // The trailing space keeps, for example, statusCode=200 from matching a longer code such
        // as 2000.
        assertTrue(record, record.startsWith(
                "url=" + url + " protocol=" + protocol + " statusCode=" + statusCode + " "));
    }

    /** A refused call is logged with status 0 and, last, the stack trace the caller got. */
    protected static void assertRefused(String record, String url, String protocol, Exception e) {
        assertLogged(record, url, protocol, 0);
        // NetLogManager appends a newline and the stack trace only when an exception is logged, so
        // the record must end with exactly the trace of the exception the caller caught.
        assertTrue(record, record.endsWith("\n" + MintAspectHelper.getMessageFromException(e)));
    }
}
