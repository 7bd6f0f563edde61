/*
 * Force-loads every chunk under the rectangle spanned by two corner locations, spreading the work
 * over repeated runs of the scheduled task so that each run handles a limited batch. The
 * constructor turns the block corners into chunk bounds and a starting cursor. Each run moves that
 * cursor on through the rectangle and reports progress to the player and the log. Only after the
 * last chunk does it pass the corners to DataManager.saveArea and cancel itself, so an area is
 * stored only once it is fully loaded.
 */
package com.bribelio;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ChunkLoadTask extends BukkitRunnable {

    private final BribeLio plugin;
    private final Player player;
    private final Location corner1;
    private final Location corner2;
    private final String name;
    private final DataManager dataManager;
    private final String worldName;

    /**
     * Chunk cursor kept between runs; run resumes from here, walking Z within a column before
     * moving to the next X.
     */
    private int currentX = 0;
    private int currentZ = 0;

    private int loadedChunks = 0;
    private boolean isComplete = false;

    private int totalChunks = 0;

    public ChunkLoadTask(BribeLio plugin, Player player, Location corner1, Location corner2, String name, DataManager dataManager, String worldName) {
        this.plugin = plugin;
        this.player = player;
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.name = name;
        this.dataManager = dataManager;
        this.worldName = worldName;

        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());

        // Shifting right by 4 floors a block coordinate to its chunk, negatives included: X blocks
        // -1..31 give chunks -1..1, which is 3 columns, and Z blocks 0..15 give one row, so the
        // total is 3.
        this.totalChunks = ((maxX >> 4) - (minX >> 4) + 1) * ((maxZ >> 4) - (minZ >> 4) + 1);
        this.currentX = minX >> 4;
        this.currentZ = minZ >> 4;
    }

    @Override
    public void run() {
        World world = corner1.getWorld();
        if (world == null) {
            player.sendMessage(ChatColor.RED + "World not available, stopping chunk loading.");
            isComplete = true;
            cancel();
            return;
        }

        // A per-world speed overrides the global performance setting, which itself defaults to 100
        // chunks per run.
        int maxChunksPerTick = plugin.getConfig().getInt("world-specific." + worldName + ".chunk-load-speed",
                plugin.getConfig().getInt("performance.chunks-per-tick", 100));

        int chunksLoadedThisTick = 0;

        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX()) >> 4;
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX()) >> 4;
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ()) >> 4;
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ()) >> 4;

        while (currentX <= maxX && chunksLoadedThisTick < maxChunksPerTick) {
            Chunk chunk = world.getChunkAt(currentX, currentZ);
            if (!chunk.isLoaded()) {
                chunk.load(true);
            }
            chunk.setForceLoaded(true);

            loadedChunks++;
            chunksLoadedThisTick++;

            // Reports on every 500th chunk and at the end; the cast truncates, so 500 of 1200
            // shows 41%.
            if (loadedChunks % 500 == 0 || loadedChunks >= totalChunks) {
                int percentage = (int) ((loadedChunks / (double) totalChunks) * 100);
                player.sendMessage(ChatColor.GREEN + "Loading chunks for area '" + name + "': "
                        + loadedChunks + "/" + totalChunks + " (" + percentage + "%)");
                plugin.getLogger().info("Chunks Loaded: " + loadedChunks + "/" + totalChunks + " (" + percentage + "%)");
            }

            currentZ++;
            if (currentZ > maxZ) {
                currentZ = minZ;
                currentX++;
            }
        }

        // currentX passes maxX only after the final chunk of the last column has been handled.
        if (currentX > maxX) {
            isComplete = true;
            dataManager.saveArea(name, corner1, corner2);
            player.sendMessage(ChatColor.GREEN + "Finished loading all chunks for area '" + name + "'.");
            cancel();
        }
    }

    public boolean isComplete() {
        return isComplete;
    }
}
