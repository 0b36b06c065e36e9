package net.beltaza.kits.lib.sound;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The sounds section: a Minecraft sound key per event, such as deny: entity.villager.no. */
public final class Sounds {

    private final ConfigurationSection section;

    /** section may be null: then nothing plays. */
    public Sounds(ConfigurationSection section) {
        this.section = section;
    }

    /** The key's sound at the player; a key with no sound plays nothing. */
    public void play(Player player, String key) {
        String sound = section == null ? "" : section.getString(key, "");
        if (sound.isBlank()) return;
        player.playSound(player.getLocation(), sound.trim().toLowerCase(Locale.ROOT), 1f, 1f);
    }
}
