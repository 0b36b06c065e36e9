/*
 * Each case starts a StandIn on a fresh temporary folder and drives /kit as a player. The cases
 * cover the menu's status lines, claiming into slots with overflow dropped, refused kits, the
 * kinds of menu clicks, the preview, buying, own layouts and the first-join kit. The run scripts
 * name menu slots in click commands and inventory slots in item and inv commands. Output is
 * checked for text fragments with their colour codes, so a changed message or colour breaks a
 * case.
 */
package net.beltaza.kits;

import static net.beltaza.kits.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What players do with /kit. */
class PlayerJobsTest {

    @TempDir
    File folder;

    @Test
    void kitsMenuShowsEveryKitWithItsStatus() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            shows(server.run("join Steve", "Steve /kit", "view Steve"),
                "[Steve] sound block.chest.open", "opened \"&8Kits\" (27 slots)", "0-10: GRAY_STAINED_GLASS_PANE",
                "11: STONE_SWORD x1 \"&r&a&lStarter\" [&r&7Basic kit, &r, &r&fA few things to get you going., &r, "
                    + "&r&7Cooldown: &f1h, &r&aReady - click to claim",
                "15: IRON_SWORD x1 \"&r&c&lWarrior\"", "&r&eFor sale: &f$500", "&r&eClick to buy., &r&8Shift-click");
            // After the claim, starter's status line shows the remaining time of its one-hour
            // cooldown.
            shows(server.run("close Steve", "Steve /kit starter", "Steve /kit", "view Steve"), "&r&cAvailable in &f1h 0m");

            server.edit("kits.yml", "permission: \"\"", "permission: \"vip.kits\"");
            // A permission that Steve lacks locks starter after the reload, and the status line
            // says Locked instead of Ready.
            shows(server.run("console /skkits reload", "Steve /kit", "view Steve"), "&r&cLocked &7- needs &fPlayer");
        }
    }

    @Test
    void claimFillsTheSlotsStartsTheCooldownAndDropsWhatDoesNotFit() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The kit's sword takes inventory slot 0 and Steve's dirt ends up in slot 1. The
            // helmet goes to armour slot 39, and the claim plays the level-up sound.
            shows(server.run("join Steve", "item Steve 0 DIRT 5", "Steve /kit starter", "inv Steve"),
                "You received the &a&lStarter&a kit.", "[Steve] sound entity.player.levelup",
                "0: STONE_SWORD x1", "1: DIRT x5", "2: BREAD x8", "39: LEATHER_HELMET x1");
            // A second claim inside the hour is refused with the remaining time and a refusal
            // sound.
            shows(server.run("Steve /kit starter"), "&cYou can use this kit again in &f1h 0m&c.", "sound entity.villager.no");

            // The bypass permission lets the claim through despite the cooldown. All 36 storage
            // slots are then filled with full dirt stacks, so nothing of the kit has a free slot.
            List<String> full = new ArrayList<>(List.of("perm Steve skkits.bypass.cooldown"));
            for (int slot = 0; slot < 36; slot++) full.add("item Steve " + slot + " DIRT 64");
            full.add("Steve /kit starter");
            // The dirt pushed out of the sword's slot and the bread that had no room both drop at
            // Steve's feet.
            shows(server.run(full.toArray(String[]::new)), "You received the &a&lStarter&a kit.",
                "[Steve] dropped at their feet: DIRT x64", "[Steve] dropped at their feet: BREAD x8");
        }
    }

    @Test
    void lockedAndUnknownKitsAreRefused() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The locked-command is run for the player when a kit must be bought first. Here it
            // names an unknown command, which the server reports.
            server.edit("kits.yml", "locked-command: \"\"", "locked-command: \"warp shop\"");
            shows(server.run("console /skkits reload", "join Steve", "Steve /kit warrior"),
                "&cBuy &c&lWarrior&c first: &f/kit buy warrior", "[server] Steve dispatched /warp shop - unknown command");
            // An unknown kit id is answered with the list of every kit id.
            shows(server.run("Steve /kit nothing"), "&cNo such kit. Kits: &fstarter, warrior");
        }
    }

    @Test
    void menuClicksClaimBuyPreviewAndLayOut() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "Steve /kit");
            // In the 27-slot menu, click slot 30 is 27 + 3, Steve's own inventory slot 3 where the
            // emerald lies. A shift-click there must not move the emerald into the menu.
            String shifted = server.run("item Steve 3 EMERALD", "click Steve 30 shift", "view Steve");
            assertFalse(shifted.contains("EMERALD x"), shifted);
            // Clicks on a kit work like this. A plain click on a kit for sale opens the buy
            // confirmation. A right-click opens the preview and a shift-click the layout editor. A
            // plain click on a ready kit claims it and closes the menu.
            shows(server.run("click Steve 15"), "opened \"&8Buy &c&lWarrior&8?\"");
            shows(server.run("Steve /kit", "click Steve 11 right"), "opened \"&8Preview: &a&lStarter\"");
            shows(server.run("Steve /kit", "click Steve 11 shift"), "opened \"&8Layout: &a&lStarter\"");
            shows(server.run("Steve /kit", "click Steve 11"), "closed \"&8Kits\"", "You received the &a&lStarter&a kit.");
            String again = server.run("Steve /kit", "click Steve 11");
            shows(again, "You can use this kit again");
            // A click on a kit that is cooling down answers with the wait and leaves the menu
            // open.
            assertFalse(again.contains("closed \"&8Kits\""), again);
        }
    }

    @Test
    void previewShowsItemsMoneyAndKeysAndLeadsOn() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Warrior's preview lists its items from slot 10 on, then the money as a sunflower and
            // each crate key as a tripwire hook. Slot 27 leads back to the kits menu and slot 35
            // to the layout editor.
            shows(server.run("join Steve", "Steve /kit", "click Steve 15 right", "view Steve"),
                "10: IRON_SWORD x1 \"&r&cWarrior Sword\"", "11: IRON_CHESTPLATE", "12: SHIELD", "13: COOKED_BEEF x16",
                "14: SUNFLOWER x1 \"&r&6$250\"", "15: TRIPWIRE_HOOK x1 \"&r&e1x vote key\"", "27: ARROW", "35: WRITABLE_BOOK");
            shows(server.run("click Steve 27"), "opened \"&8Kits\"");
            shows(server.run("click Steve 15 right", "click Steve 35"), "opened \"&8Layout: &c&lWarrior\"");
        }
    }

    @Test
    void buyingDebitsThePriceOnceAndForGood() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The buy menu shows Steve's balance under the buy button and the kit's items from
            // slot 13.
            shows(server.run("join Steve", "money Steve 1000", "Steve /kit buy warrior", "view Steve"),
                "11: LIME_WOOL x1 \"&r&aBuy for $500\" [&r&7Your balance: &f$1,000]", "13: IRON_SWORD");
            shows(server.run("click Steve 11"), "You bought the &c&lWarrior&a kit for &f$500&a.", "opened \"&8Kits\"");
            // 1000 - 500 leaves 500, and a second buy is refused because warrior is owned for
            // good.
            assertEquals(500D, server.plugin().economy().balance(server.player("Steve")));
            shows(server.run("Steve /kit buy warrior"), "You already own &c&lWarrior");

            shows(server.run("join Alex", "money Alex 100", "Alex /kit buy warrior", "click Alex 11", "Alex /kit warrior"),
                "You need &f$500&c but have &f$100&c.", "Buy &c&lWarrior&c first");
            // Click 15 cancels the purchase and goes back to the kits menu, so Alex's 100 stays
            // untouched.
            shows(server.run("Alex /kit buy warrior", "click Alex 15"), "opened \"&8Kits\"");
            assertEquals(100D, server.plugin().economy().balance(server.player("Alex")));
        }
        try (StandIn server = new StandIn(new File(folder, "other"), "--no-vault")) {
            // Without Vault the buy is refused outright, and the kit stays locked.
            shows(server.run("join Steve", "Steve /kit buy warrior", "click Steve 11", "Steve /kit warrior"),
                "Buying is not possible: there is no economy on this server.", "Buy &c&lWarrior&c first");
        }
    }

    @Test
    void ownLayoutIsWhereTheNextClaimPutsTheItems() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "Steve /kit layout starter");
            // Slot 39 is the helmet slot, so the sword picked up from slot 27 is refused there.
            shows(server.run("click Steve 27", "click Steve 39"), "&cThat item does not fit there.");
            // The sword is picked up, placed on menu slot 28, which is 27 + 1, and saved with 44,
            // so the next claim puts it in inventory slot 1.
            shows(server.run("click Steve 27", "click Steve 28", "click Steve 44"),
                "Your layout for &a&lStarter&a was saved.", "opened \"&8Kits\"");
            shows(server.run("Steve /kit starter", "inv Steve"), "1: STONE_SWORD");

            shows(server.run("Steve /kit layout starter", "click Steve 28", "click Steve 30", "click Steve 43"),
                "Layout of &a&lStarter&7 left as it was.");
            // Leaving through 43 keeps the stored layout, which still maps sword to slot 1.
            assertEquals(1, server.plugin().playerData().layout(server.player("Steve").getUniqueId(), "starter").get("sword"));
            // Slot 42 clears the layout, and 44 then saves the default again.
            shows(server.run("Steve /kit layout starter", "click Steve 42", "click Steve 44"),
                "Your layout for &a&lStarter&a is the default again.");

            server.edit("lang/EN/settings.yml", "enabled: true", "enabled: false");
            // Once layouts are disabled in settings, the command is refused after the reload.
            shows(server.run("console /skkits reload", "Steve /kit layout starter"), "Kit layouts are turned off.");
        }
    }

    @Test
    void aNewPlayerGetsTheFirstJoinKitOnce() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The first-join kit arrives only after a delay, so the script waits just over five
            // seconds before the output is read. A second join gives nothing.
            shows(server.run("join Newbie", "wait 5.1"), "[Newbie] &8[&x&f&5&a&6&2&3Kits&8] &7&aYou received the &a&lStarter");
            String back = server.run("quit Newbie", "join Newbie", "wait 5.1");
            assertFalse(back.contains("You received"), back);
        }
    }
}
