// Stand-in for a Bukkit server (no Minecraft server can be had here). It has one world, "world",
// with one player standing in it, loads the plug-in that plugin.yml names with its data folder in
// plugins/<name>/, calls onEnable, and then runs one line at a time:
//   /<label> <args...>   a command typed by the player
//   tick <n>             n server ticks, running the scheduled tasks
//   forceload query      how many chunks of the world are force-loaded
//   stop                 calls onDisable and ends, as the end of input does
//   anything else        a command typed at the console, without the slash
// Every message to the player or the console is printed, one a line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, World> worlds = new HashMap<>();
    private final World world = new World("world");
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private final PrintStream out;
    private final Player player;
    private final CommandSender console;
    private final JavaPlugin plugin;

    /** Starts a server whose folder is the given one and enables the plug-in. */
    public Server(File folder, PrintStream out) throws Exception {
        Bukkit.server = this;
        this.out = out;
        worlds.put(world.getName(), world);
        player = new Player(world, out);
        console = out::println;
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")), description);
        plugin.onEnable();
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    /** Runs one line; false after stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank()) {
            return true;
        } else if (line.equals("stop")) {
            plugin.onDisable();
            return false;
        } else if (words[0].equals("tick")) {
            for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                new ArrayList<>(tasks).forEach(BukkitRunnable::tick);
                tasks.removeIf(BukkitRunnable::isCancelled);
            }
        } else if (line.equals("forceload query")) {
            long forced = world.chunks.values().stream().filter(Chunk::isForceLoaded).count();
            out.println(forced + " force-loaded chunks in world");
        } else {
            boolean typed = words[0].startsWith("/");
            String label = typed ? words[0].substring(1) : words[0];
            PluginCommand command = plugin.getCommand(label);
            if (command == null) {
                out.println("Unknown command");
            } else {
                command.execute(typed ? player : console, label, Arrays.copyOfRange(words, 1, words.length));
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.run(line)) {
                return;
            }
        }
        server.run("stop");
    }
}
