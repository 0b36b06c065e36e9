// Stand-in for the PlaceholderAPI API (not the real PlaceholderAPI): only the members SKKits calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** %identifier_params% is answered by onRequest(player, params); null leaves the text as it is. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI does not run. */
    public boolean register() { return PlaceholderAPI.register(this); }
}
