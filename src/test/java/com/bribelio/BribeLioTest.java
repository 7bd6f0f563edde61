/*
 * Drives the BribeLio plug-in end to end through org.bukkit.Server, which enables it in its
 * constructor, so each test first writes config.yml and data.yml into a temporary folder and then
 * starts the server. Commands and ticks go in as text lines through Server.run, and their printed
 * output is captured in one buffer. Results are checked three ways: the messages printed, the
 * force-loaded chunk count that "forceload query" reports, and the text of data.yml on disk.
 */
package com.bribelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts BribeLio through the stand-in server, types its commands and runs its ticks. */
class BribeLioTest {

    /**
     * Blocks 0 to 40 on both axes cover chunks 0 to 2 (40 >> 4 = 2), so this area forces 3 × 3 = 9
     * chunks.
     */
    private static final String AREA = "areas: {base: {world: world, x1: 0, z1: 0, x2: 40, z2: 40}}";

    @TempDir
    Path dir;
    /**
     * Both the player and the console print into this one buffer, so each run() result holds every
     * message sent while its lines ran.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** Writes config.yml and data.yml where given, so the plug-in reads them. */
    private void write(String config, String data) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/BribeLio"));
        if (config != null) {
            Files.writeString(folder.resolve("config.yml"), config);
        }
        if (data != null) {
            Files.writeString(folder.resolve("data.yml"), data);
        }
    }

    private void start(String config, String data) throws Exception {
        write(config, data);
        // The constructor enables the plug-in at once, so the files must already be written here.
        server = new Server(dir.toFile(), new PrintStream(out, true));
    }

    /** What the lines printed, colour codes left out. */
    private String run(String... lines) {
        // Cleared first so the result holds only the output of these lines.
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        // Drops each § and the code letter after it, the form ChatColor prints.
        return out.toString().replaceAll("\u00a7.", "");
    }

    private int forced() {
        // The reply reads "N force-loaded chunks in world", so its first word is the count.
        return Integer.parseInt(run("forceload query").split(" ")[0]);
    }

    private String data() throws IOException {
        return Files.readString(dir.resolve("plugins/BribeLio/data.yml"));
    }

    @Test
    void enableWritesConfigAndForcesStoredAreas() throws Exception {
        // Replacing the closing "}}" adds a second area to the areas map; it names a world the
        // server lacks, and the count of 9 shows it was not forced.
        start(null, AREA.replace("}}", "}, gone: {world: nether, x1: 0, z1: 0, x2: 0, z2: 0}}"));
        // With no config.yml written, the one copied from the jar's defaults is the one checked
        // here.
        assertTrue(Files.readString(dir.resolve("plugins/BribeLio/config.yml")).contains("chunks-per-tick: 100"));
        assertEquals(9, forced());
        assertTrue(run("/cpl list").contains("- base"));
    }

    @Test
    void stopReleasesAreasAndKeepsThemStored() throws Exception {
        start(null, AREA);
        // run returns false after stop, once onDisable has run.
        assertFalse(server.run("stop"));
        assertEquals(0, forced());
        assertTrue(data().contains("base"));
    }

    @Test
    void helpForNoOrUnknownSubCommand() throws Exception {
        start(null, null);
        assertTrue(run("/cpl").contains("--- BribeLio Help ---"));
        assertTrue(run("/cpl foo").contains("/cpl status - Show plugin status information."));
    }

    @Test
    void startForcesAreaOverTicksAndStoresItWhenDone() throws Exception {
        start("{enabled-worlds: [world], performance: {chunks-per-tick: 1, max-area-size: 100},"
                + " world-specific: {world: {chunk-load-speed: 100, max-area-size: 1000}}}", null);
        run("/cpl start -20,-20 200,200 big", "tick 1");
        // Blocks -20 to 200 cover chunks -2 to 12, 15 per side, 225 in all; the world-specific
        // max-area-size of 1000 lets this exceed the global 100.
        assertEquals(100, forced());
        // The area is written to data.yml only after every chunk is forced.
        assertFalse(data().contains("big"));
        String done = run("tick 2");
        assertTrue(done.contains("Loading chunks for area 'big': 225/225 (100%)"));
        assertTrue(done.contains("Finished loading all chunks for area 'big'."));
        assertEquals(225, forced());
        assertTrue(data().contains("big"));
    }

    @Test
    void startRefusesBadArgumentsAndLargeAreas() throws Exception {
        start("{enabled-worlds: [world], performance: {chunks-per-tick: 2, max-area-size: 10}}", null);
        assertTrue(run("/cpl start 0,0 1,1").contains("Usage: /cpl start <x1,z1> <x2,z2> <name>"));
        assertTrue(run("/cpl start 0,a 1,1 x").contains("Invalid coordinates."));
        assertTrue(run("/cpl start 0 1,1 x").contains("Invalid coordinates."));
        // Blocks 0 to 63 cover chunks 0 to 3, 4 × 4 = 16, over the limit of 10.
        assertTrue(run("/cpl start 0,0 63,63 x").contains("Maximum allowed for this world is 10 chunks. Requested: 16 chunks."));
        // Blocks 0 to 47 by 0 to 31 give 3 × 2 = 6 chunks, within the limit, so the area is
        // accepted with a warning.
        assertTrue(run("/cpl start 0,0 47,31 x").contains("Warning: Loading a large area (6 chunks)."));
        run("tick 1");
        // With chunks-per-tick 2, one tick forces 2 of the 6 chunks.
        assertEquals(2, forced());
    }

    @Test
    void unloadReleasesAndRemovesArea() throws Exception {
        // "side" covers chunks 2 to 3, so it shares chunk (2,2) with base.
        start(null, AREA.replace("}}", "}, side: {world: world, x1: 32, z1: 32, x2: 60, z2: 60}}"));
        assertTrue(run("/cpl unload").contains("Usage: /cpl unload <name>"));
        run("/cpl unload side");
        // Still 9 because the shared chunk stays forced while base holds it.
        assertEquals(9, forced());
        assertTrue(run("/cpl unload base").contains("Area 'base' has been unloaded and removed."));
        assertEquals(0, forced());
        assertFalse(data().contains("base"));
    }

    @Test
    void radiusForcesSquareAroundCenter() throws Exception {
        start("{enabled-worlds: [world], performance: {chunks-per-tick: 10}}", null);
        assertTrue(run("/cpl radius 2").contains("You must set a center location first"));
        assertTrue(run("/cpl center 5").contains("Invalid coordinates."));
        assertTrue(run("/cpl center 5,-3").contains("Center location set to 5,-3"));
        assertTrue(run("/cpl radius two").contains("Invalid radius."));
        assertTrue(run("/cpl radius 0").contains("Radius must be between 1 and 100,000."));
        assertTrue(run("/cpl radius 100001").contains("Radius must be between 1 and 100,000."));
        run("/cpl radius 2", "tick 3");
        // Radius 2 gives a 5 × 5 square of 25 chunks; at 10 a tick, three ticks are enough (10,
        // 20, 25).
        assertEquals(25, forced());
        assertTrue(data().contains("radius_5_-3_2"));
    }

    @Test
    void listShowsEachArea() throws Exception {
        start(null, null);
        assertTrue(run("/cpl list").contains("No areas are currently loaded."));
        run("/cpl start 0,0 40,40 base", "tick 1");
        assertTrue(run("/cpl list").contains("- base [World: world, Chunks: 9, Coords: (0,0) to (40,40)]"));
    }

    @Test
    void infoShowsAreaDetails() throws Exception {
        // The replacement puts last-used inside base's own map.
        start(null, AREA.replace("}}", ", last-used: 1700000000000}}"));
        String info = run("/cpl info base");
        assertTrue(info.contains("World: world"));
        assertTrue(info.contains("Coordinates: (0,0) to (40,40)"));
        assertTrue(info.contains("Total Chunks: 9"));
        // Both sides format in the local time zone, so the test passes in any zone.
        assertTrue(info.contains("Last Used: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L))));
        assertTrue(run("/cpl info").contains("Usage: /cpl info <name>"));
        assertTrue(run("/cpl info nope").contains("Area 'nope' not found."));
    }

    @Test
    void reloadReadsConfigAndDataAgain() throws Exception {
        start(null, null);
        // Written after start, so only the reload picks these files up.
        write("{enabled-worlds: [world], performance: {max-area-size: 1}}", AREA);
        assertTrue(run("/cpl reload").contains("Configuration and areas reloaded successfully."));
        assertEquals(9, forced());
        // The 40 by 40 area is 9 chunks, over the new limit of 1.
        assertTrue(run("/cpl start 0,0 40,40 x").contains("Maximum allowed for this world is 1 chunks"));
    }

    @Test
    void statusCountsAreasAndChunks() throws Exception {
        start(null, AREA.replace("}}", "}, small: {world: world, x1: -1, z1: -1, x2: 1, z2: 1}}"));
        String status = run("/cpl status");
        assertTrue(status.contains("Total Loaded Areas: 2"));
        // 9 + 4 = 13 although both areas hold chunk (0,0), so the total adds each area's own
        // count.
        assertTrue(status.contains("Total Force-Loaded Chunks: 13"));
        assertTrue(status.contains("Enabled Worlds: world"));
        assertTrue(status.contains("Memory Used: "));
    }

    @Test
    void refusesConsoleAndWorldsNotEnabled() throws Exception {
        start("{enabled-worlds: [nether]}", AREA);
        // The stored area is in a world that is not enabled, so nothing is forced.
        assertEquals(0, forced());
        // Without the slash the line goes to the console sender.
        assertTrue(run("cpl list").contains("This command can only be run by a player."));
        assertTrue(run("/cpl list").contains("ChunkPreLoader is not enabled in this world."));
    }

    @Test
    void autoUnloadRemovesOnlyAreasUnusedPastTimeout() throws Exception {
        // Three one-chunk areas at chunks (0,0), (1,0) and (2,0); old and kept were last used long
        // ago.
        String areas = "areas: {old: {world: world, x1: 0, z1: 0, x2: 0, z2: 0, last-used: 1000},"
                + " kept: {world: world, x1: 16, z1: 0, x2: 16, z2: 0, last-used: 1000},"
                + " recent: {world: world, x1: 32, z1: 0, x2: 32, z2: 0, last-used: " + System.currentTimeMillis() + "}}";
        start("{enabled-worlds: [world], auto-unload: {enabled: true, timeout: 1}}", areas);
        // Refreshes kept's last-used time so only old is past the timeout.
        BribeLio.getInstance().getDataManager().updateLastUsed("kept");
        run("tick 11999");
        // 11999 ticks are one short of the check, so all three stay forced.
        assertEquals(3, forced());
        run("tick 1");
        assertEquals(2, forced());
        assertFalse(data().contains("old"));
        assertTrue(data().contains("kept") && data().contains("recent"));

        // A new server on the same folder with data.yml rewritten, this time without auto-unload,
        // so 12000 ticks remove nothing.
        start("{enabled-worlds: [world]}", areas);
        run("tick 12000");
        assertEquals(3, forced());
    }

    @Test
    void autoSaveWritesSeededLastUsedAfterInterval() throws Exception {
        start("{enabled-worlds: [world], autosave: {interval: 1}}", AREA);
        run("tick 19");
        // With interval 1, nothing is saved before the 20th tick.
        assertFalse(data().contains("last-used"));
        run("tick 1");
        assertTrue(data().contains("last-used"));
    }
}
