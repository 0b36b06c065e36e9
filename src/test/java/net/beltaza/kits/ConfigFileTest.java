/*
 * Three separate server folders under one temporary directory check how the plugin treats an
 * owner's settings file at start. A file with missing options gets them merged in, and the owner's
 * values and comments are kept. A file with a YAML error is reported and left as it is, while the
 * defaults run. A settings.yml at the old top-level place is moved into lang/EN. Each case opens
 * its own StandIn on its own subfolder, so no case sees the files of another.
 */
package net.beltaza.kits;

import static net.beltaza.kits.StandIn.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The owner's files are kept up to date and never overwritten. */
class ConfigFileTest {

    @TempDir
    File folder;

    /**
     * The parent folders are made first because the plugin folder does not exist yet in a fresh
     * temporary directory; the file is returned so a case can inspect it afterwards.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void missingKeysAreAddedBrokenFilesLeftAloneOldFilesMoved() throws Exception {
        // The first load in this run: options are saved and announced once per server run.
        write(new File(folder, "a/plugins/SKKits/lang/EN/settings.yml"),
            "# My server\n\nprefix: \"[Mine] \"\nmessages:\n  # my own words\n  claimed: \"Got %kit%\"\n");
        try (StandIn server = new StandIn(new File(folder, "a"))) {
            shows(server.printed(), "Added new options to lang/EN/settings.yml (your values were kept).");
            String settings = server.file("lang/EN/settings.yml");
            // The changed quoting of prefix and claimed shows that the file was written out again,
            // yet both of the owner's comments and both values survive next to the new key-command
            // option.
            shows(settings, "# My server", "prefix: '[Mine] '", "# my own words", "claimed: Got %kit%",
                "# Run by the console once per crate key of a kit.", "key-command: keys give %player% %crate% %amount%");
            shows(server.run("join Steve", "Steve /kit starter"), "[Steve] [Mine] Got &a&lStarter");
        }

        String broken = "prefix: [unclosed\nmessages:\n";
        File file = write(new File(folder, "b/plugins/SKKits/lang/EN/settings.yml"), broken);
        try (StandIn server = new StandIn(new File(folder, "b"))) {
            shows(server.printed(), "lang/EN/settings.yml has a YAML error and was NOT loaded:");
            shows(server.run("join Steve", "Steve /kit starter"), "You received the &a&lStarter");
            // Comparing the exact text proves the broken file was not rewritten, not even with
            // defaults merged in.
            assertEquals(broken, Files.readString(file.toPath()));
        }

        File old = write(new File(folder, "c/plugins/SKKits/settings.yml"), "prefix: \"[Old] \"\n");
        try (StandIn server = new StandIn(new File(folder, "c"))) {
            shows(server.printed(), "Moved settings.yml to lang/EN/settings.yml");
            assertFalse(old.exists());
            shows(server.file("lang/EN/settings.yml"), "[Old] ");
            shows(server.run("join Steve", "Steve /kit starter"), "[Steve] [Old] &aYou received the &a&lStarter");
        }
    }
}
