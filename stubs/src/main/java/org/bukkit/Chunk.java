// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit;

public class Chunk {

    private boolean loaded;
    private boolean forceLoaded;

    public boolean isLoaded() {
        return loaded;
    }

    public boolean load(boolean generate) {
        loaded = true;
        return true;
    }

    public boolean isForceLoaded() {
        return forceLoaded;
    }

    /** Forcing a chunk also loads it; releasing it leaves it loaded until the server unloads it. */
    public void setForceLoaded(boolean forced) {
        forceLoaded = forced;
        loaded |= forced;
    }
}
