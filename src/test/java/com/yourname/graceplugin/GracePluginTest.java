/*
 * Tests the grace plug-in end to end by feeding console lines to a fresh stub server in a
 * temporary folder, then checking the printed text and the YAML files the plug-in writes. Each
 * test starts with start(), which builds a Server and loads the compiled plug-in. say() and
 * ticks() clear the shared byte buffer first, so each returns only the output of its own lines or
 * ticks. Player messages appear prefixed with the player's name in brackets and console messages
 * appear bare. Each fired event prints allowed or cancelled. Settings change mid-test through
 * editConfig followed by grace reload or restart().
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server's console lines, as README.md lists them. */
class GracePluginTest {
    /**
     * JUnit gives each test a fresh folder, so the plug-in copies its default config.yml and
     * grace.yml anew and no state leaks between tests.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints, console and player messages alike, since the server
     * hands this same stream to each player it creates.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // UTF-8 with autoflush matches the decoding in say() and ticks(), which matters because
        // the section sign in colour codes is not ASCII. Each new Server replaces the static
        // server that the Bukkit class reads.
        server = new Server(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // Needs the compiled plug-in and its plugin.yml under target/classes; load registers the
        // declared commands and calls onEnable.
        server.load(new File("target/classes"));
    }

    /** Runs the lines and returns what they printed. */
    private String say(String... lines) {
        // Clears earlier output so the result holds only what these lines printed.
        bytes.reset();
        for (String line : lines) {
            server.console(line);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs the server's ticks for that long and returns what they printed. */
    private String ticks(long millis) throws InterruptedException {
        bytes.reset();
        // Sleeps 50 ms between ticks, about 20 a second; ticks(100) gives about two ticks, and a
        // length of zero or less gives none.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            server.tick();
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private File file(String name) {
        // The data folder is plugins/ plus the name from plugin.yml, as Server.load builds it.
        return new File(dir, "plugins/GracePlugin/" + name);
    }

    private YamlConfiguration yml(String name) {
        // Rereads the file on each call, so checks see what the plug-in last saved, not what it
        // holds in memory.
        return YamlConfiguration.loadConfiguration(file(name));
    }

    private void editConfig(String from, String to) throws IOException {
        Path path = file("config.yml").toPath();
        // A plain text replace: if from is absent the file stays unchanged and only later
        // assertions fail. Callers follow it with grace reload or a restart so the plug-in sees
        // the change.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    /** Stops the server and starts a new one on the same folder. */
    private void restart() throws Exception {
        // stop calls onDisable, which writes the plug-in's state to config.yml, before start
        // builds a new server on the same folder.
        say("stop");
        start();
    }

    /** Alex, an op, claims the region spawn from 1 64 1 to 10 70 10, picking the corners in reverse. */
    private String claimSpawn() {
        // Slot 0 holds the Corner 1 pickaxe and slot 1 the Corner 2 shovel, so corner 1 is 10 70
        // 10 and corner 2 is 1 64 1; the claim must sort them into min 1 64 1 and max 10 70 10.
        say("join Alex", "op Alex", "as Alex grace tools", "click Alex 0 10 70 10", "click Alex 1 1 64 1");
        return say("as Alex grace claim spawn");
    }

    @Test
    void enableCopiesFilesAndRegistersCommandDisableSavesState() throws Exception {
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(file("config.yml").toPath()));
        assertEquals(Files.readString(Path.of("src/main/resources/grace.yml")), Files.readString(file("grace.yml").toPath()));
        // Any reply other than Unknown command shows that the grace command was registered from
        // plugin.yml.
        assertFalse(say("grace").contains("Unknown command"));

        say("grace start");
        long end = yml("config.yml").getLong("grace-end-time", 0);
        // Because the file is deleted here, finding it again after stop shows that onDisable
        // writes back the active flag and the same end time.
        assertTrue(file("config.yml").delete());
        say("stop");
        assertTrue(yml("config.yml").getBoolean("grace-active"));
        assertEquals(end, yml("config.yml").getLong("grace-end-time", 0));
    }

    @Test
    void helpShowsOnlyTheLinesThePermissionsAllow() {
        String console = say("grace help");
        // The console has every permission, so it sees all 13 help lines.
        assertEquals(13, console.lines().count());
        assertTrue(console.contains("/grace flag <flagname> <true|false> - Set a global flag"));

        say("join Bob");
        // Bob is not op, so the bare command shows help limited to what he may run.
        String player = say("as Bob grace");
        assertTrue(player.contains("[Bob] §e/grace help - Shows this help menu"));
        assertFalse(player.contains("/grace start"));
        assertFalse(player.contains("Flags:"));
    }

    @Test
    void startBroadcastsSavesAndRefusesTwiceOrWithoutPermission() {
        say("join Bob");
        assertTrue(say("as Bob grace start").contains("[Bob] §cYou don't have permission to use this command!"));
        assertFalse(yml("config.yml").getBoolean("grace-active"));

        String started = say("grace start");
        assertTrue(started.contains("[Bob] §aGrace period started for 5 minute(s) and 0 second(s)!"));
        // The leading newline matches the console's own copy, which has no name prefix and follows
        // Bob's copy.
        assertTrue(started.contains("\n§aGrace period started for 5 minute(s) and 0 second(s)!"));
        assertTrue(yml("config.yml").getBoolean("grace-active"));
        // A 300 s duration, less 2 s of slack for the time the commands take.
        assertTrue(yml("config.yml").getLong("grace-end-time", 0) > System.currentTimeMillis() + 298_000);
        assertTrue(say("grace start").contains("§cGrace period is already active!"));
    }

    @Test
    void countdownEndsThePeriod() throws Exception {
        // Shortens the period to 2 s so the test can wait it out; the reload on the next line
        // applies it.
        editConfig("duration: 300", "duration: 2");
        say("grace reload", "join Alex", "grace start");
        assertTrue(ticks(100).contains("[Alex] §cGrace ends in 1 second(s)!"));
        // With one of two seconds left, the bar reads 0.5.
        assertTrue(say("info Alex").contains("boss bar: §cGrace Period Ends In: 0 minute(s) and 1 second(s) 0.5"));

        String end = ticks(1500);
        assertTrue(end.contains("[Alex] title: §4Grace Period Ended! | §ePVP is now enabled!"));
        assertTrue(end.contains("[Alex] §cGRACE IS OVER! PVP IS ENABLED!"));
        assertTrue(end.contains("[Alex] sound: ENTITY_ENDER_DRAGON_GROWL"));
        assertTrue(end.contains("\n§cGrace period has ended! PVP is now enabled."));
        assertFalse(say("info Alex").contains("boss bar"));
        assertFalse(yml("config.yml").getBoolean("grace-active"));
        // The default -1 tells a missing key apart from the reset value 0.
        assertEquals(0, yml("config.yml").getLong("grace-end-time", -1));
    }

    @Test
    void statusTellsWhetherActive() {
        assertEquals("§aNo active grace period.\n", say("grace status"));
        say("grace start");
        // An exact match: a few ms after a 300 s start, 299.x s remain, shown as 4 minutes 59
        // seconds.
        assertEquals("§6Grace period is active! Time remaining: 4 minute(s) and 59 second(s)\n", say("grace status"));
    }

    @Test
    void pauseKeepsTheTimeLeftUntilResume() throws Exception {
        assertTrue(say("grace pause").contains("Grace is not active or is already paused."));
        assertTrue(say("grace resume").contains("Grace is not active or is not paused."));

        editConfig("duration: 300", "duration: 2");
        say("grace reload", "grace start");
        assertTrue(say("grace pause").contains("§6Grace period has been paused."));
        assertTrue(say("grace pause").contains("Grace is not active or is already paused."));
        // 2.2 s is past the 2 s duration, so a paused period must not end.
        assertFalse(ticks(2200).contains("GRACE IS OVER"));
        say("join Alex", "join Bob");
        // PvP stays blocked while the period is paused.
        assertTrue(say("hit Alex Bob").endsWith("cancelled\n"));
        assertTrue(say("grace status").contains("Time remaining: 0 minute(s) and 1 second(s)"));
        assertTrue(say("grace resume").contains("§6Grace period has been resumed."));
        // Resume keeps the remaining second rather than restarting the full duration.
        assertTrue(say("grace status").contains("Time remaining: 0 minute(s) and 1 second(s)"));
        assertTrue(say("grace resume").contains("Grace is not active or is not paused."));
    }

    @Test
    void reloadDuringALongerPeriodKeepsItsBarAndUsesChangedMessages() throws Exception {
        editConfig("duration: 300", "duration: 600");
        // The first reload makes the 600 s duration take effect before start; the second reload
        // runs while the period is active.
        say("grace reload", "join Alex", "grace start", "grace reload");
        ticks(100);
        // After a reload mid-period, the bar stays on Alex and still counts from the 600 s start.
        assertTrue(say("info Alex").contains("Ends In: 9 minute(s) and 59 second(s) 1.0"));

        editConfig("'&cGrace period is already active!'", "'&cStill running'");
        assertEquals("§aGrace plugin config reloaded!\n", say("grace reload"));
        // The refusal text comes from config.yml, so a reload alone changes it.
        assertEquals("§cStill running\n", say("grace start"));
    }

    @Test
    void toolsGoToPlayersOnly() {
        assertEquals("§cOnly players can use this command.\n", say("grace tools"));
        say("join Alex", "op Alex", "as Alex grace tools");
        String info = say("info Alex");
        assertTrue(info.contains("item: WOODEN_PICKAXE §aGrace Region Selector - Corner 1"));
        assertTrue(info.contains("item: WOODEN_SHOVEL §aGrace Region Selector - Corner 2"));
    }

    @Test
    void claimWritesNormalisedBoundsAndFalseFlags() {
        say("join Alex", "op Alex");
        assertTrue(say("as Alex grace claim").contains("Usage: /grace claim <name>"));
        assertTrue(say("as Alex grace claim spawn").contains("You must select two corners first"));

        assertTrue(claimSpawn().contains("Region 'spawn' claimed successfully"));
        YamlConfiguration grace = yml("grace.yml");
        assertEquals("world", grace.getString("regions.spawn.world"));
        assertEquals(1, grace.getInt("regions.spawn.min.x"));
        assertEquals(64, grace.getInt("regions.spawn.min.y"));
        assertEquals(70, grace.getInt("regions.spawn.max.y"));
        assertEquals(10, grace.getInt("regions.spawn.max.z"));
        // Ten flags are written, and the next check requires each to be false.
        assertEquals(10, grace.getConfigurationSection("regions.spawn.flags").getKeys(false).size());
        assertTrue(grace.getConfigurationSection("regions.spawn.flags").getKeys(false).stream()
                .noneMatch(flag -> grace.getBoolean("regions.spawn.flags." + flag)));
        // A successful claim clears the selection, so a second claim needs corners again.
        assertTrue(say("as Alex grace claim again").contains("You must select two corners first"));
    }

    @Test
    void regionFlagDecidesInsideTheRegionOnly() {
        claimSpawn();
        // The mixed-case name is accepted and saved lower-cased, as the next line checks.
        assertTrue(say("as Alex grace spawn Block-Breaking true").contains("set to true"));
        assertTrue(yml("grace.yml").getBoolean("regions.spawn.flags.block-breaking"));
        // 10 70 10 is the region's max corner, so the bounds are inclusive, and Alex gets the
        // message before the cancel. One block further in x lies outside.
        assertEquals("[Alex] §cBlock breaking is disabled here.\ncancelled\n", say("break Alex 10 70 10"));
        assertEquals("allowed\n", say("break Alex 11 70 10"));

        assertTrue(say("grace spawn fly true").contains("Invalid flag name."));
        assertTrue(say("grace spawn pvp maybe").contains("Flag value must be true or false."));
        assertTrue(say("grace nowhere pvp true").contains("Region 'nowhere' does not exist."));
        // Without a value, the region-flag form is not matched and the command reports unknown.
        assertTrue(say("grace nowhere pvp").contains("Unknown command."));
    }

    @Test
    void globalFlagIsStoredLowerCasedAndAppliedAtOnce() {
        say("join Alex");
        // Name and value are matched without regard to case; the reply echoes the lower-cased
        // name.
        assertEquals("§aGlobal flag 'block-breaking' set to false.\n", say("grace flag Block-Breaking FALSE"));
        // The default is true, so a missing key fails this check rather than passing it.
        assertFalse(yml("grace.yml").getBoolean("global-flags.block-breaking", true));
        assertTrue(say("break Alex 5 65 5").endsWith("cancelled\n"));
        assertTrue(say("grace flag pvp maybe").contains("Value must be 'true' or 'false'."));
        assertTrue(say("grace flag pvp").contains("Usage: /grace flag <flagname> <true|false>"));
        say("join Bob");
        assertTrue(say("as Bob grace flag pvp false").contains("You don't have permission"));
    }

    @Test
    void pvpIsBlockedDuringGraceAndByTheFlagWithAMessageCooldown() {
        say("join Alex", "join Bob");
        assertEquals("allowed\n", say("hit Alex Bob"));
        say("grace start");
        assertEquals("[Alex] §cPVP is disabled during grace period!\ncancelled\n", say("hit Alex Bob"));
        // The repeat hit straight after is still cancelled but sends no message, because of the
        // cooldown.
        assertEquals("cancelled\n", say("hit Alex Bob"));

        say("grace flag pvp false");
        // Grace is still running, yet Bob, named first, gets the flag's message.
        assertEquals("[Bob] §cPVP is disabled!\ncancelled\n", say("hit Bob Alex"));
    }

    @Test
    void globalFlagsBlockOutsideAndRegionFlagsOverrideInside() {
        claimSpawn();
        say("join Bob");
        // Each pair is a flag and the console line that fires its event; %s takes the coordinates,
        // and String.format ignores them in lines without it.
        String[][] cases = {
            {"mob-damage", "hit Bob zombie"},
            {"invincible-players", "damage Bob"},
            {"mob-spawning", "spawn zombie %s"},
            {"block-breaking", "break Bob %s"},
            {"block-placing", "place Bob %s"},
            {"item-drop", "drop Bob"},
            {"item-pickup", "pickup Bob"},
            {"command-blocking", "as Bob tp 1 2 3"},
        };
        for (String[] flag : cases) {
            // Moving Bob matters for the cases that use his position: the zombie he hits, his
            // damage, drops, pickups and commands. 50 64 50 lies outside spawn.
            say("grace flag " + flag[0] + " false", "move Bob 50 64 50");
            assertTrue(say(String.format(flag[1], "50 64 50")).contains("cancelled"), flag[0]);
            say("move Bob 5 65 5");
            // 5 65 5 lies inside spawn, whose flags the claim left all false, and there the action
            // passes although the global flag is false. By contrast, a region flag set true
            // blocks, as at 206.
            assertTrue(say(String.format(flag[1], "5 65 5")).contains("allowed"), flag[0]);
            say("grace flag " + flag[0] + " true", "move Bob 50 64 50");
            assertTrue(say(String.format(flag[1], "50 64 50")).contains("allowed"), flag[0]);
            // The flag is left false, so after the loop all eight flags are false.
            say("grace flag " + flag[0] + " false");
        }
        // Neither of these involves a player, and both pass while invincible-players and
        // item-pickup are still false.
        assertEquals("allowed\n", say("damage zombie"));
        assertEquals("allowed\n", say("pickup zombie"));
        say("grace flag invincible-players true");
        // mob-damage blocked Bob hitting a zombie, but a zombie hitting Bob passes here, now that
        // invincible-players is true.
        assertEquals("allowed\n", say("hit zombie Bob"));
        // /spawn passes while command-blocking is false, unlike /tp above, and the server logs it.
        assertEquals("allowed\nBob issued server command: /spawn\n", say("as Bob spawn"));
    }

    @Test
    void allowFlightFollowsTheFlagExceptInCreative() {
        say("join Bob");
        assertTrue(say("info Bob").contains("allow-flight=true"));
        // Each flag change is followed by a move before allow-flight is read.
        say("grace flag allow-flight false", "move Bob 50 64 50");
        assertTrue(say("info Bob").contains("allow-flight=false"));
        say("gamemode creative Bob", "grace flag allow-flight true", "move Bob 50 64 51");
        // In creative, the flag being true still leaves allow-flight false.
        assertTrue(say("info Bob").contains("allow-flight=false"));
        say("gamemode survival Bob", "move Bob 50 64 52");
        assertTrue(say("info Bob").contains("allow-flight=true"));
    }

    @Test
    void joinDuringGraceShowsTimeAndBarQuitRemovesFromBar() {
        say("grace start");
        // Only the minutes are checked, since the seconds depend on timing.
        assertTrue(say("join Cy").contains("[Cy] §6Grace period is active! Time remaining: 4 minute(s)"));
        assertTrue(say("info Cy").contains("boss bar: §cGrace Period Ends In: 5 minute(s) and 0 second(s) 1.0"));
        say("quit Cy", "join Cy nether");
        assertFalse(say("info Cy").contains("boss bar"));
    }

    @Test
    void restartResumesARunningPeriodAndClearsAnExpiredOne() throws Exception {
        editConfig("duration: 300", "duration: 2");
        say("grace reload", "grace start");
        restart();
        // The saved end time carries over the restart, leaving about 1 s.
        assertTrue(say("grace status").contains("Time remaining: 0 minute(s) and 1 second(s)"));
        assertTrue(ticks(100).contains("Grace ends in 1 second(s)!"));

        say("stop");
        // The text to replace is built from the saved value so that it matches exactly; an end
        // time of 1 ms is long past.
        editConfig("grace-end-time: " + yml("config.yml").getLong("grace-end-time", 0), "grace-end-time: 1");
        start();
        assertEquals("§aNo active grace period.\n", say("grace status"));
        // Clearing the expired period is written to config.yml during enable.
        assertFalse(yml("config.yml").getBoolean("grace-active"));
    }

    @Test
    void autoStartStartsAPeriodOnEnable() throws Exception {
        // Stopping first matters because stop rewrites config.yml, which could undo an edit made
        // while the server runs.
        say("stop");
        editConfig("auto-start: false", "auto-start: true");
        bytes.reset();
        start();
        // The auto-start period lasts 2 minutes, not the 5 that the start command uses.
        assertTrue(bytes.toString(StandardCharsets.UTF_8).contains("Grace period started for 2 minute(s) and 0 second(s)!"));
        assertTrue(yml("config.yml").getBoolean("grace-active"));
    }
}
