// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final ClickType click;
    private final Inventory clicked;
    private final int slot;
    /**
     * This is fixed when the event is made, unlike Bukkit, where getCursor reads the view's
     * cursor.
     */
    private final ItemStack cursor;
    private boolean cancelled;

    /** slot is the index in the clicked inventory. */
    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ClickType click,
                               ItemStack cursor) {
        super(view);
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
        this.cursor = cursor;
    }

    public Inventory getClickedInventory() { return clicked; }

    public int getSlot() { return slot; }

    public ClickType getClick() { return click; }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public ItemStack getCursor() { return cursor; }

    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }

    /**
     * This is a plain flag here, unlike Bukkit, where cancelling sets the event result to DENY.
     */
    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
