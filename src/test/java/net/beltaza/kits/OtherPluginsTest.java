/*
 * PlaceholderAPI and Vault are exercised in two ways: through StandIn command scripts and through
 * direct calls on the plugin's EconomyHook. The placeholder case reads one line of skkits
 * placeholders for Steve before and after a claim. The menu case edits settings and kits.yml, then
 * reloads, to see which texts get expanded and which stay raw. The economy case books money
 * directly, then registers a refusing Economy and calls hook() again. The extra arguments
 * --no-papi and --no-vault start a server without that plugin.
 */
package net.beltaza.kits;

import static net.beltaza.kits.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.beltaza.kits.lib.economy.EconomyHook;
import net.beltaza.kits.lib.economy.EconomyHook.Outcome;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** PlaceholderAPI and Vault. */
class OtherPluginsTest {

    @TempDir
    File folder;

    @Test
    void placeholdersAnswerForThePlayer() throws Exception {
        String line = "papi Steve %skkits_count% %skkits_ready% %skkits_ready_starter% %skkits_cooldown_starter%"
            + " [%skkits_cooldown_text_starter%] %skkits_locked_warrior% %skkits_owned_warrior% %skkits_price_warrior%"
            + " [%skkits_price_starter%] %skkits_ready_nope% %skkits_other%";
        try (StandIn server = new StandIn(folder)) {
            // Before any claim there are 2 kits and 1 ready, because warrior still has to be
            // bought. Starter reads as ready, with 0 seconds and an empty cooldown text. Warrior
            // is locked, not owned, and priced 500, while starter's price prints empty. An unknown
            // kit id and an unknown placeholder stay exactly as typed.
            shows(server.run("join Steve", line), "[papi] 2 1 true 0 [] true false 500 [] %skkits_ready_nope% %skkits_other%");
            // The claim starts starter's one-hour cooldown, so it shows 3600 seconds and "1h 0m",
            // and the ready count drops to 0.
            shows(server.run("Steve /kit starter", line), "[papi] 2 0 false 3600 [1h 0m] true false 500 []");
        }
    }

    @Test
    void menuTextsGoThroughPlaceholderApiWhenConfigAsks() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.edit("lang/EN/settings.yml", "title: \"&8Kits\"", "title: \"&8Kits (%skkits_count%)\"");
            server.edit("lang/EN/settings.yml", "    - \"%category%\"", "    - \"%category% %skkits_ready%\"");
            // After the reload the title shows "(2)" for the kit count, and the category line
            // reads "Basic kit 1" because starter is the one ready kit.
            shows(server.run("console /skkits reload", "join Steve", "Steve /kit", "view Steve"), "opened \"&8Kits (2)\"", "[&r&7Basic kit 1,");
            // The contents editor fills in its pictures only; the kit's own items stay as they are.
            server.edit("lang/EN/settings.yml", "&7Rows 1-3:", "&7%skkits_count% Rows 1-3:");
            // The bread's name in kits.yml holds a placeholder. The editor must show that name
            // raw, "&r%skkits_count%", while its own Rows text expands to "2 Rows".
            server.edit("kits.yml", "material: BREAD", "material: BREAD\n      name: \"%skkits_count%\"");
            shows(server.run("close Steve", "join Admin op", "Admin /skkits reload", "Admin /skkits edit starter",
                "click Admin 16", "view Admin"), "[&r&72 Rows 1-3:", "45: BREAD x8 \"&r%skkits_count%\"");
            // config.yml is written once per server run (ConfigFile reads the language once), so here by hand.
            java.nio.file.Files.writeString(new File(server.data, "config.yml").toPath(), "menus:\n  placeholderapi: false\n");
            // With menus.placeholderapi set to false, the title keeps its raw placeholder after
            // the restart.
            shows(server.run("restart", "Steve /kit"), "opened \"&8Kits (%skkits_count%)\"");
        }
        try (StandIn server = new StandIn(folder, "--no-papi")) {
            assertFalse(server.printed().contains("PlaceholderAPI hooked"));
            // Without PlaceholderAPI nothing is hooked and menu texts keep their placeholders.
            shows(server.run("join Steve", "Steve /kit"), "opened \"&8Kits (%skkits_count%)\"");
        }
    }

    @Test
    void economyBooksThroughVault() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "money Steve 100");
            EconomyHook economy = server.plugin().economy();
            Player steve = server.player("Steve");
            // A balance of 100 cannot cover 500. A NaN amount and a negative amount are refused as
            // NOT_AN_AMOUNT.
            assertEquals(Outcome.NOT_ENOUGH, economy.debit(steve, 500).outcome());
            assertEquals(Outcome.NOT_AN_AMOUNT, economy.debit(steve, Double.NaN).outcome());
            assertEquals(Outcome.NOT_AN_AMOUNT, economy.credit(steve, -1).outcome());
            assertTrue(economy.debit(steve, 40).done());
            assertTrue(economy.credit(steve, 15.5).done());
            // 100 - 40 + 15.5 = 75.5.
            assertEquals(75.5, economy.balance(steve));

            // An economy that refuses the payout without a reason: nothing is given.
            ((StandInServer) Bukkit.getServer()).register(Economy.class, new Economy() {
                public double getBalance(OfflinePlayer player) { return 0; }
                public boolean has(OfflinePlayer player, double amount) { return true; }
                public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return refuse(amount); }
                public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return refuse(amount); }
                private EconomyResponse refuse(double amount) {
                    // A FAILURE response with a null error message, so the "Could not give" line
                    // ends right after the colon with no reason.
                    return new EconomyResponse(amount, 0, EconomyResponse.ResponseType.FAILURE, null);
                }
            }, server.plugin());
            // hook() runs again so that EconomyHook asks the refusing economy just registered for
            // the warrior payout.
            economy.hook();
            String refused = server.run("console /skkits give Steve warrior", "inv Steve");
            shows(refused, "Could not give &c&lWarrior&c to Steve: ");
            // When the payout fails, none of the kit's items may reach the inventory either.
            assertFalse(refused.contains("IRON_SWORD"), refused);
        }
        try (StandIn server = new StandIn(new File(folder, "other"), "--no-vault")) {
            server.run("join Steve");
            // Without Vault every booking answers NO_ECONOMY. Giving warrior still hands out the
            // items, and the unpaid 250 is reported instead.
            assertEquals(Outcome.NO_ECONOMY, server.plugin().economy().credit(server.player("Steve"), 5).outcome());
            shows(server.run("console /skkits give Steve warrior"), "You were given the &c&lWarrior",
                "Kit 'warrior' pays 250 but no Vault economy is installed - nothing was paid.");
        }
    }
}
