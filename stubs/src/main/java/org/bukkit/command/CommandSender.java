// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
