// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.inventory;

/** Slots 0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setHeldItemSlot(int slot);
}
