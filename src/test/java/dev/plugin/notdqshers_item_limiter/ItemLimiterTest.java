/*
 * Runs the item limiter inside a Host that takes text actions: join, give, drop, click, drag,
 * tick, pickup, cmd and show. Every line the host prints goes to one output stream. Each test
 * places a config.yml in a fresh plugins folder and starts the host. It then runs batches of
 * actions and checks the text each batch added, along with the config file the plug-in saves back.
 * The tests cover the editor and deposit screens, banning, the list subcommands, the timed sweep,
 * pickups, quitting and the command's replies.
 */
package dev.plugin.notdqshers_item_limiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

/** Runs the plug-in on the Bukkit stand-in, as the README's start does, one typed action a line. */
class ItemLimiterTest {

    /**
     * JUnit creates a new directory for each test, so a config written or saved in one test never
     * reaches another.
     */
    @TempDir
    File plugins;

    /**
     * Holds everything printed during the whole test; run() slices out the part that one batch
     * adds.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;

    /** Starts the server with this config.yml, or with the bundled one when null. */
    private void start(String config) throws Exception {
        // The file is written before the Host is built, so the plug-in finds it at startup; with
        // null nothing is written.
        if (config != null) writeConfig(config);
        host = new Host(plugins, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    private void writeConfig(String config) throws Exception {
        // createDirectories is needed because the plug-in's folder does not exist before the first
        // start.
        Path file = plugins.toPath().resolve("notdqshers_item_limiter/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    private String config() throws Exception {
        // Reads back what the plug-in saved, so a test can check that a change was persisted.
        return Files.readString(plugins.toPath().resolve("notdqshers_item_limiter/config.yml"));
    }

    /** Carries out the actions and returns what they printed. */
    private String run(String... lines) {
        // Marks where this batch's output begins, so earlier batches' text is excluded from the
        // result.
        int from = out.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) host.run(line);
        return out.toString(StandardCharsets.UTF_8).substring(from);
    }

    /**
     * The top view has 54 slots, so raw slot 81 maps to the player's slot 0 (81 − 54 = 27, and 27
     * − 27 = 0). That click lifts all 10 diamonds. Three right clicks on top slot 0 place one
     * each, so 3 are placed and 7 stay on the cursor. Clicking 53 sets the limit to 3, and all 10
     * come back to slot 0.
     */
    @Test
    void editorDepositSetsTheLimitAndReturnsTheItems() throws Exception {
        start(null);
        String shown = run("join alice op", "give alice 0 diamond 10", "cmd alice /itemlimit", "click alice 47",
                "click alice 81", "click alice 0 right", "click alice 0 right", "click alice 0 right", "tick 1", "show alice");
        assertTrue(shown.contains("view: Limit: Diamond"), shown);
        assertTrue(shown.contains("Currently placed: 3"), shown);

        shown = run("click alice 53", "tick 1", "show alice");
        assertTrue(shown.contains("[alice] Limit for Diamond set to 3."), shown);
        assertTrue(shown.contains("alice inventory 0: DIAMOND x10"), shown);
        assertTrue(shown.contains("view 0: DIAMOND x1 \"Diamond\" [Limit: 3"), shown);
        assertTrue(config().contains("DIAMOND: 3"), config());
    }

    /**
     * With a limit of 2, slot 0 keeps all 10 diamonds while the deposit screen is open. After the
     * close, the sweep trims it to 2 and leaves 10 − 2 = 8 on the ground.
     */
    @Test
    void sweepPassesOverTheDepositScreenReachedFromTheEditor() throws Exception {
        start("limits:\n  DIAMOND: 2\n");
        String shown = run("join alice op", "give alice 0 diamond 10", "cmd alice /itemlimit", "click alice 47", "tick 5", "show alice");
        assertTrue(shown.contains("view: Limit: Diamond"), shown);
        assertTrue(shown.contains("alice inventory 0: DIAMOND x10"), shown);

        shown = run("close alice", "tick 5", "show alice");
        assertTrue(shown.contains("alice inventory 0: DIAMOND x2"), shown);
        assertTrue(shown.contains("ground: DIAMOND x8"), shown);
    }

    /**
     * The first click on 46 is followed by 100 idle ticks, so the pane reads BAN again and a fresh
     * pair of clicks is needed. The ban is saved as DIAMOND: 0 and also removes the 2 diamonds
     * lying on the ground.
     */
    @Test
    void banNeedsASecondClickWithinFiveSeconds() throws Exception {
        start(null);
        String shown = run("join alice op", "give alice 0 diamond 4", "drop alice diamond 2", "cmd alice /itemlimit",
                "click alice 47", "click alice 46", "tick 100", "show alice");
        assertTrue(shown.contains("view 46: RED_STAINED_GLASS_PANE x1 \"BAN\""), shown);

        shown = run("click alice 46", "show alice");
        assertTrue(shown.contains("CLICK AGAIN TO CONFIRM"), shown);
        assertFalse(config().contains("DIAMOND"), config());

        shown = run("click alice 46", "show alice");
        assertTrue(shown.contains("[alice] Diamond has been banned."), shown);
        assertTrue(shown.contains("view 46: LIME_STAINED_GLASS_PANE x1 \"UNBAN\""), shown);
        assertFalse(shown.contains("ground:"), shown);
        assertTrue(config().contains("DIAMOND: 0"), config());
    }

    /**
     * Raw 82 puts cobblestone x3 on the cursor, which proves it is the player's slot 1 (82 − 54 =
     * 28, and 28 − 27 = 1); the deposit slot refuses it. Later, 6 diamonds are dragged over three
     * slots at 2 each. Clicking 45 then returns all 6 to slot 0 and writes no limit.
     */
    @Test
    void depositScreenUnbansClearsRefusesOtherItemsAndCancels() throws Exception {
        start("limits:\n  DIAMOND: 0\n");
        String shown = run("join alice op", "give alice 0 diamond 6", "give alice 1 cobblestone 3", "cmd alice /itemlimit",
                "click alice 0", "click alice 46");
        assertTrue(shown.contains("[alice] Diamond has been unbanned."), shown);
        assertFalse(config().contains("DIAMOND"), config());

        shown = run("click alice 82", "click alice 1", "show alice");
        assertTrue(shown.contains("[alice] Only place Diamond here!"), shown);
        assertTrue(shown.contains("cursor: COBBLESTONE x3"), shown);

        shown = run("click alice 82", "click alice 81", "click alice 0", "click alice 47", "show alice");
        assertFalse(shown.contains("view 0:"), shown);
        assertTrue(shown.contains("alice inventory 0: DIAMOND x6"), shown);

        shown = run("click alice 81", "drag alice 0 1 2", "click alice 45", "tick 1", "show alice");
        assertTrue(shown.contains("alice inventory 0: DIAMOND x6"), shown);
        assertTrue(shown.contains("view: Item Limits — Page 1"), shown);
        assertFalse(config().contains("DIAMOND"), config());
    }

    /**
     * The Active Limits list also shows the banned pearl, in slot 1, and clicking an entry there
     * leaves the config unchanged. The banned list, the remove list and a right click in the
     * editor each delete one entry.
     */
    @Test
    void listScreensUnbanRemoveAndOnlyShow() throws Exception {
        start("limits:\n  DIAMOND: 5\n  ENDER_PEARL: 0\n  GOLDEN_APPLE: 3\n");
        String shown = run("join alice op", "cmd alice /itemlimit limits", "click alice 0", "show alice");
        assertTrue(shown.contains("view: Active Limits — Page 1"), shown);
        assertTrue(shown.contains("view 1: ENDER_PEARL x1 \"Ender Pearl\" [BANNED"), shown);
        assertTrue(config().contains("DIAMOND: 5"), config());

        shown = run("cmd alice /itemlimit banned", "click alice 0", "cmd alice /itemlimit remove", "click alice 0",
                "cmd alice /itemlimit", "click alice 0 right");
        assertTrue(shown.contains("[alice] Ender Pearl has been unbanned."), shown);
        assertTrue(shown.contains("[alice] Diamond limit removed. It is now unrestricted."), shown);
        assertTrue(shown.contains("[alice] Removed limit for Golden Apple."), shown);
        assertFalse(config().contains("DIAMOND") || config().contains("PEARL") || config().contains("APPLE"), config());
    }

    /**
     * Alice keeps 3 in slot 0 through a sweep, then gains 4 in slot 1. That makes 7, which is 2
     * over 5, and both come from slot 1, the slot that grew last. Bob has the bypass permission
     * and keeps all 9.
     */
    @Test
    void sweepTakesTheNewestGrowthFirstAndSparesBypass() throws Exception {
        start("limits:\n  DIAMOND: 5\n");
        run("join alice", "join bob", "grant bob itemlimit.bypass", "give bob 0 diamond 9", "give alice 0 diamond 3", "tick 10");
        String shown = run("give alice 1 diamond 4", "tick 10", "show alice", "show bob");
        assertTrue(shown.contains("alice inventory 0: DIAMOND x3"), shown);
        assertTrue(shown.contains("alice inventory 1: DIAMOND x2"), shown);
        assertTrue(shown.contains("ground: DIAMOND x2"), shown);
        assertTrue(shown.contains("bob inventory 0: DIAMOND x9"), shown);
    }

    /**
     * 4 + 4 = 8 against a limit of 5 leaves 3 over, and the bundle goes from 4 down to 1 before
     * the shulker box is touched. Adding 2 to the box makes 7, so 2 go: the bundle's last one,
     * then one of the box's 6. No second message appears because of the notify cooldown.
     */
    @Test
    void sweepDrainsBundlesThenShulkersAndNotifiesOnceInTheCooldown() throws Exception {
        start("limits:\n  DIAMOND: 5\n");
        String shown = run("join alice", "give alice 0 bundle", "give alice in:0 diamond 4",
                "give alice 1 shulker_box", "give alice in:1 diamond 4", "tick 5", "show alice");
        assertTrue(shown.contains("alice inventory 0: BUNDLE x1 {DIAMOND x1}"), shown);
        assertTrue(shown.contains("alice inventory 1: SHULKER_BOX x1 {0: DIAMOND x4}"), shown);
        assertTrue(shown.contains("ground: DIAMOND x3"), shown);
        assertTrue(shown.contains("[alice] Max limit for Diamond is 5."), shown);

        shown = run("give alice in:1 diamond 2", "tick 5", "show alice");
        assertTrue(shown.contains("alice inventory 0: BUNDLE x1 {}"), shown);
        assertTrue(shown.contains("alice inventory 1: SHULKER_BOX x1 {0: DIAMOND x5}"), shown);
        assertFalse(shown.contains("Max limit"), shown);
    }

    /**
     * One banned key matches swiftness in every form used here: strong, long, splash, in ender
     * chest slot 3 and inside a shulker box. All of them vanish while healing stays, with nothing
     * dropped and no limit message.
     */
    @Test
    void sweepDeletesBannedItemsEverywhereIncludingTheEnderChest() throws Exception {
        start("limits:\n  POTION_SWIFTNESS: 0\n");
        String shown = run("join alice", "give alice 0 potion:strong_swiftness", "give alice offhand splash_potion:long_swiftness",
                "give alice ender:3 potion:swiftness", "give alice 2 shulker_box", "give alice in:2 potion:swiftness",
                "give alice 4 potion:healing", "tick 5", "show alice");
        assertTrue(shown.contains("alice inventory 2: SHULKER_BOX x1 {}"), shown);
        assertTrue(shown.contains("alice inventory 4: POTION x1 (HEALING)"), shown);
        assertFalse(shown.contains("SWIFTNESS") || shown.contains("ground:") || shown.contains("Max limit"), shown);
    }

    /**
     * Alice holds 3 of 5, so from the 4 on the ground she takes 2 and leaves 2; the banned pearls
     * are deleted. Bob bypasses the limits and picks up those 2 diamonds along with his own 2
     * pearls.
     */
    @Test
    void pickupTakesOnlyTheRoomLeftAndNeverABannedItem() throws Exception {
        start("limits:\n  DIAMOND: 5\n  ENDER_PEARL: 0\n");
        String shown = run("join alice", "give alice 0 diamond 3", "drop alice diamond 4", "drop alice ender_pearl 2",
                "pickup alice", "show alice");
        assertTrue(shown.contains("alice inventory 0: DIAMOND x5"), shown);
        assertTrue(shown.contains("ground: DIAMOND x2"), shown);
        assertFalse(shown.contains("ENDER_PEARL"), shown);
        assertTrue(shown.contains("[alice] Max limit for Diamond is 5."), shown);

        shown = run("join bob", "grant bob itemlimit.bypass", "drop bob ender_pearl 2", "pickup bob", "show bob");
        assertTrue(shown.contains("bob inventory 0: DIAMOND x2"), shown);
        assertTrue(shown.contains("bob inventory 1: ENDER_PEARL x2"), shown);
    }

    /**
     * With drop-excess off, the 2 diamonds beyond the limit are deleted instead of left on the
     * ground. Bob's dropped shulker box reaches Alice with its pearls gone and the cobblestone
     * still in its slot 1.
     */
    @Test
    void pickupDeletesTheExcessWithoutDropExcessAndPurgesContainers() throws Exception {
        start("limits:\n  DIAMOND: 5\n  ENDER_PEARL: 0\nsettings:\n  drop-excess: false\n");
        run("join alice", "join bob", "grant bob itemlimit.bypass", "give bob 0 shulker_box",
                "give bob in:0 ender_pearl 2", "give bob in:0 cobblestone 1", "drop bob 0");
        String shown = run("give alice 0 diamond 3", "drop alice diamond 4", "pickup alice", "show alice");
        assertTrue(shown.contains("alice inventory 0: DIAMOND x5"), shown);
        assertTrue(shown.contains("alice inventory 1: SHULKER_BOX x1 {1: COBBLESTONE x1}"), shown);
        assertFalse(shown.contains("ground:"), shown);
    }

    /**
     * After rejoining, the slots hold 5 and 3, which is 3 over. Had slot 0's recorded 5 survived
     * the quit, slot 1 would count as the newest growth and lose its 3 instead, as in the
     * newest-growth test.
     */
    @Test
    void quitForgetsThePlayersSlotHistory() throws Exception {
        start("limits:\n  DIAMOND: 5\n");
        run("join alice", "give alice 0 diamond 5", "tick 5", "quit alice");
        String shown = run("join alice", "give alice 0 diamond 5", "give alice 1 diamond 3", "tick 5", "show alice");
        // Both slots are new again, so the first is drained first.
        assertTrue(shown.contains("alice inventory 0: DIAMOND x2"), shown);
        assertTrue(shown.contains("alice inventory 1: DIAMOND x3"), shown);
    }

    /**
     * An unknown subcommand such as sort gets the usage line. Bob is not op, so he is refused and
     * ends with no open view.
     */
    @Test
    void commandReloadsRefusesAndCompletes() throws Exception {
        start("limits:\n  DIAMOND: 5\n  ENDER_PEARL: 0\n");
        String shown = run("join alice op", "join bob", "give alice 0 diamond 8", "cmd console /itemlimit banned",
                "cmd alice /itemlimit sort", "cmd bob /itemlimit", "tab alice /itemlimit re", "show bob");
        assertTrue(shown.contains("[console] Only players can open the item limit menus."), shown);
        assertTrue(shown.contains("[alice] /itemlimit [limits|banned|remove|reload]"), shown);
        assertTrue(shown.contains("[bob] You do not have permission"), shown);
        assertTrue(shown.contains("tab: [remove, reload]"), shown);
        assertTrue(shown.contains("bob has no open view"), shown);

        // The config is rewritten while the server runs and takes effect only through the reload
        // command that follows.
        writeConfig("limits:\n  DIAMOND: 5\n  ENDER_PEARL: 0\nsettings:\n  sweep-interval-ticks: 1\n");
        // The reload counts DIAMOND as 1 active limit and ENDER_PEARL as 1 ban. The new one-tick
        // interval lets a single tick trim Alice's 8 to 5, so being op does not grant the bypass.
        shown = run("cmd console /itemlimit reload", "tick 1", "show alice");
        assertTrue(shown.contains("[console] Item limits reloaded. Active limits: 1 | Banned: 1"), shown);
        assertTrue(shown.contains("ground: DIAMOND x3"), shown);
    }
}
