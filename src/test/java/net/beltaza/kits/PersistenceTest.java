/*
 * One case restarts a server after a claim, a purchase and a layout edit, and checks all three
 * came back. The other writes an old data/cooldowns.yml by hand. It checks that this file is taken
 * over once and renamed, and that a new file placed beside the renamed one is not read.
 */
package net.beltaza.kits;

import static net.beltaza.kits.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cooldowns, purchases and layouts survive a restart; the old cooldown file is taken over once. */
class PersistenceTest {

    @TempDir
    File folder;

    @Test
    void cooldownsPurchasesAndLayoutsSurviveARestart() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Click 11 confirms the purchase in the buy menu. The three layout clicks pick the
            // sword, put it on menu slot 28 and save with 44, which puts it in inventory slot 1 at
            // the claim after the restart.
            server.run("join Steve", "money Steve 1000", "Steve /kit starter", "Steve /kit buy warrior", "click Steve 11",
                "Steve /kit layout warrior", "click Steve 27", "click Steve 28", "click Steve 44");
            shows(server.run("restart", "Steve /kit starter"), "You can use this kit again in &f1h 0m");
            shows(server.run("Steve /kit warrior", "inv Steve"), "You received the &c&lWarrior", "1: IRON_SWORD");
        }
    }

    @Test
    void theOldCooldownFileIsTakenOverOnce() throws Exception {
        File old = new File(folder, "plugins/SKKits/data/cooldowns.yml");
        old.getParentFile().mkdirs();
        // This is the UUID that Bukkit gives an offline-mode player named Steve, so the imported
        // entry belongs to the Steve who joins later.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // There are three entries. Steve's ends in ten minutes, a random player's is already over,
        // and not-a-player is no UUID, so exactly one cooldown counts as taken over.
        Files.writeString(old.toPath(), "starter:\n  " + steve + ": " + (now + 600_000) + "\n  "
            + UUID.randomUUID() + ": " + (now - 1000) + "\n  not-a-player: " + (now + 600_000) + "\n");
        try (StandIn server = new StandIn(folder)) {
            shows(server.printed(), "Took over 1 kit cooldown(s) from data/cooldowns.yml");
            assertFalse(old.exists());
            assertTrue(new File(old.getPath() + ".uebernommen").isFile());
            shows(server.run("join Steve", "Steve /kit starter"), "You can use this kit again in &f10m 0s");

            // A fresh old-style file with a longer cooldown is not imported. Start warns that it
            // sits next to the renamed file, and Steve still sees 10 minutes.
            Files.writeString(old.toPath(), "starter:\n  " + steve + ": " + (now + 9_000_000) + "\n");
            shows(server.run("restart", "Steve /kit starter"), "is still there next to cooldowns.yml.uebernommen",
                "You can use this kit again in &f10m 0s");
        }
    }
}
