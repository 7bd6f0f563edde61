// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
