/*
 * Tests a JavaFXBrowser shown in a Swing frame against pages served by a local HttpServer. Each
 * test builds a fresh browser through browser(), which sets window.java to a StringBuilder and
 * adds a listener that counts finished loads in the field loads. Tests then wait in poll until
 * that count reaches the expected value before they query the page with executeScriptAndWait. URLs
 * passed outside the browser are checked by reading the lines of the file named by
 * BROWSER_STUB_LOG. Each frame is disposed after its test, and the server is stopped after all
 * tests.
 */
package ca.dalmeto.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Each job of JavaFXBrowser, in a shown JFrame, with pages served on 127.0.0.1 and the
 * system-browser stand-in of stubs/ recording what it is given.
 */
class JavaFXBrowserTest
{
    /**
     * initializeJava copies java.toString() into the title; with the StringBuilder from browser()
     * the title becomes "from java", which shows that window.java was set before initializeJava
     * ran.
     */
    private static final String SCRIPT = "<script>function initializeJava(){document.title=java.toString();}</script>";
    private static final String PAGE = "<html><head>" + SCRIPT + "</head><body><p id='t'>page</p><a id='out' href='/elsewhere'>out</a></body></html>";
    private static final String HTML = "<html><head>" + SCRIPT + "</head><body><p id='h'>html</p></body></html>";
    /**
     * BROWSER_STUB_LOG must be set; if it is unset, Path.of gets null and the class fails to load.
     */
    private static final Path STUB_LOG = Path.of(System.getenv("BROWSER_STUB_LOG"));

    private static HttpServer server;
    private static String base;
    private JFrame frame;
    private final AtomicInteger loads = new AtomicInteger();

    @BeforeAll
    static void serve() throws IOException
    {
        // Keeps the JavaFX runtime alive when its last window closes, so disposing one test's
        // frame does not stop JavaFX for the next test.
        Platform.setImplicitExit(false);
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer picks the longest matching context, so every path other than /redirect (such
        // as /page, /start or /elsewhere) gets PAGE.
        server.createContext("/", exchange ->
        {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/redirect", exchange ->
        {
            exchange.getResponseHeaders().set("Location", "/page");
            // A length of -1 sends the 302 with no body; the browser then follows Location to
            // /page.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    @AfterEach
    void close()
    {
        // Disposal is queued on the Swing thread without waiting for it.
        SwingUtilities.invokeLater(frame::dispose);
    }

    private static JavaFXBrowser.JavaFXBrowserListener counting(AtomicInteger count)
    {
        return new JavaFXBrowser.JavaFXBrowserListener()
        {
            @Override
            public void OnLoadFinished()
            {
                count.incrementAndGet();
            }
        };
    }

    /** A browser in a shown frame, with window.java set and a listener counting finished loads. */
    private JavaFXBrowser browser() throws Exception
    {
        // The one-element array lets the lambda pass the browser out of invokeAndWait.
        JavaFXBrowser[] browser = new JavaFXBrowser[1];
        SwingUtilities.invokeAndWait(() ->
        {
            frame = new JFrame();
            frame.setLayout(null);
            frame.setSize(400, 300);
            browser[0] = new JavaFXBrowser(0, 0, 400, 300);
            browser[0].setJavascriptInterface(new StringBuilder("from java"));
            browser[0].addListener(counting(loads));
            frame.add(browser[0]);
            frame.setVisible(true);
        });
        return browser[0];
    }

    private static void poll(Callable<Boolean> condition) throws Exception
    {
        // Checks the condition every 100 ms and fails with "timed out" after 20 seconds; an
        // exception thrown by the condition ends the test.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    private static List<String> stubLog() throws IOException
    {
        // A missing log file means no URL has been handed out yet, so an empty list is returned.
        return Files.exists(STUB_LOG) ? Files.readAllLines(STUB_LOG) : List.of();
    }

    @Test
    void loadShowsPageSetsJavaCallsInitializeJavaAndTellsEveryListener() throws Exception
    {
        JavaFXBrowser browser = browser();
        AtomicInteger second = new AtomicInteger();
        browser.addListener(counting(second));
        browser.load(base + "/page");
        // Every added listener must be told of the single load, so each count must reach exactly
        // 1.
        poll(() -> loads.get() == 1 && second.get() == 1);
        assertEquals("page", browser.executeScriptAndWait("document.getElementById('t').textContent"));
        assertEquals("from java", browser.executeScriptAndWait("document.title"));
    }

    @Test
    void loadFollowsARedirectAndSendsNothingElsewhere() throws Exception
    {
        JavaFXBrowser browser = browser();
        browser.load(base + "/redirect");
        poll(() -> loads.get() == 1);
        assertEquals(base + "/page", browser.executeScriptAndWait("location.href"));
        // The redirect target must be loaded in place and must not appear in the log.
        assertFalse(stubLog().contains(base + "/page"));
    }

    @Test
    void setHTMLShowsTheHtmlBeforeAndAfterALoad() throws Exception
    {
        JavaFXBrowser browser = browser();
        browser.setHTML(HTML);
        // setHTML counts as a load, so the count goes to 1 here, then 2 after load and 3 after the
        // second setHTML.
        poll(() -> loads.get() == 1);
        assertEquals("html", browser.executeScriptAndWait("document.getElementById('h').textContent"));
        assertEquals("from java", browser.executeScriptAndWait("document.title"));

        browser.load(base + "/page");
        poll(() -> loads.get() == 2);
        assertEquals(base + "/page", browser.executeScriptAndWait("location.href"));

        browser.setHTML(HTML);
        poll(() -> loads.get() == 3);
        assertEquals("html", browser.executeScriptAndWait("document.getElementById('h').textContent"));
    }

    @Test
    void linkClickGoesToTheSystemBrowserAndThePageStays() throws Exception
    {
        JavaFXBrowser browser = browser();
        browser.load(base + "/page");
        poll(() -> loads.get() == 1);
        // The marker would disappear if the page were reloaded, so marker still 1 and loads still
        // 1 show that the click left the page in place.
        browser.executeScriptAndWait("window.marker = 1; document.getElementById('out').click()");
        poll(() -> stubLog().contains(base + "/elsewhere"));
        assertEquals(1, browser.executeScriptAndWait("window.marker"));
        assertEquals(1, loads.get());
    }

    @Test
    void navigationAwayFromALoadedUrlIsUndone() throws Exception
    {
        JavaFXBrowser browser = browser();
        browser.load(base + "/start");
        poll(() -> loads.get() == 1);
        browser.executeScript("location.href = '" + base + "/other'");
        poll(() -> stubLog().contains(base + "/other"));
        // Returning to /start is a further load, so at least 2 loads are expected.
        poll(() -> loads.get() >= 2 && (base + "/start").equals(browser.executeScriptAndWait("location.href")));
    }

    @Test
    void navigationAwayFromHtmlShowsTheHtmlAgain() throws Exception
    {
        // The log is cleared first so that the check at the end sees only the URL from this test.
        Files.deleteIfExists(STUB_LOG);
        JavaFXBrowser browser = browser();
        browser.setHTML(HTML);
        poll(() -> loads.get() == 1);
        browser.executeScript("location.href = '" + base + "/away'");
        // When element h exists again, the HTML set earlier has been shown again.
        poll(() -> loads.get() >= 2 && browser.executeScriptAndWait("document.getElementById('h')") != null);
        poll(() -> !stubLog().isEmpty());
        assertEquals(List.of(base + "/away"), stubLog());
    }

    @Test
    void executeScriptRunsScriptsInOrder() throws Exception
    {
        JavaFXBrowser browser = browser();
        browser.setHTML(HTML);
        poll(() -> loads.get() == 1);
        browser.executeScript("window.order = []");
        for (int i = 1; i <= 5; i++)
            browser.executeScript("order.push(" + i + ")");
        // Five scripts queued from one thread must run in the order they were called.
        poll(() -> "1,2,3,4,5".equals(browser.executeScriptAndWait("order.join()")));

        browser.executeScript("window.n = 0");
        // Four threads each queue 2000 increments, so 8000 shows that no script from the
        // concurrent callers was lost or run twice.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++)
            (threads[i] = new Thread(() -> count(browser))).start();
        for (Thread thread : threads)
            thread.join();
        poll(() -> Integer.valueOf(8000).equals(browser.executeScriptAndWait("n")));
    }

    private static void count(JavaFXBrowser browser)
    {
        for (int i = 0; i < 2000; i++)
            browser.executeScript("n++");
    }

    @Test
    void executeScriptAndWaitReturnsTheValueOrNullOnFailure() throws Exception
    {
        JavaFXBrowser browser = browser();
        browser.setHTML(HTML);
        poll(() -> loads.get() == 1);
        assertEquals("html!", browser.executeScriptAndWait("document.getElementById('h').textContent + '!'"));
        // A script that throws must return null to the caller instead of raising an exception.
        assertNull(browser.executeScriptAndWait("throw new Error('fails')"));
    }

    @Test
    void runLaterRunsOnTheJavaFXThread() throws Exception
    {
        JavaFXBrowser browser = browser();
        CompletableFuture<Boolean> onFxThread = new CompletableFuture<>();
        browser.runLater(() -> onFxThread.complete(Platform.isFxApplicationThread()));
        assertTrue(onFxThread.get(20, TimeUnit.SECONDS));
    }
}
