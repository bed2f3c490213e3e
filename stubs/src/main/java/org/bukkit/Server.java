// Stand-in for a Bukkit server, a console program that does the host's part for one plug-in: it
// creates the plug-in that plugin.yml names, gives it plugins/<name>/ as its data folder, sends it
// the commands that plugin.yml declares and the join events, and ticks the scheduler 20 times a
// second. Console lines: join <player> [x y z [world]], quit <player>, op <player>,
// tp <player> <x> <y> <z> [world], as <player> <command>, stop; any other line is a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final PluginManager pluginManager = new PluginManager();
    private final Set<String> ops = new HashSet<>();
    private final PrintStream out;
    private final CommandSender console;
    private final Map<?, ?> commands;
    private final JavaPlugin plugin;

    /** Loads and enables the plug-in whose plugin.yml the loader finds, with its data in folder. */
    public Server(File folder, ClassLoader loader, PrintStream out) throws Exception {
        Bukkit.server = this;
        this.out = out;
        console = new CommandSender("CONSOLE", true, out);
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) worlds.put(name, new World(name));
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.println("[" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(new File(folder, name), logger);
        plugin.onEnable();
    }

    /** Carries out one console line; false once it was stop. */
    public boolean line(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> {
                Player p = new Player(w[1], ops.contains(w[1]), out,
                        w.length > 4 ? location(w) : new Location(worlds.get("world"), 0, 64, 0, 0, 0));
                players.put(w[1], p);
                pluginManager.callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> players.remove(w[1]);
            case "op" -> {
                ops.add(w[1]);
                if (players.containsKey(w[1])) players.get(w[1]).setOp(true);
            }
            case "tp" -> players.get(w[1]).teleport(location(w));
            case "as" -> dispatch(players.get(w[1]), line.trim().split("\\s+", 3)[2]);
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> dispatch(console, line);
        }
        return true;
    }

    private Location location(String[] w) {
        World world = worlds.get(w.length > 5 ? w[5] : "world");
        return new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] w = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String label = w[0].toLowerCase();
        if (commands.containsKey(label)) {
            plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(w, 1, w.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    /** java -jar standin-server.jar path/to/Plugin.jar, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = new Server(new File("plugins"), loader, System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            try {
                if (line == null) {
                    server.scheduler.tick();
                    next += 50;
                } else if (!line.isBlank() && !server.line(line)) {
                    return;
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}
