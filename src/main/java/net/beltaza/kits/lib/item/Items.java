package net.beltaza.kits.lib.item;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.kits.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** Item stacks from config sections, and the exact stack as Base64. */
public final class Items {

    private Items() {}

    /**
     * The stack an item section describes: the exact {@code base64} stack when
     * it decodes, else material, amount, name, lore, enchantments,
     * unbreakable, potion and flight. Null for an unknown material.
     */
    public static ItemStack read(ConfigurationSection section, Logger logger, Map<String, String> values) {
        String base64 = section.getString("base64", "");
        if (!base64.isEmpty()) {
            try {
                return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
            } catch (IllegalArgumentException e) {
                // Not readable on this server: the plain keys below still describe the item.
            }
        }

        String name = section.getString("material", "");
        Material material = Material.matchMaterial(name);
        if (material == null) {
            logger.warning("Unknown material '" + name + "' at " + section.getCurrentPath() + " - the item is left out.");
            return null;
        }
        ItemStack stack = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;

        if (section.contains("name")) meta.setDisplayName(Text.item(Text.apply(section.getString("name"), values)));
        if (section.isList("lore")) {
            List<String> lore = new ArrayList<>();
            for (String line : section.getStringList("lore")) lore.add(Text.item(Text.apply(line, values)));
            meta.setLore(lore);
        }
        for (String entry : section.getStringList("enchantments")) {
            // "sharpness:2" - the level follows the last colon.
            int colon = entry.lastIndexOf(':');
            try {
                NamespacedKey key = NamespacedKey.fromString(entry.substring(0, Math.max(colon, 0)).trim().toLowerCase(Locale.ROOT));
                Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
                if (enchantment == null) throw new IllegalArgumentException("unknown enchantment");
                meta.addEnchant(enchantment, Integer.parseInt(entry.substring(colon + 1).trim()), true);
            } catch (IllegalArgumentException e) {
                logger.warning("Enchantment '" + entry + "' at " + section.getCurrentPath() + " is not key:level - left out.");
            }
        }
        meta.setUnbreakable(section.getBoolean("unbreakable", false));
        if (meta instanceof PotionMeta potion && section.contains("potion")) {
            try {
                potion.setBasePotionType(PotionType.valueOf(section.getString("potion").toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                logger.warning("Unknown potion '" + section.getString("potion") + "' at " + section.getCurrentPath() + ".");
            }
        }
        if (meta instanceof FireworkMeta firework && section.contains("flight")) {
            firework.setPower(section.getInt("flight", 1));
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** The stack's bytes as Base64; "" when the stack cannot be written, such as air. */
    public static String encodeExact(ItemStack stack) {
        try {
            return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
