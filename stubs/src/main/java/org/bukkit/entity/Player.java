// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final World world;
    private final PrintStream out;

    public Player(World world, PrintStream out) {
        this.world = world;
        this.out = out;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }
}
