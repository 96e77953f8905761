/*
 * Watches the proxy's player count and, once the network has stayed empty for a configured number
 * of seconds, asks each reachable backend over HTTP to shut down and then stops the proxy.
 * Settings come from a YAML file read once when the proxy starts. A heartbeat then pings every
 * configured backend and records in onlineBackends the names that answered 200. Disconnects
 * trigger a delayed emptiness check that arms the shutdown timer and a console countdown; a login
 * cancels both, or is kicked if shutdown has already begun. Shutdown notifies only backends
 * currently in the online set and waits for every request before stopping the proxy.
 */
package com.quanerix.velocityautoshutdown;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Main class for the Advanced Shutdown plugin. Manages the lifecycle of backend servers and the proxy itself.
 */
public class VelocityAutoShutdown {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private final Logger customLogger;

    /**
     * Prepended to every console line written by the log helpers and to the message shown to
     * players kicked during shutdown.
     */
    private static final Component CONSOLE_PREFIX = Component.text("[AdvancedShutdown] ", NamedTextColor.WHITE);

    public static class Config {
        public AutoShutdownConfig autoShutdown = new AutoShutdownConfig();
        public List<BackendConfig> backends = new ArrayList<>();

        /**
         * Names match case-insensitively and the first match wins if names repeat. A null list
         * gives empty. Entries always have a non-null name because parseConfigFromObject drops
         * incomplete ones.
         */
        public Optional<BackendConfig> getBackend(String name) {
            if (backends == null) {
                return Optional.empty();
            }
            return backends.stream().filter(b -> b.name.equalsIgnoreCase(name)).findFirst();
        }
    }

    public static class AutoShutdownConfig {
        public boolean enabled = true;
        /**
         * Seconds the network must stay empty before shutdown; the default 60 gives a one-minute
         * timer.
         */
        public long emptyDuration = 60;
    }

    public static class BackendConfig {
        public String name;
        public String address;
        public String secret;
    }

    private Config config;
    private void logInfo(String message) {
        server.getConsoleCommandSource().sendMessage(CONSOLE_PREFIX.append(Component.text(message, NamedTextColor.WHITE)));
    }

    private void logWarn(String message) {
        server.getConsoleCommandSource().sendMessage(CONSOLE_PREFIX.append(Component.text(message, NamedTextColor.YELLOW)));
    }

    private void logError(String message) {
        server.getConsoleCommandSource().sendMessage(CONSOLE_PREFIX.append(Component.text(message, NamedTextColor.RED)));
    }
    /**
     * Concurrent set because the async ping tasks write it while initiateShutdown reads it on a
     * scheduler thread. It holds backend names exactly as configured.
     */
    private final Set<String> onlineBackends = ConcurrentHashMap.newKeySet();

    /**
     * Non-null means a shutdown timer is armed; scheduleShutdownIfEmpty and onPlayerConnect both
     * use this as their test.
     */
    private ScheduledTask primaryShutdownTask;
    private ScheduledTask announcementTask;
    private ScheduledTask countdownTask;
    private ScheduledTask heartbeatTask;
    /**
     * Flips to true once, in initiateShutdown; compareAndSet there keeps the shutdown sequence
     * from running twice.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Epoch milliseconds at which primaryShutdownTask fires, read by announceCountdown to compute
     * the seconds left.
     */
    private long shutdownTime;

    @Inject
    public VelocityAutoShutdown(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.customLogger = LoggerFactory.getLogger("AdvancedShutdown");
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logInfo("    ____  _   ___    __   __  _________");
        logInfo("   / __ \\/ | / / |  / /  /  |/  / ____/");
        logInfo("  / /_/ /  |/ /| | / /  / /|_/ / /     ");
        logInfo(" / _, _/ /|  / | |/ /  / /  / / /___   ");
        logInfo("/_/ |_/_/ |_/  |___/  /_/  /_/\\____/   ");
        logInfo("                                       ");
        logInfo("Advanced Shutdown for Velocity V2.0");
        // loadConfig must run first because the heartbeat and the emptiness check both dereference
        // config; it always leaves config non-null, falling back to defaults on error. The final
        // call arms the timer if the proxy starts with nobody online.
        loadConfig();
        startHeartbeatTask();
        scheduleShutdownIfEmpty();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Stops further pings once the proxy is going down.
        if (heartbeatTask != null) heartbeatTask.cancel();
    }

    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        // The check is deferred one second rather than run inline. scheduleShutdownIfEmpty ignores
        // calls while a timer is armed, so several disconnects in that window arm it only once.
        server.getScheduler().buildTask(this, this::scheduleShutdownIfEmpty)
                .delay(1, TimeUnit.SECONDS).schedule();
    }

    @Subscribe
    public synchronized void onPlayerConnect(PostLoginEvent event) {
        // After initiateShutdown has set the flag, new players are turned away instead of
        // cancelling anything.
        if (shuttingDown.get()) {
            event.getPlayer().disconnect(CONSOLE_PREFIX.append(Component.text("The server is shutting down.", NamedTextColor.RED)));
            return;
        }
        // Only cancels when a timer is pending, so ordinary logins on a busy network do nothing
        // here.
        if (primaryShutdownTask != null || announcementTask != null) {
            cancelShutdown("A player joined the network.");
        }
    }

    private synchronized void scheduleShutdownIfEmpty() {
        // Returns early in three cases: auto shutdown is disabled, someone is online, or a timer
        // is already armed, which prevents duplicate timers.
        if (!config.autoShutdown.enabled || server.getPlayerCount() > 0 || primaryShutdownTask != null) {
            return;
        }
        long delay = config.autoShutdown.emptyDuration;
        // For example, with delay 60 at time T ms, shutdownTime becomes T + 60000.
        this.shutdownTime = System.currentTimeMillis() + delay * 1000;
        logInfo("Network is empty. Shutting down in " + delay + " seconds.");
        this.primaryShutdownTask = server.getScheduler().buildTask(this, this::initiateShutdown)
                .delay(delay, TimeUnit.SECONDS).schedule();
        startCountdownAnnouncements();
    }

    /**
     * Cancels each pending task and nulls its field so scheduleShutdownIfEmpty can arm a fresh
     * timer later, then clears the shuttingDown flag.
     */
    private void cancelShutdown(String reason) {
        if (primaryShutdownTask != null) {
            primaryShutdownTask.cancel();
            primaryShutdownTask = null;
        }
        if (announcementTask != null) {
            announcementTask.cancel();
            announcementTask = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        shuttingDown.set(false);
        logInfo("Shutdown cancelled. " + reason);
        server.getConsoleCommandSource().sendMessage(CONSOLE_PREFIX.append(Component.text("Shutdown timer stopped: " + reason, NamedTextColor.GREEN)));
    }

    /**
     * Runs on the scheduler when primaryShutdownTask fires; a second call returns at once.
     */
    private void initiateShutdown() {
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }
        logInfo("Starting shutdown process. Notifying backend servers...");
        List<CompletableFuture<Void>> shutdownFutures = new ArrayList<>();
        // Only backends that passed the latest heartbeat are notified; a name with no matching
        // config entry is skipped.
        for (String backendName : onlineBackends) {
            config.getBackend(backendName).ifPresent(backend -> shutdownFutures.add(sendShutdownRequest(backend)));
        }
        // allOf over an empty list completes immediately, so with no online backends the proxy
        // stops at once. whenComplete runs whether or not a request failed, so the proxy shuts
        // down in both cases.
        CompletableFuture.allOf(shutdownFutures.toArray(new CompletableFuture[0]))
                .whenComplete((v, ex) -> {
                    if (ex != null) logger.error("Error during backend shutdown process:", ex);
                    logger.info("All online backend servers have been notified. Shutting down proxy.");
                    server.shutdown();
                });
    }

    private CompletableFuture<Void> sendShutdownRequest(BackendConfig backend) {
        return CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL("http://" + backend.address + "/shutdown?secret=" + backend.secret);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                int responseCode = con.getResponseCode();
                if (responseCode == 200) {
                    logInfo("Successfully requested shutdown for backend " + backend.name + ".");
                } else {
                    logWarn("Failed to request shutdown for backend " + backend.name + ". Response: " + responseCode + " " + con.getResponseMessage());
                }
            } catch (IOException e) {
                logError("Error sending shutdown request to backend " + backend.name + ": " + e.getMessage());
            }
        });
    }

    private void startCountdownAnnouncements() {
        this.countdownTask = server.getScheduler().buildTask(this, this::announceCountdown)
                .repeat(10, TimeUnit.SECONDS).schedule();
    }

    private void announceCountdown() {
        // Integer division truncates; 25500 ms left prints 25. Once the deadline passes nothing is
        // printed, though the task keeps repeating until cancelled.
        long remaining = (shutdownTime - System.currentTimeMillis()) / 1000;
        if (remaining > 0) {
            server.getConsoleCommandSource().sendMessage(CONSOLE_PREFIX.append(Component.text("Shutting down in " + remaining + " seconds...", NamedTextColor.RED)));
        }
    }

    private void startHeartbeatTask() {
        // Repeats every 5 seconds for the life of the proxy, until onProxyShutdown cancels it.
        this.heartbeatTask = server.getScheduler().buildTask(this, this::performHeartbeatCheck)
                .repeat(5, TimeUnit.SECONDS).schedule();
    }

    private void performHeartbeatCheck() {
        // With no backends configured the online set stays empty, so shutdown notifies nobody.
        if (config.backends == null || config.backends.isEmpty()) {
            return;
        }
        logInfo("Performing heartbeat check on " + config.backends.size() + " configured backends...");
        for (BackendConfig backend : config.backends) {
            sendPingRequest(backend);
        }
    }

    private void sendPingRequest(BackendConfig backend) {
        // Fire-and-forget: each backend is pinged in its own async task with 2-second timeouts, so
        // a slow backend does not hold up the others.
        CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL("http://" + backend.address + "/ping?secret=" + backend.secret);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(2000);
                con.setReadTimeout(2000);

                int responseCode = con.getResponseCode();
                con.disconnect();

                if (responseCode == 200) {
                    // add and remove return true only when membership changes, so online and
                    // offline messages are logged on transitions, not on every heartbeat.
                    if (onlineBackends.add(backend.name)) {
                        logInfo("Backend " + backend.name + " is now online.");
                    }
                } else {
                    if (onlineBackends.remove(backend.name)) {
                        logWarn("Backend " + backend.name + " is now offline. (Response: " + responseCode + ")");
                    }
                }
            } catch (IOException e) {
                if (onlineBackends.remove(backend.name)) {
                    logWarn("Backend " + backend.name + " is now offline. (Error: " + e.getMessage() + ")");
                }
            }
        });
    }

    private void loadConfig() {
        try {
            // The config lives in a folder with a fixed name beside the data directory, under its
            // parent, or in the data directory itself when it has no parent.
            Path pluginsDir = dataDirectory.getParent();
            Path forcedDir;
            if (pluginsDir != null) {
                forcedDir = pluginsDir.resolve("AdvancedShutdown-Velocity");
            } else {
                forcedDir = dataDirectory;
            }

            Path configFile = forcedDir.resolve("config.yml");

            // 生成默认配置文件（如果不存在）
            if (Files.notExists(configFile)) {
                // On first run the default config is copied from the classpath; a missing resource
                // throws IOException, which the outer catch turns into default settings.
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                    if (in == null) {
                        throw new IOException("Default config.yml not found in JAR.");
                    }
                    // Parent folders are created before copying because Files.copy does not create
                    // them.
                    Files.createDirectories(forcedDir);
                    Files.copy(in, configFile);
                }
            }

            // 读取并解析YAML
            try (InputStream in = Files.newInputStream(configFile)) {
                Yaml yaml = new Yaml();
                // SnakeYAML returns null for an empty document, and parseConfigFromObject then
                // yields defaults.
                Object loaded = yaml.load(in);
                this.config = parseConfigFromObject(loaded);
            }

            logInfo("Successfully loaded configuration.");
            if (config.backends != null) {
                logInfo("Loaded " + config.backends.size() + " backend server configurations.");
            }
        } catch (IOException | YAMLException e) {
            // Any read or parse failure leaves the defaults: enabled, 60 seconds, no backends.
            logError("Error loading or creating config file. Using default values. " + e.getMessage());
            this.config = new Config();
        }
    }

    /**
     * Maps the raw YAML tree onto Config; a missing or wrongly typed value keeps its default
     * rather than failing.
     */
    private Config parseConfigFromObject(Object rootObject) {
        Config cfg = new Config();
        if (!(rootObject instanceof Map)) {
            return cfg;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) rootObject;

        // auto-shutdown
        Object autoShutdownNode = root.get("auto-shutdown");
        if (autoShutdownNode instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> as = (Map<String, Object>) autoShutdownNode;
            Object enabledVal = as.get("enabled");
            if (enabledVal instanceof Boolean) {
                cfg.autoShutdown.enabled = (Boolean) enabledVal;
            }
            Object emptyDurationVal = as.get("empty-duration");
            // Accepts any numeric type and truncates, so 90.7 becomes 90.
            if (emptyDurationVal instanceof Number) {
                cfg.autoShutdown.emptyDuration = ((Number) emptyDurationVal).longValue();
            }
        }

        // backends
        Object backendsNode = root.get("backends");
        if (backendsNode instanceof List) {
            List<?> list = (List<?>) backendsNode;
            for (Object item : list) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> b = (Map<String, Object>) item;
                    BackendConfig bc = new BackendConfig();
                    Object name = b.get("name");
                    // String.valueOf keeps non-string scalars; a secret written as 12345 is read
                    // as an Integer and becomes "12345".
                    if (name != null) bc.name = String.valueOf(name);
                    Object address = b.get("address");
                    if (address != null) bc.address = String.valueOf(address);
                    Object secret = b.get("secret");
                    if (secret != null) bc.secret = String.valueOf(secret);
                    // An entry missing any of the three keys is dropped without a message.
                    if (bc.name != null && bc.address != null && bc.secret != null) {
                        cfg.backends.add(bc);
                    }
                }
            }
        }

        return cfg;
    }
}
