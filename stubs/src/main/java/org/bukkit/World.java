// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class World {

    private final String name;
    final Map<String, Chunk> chunks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The same chunk object each time for the same chunk coordinates. */
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(x + "," + z, key -> new Chunk());
    }
}
