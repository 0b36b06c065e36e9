package net.beltaza.kits;

import static net.beltaza.kits.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What admins do with /skkits. */
class AdminJobsTest {

    @TempDir
    File folder;

    private static YamlConfiguration kits(StandIn server) {
        return YamlConfiguration.loadConfiguration(new File(server.data, "kits.yml"));
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.edit("lang/EN/settings.yml", "title: \"&8Kits\"", "title: \"&8All kits\"");
            shows(server.run("join Admin op", "Admin /skkits reload", "Admin /kit"),
                "Reloaded - &f2&a kits.", "opened \"&8All kits\"");
            shows(server.run("join Steve", "Steve /skkits"), "[Steve] &8[&x&f&5&a&6&2&3Kits&8] &7&cYou may not do that.");
        }
    }

    @Test
    void giveHandsTheKitOverWithoutStartingTheCooldown() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            shows(server.run("join Steve", "console /skkits give Steve warrior"), "[Steve] &8[&x&f&5&a&6&2&3Kits&8] "
                + "&7&aYou were given the &c&lWarrior&a kit.", "&a+ $250", "[console] &8[&x&f&5&a&6&2&3Kits&8] &7&aGave");
            assertEquals(250D, server.plugin().economy().balance(server.player("Steve")));
            shows(server.run("console /skkits give Steve starter", "Steve /kit starter"), "You received the &a&lStarter");
            shows(server.run("console /skkits give Steve", "console /skkits give Nobody starter",
                "console /skkits give Steve nope", "Steve /skkits give Steve starter"),
                "Use: /skkits give <player> <kit>", "Nobody is not online.", "No such kit.", "[Steve] &8[&x&f&5&a&6&2&3Kits&8] &7&cYou may not");
        }
    }

    @Test
    void saveTurnsTheInventoryIntoTheKit() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            shows(server.run("join Admin op", "Admin /skkits save", "Admin /skkits save Bad!", "Admin /skkits save tank"),
                "Use: /skkits save <name>", "Your inventory is empty");
            shows(server.run("item Admin 0 DIAMOND_SWORD", "item Admin 39 IRON_HELMET", "Admin /skkits save tank"),
                "Saved &f2&a items into kit &ftank&a.", "New kit &ftank");
            YamlConfiguration kits = kits(server);
            assertEquals(10, kits.getInt("tank.slot"));
            assertEquals("skkits.kit.tank", kits.getString("tank.permission"));
            assertEquals("DIAMOND_SWORD", kits.getString("tank.items.slot0.material"));
            assertEquals(39, kits.getInt("tank.items.slot39.slot"));

            server.edit("kits.yml", "\nstarter:", "\nStarter:");
            String saved = server.run("Admin /skkits save starter");
            shows(saved, "Saved &f2&a items into kit &fstarter&a.");
            assertFalse(saved.contains("New kit"), saved);
            kits = kits(server);
            assertFalse(kits.contains("starter"));
            assertEquals("&a&lStarter", kits.getString("Starter.display-name"));
            assertEquals(java.util.Set.of("slot0", "slot39"), kits.getConfigurationSection("Starter.items").getKeys(false));
        }
    }

    @Test
    void createMakesANewKitAndOpensTheEditor() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            shows(server.run("join Admin op", "Admin /skkits create fresh"),
                "Created kit &ffresh&a with &f0&a items.", "opened \"&8Edit: &f&lFRESH KIT\"");
            assertTrue(kits(server).isConfigurationSection("fresh"));
            shows(server.run("Admin /skkits create starter"), "Kit &fstarter&c already exists");
        }
    }

    @Test
    void editorAsksInChatAndWritesTheKit() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Admin op", "item Admin 0 STICK", "item Admin 4 APPLE", "Admin /skkits edit starter");
            shows(server.run("click Admin 11"), "closed \"&8Edit: &a&lStarter\"", "Type the new name for &a&lStarter");
            shows(server.run("chat Admin &bStarter Plus"), "Name set to &bStarter Plus&a.", "opened \"&8Edit: &bStarter Plus\"");
            shows(server.run("click Admin 12", "chat Admin 1h 30m"), "Cooldown of &bStarter Plus&a set to &f1h 30m&a.");
            shows(server.run("click Admin 12", "chat Admin soon"), "'soon' is not a duration.", "opened \"&8Edit");
            shows(server.run("click Admin 13", "chat Admin none"), "Permission of &bStarter Plus&a set to &feveryone&a.");
            shows(server.run("click Admin 14", "chat Admin 1,250"), "Price of &bStarter Plus&a set to &f$1,250&a.");
            shows(server.run("click Admin 14", "chat Admin abc"), "'abc' is not a price.");
            shows(server.run("click Admin 31", "click Admin 10"), "Icon of &bStarter Plus&a is now &fAPPLE&a.");
            YamlConfiguration kits = kits(server);
            assertEquals(5400, kits.getInt("starter.cooldown-seconds"));
            assertEquals("1h 30m", kits.getString("starter.cooldown-text"));
            assertEquals(1250D, kits.getDouble("starter.price"));
            assertFalse(kits.getBoolean("starter.free"));
            assertEquals("APPLE", kits.getString("starter.icon"));
        }
    }

    @Test
    void promptTakesOneAnswerInTimeAndKnowsTheCancelWords() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Admin op", "Admin /skkits edit starter");
            shows(server.run("click Admin 11", "chat Admin  Abbrechen "), "Cancelled - nothing changed.", "opened \"&8Edit");
            shows(server.run("click Admin 11", "chat Admin Mine", "chat Admin Again"), "Name set to Mine", "<Admin> Again");

            server.edit("lang/EN/settings.yml", "prompt-seconds: 60", "prompt-seconds: 5");
            String late = server.run("close Admin", "Admin /skkits reload", "Admin /skkits edit starter",
                "click Admin 11", "wait 5.2", "chat Admin Late");
            shows(late, "<Admin> Late");
            assertFalse(late.contains("Name set to"), late);
        }
    }

    @Test
    void contentsEditorRewritesTheKitItems() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            shows(server.run("join Admin op", "Admin /skkits edit starter", "click Admin 16", "view Admin"),
                "opened \"&8Contents: &a&lStarter\" (54 slots)", "27: STONE_SWORD", "36: LEATHER_HELMET", "45: BREAD x8",
                "43: BOOK", "44: ARROW");
            shows(server.run("join Other op", "Other /skkits edit starter", "click Other 16"),
                "Admin is editing this kit right now.");
            shows(server.run("click Admin 27", "click Admin 0", "close Admin"), "Saved &f3&a items into &a&lStarter&a.");
            YamlConfiguration kits = kits(server);
            assertEquals(9, kits.getInt("starter.items.sword.slot"));
            assertEquals("helmet", kits.getString("starter.items.helmet.slot"));
            assertTrue(server.file("kits.yml").contains("# Sent (and run as the player) when the kit is locked."));
            shows(server.run("Admin /skkits edit starter", "click Admin 16", "click Admin 44"),
                "Nothing changed in &a&lStarter&7.", "opened \"&8Edit: &a&lStarter\"");

            StringBuilder more = new StringBuilder("\nbulk:\n  items:\n");
            for (int i = 0; i < 10; i++) more.append("    i").append(i).append(":\n      material: DIRT\n");
            more.append("Odd:\n  items:\n    dirt:\n      material: DIRT\n    gone:\n      material: NO_SUCH_THING\n");
            Files.writeString(new File(server.data, "kits.yml").toPath(), more, StandardOpenOption.APPEND);
            shows(server.run("close Admin", "Admin /skkits reload", "Admin /skkits edit bulk", "click Admin 16"),
                "This kit has 10 items without a slot; the editor shows at most 9.");
            shows(server.run("Admin /skkits edit odd", "click Admin 16", "click Admin 45", "click Admin 0", "close Admin"),
                "Saved &f1&a items into ODD&a.", "1 unreadable items were kept as they were.");
            assertEquals("NO_SUCH_THING", kits(server).getString("Odd.items.gone.material"));
        }
    }

    @Test
    void tabCompletesCommandsKitsAndPlayers() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            shows(server.run("join Steve", "tab Steve /kit ", "tab Steve /kit buy ", "tab Steve /skkits ",
                "tab console /skkits ", "tab console /skkits give St", "tab console /skkits give Steve w",
                "tab console /skkits edit s"),
                "[tab] [starter, layout, buy]", "[tab] [warrior]", "[tab] []", "[tab] [reload, save, create, edit, give]",
                "[tab] [Steve]", "[tab] [starter]");
        }
    }
}
