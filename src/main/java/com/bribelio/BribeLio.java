package com.bribelio;

import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BribeLio extends JavaPlugin {

    private DataManager dataManager;
    private static BribeLio instance;
    private List<String> enabledWorlds;
    private BukkitRunnable autoUnloadTask;
    private BukkitRunnable autoSaveTask;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        enabledWorlds = getConfig().getStringList("enabled-worlds");

        dataManager = new DataManager(this);
        getCommand("chunkpreloader").setExecutor(new ChunkPreloaderCommand(this, dataManager));
        
        // Load all previously saved areas on startup
        dataManager.loadAllAreas();
        
        // Start auto-unload task if enabled
        if (getConfig().getBoolean("auto-unload.enabled", false)) {
            startAutoUnloadTask();
        }
        
        // Start auto-save task
        startAutoSaveTask();
        
        getLogger().info("BribeLio has been enabled!");
    }

    @Override
    public void onDisable() {
        // Cancel auto-unload task
        if (autoUnloadTask != null) {
            autoUnloadTask.cancel();
        }
        
        // Cancel auto-save task
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        
        // Unload all chunks when the server shuts down
        dataManager.unloadAllAreas();
        
        getLogger().info("BribeLio has been disabled!");
    }

    public static BribeLio getInstance() {
        return instance;
    }

    public boolean isWorldEnabled(World world) {
        return enabledWorlds.contains(world.getName());
    }
    
    /**
     * Start the auto-unload task that checks for inactive areas
     */
    private void startAutoUnloadTask() {
        autoUnloadTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Check all areas and unload inactive ones
                Set<String> areaNames = dataManager.getAllAreaNames();
                if (areaNames != null) {
                    for (String name : areaNames) {
                        if (dataManager.shouldAutoUnload(name)) {
                            dataManager.unloadArea(name);
                            dataManager.removeArea(name);
                            getLogger().info("Auto-unloaded area '" + name + "' due to inactivity.");
                        }
                    }
                }
            }
        };
        
        // Run every 10 minutes (12000 ticks)
        autoUnloadTask.runTaskTimer(this, 12000, 12000);
    }
    
    /**
     * Start the auto-save task
     */
    private void startAutoSaveTask() {
        autoSaveTask = new BukkitRunnable() {
            @Override
            public void run() {
                dataManager.autoSave();
            }
        };
        
        // Run every 5 minutes (6000 ticks) or as configured
        int intervalSeconds = getConfig().getInt("autosave.interval", 300);
        autoSaveTask.runTaskTimer(this, 20 * intervalSeconds, 20 * intervalSeconds);
    }
    
    /**
     * Get the data manager
     * @return The DataManager instance
     */
    public DataManager getDataManager() {
        return dataManager;
    }
}
