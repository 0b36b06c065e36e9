package net.beltaza.kits;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Console;
import standin.StandInPlayer;

/** SKKits on the stand-in server, loaded from the class path and driven through the server's console. */
final class StandIn implements AutoCloseable {

    final File folder;
    final File data;
    private final List<String> out = new CopyOnWriteArrayList<>();
    private final Console console;

    StandIn(File folder, String... options) throws Exception {
        this.folder = folder;
        this.data = new File(folder, "plugins/SKKits");
        List<String> given = List.of(options);
        // The third and fourth Console arguments are true unless the options hold --no-vault or
        // --no-papi; any other option is ignored.
        console = new Console(folder, null, !given.contains("--no-vault"), !given.contains("--no-papi"), out::add);
    }

    /** Runs the console lines; gives what they printed, one line each. */
    String run(String... lines) {
        out.clear();
        for (String line : lines) console.run(line);
        return String.join("\n", out);
    }

    /** Everything printed since the last run, such as the start. */
    String printed() {
        return String.join("\n", out);
    }

    KitsPlugin plugin() {
        return (KitsPlugin) console.plugin();
    }

    StandInPlayer player(String name) {
        return console.server().player(name);
    }

    String file(String path) throws IOException {
        return Files.readString(new File(data, path).toPath());
    }

    /** Replaces text in a file of the plugin's folder. */
    void edit(String path, String from, String to) throws IOException {
        String text = file(path);
        // A missing from text fails the test instead of leaving the file unchanged; replace swaps
        // every occurrence, not only the first.
        if (!text.contains(from)) throw new AssertionError(path + " has no " + from);
        Files.writeString(new File(data, path).toPath(), text.replace(from, to));
    }

    /** Fails unless the output holds every text. */
    static void shows(String output, String... texts) {
        for (String text : texts) {
            if (!output.contains(text)) throw new AssertionError("missing: " + text + "\n--- in ---\n" + output);
        }
    }

    @Override
    public void close() {
        console.stop();
    }
}
