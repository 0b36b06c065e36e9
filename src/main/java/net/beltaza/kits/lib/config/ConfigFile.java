package net.beltaza.kits.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One config file, loaded and kept up to date without ever overwriting what a
 * hand has changed.
 *
 * <h2>Languages</h2>
 *
 * The {@code language} in the plugin's {@code config.yml} picks the folder:
 * a file lives in {@code plugins/<Plugin>/lang/<language>/...}, unless it was
 * made with {@link #shared(Plugin, String)} and keeps its own name in the
 * plugin folder. The {@code config.yml} with the switch itself is not
 * translated.
 *
 * A missing {@code config.yml} is written fresh - from the plugin if it ships
 * one, otherwise from a default - and a language from an old
 * {@code settings.yml} is carried over into it.
 *
 * If a plugin ships a file only in {@code EN}, the English file is taken, and
 * a warning says so once.
 *
 * <h2>Updates</h2>
 *
 * Missing keys get added from the packaged defaults, changed ones are left
 * alone. Sections named as the user's own get no defaults added once they hold
 * anything.
 *
 * If this file cannot be read, everything stays as it is: the defaults are
 * loaded in memory, but never written over the file.
 */
public class ConfigFile {

    /** The language used when none is set */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** Where the language is picked - the one file that is not translated */
    private static final String TOGGLE = "config.yml";

    /** The language per plugin - read exactly once */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    // The missing-translation warning is given once per plugin and language.
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** Old flat files that were already warned about. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;

    /** The path as it was asked for */
    private final String path;

    /** And the path that actually holds the values, under {@code lang/<x>/} */
    private final String realPath;

    private final File file;

    /**
     * Set by load() when the file could not be read; save() then writes nothing.
     */
    private boolean kaputt;

    private YamlConfiguration config;

    public ConfigFile(Plugin plugin, String path) {

        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {

        this.plugin = plugin;
        this.path = path;

        // The language is cached, so an edited language: does not move this path while the server
        // runs.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A file that is not translated - it simply lives under its own name no
     * matter which language is active.
     */
    public static ConfigFile shared(Plugin plugin, String path) {

        return new ConfigFile(plugin, path, false);
    }

    /**
     * The language set by {@code language:} in {@code config.yml}, read once
     * per plugin. Trimmed and upper case; {@code EN} when it is empty.
     */
    public static String language(Plugin plugin) {

        // Keyed by plugin name, so liesSprache, which may write config.yml, runs at most once per
        // plugin.
        return LANGUAGES.computeIfAbsent(plugin.getName(), key -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {

        File toggle = new File(plugin.getDataFolder(), TOGGLE);

        // Files are only written when config.yml is missing; an existing one is only read.
        if (!toggle.exists()) {

            plugin.getDataFolder().mkdirs();

            // The old language is read before config.yml is written, so it can be put into the new
            // file.
            String alt = alteSprache(plugin);

            // The plugin's own config.yml if it ships one, the default otherwise.
            if (plugin.getResource(TOGGLE) != null) {

                plugin.saveResource(TOGGLE, false);

                if (alt != null)
                    setzeSprache(plugin, toggle, alt);
            }
            else {

                schreibeStandardToggle(plugin, toggle);

                if (alt != null)
                    setzeSprache(plugin, toggle, alt);
            }
        }

        // If config.yml could not be written, this reads nothing and falls back to EN.
        String language = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);

        // For example, " de " becomes "DE", and a blank value becomes EN.
        return language == null || language.isBlank() ? DEFAULT_LANGUAGE : language.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The language from an old settings.yml, or null when it sets none or
     * sets {@code EN}.
     */
    private static String alteSprache(Plugin plugin) {

        File settings = new File(plugin.getDataFolder(), "settings.yml");

        if (!settings.isFile())
            return null;

        String language = YamlConfiguration.loadConfiguration(settings).getString("language");

        if (language == null || language.isBlank())
            return null;

        language = language.trim().toUpperCase(Locale.ROOT);

        // "EN" is what a fresh config.yml would say anyway.
        return language.equals(DEFAULT_LANGUAGE) ? null : language;
    }

    /**
     * Carries the old language over into the config.yml just written - as a
     * text replacement, so its comments are kept.
     */
    private static void setzeSprache(Plugin plugin, File toggle, String language) {

        try {

            String config = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);

            // Only the exact text "language: EN" is replaced; any other spelling in the file stays
            // as it is.
            Files.writeString(toggle.toPath(), config.replace(
                "language: " + DEFAULT_LANGUAGE,
                "language: " + language
            ), StandardCharsets.UTF_8);

            plugin.getLogger().info("Carried your old language setting (" + language
                + ") over into config.yml.");
        }
        catch (IOException e) {

            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                + " - set language: " + language + " in config.yml yourself.");
        }
    }

    /** A fresh config.yml - the language switch and the menu options */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {

        // The line "language: EN" below is the text setzeSprache looks for, so the two must match.
        String config = """
            # =====================================================================
            #  Language / Sprache
            # =====================================================================
            #  EN  everything this plugin writes, and every comment in its config
            #      files, is English.  ->  lang/EN/
            #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
            #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
            #
            #  Change this BEFORE you configure anything. Switching later creates
            #  the other folder from scratch - your settings do not move across.
            #
            #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
            #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
            # =====================================================================
            language: EN

            # =====================================================================
            #  Menus / Menues
            # =====================================================================
            menus:
              #  Hand every menu name, lore line and title to PlaceholderAPI once
              #  our own %placeholders% are filled in. That is what makes another
              #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
              #  %luckperms_prefix% - work in any menu file of this plugin.
              #  Needs PlaceholderAPI installed; without it this does nothing.
              #  Costs nothing on lines that hold no percent sign.
              #
              #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
              #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
              #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
              #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
              placeholderapi: true
            """;

        try {

            Files.writeString(toggle.toPath(), config, StandardCharsets.UTF_8);
        }
        catch (IOException e) {

            plugin.getLogger().warning("config.yml liess sich nicht anlegen: "
                + e + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    /**
     * @param fill do missing keys get added?
     * @param sections sections whose content belongs to the user - once one
     *        of them holds anything, no defaults are added inside it
     */
    public ConfigFile load(boolean fill, String... sections) {

        // A null array counts as no sections. The array is kept for later load(boolean) calls on
        // this object.
        this.eigeneAbschnitte = sections == null ? new String[0] : sections;

        return load(fill);
    }

    private String[] eigeneAbschnitte = new String[0];

    /**
     * A key belongs to a section when it is the section or lies under it. "menus.x" belongs to
     * "menus", but "menusx" does not.
     */
    private static boolean gehoertDemKaeufer(String key, Set<String> belegt) {

        for (String section : belegt)
            if (key.equals(section) || key.startsWith(section + "."))
                return true;

        return false;
    }

    /** Files whose added options were already saved and announced - once per plugin and file. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Does this section hold anything of its own? */
    private boolean istBelegt(String section) {

        if (!config.contains(section))
            return false;

        ConfigurationSection s = config.getConfigurationSection(section);

        // A plain value counts as filled. An empty section counts as empty, so defaults still go
        // into it.
        return s == null || !s.getKeys(false).isEmpty();
    }

    private Set<String> vorhandeneEigeneAbschnitte() {

        Set<String> belegt = new HashSet<>();

        for (String section : eigeneAbschnitte)
            if (istBelegt(section))
                belegt.add(section);

        return belegt;
    }

    /**
     * @param fill do missing keys get added from the packaged defaults?
     */
    public ConfigFile load(boolean fill) {

        // Move an old flat file into place first.
        holeAlteDatei();

        // Only a missing file is written from the plugin; an existing one is never replaced here.
        if (!file.exists()) {

            file.getParentFile().mkdirs();
            String quelle = quelle();

            if (quelle != null)
                schreibe(quelle);
        }

        // A fresh configuration each time, so keys and a read error from an earlier load do not stay behind.
        config = new YamlConfiguration();
        kaputt = false;

        try {

            // With no file and no packaged source, the config stays empty.
            if (file.isFile())
                config.load(file);
        }
        catch (InvalidConfigurationException e) {

            // A broken file must not be overwritten. We load the defaults so the
            // plugin runs, but we never write them to disk - that would wipe the
            // user's version. They get the exact error to fix it themselves.
            kaputt = true;

            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");

            String quelle = quelle();

            if (quelle != null) {

                try (InputStream in = plugin.getResource(quelle)) {

                    if (in != null)
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                catch (IOException | InvalidConfigurationException ignored) {}
            }
        }
        catch (IOException e) {

            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // A file that could not be read is never filled, so nothing here leads to a save over it.
        if (fill && !kaputt)
            ergaenze();

        return this;
    }

    /**
     * The packaged file that provides the values: the one under our own
     * {@code lang/<language>/} first, then the English one with a warning,
     * then the plain path.
     */
    private String quelle() {

        // The order is: this language, then English with a warning, then the plain path used by
        // shared files.
        if (plugin.getResource(realPath) != null)
            return realPath;

        String en = "lang/" + DEFAULT_LANGUAGE + "/" + path;

        // With language EN the two paths are equal, so no warning is given.
        if (!realPath.equals(en) && plugin.getResource(en) != null) {

            // Once per plugin and language - not once per file, and not with every reload.
            String key = plugin.getName() + "/" + language(plugin);

            if (gewarnt.add(key))
                plugin.getLogger().warning("No " + language(plugin)
                    + " translation shipped with this plugin - using English."
                    + " Set language: " + DEFAULT_LANGUAGE + " in config.yml to silence this.");

            return en;
        }

        if (plugin.getResource(path) != null)
            return path;

        return null;
    }

    private void schreibe(String quelle) {

        // saveResource writes under the resource's own name. A source from another path has to be
        // copied to realPath by hand.
        if (quelle.equals(realPath)) {

            plugin.saveResource(realPath, false);
            return;
        }

        try (InputStream in = plugin.getResource(quelle)) {

            if (in != null)
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {

            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    // Missing keys come from the packaged file for this language first, then
    // from the English one.
    private void ergaenze() {

        // quelle() is called again here, but the gewarnt set keeps the warning to once.
        boolean gefuellt = ergaenzeAus(quelle());

        String en = "lang/" + DEFAULT_LANGUAGE + "/" + path;

        // A second source only adds keys the first one did not have, because ergaenzeAus skips
        // keys that already exist.
        if (!en.equals(quelle()))
            gefuellt |= ergaenzeAus(en);

        // Saved and announced only once per plugin and file.
        boolean erste = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);

        if (gefuellt && erste) {

            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {

        if (quelle == null)
            return false;

        InputStream in = plugin.getResource(quelle);

        if (in == null)
            return false;

        YamlConfiguration fremd = YamlConfiguration.loadConfiguration(
            new InputStreamReader(in, StandardCharsets.UTF_8)
        );

        // Nothing is added inside the user's own sections that already hold anything.
        Set<String> belegt = vorhandeneEigeneAbschnitte();

        boolean gefuellt = false;

        for (String key : fremd.getKeys(true)) {

            // Only values are copied. Sections come in through their keys, and an empty default
            // section is not created.
            if (fremd.isConfigurationSection(key))
                continue;

            if (config.contains(key))
                continue;

            if (gehoertDemKaeufer(key, belegt))
                continue;

            config.set(key, fremd.get(key));
            // The comments come along so a new option arrives with its explanation.
            config.setComments(key, fremd.getComments(key));
            gefuellt = true;
        }

        return gefuellt;
    }

    /**
     * Moves an old flat file from the plugin folder over into {@code lang/EN/}.
     *
     * If a file is already there, the old one is left alone and a warning says
     * it is no longer read.
     */
    private void holeAlteDatei() {

        // Shared files have no old flat copy to move.
        if (realPath.equals(path))
            return;

        File alt = new File(plugin.getDataFolder(), path);

        if (!alt.isFile())
            return;

        // The old file always goes to lang/EN/, whichever language is active.
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);

        // The file in lang/EN/ wins. The two copies are not merged.
        if (neu.exists()) {

            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path))
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more."
                    + " Edit " + realPath + " instead - your changes there are ignored.");

            return;
        }

        try {

            neu.getParentFile().mkdirs();

            // ATOMIC_MOVE: the file is moved whole or not at all.
            Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);

            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                + " - that is where anything with text in it lives now.");

            // On any other language the file is created fresh from the plugin,
            // so the user is told where the old values went.
            if (!DEFAULT_LANGUAGE.equals(language(plugin)))
                plugin.getLogger().warning("You run language: " + language(plugin)
                    + ", so " + realPath + " was created fresh from the plugin. Anything you had"
                    + " changed is kept in lang/" + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
        }
        catch (IOException e) {

            // The old file stays where it is, and the packaged defaults are used.
            plugin.getLogger().warning("Could not move " + path + ": " + e
                + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {

        // yaml() before any load() throws.
        if (config == null)
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);

        return config;
    }

    /** Nichts wird geschrieben, was sich nicht lesen lassen hat - siehe load(). */
    public void save() {

        if (kaputt) {

            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }

        try {

            // The lang/<x>/ folder may not exist yet.
            file.getParentFile().mkdirs();
            config.save(file);
        }
        catch (IOException e) {

            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    /** The real location of the file - under {@code lang/<x>/} or in the plugin folder. */
    public File file() { return file; }

    /** The path as it was asked for. */
    public String path() { return path; }

    /** Where this thing actually lives - under {@code lang/<language>/...} or in the root. */
    public String realPath() { return realPath; }
}
