/*
 * Handles the /cpl command for players only, and only in worlds listed in the plugin's
 * enabled-worlds setting, by dispatching on the first argument. The start and radius subcommands
 * turn coordinates into a rectangle, count the chunks it covers, check that count against a
 * per-world or general limit, and then schedule a ChunkLoadTask to run every tick. Center points
 * set with center are kept in memory per player and read back by radius. The remaining subcommands
 * read, remove or reload saved areas through the shared DataManager, or report heap use.
 */
package com.bribelio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChunkPreloaderCommand implements CommandExecutor {

    private final BribeLio plugin;
    private final DataManager dataManager;
    /**
     * One center per player UUID, held only in memory; a later center command overwrites the
     * earlier entry.
     */
    private final Map<UUID, Location> centerLocations = new HashMap<>();

    public ChunkPreloaderCommand(BribeLio plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away because every later step needs the sender's
        // world.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be run by a player.");
            return true;
        }

        Player player = (Player) sender;

        // The world check comes before argument parsing, so even the help text is refused in a
        // world that is not enabled.
        if (!plugin.isWorldEnabled(player.getWorld())) {
            player.sendMessage(ChatColor.RED + "ChunkPreLoader is not enabled in this world.");
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive; every branch ends with true, so Bukkit
        // never prints the plugin.yml usage text.
        switch (args[0].toLowerCase()) {
            case "start":
                if (args.length != 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /cpl start <x1,z1> <x2,z2> <name>");
                    return true;
                }
                try {
                    // An argument without a comma, such as "10", splits into one element, so
                    // reading index 1 throws ArrayIndexOutOfBoundsException, which is caught
                    // below; extra parts such as "1,2,3" are ignored.
                    String[] corner1Coords = args[1].split(",");
                    String[] corner2Coords = args[2].split(",");
                    
                    int x1 = Integer.parseInt(corner1Coords[0]);
                    int z1 = Integer.parseInt(corner1Coords[1]);
                    int x2 = Integer.parseInt(corner2Coords[0]);
                    int z2 = Integer.parseInt(corner2Coords[1]);
                    String name = args[3];

                    // Validate area size
                    int minX = Math.min(x1, x2);
                    int maxX = Math.max(x1, x2);
                    int minZ = Math.min(z1, z2);
                    int maxZ = Math.max(z1, z2);
                    
                    // The shift by 4 is an arithmetic floor division by 16, so negative blocks map
                    // to the right chunk: x from -5 to 20 gives chunks -1 to 1 (3 wide), z from 0
                    // to 15 gives chunk 0 (1 wide), so 3 chunks. The long cast keeps the product
                    // from overflowing for wide spans.
                    long areaChunks = ((long) (maxX >> 4) - (minX >> 4) + 1) * ((long) (maxZ >> 4) - (minZ >> 4) + 1);
                    // Check for world-specific limit first, then fall back to general limit
                    int worldMaxArea = plugin.getConfig().getInt("world-specific." + player.getWorld().getName() + ".max-area-size",
                            plugin.getConfig().getInt("performance.max-area-size", 10000));
                    
                    // The world-specific max-area-size wins over performance.max-area-size, which
                    // defaults to 10000; with 10000, a request of 10001 chunks is refused and
                    // anything above 5000 gets the warning below.
                    if (areaChunks > worldMaxArea) {
                        player.sendMessage(ChatColor.RED + "Area too large! Maximum allowed for this world is " + 
                            worldMaxArea + " chunks. Requested: " + areaChunks + " chunks.");
                        return true;
                    }
                    
                    if (plugin.getConfig().getBoolean("performance.show-warnings", true) && 
                        areaChunks > (worldMaxArea / 2)) {
                        player.sendMessage(ChatColor.YELLOW + "Warning: Loading a large area (" + 
                            areaChunks + " chunks). This may impact server performance.");
                    }

                    // Y is set to 0 because the command only takes X and Z.
                    Location corner1 = new Location(player.getWorld(), x1, 0, z1);
                    Location corner2 = new Location(player.getWorld(), x2, 0, z2);

                    // Delay 0 and period 1 make the task start on the next tick and repeat every
                    // tick; it also receives the world name.
                    new ChunkLoadTask(plugin, player, corner1, corner2, name, dataManager, player.getWorld().getName()).runTaskTimer(plugin, 0L, 1L);

                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // Reached for a non-numeric part or a corner missing its comma.
                    player.sendMessage(ChatColor.RED + "Invalid coordinates.");
                }
                break;

            case "unload":
                if (args.length != 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /cpl unload <name>");
                    return true;
                }
                // The confirmation is sent whatever the name is, since neither call's result is
                // checked here; this is the same unload-then-remove pair the auto-unload timer
                // uses.
                dataManager.unloadArea(args[1]);
                dataManager.removeArea(args[1]);
                player.sendMessage(ChatColor.GREEN + "Area '" + args[1] + "' has been unloaded and removed.");
                break;

            case "center":
                if (args.length != 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /cpl center <x,z>");
                    return true;
                }
                try {
                    String[] centerCoords = args[1].split(",");
                    int x = Integer.parseInt(centerCoords[0]);
                    int z = Integer.parseInt(centerCoords[1]);
                    // The center keeps the world the player stood in when setting it, which the
                    // radius case compares against.
                    centerLocations.put(player.getUniqueId(), new Location(player.getWorld(), x, 0, z));
                    player.sendMessage(ChatColor.GREEN + "Center location set to " + x + "," + z);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    player.sendMessage(ChatColor.RED + "Invalid coordinates.");
                }
                break;

            case "radius":
                if (args.length != 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /cpl radius <number>");
                    return true;
                }
                // Each player has one center, which counts only in the world where it was set.
                Location centerLocation = centerLocations.get(player.getUniqueId());
                // A center set in another world counts as no center at all.
                if (centerLocation == null || !centerLocation.getWorld().equals(player.getWorld())) {
                    player.sendMessage(ChatColor.RED + "You must set a center location first with /cpl center <x,z>");
                    return true;
                }
                try {
                    // The radius is in chunks; the 1 to 100,000 bound keeps radius * 16 (at most
                    // 1,600,000) well inside int range.
                    int radius = Integer.parseInt(args[1]);
                    
                    // Validate radius
                    if (radius < 1 || radius > 100000) {
                        player.sendMessage(ChatColor.RED + "Radius must be between 1 and 100,000.");
                        return true;
                    }
                    
                    int centerX = centerLocation.getBlockX();
                    int centerZ = centerLocation.getBlockZ();

                    // Multiplying by 16 turns the chunk radius into a block offset on each side of
                    // the center.
                    Location corner1 = new Location(player.getWorld(), centerX - radius * 16, 0, centerZ - radius * 16);
                    Location corner2 = new Location(player.getWorld(), centerX + radius * 16, 0, centerZ + radius * 16);
                    
                    // Validate area size
                    int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
                    int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
                    int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
                    int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
                    
                    // Because both offsets are multiples of 16, the count is always (2r+1)
                    // squared: center 0,0 with radius 2 gives blocks -32 to 32, chunks -2 to 2, so
                    // 5 × 5 = 25 chunks. Radius 100,000 gives about 4 × 10^10, hence the long.
                    long areaChunks = ((long) (maxX >> 4) - (minX >> 4) + 1) * ((long) (maxZ >> 4) - (minZ >> 4) + 1);
                    // Check for world-specific limit first, then fall back to general limit
                    int worldMaxArea = plugin.getConfig().getInt("world-specific." + player.getWorld().getName() + ".max-area-size",
                            plugin.getConfig().getInt("performance.max-area-size", 10000));
                    
                    if (areaChunks > worldMaxArea) {
                        player.sendMessage(ChatColor.RED + "Area too large! Maximum allowed for this world is " + 
                            worldMaxArea + " chunks. Requested: " + areaChunks + " chunks.");
                        return true;
                    }
                    
                    if (plugin.getConfig().getBoolean("performance.show-warnings", true) && 
                        areaChunks > (worldMaxArea / 2)) {
                        player.sendMessage(ChatColor.YELLOW + "Warning: Loading a large area (" + 
                            areaChunks + " chunks). This may impact server performance.");
                    }

                    // The name is built from center and radius, so repeating the same center and
                    // radius gives the same name, e.g. radius_100_-50_3.
                    String name = "radius_" + centerX + "_" + centerZ + "_" + radius;
                    new ChunkLoadTask(plugin, player, corner1, corner2, name, dataManager, player.getWorld().getName()).runTaskTimer(plugin, 0L, 1L);
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Invalid radius.");
                }
                break;
                
            case "list":
                handleListCommand(player);
                break;
                
            case "info":
                if (args.length != 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /cpl info <name>");
                    return true;
                }
                handleInfoCommand(player, args[1]);
                break;
                
            case "reload":
                handleReloadCommand(player);
                break;
                
            case "status":
                handleStatusCommand(player);
                break;

            default:
                sendHelpMessage(player);
                break;
        }

        return true;
    }

    /**
     * Sent for no arguments and for any unknown subcommand.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.GOLD + "--- BribeLio Help ---");
        player.sendMessage(ChatColor.AQUA + "/cpl start <x1,z1> <x2,z2> <name>" + ChatColor.WHITE + " - Pre-loads a rectangular area.");
        player.sendMessage(ChatColor.AQUA + "/cpl unload <name>" + ChatColor.WHITE + " - Unloads a pre-loaded area.");
        player.sendMessage(ChatColor.AQUA + "/cpl center <x,z>" + ChatColor.WHITE + " - Sets the center for radius pre-loading.");
        player.sendMessage(ChatColor.AQUA + "/cpl radius <number>" + ChatColor.WHITE + " - Pre-loads a radius of chunks.");
        player.sendMessage(ChatColor.AQUA + "/cpl list" + ChatColor.WHITE + " - List all loaded areas.");
        player.sendMessage(ChatColor.AQUA + "/cpl info <name>" + ChatColor.WHITE + " - Show detailed information about an area.");
        player.sendMessage(ChatColor.AQUA + "/cpl reload" + ChatColor.WHITE + " - Reload the plugin configuration.");
        player.sendMessage(ChatColor.AQUA + "/cpl status" + ChatColor.WHITE + " - Show plugin status information.");
    }
    
    /**
     * Handle the list command
     * @param player The player who issued the command
     */
    private void handleListCommand(Player player) {
        // A null set is treated the same as an empty one.
        Set<String> areaNames = dataManager.getAllAreaNames();
        if (areaNames == null || areaNames.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "No areas are currently loaded.");
            return;
        }
        
        player.sendMessage(ChatColor.GOLD + "Loaded Areas:");
        for (String name : areaNames) {
            // The casts below need each key to hold a value of the cast type; an area with no info
            // map is skipped silently.
            Map<String, Object> info = dataManager.getAreaInfo(name);
            if (info != null) {
                String world = (String) info.get("world");
                int x1 = (int) info.get("x1");
                int z1 = (int) info.get("z1");
                int x2 = (int) info.get("x2");
                int z2 = (int) info.get("z2");
                int totalChunks = (int) info.get("total-chunks");
                
                player.sendMessage(
                    ChatColor.AQUA + "- " + name + ChatColor.WHITE + 
                    " [World: " + world + ", Chunks: " + totalChunks + 
                    ", Coords: (" + x1 + "," + z1 + ") to (" + x2 + "," + z2 + ")]"
                );
            }
        }
    }
    
    /**
     * Handle the info command
     * @param player The player who issued the command
     * @param name The name of the area to get info about
     */
    private void handleInfoCommand(Player player, String name) {
        Map<String, Object> info = dataManager.getAreaInfo(name);
        if (info == null) {
            player.sendMessage(ChatColor.RED + "Area '" + name + "' not found.");
            return;
        }
        
        String world = (String) info.get("world");
        int x1 = (int) info.get("x1");
        int z1 = (int) info.get("z1");
        int x2 = (int) info.get("x2");
        int z2 = (int) info.get("z2");
        int totalChunks = (int) info.get("total-chunks");
        // last-used holds epoch milliseconds; when absent it shows as "Unknown".
        Long lastUsed = (Long) info.get("last-used");
        
        // SimpleDateFormat formats in the server's default time zone, and a new instance is made
        // per call.
        String lastUsedStr = lastUsed != null ? 
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastUsed)) : 
            "Unknown";
        
        player.sendMessage(ChatColor.GOLD + "Area Information for '" + name + "':");
        player.sendMessage(ChatColor.AQUA + "World: " + ChatColor.WHITE + world);
        player.sendMessage(ChatColor.AQUA + "Coordinates: " + ChatColor.WHITE + "(" + x1 + "," + z1 + ") to (" + x2 + "," + z2 + ")");
        player.sendMessage(ChatColor.AQUA + "Total Chunks: " + ChatColor.WHITE + totalChunks);
        player.sendMessage(ChatColor.AQUA + "Last Used: " + ChatColor.WHITE + lastUsedStr);
    }
    
    /**
     * Handle the reload command
     * @param player The player who issued the command
     */
    private void handleReloadCommand(Player player) {
        // The config is reloaded first, then the stored data is reread and areas are loaded again,
        // the same load call made at startup.
        plugin.reloadConfig();
        dataManager.reloadData();
        dataManager.loadAllAreas();
        player.sendMessage(ChatColor.GREEN + "Configuration and areas reloaded successfully.");
    }
    
    /**
     * Handle the status command
     * @param player The player who issued the command
     */
    private void handleStatusCommand(Player player) {
        Set<String> areaNames = dataManager.getAllAreaNames();
        int totalAreas = areaNames != null ? areaNames.size() : 0;
        
        // Read straight from the config, so it reflects the last reload.
        List<String> enabledWorlds = plugin.getConfig().getStringList("enabled-worlds");
        
        // Sums each area's recorded total-chunks, so chunks shared by overlapping areas are
        // counted once per area.
        int totalChunks = 0;
        if (areaNames != null) {
            for (String name : areaNames) {
                Map<String, Object> info = dataManager.getAreaInfo(name);
                if (info != null) {
                    totalChunks += (int) info.get("total-chunks");
                }
            }
        }
        
        // Memory usage
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used heap is allocated minus free; the percentage is against the maximum heap, so 512 MB
        // used of a 2048 MB maximum shows 25.00%.
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();
        
        // Dividing by 1024 twice turns bytes into mebibytes.
        double usedMemoryMB = (double) usedMemory / 1024 / 1024;
        double maxMemoryMB = (double) maxMemory / 1024 / 1024;
        double memoryPercent = (usedMemory * 100.0) / maxMemory;
        
        player.sendMessage(ChatColor.GOLD + "--- BribeLio Status ---");
        player.sendMessage(ChatColor.AQUA + "Total Loaded Areas: " + ChatColor.WHITE + totalAreas);
        player.sendMessage(ChatColor.AQUA + "Total Force-Loaded Chunks: " + ChatColor.WHITE + totalChunks);
        player.sendMessage(ChatColor.AQUA + "Enabled Worlds: " + ChatColor.WHITE + String.join(", ", enabledWorlds));
        player.sendMessage(ChatColor.AQUA + "Memory Used: " + ChatColor.WHITE + 
            String.format("%.2f", usedMemoryMB) + " MB / " + String.format("%.2f", maxMemoryMB) + " MB (" + 
            String.format("%.2f", memoryPercent) + "%)");
    }
}
