// Stand-in for the Velocity proxy: loads plugins/*.jar, runs their events and scheduler, and takes
// console lines (join NAME, leave NAME, shutdown) in place of players. Not a proxy: no player can connect.
package com.quanerix.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInProxy implements ProxyServer, Scheduler {

    private final Path folder;
    private final PrintStream out;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final List<Map.Entry<Object, Method>> listeners = new ArrayList<>();
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Audience console;

    public StandInProxy(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new Audience() {
            @Override
            public void sendMessage(Component message) {
                out.println(plain(message));
            }
        };
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out);
        Path plugins = Files.createDirectories(proxy.folder.resolve("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(plugins, "*.jar")) {
            for (Path jar : jars) {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInProxy.class.getClassLoader());
                proxy.load(loader.findResource("velocity-plugin.json"), loader);
            }
        }
        proxy.fire(new ProxyInitializeEvent());
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(proxy::command)).start();
        proxy.stopped.await();
        System.exit(0);
    }

    // Creates the main class that velocity-plugin.json names with Guice and registers its @Subscribe methods.
    public void load(URL descriptor, ClassLoader loader) throws IOException, ReflectiveOperationException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Class<?> main = Class.forName(json.get("main").getAsString(), true, loader);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve("plugins").resolve(id));
        }).getInstance(main);
        for (Method method : main.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                listeners.add(Map.entry(plugin, method));
            }
        }
    }

    /**
     * Velocity's event manager returns a CompletableFuture from fire, and its handlers run in
     * PostOrder; this returns nothing and calls each matching listener on the calling thread, in
     * registration order, printing any reflective failure.
     */
    public void fire(Object event) {
        for (Map.Entry<Object, Method> listener : listeners) {
            if (listener.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.getValue().invoke(listener.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace(out);
                }
            }
        }
    }

    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0] + words.length) {
            case "join2" -> join(words[1]);
            case "leave2" -> leave(words[1]);
            case "shutdown1" -> shutdown();
            default -> out.println("Use: join NAME | leave NAME | shutdown");
        }
    }

    public void join(String name) {
        Player player = new Player() {
            @Override
            public void disconnect(Component reason) {
                out.println(name + " was disconnected: " + plain(reason));
                leave(name);
            }
        };
        players.add(name);
        fire(new PostLoginEvent(player));
    }

    public void leave(String name) {
        if (players.remove(name)) {
            fire(new DisconnectEvent());
        }
    }

    public boolean awaitShutdown(long time, TimeUnit unit) throws InterruptedException {
        return stopped.await(time, unit);
    }

    @Override
    public Audience getConsoleCommandSource() {
        return console;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public synchronized void shutdown() {
        if (stopped.getCount() > 0) {
            fire(new ProxyShutdownEvent());
            executor.shutdownNow();
            stopped.countDown();
        }
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                this.delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                this.repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                ScheduledFuture<?> future = repeat > 0
                        ? executor.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS)
                        : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
