// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final World world;
    private final PrintStream out;
    private final UUID uniqueId = UUID.randomUUID();

    public Player(World world, PrintStream out) {
        this.world = world;
        this.out = out;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }
}
