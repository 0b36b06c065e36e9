// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    String getName();

    String getVersion();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Inventory createInventory(InventoryHolder owner, int size, String title);
}
