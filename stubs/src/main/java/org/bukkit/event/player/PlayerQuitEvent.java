// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Bukkit's constructor also takes the quit message.
     */
    public PlayerQuitEvent(Player player) { super(player, false); }
}
