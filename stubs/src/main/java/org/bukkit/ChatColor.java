// Stand-in for the Bukkit API (none is served here), written from what BribeLio calls.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GOLD('6'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The colour code that a client reads in a message. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
