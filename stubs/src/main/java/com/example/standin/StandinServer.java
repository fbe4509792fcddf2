// Stand-in for the Paper server: loads plugins/*.jar, runs console lines and scheduled tasks, and
// prints what players and the console receive. Not Paper itself.
package com.example.standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandinServer implements Server, PluginManager, BukkitScheduler {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private record Online(String name, boolean op, Set<String> permissions, PrintStream out) implements Player {

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            // Every player gets the UUID that an offline-mode server derives from the name, never
            // the account UUID that an online-mode Paper server uses.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        }

        public boolean isOp() {
            return op;
        }

        public boolean hasPermission(String permission) {
            // Here an op holds every permission; in Bukkit an op still lacks a permission whose
            // plugin.yml default is false.
            return op || permissions.contains(permission);
        }

        public void sendMessage(Component message) {
            out.println("[to " + name + "] " + PLAIN.serialize(message));
        }
    }

    private final File root;
    private final PrintStream out;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor();
    private final List<Plugin> enabled = new CopyOnWriteArrayList<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Online> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(Component message) {
            out.println(PLAIN.serialize(message));
        }
    };

    public StandinServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Run in the server folder: enables every plugins/*.jar, then runs standard input line by line.
     */
    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
        File folder = new File(server.root, "plugins");
        folder.mkdirs();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, StandinServer.class.getClassLoader());
        List<JavaPlugin> plugins = new ArrayList<>();
        for (URL url : urls) {
            plugins.add(server.load(new URL("jar:" + url + "!/plugin.yml"), loader));
        }
        // Plug-ins that depend on others come after those that depend on none.
        plugins.sort(Comparator.comparingInt(plugin -> plugin.getDescription().getDepend().size()));
        plugins.forEach(server::enable);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            server.run(line);
        }
        server.stop();
    }

    /**
     * Creates the main class that plugin.yml names and registers its commands, by name and alias.
     */
    public JavaPlugin load(URL descriptionUrl, ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        String name = description.getName();
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + name), descriptionUrl, logger(name));
        description.getCommands().forEach((label, properties) -> {
            PluginCommand command = new PluginCommand(label, plugin);
            commands.put(label.toLowerCase(), command);
            if (properties != null && properties.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.put(alias.toString().toLowerCase(), command));
            }
        });
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    public void enable(JavaPlugin plugin) {
        call(() -> {
            PluginDescriptionFile description = plugin.getDescription();
            plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
            enabled.add(plugin);
            plugin.onEnable();
            return null;
        });
    }

    /**
     * Disables every plug-in, the last enabled first, and ends the server's threads.
     */
    public void stop() {
        call(() -> {
            List<Plugin> plugins = new ArrayList<>(enabled);
            Collections.reverse(plugins);
            plugins.forEach(this::disablePlugin);
            return null;
        });
        main.shutdownNow();
        async.shutdownNow();
    }

    /**
     * Runs one console line on the main thread and waits for it.
     */
    public void run(String line) {
        call(() -> {
            handle(line.stripLeading());
            return null;
        });
    }

    private void call(Callable<?> task) {
        try {
            main.submit(task).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handle(String line) throws Exception {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split(" +", 3);
        if (words[0].equals("join") && words.length > 1) {
            List<String> permissions = new ArrayList<>(List.of(line.split(" +")));
            permissions.subList(0, 2).clear();
            boolean op = permissions.remove("op");
            players.put(words[1], new Online(words[1], op, Set.copyOf(permissions), out));
            out.println(words[1] + " joined the game");
        } else if ((words[0].equals("chat") || words[0].equals("tab")) && words.length > 2) {
            Online player = players.get(words[1]);
            if (player == null) {
                out.println("No player " + words[1] + " is online");
            } else if (words[0].equals("tab")) {
                String[] typed = words[2].split(" ", -1);
                PluginCommand command = command(typed[0]);
                out.println(command == null ? List.of() : command.tabComplete(player, typed[0], rest(typed)));
            } else {
                chat(player, words[2]);
            }
        } else {
            dispatch(console, line);
        }
    }

    /**
     * Text that starts with / fires the event to the handlers by priority, then runs unless cancelled.
     */
    private void chat(Player player, String text) throws Exception {
        if (!text.startsWith("/")) {
            // Plain chat only prints here: no chat event fires and no other player gets it, unlike
            // Paper.
            out.println("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        for (Registered handler : handlers) {
            if (enabled.contains(handler.plugin()) && !(event.isCancelled() && handler.info().ignoreCancelled())) {
                // Every registered handler gets this event, whatever its parameter type, while
                // Bukkit calls a handler only for the event type it declares.
                handler.method().invoke(handler.listener(), event);
            }
        }
        if (!event.isCancelled()) {
            dispatch(player, event.getMessage().substring(1));
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            command.execute(sender, words[0], rest(words));
        }
    }

    /**
     * The command of an enabled plug-in by name or alias, else null.
     */
    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase());
        return command != null && enabled.contains(command.getPlugin()) ? command : null;
    }

    private static String[] rest(String[] words) {
        return Arrays.copyOfRange(words, 1, words.length);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null) {
                handlers.add(new Registered(plugin, listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        main.schedule(whileEnabled(plugin, task), delay * 50, MILLISECONDS);
        // The returned task is not linked to the scheduled future, so it cannot stop the run,
        // unlike a Bukkit task, whose cancel does.
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // This repeating task, like the delayed one, keeps its schedule until stop shuts the
        // executor; it only skips its runs while the plug-in is disabled.
        async.scheduleAtFixedRate(whileEnabled(plugin, task), delay * 50, period * 50, MILLISECONDS);
        return new BukkitTask() {
        };
    }

    /**
     * A task of a disabled plug-in no longer runs.
     */
    private Runnable whileEnabled(Plugin plugin, Runnable task) {
        return () -> {
            if (enabled.contains(plugin)) {
                task.run();
            }
        };
    }
}
