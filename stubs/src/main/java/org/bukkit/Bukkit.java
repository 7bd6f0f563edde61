// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    /** The server's world of that name, or null. */
    public static World getWorld(String name) {
        return server.worlds.get(name);
    }
}
