/*
 * Runs the plug-in end to end through StandInProxy. Each test writes a config.yml into a temporary
 * folder, loads the plug-in from velocity-plugin.json and fires ProxyInitializeEvent. It then
 * feeds joins, leaves and events while checking the console text, the shutdown latch and the
 * requests that local Backend HTTP servers record. After each test the latest proxy and every
 * Backend server are stopped, so scheduler threads and ports don't carry over. Timing is checked
 * by polling with await or awaitShutdown rather than by fixed sleeps.
 */
package com.quanerix.velocityautoshutdown;

import com.quanerix.standin.StandInProxy;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class VelocityAutoShutdownTest {

    /**
     * Root folder of the proxy; the plug-in's data folder is plugins/AdvancedShutdown-Velocity
     * under it, new for each test.
     */
    @TempDir
    Path dir;
    /**
     * Collects everything the proxy prints, including messages the plug-in sends to the console
     * source; start clears it, so printed only sees output since the last start.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Every Backend adds its server here, so stop closes them even when an assertion fails first.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private StandInProxy proxy;

    @AfterEach
    void stop() {
        // Only the latest proxy is shut down here, so tests that restart call shutdown on the
        // earlier one themselves; a repeat call after the plug-in already stopped the proxy does
        // nothing.
        proxy.shutdown();
        servers.forEach(server -> server.stop(0));
    }

    @Test
    void firstStartWritesDefaultConfigAndRunsOnIt() throws Exception {
        // null writes no file, so the plug-in must create config.yml itself, and it must match the
        // bundled resource exactly.
        start(null);
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(dir.resolve("plugins/AdvancedShutdown-Velocity/config.yml")));
        assertTrue(printed("Advanced Shutdown for Velocity V2.0"));
        assertTrue(printed("Loaded 0 backend server configurations."));
        assertTrue(printed("Network is empty. Shutting down in 60 seconds."));
    }

    @Test
    void emptyNetworkShutsDownOnlineBackendsThenProxy() throws Exception {
        Backend online = new Backend(0);
        Backend refused = new Backend(0);
        // Both backends are up, but b is given secret wrong, so its ping gets 403; empty-duration
        // is 2 seconds.
        start(config(true, 2, online.entry("a", "s") + refused.entry("b", "wrong")));
        assertTrue(proxy.awaitShutdown(10, TimeUnit.SECONDS));
        assertTrue(printed("Backend a is now online."));
        assertTrue(printed(" seconds..."));
        // Only the backend whose ping got 200 receives the POST /shutdown; the refused one is
        // pinged and never told to stop.
        assertEquals(List.of("GET /ping?secret=s", "POST /shutdown?secret=s"), online.requests);
        assertEquals(List.of("GET /ping?secret=wrong"), refused.requests);
    }

    @Test
    void joinCancelsShutdownAndLeaveSchedulesItAgain() throws Exception {
        start(config(true, 1, ""));
        proxy.join("Steve");
        assertTrue(printed("Shutdown cancelled. A player joined the network."));
        // Two seconds is longer than the 1-second empty-duration, so a join that failed to cancel
        // would show up here.
        assertFalse(proxy.awaitShutdown(2, TimeUnit.SECONDS));
        proxy.leave("Steve");
        assertTrue(proxy.awaitShutdown(5, TimeUnit.SECONDS));
    }

    @Test
    void playerJoiningWhileShuttingDownIsDisconnected() throws Exception {
        // POST answers are held for 2000 ms, which keeps the plug-in in its shutdown phase while
        // the join below arrives.
        Backend slow = new Backend(2000);
        start(config(true, 2, slow.entry("a", "s")));
        // Backend records the request before its delay, so this turns true while the POST is still
        // pending.
        assertTrue(await(() -> slow.requests.contains("POST /shutdown?secret=s"), 5));
        proxy.join("Steve");
        assertTrue(printed("Steve was disconnected: [AdvancedShutdown] The server is shutting down."));
    }

    @Test
    void disabledAutoShutdownNeverShutsDown() throws Exception {
        start(config(false, 1, ""));
        proxy.join("Steve");
        proxy.leave("Steve");
        assertFalse(proxy.awaitShutdown(3, TimeUnit.SECONDS));
        assertFalse(printed("Network is empty"));
    }

    @Test
    void configLeavesOutIncompleteBackendsAndFallsBackToDefaults() throws Exception {
        // Only a has name, address and secret; each of the other three lacks one of them, so
        // exactly 1 is loaded.
        start(config(true, 60, "  - {name: a, address: '127.0.0.1:1', secret: s}\n"
                + "  - {address: x, secret: s}\n  - {name: b, secret: s}\n  - {name: c, address: x}\n"));
        assertTrue(printed("Loaded 1 backend server configurations."));
        // Shut down before restarting, or the old proxy's scheduler would keep running into the
        // next start.
        proxy.shutdown();
        // A plain YAML scalar instead of a mapping; like the unparseable "backends: [" below, it
        // must fall back to the 60-second default seen in the first test.
        start("not a map");
        assertTrue(printed("Loaded 0 backend server configurations."));
        assertTrue(printed("Network is empty. Shutting down in 60 seconds."));
        proxy.shutdown();
        start("backends: [");
        assertTrue(printed("Network is empty. Shutting down in 60 seconds."));
    }

    @Test
    void backendThatStopsAnsweringIsOfflineAndNotCalled() throws Exception {
        Backend gone = new Backend(0);
        // Six seconds of empty-duration leaves the heartbeat time to see the backend go away
        // before the shutdown starts.
        start(config(true, 6, gone.entry("a", "s")));
        assertTrue(await(() -> printed("Backend a is now online."), 3));
        gone.http.stop(0);
        assertTrue(await(() -> printed("Backend a is now offline."), 8));
        assertTrue(proxy.awaitShutdown(5, TimeUnit.SECONDS));
        // A backend marked offline must get no shutdown request at shutdown time.
        assertFalse(printed("shutdown for backend a") || printed("shutdown request to backend a"));
    }

    @Test
    void proxyShutdownEventStopsHeartbeat() throws Exception {
        Backend backend = new Backend(0);
        start(config(true, 60, backend.entry("a", "s")));
        // The first ping after initialization.
        assertTrue(await(() -> backend.requests.size() == 1, 3));
        proxy.fire(new ProxyShutdownEvent());
        // Expects the six-second wait to pass with no second request.
        assertFalse(await(() -> backend.requests.size() > 1, 6));
    }

    // Starts the plug-in as the proxy stand-in does, on this config.yml (null: none yet).
    private void start(String config) throws Exception {
        if (config != null) {
            Path folder = Files.createDirectories(dir.resolve("plugins/AdvancedShutdown-Velocity"));
            Files.writeString(folder.resolve("config.yml"), config);
        }
        console.reset();
        this.proxy = new StandInProxy(dir, new PrintStream(console, true));
        // Loads from the test class path with the test class loader instead of from a jar in
        // plugins.
        proxy.load(getClass().getResource("/velocity-plugin.json"), getClass().getClassLoader());
        proxy.fire(new ProxyInitializeEvent());
    }

    private static String config(boolean enabled, int emptyDuration, String backends) {
        // backends must already be indented list lines ending in a newline; "" leaves the backends
        // key with no value.
        return "auto-shutdown:\n  enabled: " + enabled + "\n  empty-duration: " + emptyDuration + "\nbackends:\n" + backends;
    }

    private boolean printed(String text) {
        return console.toString().contains(text);
    }

    /**
     * Returns true once the condition holds, or false after the deadline; with seconds 3 the
     * condition is checked about every 50 ms, roughly 60 times.
     */
    private static boolean await(BooleanSupplier condition, long seconds) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50));
        }
        return true;
    }

    // A backend on a free port that records each request and answers 200 to secret s, else 403.
    private final class Backend {
        final List<String> requests = new CopyOnWriteArrayList<>();
        final HttpServer http;

        Backend(long shutdownDelayMillis) throws IOException {
            // Port 0 binds a free port, which entry later reads back.
            this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // Recorded before the POST delay, so tests can see a request whose answer is still
                // pending.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                if (exchange.getRequestMethod().equals("POST")) {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(shutdownDelayMillis));
                }
                // Only the exact query secret=s gets 200; -1 sends no body.
                exchange.sendResponseHeaders("secret=s".equals(exchange.getRequestURI().getQuery()) ? 200 : 403, -1);
                exchange.close();
            });
            http.start();
            servers.add(http);
        }

        String entry(String name, String secret) {
            return "  - {name: " + name + ", address: '127.0.0.1:" + http.getAddress().getPort() + "', secret: " + secret + "}\n";
        }
    }
}
