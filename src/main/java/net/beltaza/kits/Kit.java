package net.beltaza.kits;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.kits.lib.item.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

/** One kit: what it looks like in the shop, what it costs and what it contains. */
final class Kit {

    /**
     * @param key the key of the item under "items" in the kit's section.
     */
    record KitItem(ItemStack stack, int slot, String key) {
    }

    private final String id;
    private final String displayName;
    private final String category;
    private final List<String> description;
    private final String colour;
    private final String rankLabel;
    private final int slot;
    private final Material icon;
    private final long cooldownSeconds;
    private final String cooldownText;
    private final boolean free;
    private final String permission;
    private final double money;
    private final Map<String, Integer> keys;
    /** What a paying player is charged. 0 = this kit cannot be bought. */
    private final double price;
    private final List<KitItem> items;
    private final String lockedMessage;
    private final String lockedCommand;

    private Kit(String id, ConfigurationSection section, Logger logger) {
        this.id = id;
        // Without a display-name the id is shown in upper case.
        this.displayName = section.getString("display-name", id.toUpperCase(Locale.ROOT));
        this.category = section.getString("category", "");
        this.description = section.getStringList("description");
        this.colour = section.getString("colour", "&f");
        this.rankLabel = section.getString("rank-label", "");
        this.slot = section.getInt("slot", -1);

        // An unknown icon name falls back to CHEST.
        Material mat = Material.matchMaterial(section.getString("icon", "CHEST").toUpperCase(Locale.ROOT));
        this.icon = mat == null ? Material.CHEST : mat;

        // Negative cooldowns become 0. The default 3600 seconds is one hour.
        this.cooldownSeconds = Math.max(0, section.getLong("cooldown-seconds", 3600));
        this.cooldownText = section.getString("cooldown-text", "");
        this.free = section.getBoolean("free", false);
        this.permission = section.getString("permission", "");
        this.money = section.getDouble("money", 0);

        // A price that makes no sense falls back to "not for sale".
        double configuredPrice = section.getDouble("price", 0);
        // NaN and infinity become 0, and so do negative prices, for example -5. All of them mean
        // not for sale.
        this.price = Double.isFinite(configuredPrice) ? Math.max(0, configuredPrice) : 0;

        this.keys = new LinkedHashMap<>();
        ConfigurationSection keySection = section.getConfigurationSection("keys");
        if (keySection != null) {
            for (String key : keySection.getKeys(false)) {
                // A non-number reads as 0. Zero and negative amounts are left out, and the map
                // keeps the config order.
                int amount = keySection.getInt(key, 0);
                if (amount > 0) {
                    keys.put(key, amount);
                }
            }
        }

        this.items = new ArrayList<>();
        ConfigurationSection itemSection = section.getConfigurationSection("items");
        if (itemSection != null) {
            for (String key : itemSection.getKeys(false)) {
                ConfigurationSection def = itemSection.getConfigurationSection(key);
                if (def == null) {
                    continue;
                }
                // No placeholders: kit items are read exactly as they are stored.
                ItemStack stack = Items.read(def, logger, Map.of());
                // An item that Items.read returns null for is left out of the kit.
                if (stack != null) {
                    // A bad slot value only logs a warning and gives -1; the item is still part of
                    // the kit.
                    items.add(new KitItem(stack, slotOf(def.getString("slot"), id, key, logger), key));
                }
            }
        }

        this.lockedMessage = section.getString("locked-message", "");
        this.lockedCommand = section.getString("locked-command", "");
    }

    /** Reads one kit from the kits section; null if it is not defined. */
    static Kit read(ConfigurationSection kits, String id, Logger logger) {
        ConfigurationSection section = kits.getConfigurationSection(id);
        // The section is looked up with the id as given, but the kit keeps it in lower case.
        return section == null ? null : new Kit(id.toLowerCase(Locale.ROOT), section, logger);
    }

    String id() {
        return id;
    }

    String displayName() {
        return displayName;
    }

    String category() {
        return category;
    }

    List<String> description() {
        return description;
    }

    String colour() {
        return colour;
    }

    String rankLabel() {
        return rankLabel;
    }

    int slot() {
        return slot;
    }

    Material icon() {
        return icon;
    }

    long cooldownSeconds() {
        return cooldownSeconds;
    }

    String cooldownText() {
        return cooldownText;
    }

    boolean free() {
        return free;
    }

    String permission() {
        return permission;
    }

    double money() {
        return money;
    }

    Map<String, Integer> keys() {
        return keys;
    }

    /** What this kit costs when it is bought for money; 0 = not for sale. */
    double price() {
        return price;
    }

    boolean forSale() {
        // free wins over price: a free kit is never for sale, whatever its price.
        return price > 0 && !free;
    }

    /** A fresh copy, so callers never change the stored stacks. */
    List<KitItem> items() {
        List<KitItem> copy = new ArrayList<>(items.size());
        for (KitItem it : items) {
            // The stacks are cloned, so changes to the returned items never reach this kit.
            copy.add(new KitItem(it.stack().clone(), it.slot(), it.key()));
        }
        return copy;
    }

    /**
     * The config entry for one item: material, slot and amount, the plain
     * parts of the meta as text - name, lore, enchantments, unbreakable,
     * potion, flight - and the exact stack as "base64".
     */
    static Map<String, Object> describe(ItemStack stack, int slot) {
        Map<String, Object> def = new LinkedHashMap<>();
        def.put("material", stack.getType().name());
        def.put("slot", slot);
        // An amount of 1 is not written.
        if (stack.getAmount() > 1) {
            def.put("amount", stack.getAmount());
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                def.put("name", toConfig(meta.getDisplayName()));
            }
            List<String> lore = meta.getLore();
            if (lore != null && !lore.isEmpty()) {
                List<String> converted = new ArrayList<>(lore.size());
                for (String line : lore) {
                    converted.add(toConfig(line));
                }
                def.put("lore", converted);
            }
            if (!meta.getEnchants().isEmpty()) {
                List<String> enchants = new ArrayList<>();
                for (var e : meta.getEnchants().entrySet()) {
                    // Only the key part of the enchantment is written, for example sharpness:5.
                    enchants.add(e.getKey().getKey().getKey() + ":" + e.getValue());
                }
                def.put("enchantments", enchants);
            }
            if (meta.isUnbreakable()) {
                def.put("unbreakable", true);
            }
            if (meta instanceof PotionMeta pm
                    && pm.getBasePotionType() != null) {
                def.put("potion", pm.getBasePotionType().getKey().getKey().toUpperCase(Locale.ROOT));
            }
            if (meta instanceof FireworkMeta fm) {
                def.put("flight", fm.getPower());
            }
        }

        String base64 = Items.encodeExact(stack);
        // base64 is only written when encodeExact returns a non-empty string.
        if (!base64.isEmpty()) {
            def.put("base64", base64);
        }
        return def;
    }

    /** A legacy hex colour §x§r§r§g§g§b§b; toConfig writes it as &#RRGGBB. */
    private static final Pattern SECTION_HEX =
            Pattern.compile("§x((?:§[0-9a-fA-F]){6})");

    /**
     * Example: "§x§f§f§0§0§0§0Hi" becomes "&#FF0000Hi" and "§cRed" becomes "&cRed". null gives "".
     */
    static String toConfig(String legacy) {
        if (legacy == null) {
            return "";
        }
        String text = legacy;
        // Only one leading reset is removed.
        if (text.startsWith("§r")) {
            // a leading reset code is dropped
            text = text.substring(2);
        }
        Matcher hex = SECTION_HEX.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        while (hex.find()) {
            // quoteReplacement keeps appendReplacement from reading $ or \ as group references.
            hex.appendReplacement(sb, Matcher.quoteReplacement(
                    "&#" + hex.group(1).replace("§", "").toUpperCase(Locale.ROOT)));
        }
        hex.appendTail(sb);
        // Runs after the hex step, so every remaining section sign turns into &.
        return sb.toString().replace('§', '&');
    }

    /**
     * The slot of one kit item. Either a name from ARMOR_SLOTS, hotbar-1 to
     * hotbar-9, or an inventory number from 0 to 40. Anything else gives a
     * warning and -1, so the item goes into any free slot.
     */
    static int slotOf(String raw, String kit, String key, Logger logger) {
        if (raw == null || raw.isBlank()) {
            return -1;
        }
        // Trimmed and lower-cased, so " Helmet " matches helmet.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        Integer named = ARMOR_SLOTS.get(value);
        if (named != null) {
            return named;
        }
        String number = value;
        boolean hotbar = value.startsWith("hotbar-");
        if (hotbar) {
            number = value.substring("hotbar-".length());
        }
        try {
            int parsed = Integer.parseInt(number);
            // hotbar-1 gives 0 and hotbar-9 gives 8. hotbar-0 and hotbar-10 fall through to the
            // warning.
            if (hotbar && parsed >= 1 && parsed <= 9) {
                return parsed - 1;
            }
            // Bukkit player inventory numbering: 0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40
            // offhand. ARMOR_SLOTS uses the same numbers.
            if (!hotbar && parsed >= 0 && parsed <= 40) {
                return parsed;
            }
        } catch (NumberFormatException ignore) {
            // handled below
        }
        // Logged each time the kit is read.
        logger.warning("Kit " + kit + ", item " + key + ": slot '" + raw + "' is not a slot."
                + " Use helmet, chestplate, leggings, boots, offhand, hotbar-1 to hotbar-9, or a number from 0 to 40."
                + " The item will go anywhere there is room.");
        return -1;
    }

    /** Slot names and the inventory slots they stand for. */
    private static final Map<String, Integer> ARMOR_SLOTS = Map.of(
            "helmet", 39, "head", 39,
            "chestplate", 38, "chest", 38,
            "leggings", 37, "legs", 37,
            "boots", 36, "feet", 36,
            "offhand", 40, "shield", 40);

    String lockedMessage() {
        return lockedMessage;
    }

    String lockedCommand() {
        return lockedCommand;
    }
}
