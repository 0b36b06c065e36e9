/*
 * The two cases run in method-name order, and each has its own temporary folder. The first builds
 * its StandIn outside try-with-resources so that it can call close() itself. It then checks the
 * hooks and files of a normal start, and what stopping printed and saved. The second plants a
 * settings file with an unsupported storage type and checks that the plugin ends up disabled and
 * refuses /kit.
 */
package net.beltaza.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The server loads and stops the plugin. The first start writes config.yml (once a run, as on a server). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerTest {

    @TempDir
    File folder;

    @Test
    void loadsWritesItsFilesAndSavesOnStop() throws Exception {
        // This StandIn is closed by hand below, because the checks after the stop need it still at
        // hand.
        StandIn server = new StandIn(folder);
        String start = server.printed();
        assertTrue(start.contains("[SKKits] INFO Vault economy hooked."), start);
        assertTrue(start.contains("PlaceholderAPI hooked"), start);
        assertTrue(start.contains("SKKits ready - 2 kits."), start);
        assertTrue(start.contains("SKKits 1.0.0 enabled on StandIn"), start);
        for (String file : new String[] {"config.yml", "lang/EN/settings.yml", "kits.yml"}) {
            assertTrue(new File(server.data, file).isFile(), file);
        }

        assertTrue(server.file("config.yml").contains("language: EN"));

        server.run("join Steve", "Steve /kit starter", "Steve /kit",
            "join Admin op", "Admin /skkits edit warrior", "click Admin 16", "click Admin 27", "click Admin 0");
        server.close();
        // Stopping closes every open menu and saves the open editor, 4 items into warrior.
        StandIn.shows(server.printed(), "[Admin] &8[&x&f&5&a&6&2&3Kits&8] &7&aSaved &f4&a items into &c&lWarrior&a.",
            "[Steve] closed \"&8Kits\"", "[Admin] closed \"&8Contents: &c&lWarrior\"");
        assertTrue(server.file("data/kit-cooldowns.yml").contains("starter"));
        // The moved item is saved as kit slot 9, and the cooldown from Steve's claim lands in
        // data/kit-cooldowns.yml.
        assertTrue(server.file("kits.yml").contains("slot: 9"));
    }

    @Test
    void settingsThatFailInStartDisableThePlugin() throws Exception {
        File settings = new File(folder, "plugins/SKKits/lang/EN/settings.yml");
        settings.getParentFile().mkdirs();
        // With storage type mysql, startup fails.
        Files.writeString(settings.toPath(), "storage:\n  type: mysql\n");
        try (StandIn server = new StandIn(folder)) {
            assertTrue(server.printed().contains("Startup failed - check plugins/SKKits/settings.yml"));
            assertFalse(server.plugin().isEnabled());
            assertTrue(server.run("join Steve", "Steve /kit").contains("plugin is disabled"));
        }
    }
}
