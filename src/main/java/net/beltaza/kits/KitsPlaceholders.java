package net.beltaza.kits;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.kits.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The PlaceholderAPI placeholders, {@code %skkits_<x>%}:
 *
 * <pre>{@code
 *   count                how many kits exist at all
 *   ready                how many kits the player may take right now
 *   cooldown_<kit>       time left on that kit, or 0 when it may be taken
 *   cooldown_text_<kit>  the same, formatted - or empty when it may be taken
 *   ready_<kit>          true or false
 *   locked_<kit>         true when the player may not use the kit
 *   owned_<kit>          true when the player owns the kit
 *   price_<kit>          what it costs - or empty when it is not for sale
 * }</pre>
 */
final class KitsPlaceholders extends PlaceholderExpansion {

    private final KitsPlugin plugin;

    private KitsPlaceholders(KitsPlugin plugin) { this.plugin = plugin; }

    static boolean register(KitsPlugin plugin) {

        return new KitsPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() { return "skkits"; }

    @Override public String getAuthor() { return "Example Author"; }

    @Override public String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer offline, String identifier) {

        // Lower-cased first, so %skkits_Count% matches too and kit ids are always looked up in
        // lower case.
        identifier = identifier.toLowerCase(Locale.ROOT);

        // Answered before the player check, so it works with no player or an offline one.
        if (identifier.equals("count"))
            return String.valueOf(plugin.kits().size());

        Player player = offline == null ? null : offline.getPlayer();

        // No player - only %skkits_count% means something without one.
        if (player == null)
            return "";

        if (identifier.equals("ready")) {

            int ready = 0;

            // The same rule as ready_<kit>: usable and no time left.
            for (Kit kit : plugin.kits())
                if (plugin.mayUse(player, kit) && plugin.remaining(player, kit) == 0)
                    ready++;

            return String.valueOf(ready);
        }

        // This must stay before cooldown_, because every cooldown_text_ id also starts with
        // cooldown_. In the other order, cooldown_text_x would look up the kit "text_x".
        if (identifier.startsWith("cooldown_text_")) {

            Kit kit = plugin.kit(identifier.substring("cooldown_text_".length()));

            // An unknown kit returns null rather than an empty string, which PlaceholderAPI treats
            // as an unknown placeholder.
            if (kit == null)
                return null;

            long remaining = plugin.remaining(player, kit);

            return remaining == 0 ? "" : plugin.formatDuration(remaining);
        }

        if (identifier.startsWith("cooldown_")) {

            Kit kit = plugin.kit(identifier.substring("cooldown_".length()));

            return kit == null ? null : String.valueOf(plugin.remaining(player, kit));
        }

        if (identifier.startsWith("ready_")) {

            Kit kit = plugin.kit(identifier.substring("ready_".length()));

            return kit == null ? null
                : String.valueOf(plugin.mayUse(player, kit) && plugin.remaining(player, kit) == 0);
        }

        if (identifier.startsWith("locked_")) {

            Kit kit = plugin.kit(identifier.substring("locked_".length()));

            return kit == null ? null : String.valueOf(!plugin.mayUse(player, kit));
        }

        if (identifier.startsWith("owned_")) {

            Kit kit = plugin.kit(identifier.substring("owned_".length()));

            return kit == null ? null : String.valueOf(plugin.playerData().owns(player.getUniqueId(), kit.id()));
        }

        if (identifier.startsWith("price_")) {

            Kit kit = plugin.kit(identifier.substring("price_".length()));

            // The exact format is used here, not the menu's formatMoney. A kit that is not for
            // sale gives an empty string.
            return kit == null ? null : kit.forSale() ? EconomyHook.formatExact(kit.price()) : "";
        }

        return null;
    }
}
