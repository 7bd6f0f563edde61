/*
 * Keeps named chunk areas in data.yml under areas.<name>, with the world, two corner block X/Z
 * pairs and a last-used time, and applies them to worlds by switching chunk force-loading on or
 * off. The YAML data supplies the corners for every operation. lastUsedMap holds in memory the
 * names treated as loaded, together with their last-used times. Loading force-loads each stored
 * area's chunks. Unloading releases them except where another loaded area in the same world still
 * covers a chunk, and auto-unload checks compare the stored times against a configured timeout.
 * Changes reach disk through saveData.
 */
package com.bribelio;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataManager {

    private final BribeLio plugin;
    private FileConfiguration dataConfig;
    private File dataFile;

    /**
     * Names of areas treated as loaded, mapped to their last-used time in epoch milliseconds;
     * isChunkInOtherLoadedArea and shouldAutoUnload read only this map, not the file.
     */
    private Map<String, Long> lastUsedMap;

    public DataManager(BribeLio plugin) {
        this.plugin = plugin;
        this.lastUsedMap = new HashMap<>();
        // setup runs here so that dataConfig and dataFile are set before any other method uses
        // them.
        setup();
    }

    public void setup() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdir();
        }
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create data.yml!");
            }
        }
        // When file creation fails the error is only logged, and loading still runs.
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    public FileConfiguration getDataConfig() {
        return dataConfig;
    }

    public void saveData() {
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save data.yml!");
        }
    }

    /**
     * Replaces the in-memory configuration from disk, dropping unsaved changes; lastUsedMap is not
     * rebuilt.
     */
    public void reloadData() {
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Overwrites any existing area of the same name and writes the file at once; the timestamp
     * goes both to the file and to lastUsedMap, marking the area as loaded.
     */
    public void saveArea(String name, Location corner1, Location corner2) {
        String path = "areas." + name;

        dataConfig.set(path + ".world", corner1.getWorld().getName());
        dataConfig.set(path + ".x1", corner1.getBlockX());
        dataConfig.set(path + ".z1", corner1.getBlockZ());
        dataConfig.set(path + ".x2", corner2.getBlockX());
        dataConfig.set(path + ".z2", corner2.getBlockZ());
        
        dataConfig.set(path + ".last-used", System.currentTimeMillis());
        lastUsedMap.put(name, System.currentTimeMillis());

        saveData();
    }

    /**
     * unloadArea reads the corners from this section, so it has to run before removal if the
     * area's chunks are to be released; this method leaves force-loading untouched.
     */
    public void removeArea(String name) {
        dataConfig.set("areas." + name, null);
        lastUsedMap.remove(name);
        saveData();
    }

    public void loadAllAreas() {
        if (dataConfig.isConfigurationSection("areas")) {
            ConfigurationSection areasSection = dataConfig.getConfigurationSection("areas");
            if (areasSection != null) {
                Set<String> areaNames = areasSection.getKeys(false);
                for (String name : areaNames) {
                    // loadArea puts the current time into lastUsedMap; the lines below replace it
                    // with the stored time, or stamp the current time when none is stored.
                    loadArea(name);

                    String path = "areas." + name;
                    if (!dataConfig.contains(path + ".last-used")) {
                        // This stamp is set in memory only and reaches data.yml on the next
                        // saveData.
                        dataConfig.set(path + ".last-used", System.currentTimeMillis());
                        lastUsedMap.put(name, System.currentTimeMillis());
                    } else {
                        lastUsedMap.put(name, dataConfig.getLong(path + ".last-used"));
                    }
                }
            }
        }
    }

    public void loadArea(String name) {
        String path = "areas." + name;

        World world = Bukkit.getWorld(dataConfig.getString(path + ".world"));
        if (world == null) {
            plugin.getLogger().warning("World for area '" + name + "' not found!");
            return;
        }

        // A world that is missing or not enabled returns here, before any chunk is force-loaded
        // and without loadArea recording the name in lastUsedMap.
        if (!plugin.isWorldEnabled(world)) {
            plugin.getLogger().warning("World for area '" + name + "' is not enabled, skipping.");
            return;
        }

        int x1 = dataConfig.getInt(path + ".x1");
        int z1 = dataConfig.getInt(path + ".z1");
        int x2 = dataConfig.getInt(path + ".x2");
        int z2 = dataConfig.getInt(path + ".z2");

        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);

        // Uses the same floor-to-chunk conversion as ChunkLoadTask, but force-loads all chunks in
        // one pass rather than spreading them over runs.
        for (int x = (minX >> 4); x <= (maxX >> 4); x++) {
            for (int z = (minZ >> 4); z <= (maxZ >> 4); z++) {
                world.getChunkAt(x, z).setForceLoaded(true);
            }
        }

        plugin.getLogger().info("Loaded area: " + name);

        lastUsedMap.put(name, System.currentTimeMillis());
    }

    public void unloadAllAreas() {
        if (dataConfig.isConfigurationSection("areas")) {
            ConfigurationSection areasSection = dataConfig.getConfigurationSection("areas");
            if (areasSection != null) {
                Set<String> areaNames = areasSection.getKeys(false);
                for (String name : areaNames) {
                    unloadArea(name);
                }
            }
        }
    }

    public void unloadArea(String name) {
        String path = "areas." + name;

        World world = Bukkit.getWorld(dataConfig.getString(path + ".world"));
        if (world == null) {
            return;
        }

        int x1 = dataConfig.getInt(path + ".x1");
        int z1 = dataConfig.getInt(path + ".z1");
        int x2 = dataConfig.getInt(path + ".x2");
        int z2 = dataConfig.getInt(path + ".z2");

        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);

        // A chunk that another loaded area of this world also covers stays force-loaded.
        for (int x = (minX >> 4); x <= (maxX >> 4); x++) {
            for (int z = (minZ >> 4); z <= (maxZ >> 4); z++) {
                if (!isChunkInOtherLoadedArea(name, world.getName(), x, z)) {
                    world.getChunkAt(x, z).setForceLoaded(false);
                }
            }
        }

        plugin.getLogger().info("Unloaded area: " + name);

        // Removing the name last means later unloads no longer count this area as covering its
        // chunks.
        lastUsedMap.remove(name);
    }

    /**
     * Loaded areas are the names in lastUsedMap, which unloadArea drops, so unloadAllAreas still
     * releases a shared chunk with the last area that covers it.
     */
    private boolean isChunkInOtherLoadedArea(String name, String worldName, int chunkX, int chunkZ) {
        for (String other : lastUsedMap.keySet()) {
            String path = "areas." + other;
            if (other.equals(name) || !worldName.equals(dataConfig.getString(path + ".world"))) {
                continue;
            }
            // Corners are shifted to chunk coordinates before the bounds test, so overlap is
            // judged per chunk, not per block.
            int x1 = dataConfig.getInt(path + ".x1") >> 4;
            int z1 = dataConfig.getInt(path + ".z1") >> 4;
            int x2 = dataConfig.getInt(path + ".x2") >> 4;
            int z2 = dataConfig.getInt(path + ".z2") >> 4;
            if (chunkX >= Math.min(x1, x2) && chunkX <= Math.max(x1, x2)
                    && chunkZ >= Math.min(z1, z2) && chunkZ <= Math.max(z1, z2)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, Object> getAreaInfo(String name) {
        String path = "areas." + name;
        // Returns null for an unknown name, so callers must check before reading the map.
        if (!dataConfig.isConfigurationSection(path)) {
            return null;
        }

        Map<String, Object> info = new HashMap<>();
        info.put("world", dataConfig.getString(path + ".world"));
        info.put("x1", dataConfig.getInt(path + ".x1"));
        info.put("z1", dataConfig.getInt(path + ".z1"));
        info.put("x2", dataConfig.getInt(path + ".x2"));
        info.put("z2", dataConfig.getInt(path + ".z2"));
        info.put("last-used", dataConfig.getLong(path + ".last-used"));

        int x1 = dataConfig.getInt(path + ".x1");
        int z1 = dataConfig.getInt(path + ".z1");
        int x2 = dataConfig.getInt(path + ".x2");
        int z2 = dataConfig.getInt(path + ".z2");

        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);

        // The same chunk count as ChunkLoadTask: X blocks 0..47 give chunks 0..2 and Z blocks
        // -20..10 give -2..0, so 3 × 3 = 9.
        int totalChunks = ((maxX >> 4) - (minX >> 4) + 1) * ((maxZ >> 4) - (minZ >> 4) + 1);
        info.put("total-chunks", totalChunks);

        return info;
    }

    public Set<String> getAllAreaNames() {
        if (dataConfig.isConfigurationSection("areas")) {
            ConfigurationSection areasSection = dataConfig.getConfigurationSection("areas");
            if (areasSection != null) {
                return areasSection.getKeys(false);
            }
        }
        // With no areas section the result is null rather than an empty set.
        return null;
    }

    public void updateLastUsed(String name) {
        String path = "areas." + name;
        // Names without a stored world are ignored, so this cannot create a partial area entry;
        // each successful call saves the file.
        if (dataConfig.contains(path + ".world")) {
            long currentTime = System.currentTimeMillis();
            dataConfig.set(path + ".last-used", currentTime);
            lastUsedMap.put(name, currentTime);
            saveData();
        }
    }

    public boolean shouldAutoUnload(String name) {
        if (!plugin.getConfig().getBoolean("auto-unload.enabled", false)) {
            return false;
        }

        // An area missing from lastUsedMap, such as one already unloaded, is never reported as
        // due.
        Long lastUsedTime = lastUsedMap.get(name);
        if (lastUsedTime != null) {
            long timeoutMinutes = plugin.getConfig().getLong("auto-unload.timeout", 1440);
            long currentTime = System.currentTimeMillis();
            // The timeout is in minutes: the default 1440 becomes 86,400,000 ms, and only a
            // strictly longer idle time counts.
            return (currentTime - lastUsedTime) > (timeoutMinutes * 60 * 1000);
        }

        return false;
    }

    public void autoSave() {
        saveData();
    }

}
