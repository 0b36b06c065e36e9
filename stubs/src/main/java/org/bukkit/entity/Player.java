// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override String getName();

    void updateInventory();

    boolean canSee(Player player);

    void playSound(Location location, String sound, float volume, float pitch);
}
