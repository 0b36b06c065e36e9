/*
 * Setting language to de, for which no files ship, must print the fallback warning exactly once,
 * still write a lang/DE/settings.yml with a prefix, and let a claim answer in English.
 */
package net.beltaza.kits;

import static net.beltaza.kits.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A language that ships no files falls back to English, with one warning. */
class LanguageTest {

    @TempDir
    File folder;

    @Test
    void aLanguageWithoutFilesFallsBackToEnglish() throws Exception {
        File config = new File(folder, "plugins/SKKits/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "language: de\n");
        try (StandIn server = new StandIn(folder)) {
            String start = server.printed();
            String warning = "No DE translation shipped with this plugin - using English.";
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of times the warning occurs, even when it ends the output.
            assertEquals(1, start.split(warning, -1).length - 1, start);
            shows(server.file("lang/DE/settings.yml"), "prefix:");
            shows(server.run("join Steve", "Steve /kit starter"), "You received the &a&lStarter");
        }
    }
}
