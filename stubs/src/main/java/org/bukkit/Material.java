// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.inventory.EquipmentSlot;

/** The materials this stand-in knows: a fixed part of the game's, enough for the shipped files and the tests. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS, TORCH, CHEST, ENDER_CHEST,
    HOPPER, ANVIL, OAK_SIGN(16), BARRIER, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, WHITE_WOOL, LIME_WOOL, RED_WOOL, ARROW, BOOK,
    WRITABLE_BOOK(1), PAPER, NAME_TAG, CLOCK, COMPASS, EMERALD, DIAMOND, IRON_INGOT, GOLD_INGOT, GOLD_NUGGET,
    SUNFLOWER, TRIPWIRE_HOOK, BREAD, COOKED_BEEF, APPLE, GOLDEN_APPLE, ENDER_PEARL(16), SNOWBALL(16), BUCKET(16),
    POTION(1), SPLASH_POTION(1), FIREWORK_ROCKET, WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1),
    DIAMOND_SWORD(1), IRON_PICKAXE(1), DIAMOND_PICKAXE(1), IRON_AXE(1), IRON_SHOVEL(1), BOW(1), CROSSBOW(1),
    SHIELD(EquipmentSlot.OFF_HAND), LEATHER_HELMET(EquipmentSlot.HEAD), LEATHER_CHESTPLATE(EquipmentSlot.CHEST),
    LEATHER_LEGGINGS(EquipmentSlot.LEGS), LEATHER_BOOTS(EquipmentSlot.FEET), IRON_HELMET(EquipmentSlot.HEAD),
    IRON_CHESTPLATE(EquipmentSlot.CHEST), IRON_LEGGINGS(EquipmentSlot.LEGS), IRON_BOOTS(EquipmentSlot.FEET),
    DIAMOND_HELMET(EquipmentSlot.HEAD), DIAMOND_CHESTPLATE(EquipmentSlot.CHEST),
    DIAMOND_LEGGINGS(EquipmentSlot.LEGS), DIAMOND_BOOTS(EquipmentSlot.FEET), CARVED_PUMPKIN(EquipmentSlot.HEAD),
    ELYTRA(EquipmentSlot.CHEST), WATER(0), FIRE(0);

    private final int maxStackSize;
    private final EquipmentSlot equipmentSlot;

    Material() { this(64); }

    Material(int maxStackSize) { this(maxStackSize, EquipmentSlot.HAND); }

    Material(EquipmentSlot slot) { this(1, slot); }

    Material(int maxStackSize, EquipmentSlot slot) {
        this.maxStackSize = maxStackSize;
        this.equipmentSlot = slot;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    /** Blocks such as water and fire cannot be held; everything else here can. */
    public boolean isItem() { return maxStackSize > 0; }

    public int getMaxStackSize() { return maxStackSize; }

    public EquipmentSlot getEquipmentSlot() { return equipmentSlot; }

    /** "iron_sword", "minecraft:iron_sword" or "IRON SWORD"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        // Paper strips only a lowercase "minecraft:" prefix and deletes other non-word characters,
        // so "iron-sword" gives null there but IRON_SWORD here; a null name throws
        // IllegalArgumentException there and NullPointerException here.
        String plain = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
