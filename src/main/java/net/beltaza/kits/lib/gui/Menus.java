package net.beltaza.kits.lib.gui;

import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class Menus {

    private Menus() {}

    /** Closes the open inventory of every online player whose top inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) player.closeInventory();
        }
    }
}
