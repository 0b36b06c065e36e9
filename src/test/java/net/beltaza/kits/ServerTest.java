package net.beltaza.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the server loads and stops the plugin. */
class ServerTest {

    @TempDir
    File folder;

    @Test
    void loadsWritesItsFilesAndSavesOnStop() throws Exception {
        StandIn server = new StandIn(folder);
        String start = server.printed();
        assertTrue(start.contains("[SKKits] INFO Vault economy hooked."), start);
        assertTrue(start.contains("PlaceholderAPI hooked"), start);
        assertTrue(start.contains("SKKits ready - 2 kits."), start);
        assertTrue(start.contains("SKKits 1.0.0 enabled on StandIn"), start);
        for (String file : new String[] {"config.yml", "lang/EN/settings.yml", "kits.yml"}) {
            assertTrue(new File(server.data, file).isFile(), file);
        }

        server.run("join Steve", "Steve /kit starter", "Steve /kit");
        server.close();
        assertTrue(server.printed().contains("[Steve] closed \"&8Kits\""), server.printed());
        assertTrue(server.file("data/kit-cooldowns.yml").contains("starter"));
    }

    @Test
    void settingsThatFailInStartDisableThePlugin() throws Exception {
        File settings = new File(folder, "plugins/SKKits/lang/EN/settings.yml");
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), "storage:\n  type: mysql\n");
        try (StandIn server = new StandIn(folder)) {
            assertTrue(server.printed().contains("Startup failed - check plugins/SKKits/settings.yml"));
            assertFalse(server.plugin().isEnabled());
            assertTrue(server.run("join Steve", "Steve /kit").contains("plugin is disabled"));
        }
    }
}
