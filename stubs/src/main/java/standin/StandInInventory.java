// Part of the stand-in server (not the real one): a chest inventory, or a player's 41 slots
// (0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off hand).
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInInventory implements PlayerInventory {
    final InventoryHolder holder;
    final String title;
    private final ItemStack[] slots;
    private int held;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    private boolean forPlayer() { return holder instanceof StandInPlayer && slots.length == 41; }

    @Override public int getSize() { return slots.length; }

    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        // A player's armour and off hand slots are not filled by adding.
        int end = forPlayer() ? 36 : slots.length;
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int slot = 0; slot < end && rest.getAmount() > 0; slot++) {
                ItemStack there = slots[slot];
                if (there == null || !there.isSimilar(rest)) continue;
                int moved = Math.min(rest.getAmount(), there.getMaxStackSize() - there.getAmount());
                if (moved <= 0) continue;
                there.setAmount(there.getAmount() + moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            for (int slot = 0; slot < end && rest.getAmount() > 0; slot++) {
                if (slots[slot] != null) continue;
                ItemStack put = rest.clone();
                put.setAmount(Math.min(rest.getAmount(), rest.getMaxStackSize()));
                slots[slot] = put;
                rest.setAmount(rest.getAmount() - put.getAmount());
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override public void clear() { java.util.Arrays.fill(slots, null); }

    @Override public InventoryHolder getHolder() { return holder; }

    @Override public ItemStack getItemInMainHand() {
        return slots[held] == null ? new ItemStack(Material.AIR) : slots[held];
    }

    /**
     * Any number is kept here, even one outside 0-8. Bukkit's player inventory rejects a slot
     * outside the hotbar with an IllegalArgumentException.
     */
    @Override public void setHeldItemSlot(int slot) { held = slot; }
}
