// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private long wait;
    private long period;
    private boolean cancelled;

    /** Runs on the server's ticks: first after delay ticks (0 meaning the next tick), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.wait = Math.max(delay, 1);
        this.period = period;
        plugin.getServer().schedule(this);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Called by the stand-in server once a tick. */
    public void tick() {
        if (!cancelled && --wait == 0) {
            wait = period;
            run();
        }
    }
}
