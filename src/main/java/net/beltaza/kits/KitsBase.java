package net.beltaza.kits;

import java.util.Map;

import net.beltaza.kits.lib.SKModule;
import net.beltaza.kits.lib.config.ConfigFile;
import net.beltaza.kits.lib.economy.EconomyHook;
import net.beltaza.kits.lib.platform.Startup;
import net.beltaza.kits.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Gemeinsames Grundgeruest: eine settings.yml, ein prefix, die Ausgabe mit
 * Farben und {platzhaltern} und ein Economy-Anschluss. Die konkrete Funktion
 * wird in start() geschrieben.
 */
public abstract class KitsBase extends SKModule {

    /**
     * Volatile because reloadConfigFile replaces it while other threads may read it.
     */
    private volatile ConfigFile config;
    private EconomyHook economy;

    protected abstract void start() throws Exception;

    protected void stop() { }

    @Override
    public final void onEnable() {
        // Config and economy are set before start(), so start() can use them.
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            // Startmeldung.
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/settings.yml");
            e.printStackTrace();
            // Any exception from start() ends up here. stop() runs on every disable, so it must
            // cope with a start() that failed partway.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /** Re-reads settings.yml from disk, replacing what {@link #config()} was. */
    protected void reloadConfigFile() {
        this.config = new ConfigFile(this, "settings.yml").load(true);
    }

    protected String prefix() {
        // Read on every call, so a reload takes effect at once.
        return config.yaml().getString("prefix", "");
    }

    /** messages.&lt;key&gt; with prefix and placeholders. Empty messages are not sent. */
    public void message(CommandSender to, String key, Map<String, String> vars) {
        String raw = config.yaml().getString("messages." + key, "");
        // A missing key defaults to "", so nothing is sent.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is joined before the placeholders are applied, so the prefix may hold
        // placeholders as well.
        to.sendMessage(Text.chat(Text.apply(prefix() + raw, vars)));
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }
}
