// Stand-in for the PlaceholderAPI plugin (not the real one): while it runs, expansions can register with
// me.clip.placeholderapi.PlaceholderAPI; they are dropped when it stops.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderPlugin extends JavaPlugin {
    @Override public void onDisable() { PlaceholderAPI.clear(); }
}
