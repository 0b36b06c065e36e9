package net.beltaza.kits.lib.gui;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.kits.lib.platform.Scheduler;
import net.beltaza.kits.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu of rows() * 9 slots for one viewer, drawn by draw(). The
 * {@link MenuListener} hands it the clicks and the close.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /** The plugin whose jar holds the menu. */
    private final Plugin owner = JavaPlugin.getProvidingPlugin(getClass());
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    protected void onClose(InventoryCloseEvent event) { }

    /** Whether every click is cancelled before onClick sees it. */
    protected boolean cancelByDefault() {
        return true;
    }

    @Override
    public Inventory getInventory() {
        // Made on first use: title() and rows() may need fields the subclass sets after super().
        if (inventory == null) inventory = Bukkit.createInventory(this, rows() * 9, text(Text.chat(title())));
        return inventory;
    }

    public void open() {
        refresh();
        viewer.openInventory(getInventory());
    }

    /** Draw again, on the inventory the viewer already has open. */
    public void refresh() {
        draw();
        if (!MenuListener.placeholders(owner)) return;
        for (int slot = 0; slot < getInventory().getSize(); slot++) {
            ItemStack stack = getInventory().getItem(slot);
            ItemMeta meta = stack == null ? null : stack.getItemMeta();
            // An editable menu's real items must stay exactly as they are; only its pictures are filled in.
            if (meta == null || !cancelByDefault() && !isDisplayOnly(stack)) continue;
            if (meta.hasDisplayName()) meta.setDisplayName(text(meta.getDisplayName()));
            if (meta.hasLore()) meta.setLore(meta.getLore().stream().map(this::text).toList());
            stack.setItemMeta(meta);
            getInventory().setItem(slot, stack);
        }
    }

    /** Another plugin's %placeholders% through PlaceholderAPI, when config.yml asks for it. */
    private String text(String text) {
        if (!MenuListener.placeholders(owner) || text.indexOf('%') < 0) return text;
        return Text.chat(PlaceholderAPI.setPlaceholders(viewer, text));
    }

    public boolean isOwnedBy(Plugin plugin) {
        return owner.equals(plugin);
    }

    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return getInventory().equals(event.getClickedInventory());
    }

    /** Marks the stack as a picture that no click may take out of a menu; returns the same stack. */
    protected ItemStack displayOnly(ItemStack stack) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        if (meta == null) return stack;
        meta.getPersistentDataContainer().set(displayKey(), PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return stack;
    }

    boolean isDisplayOnly(ItemStack stack) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(displayKey());
    }

    private NamespacedKey displayKey() {
        return new NamespacedKey(owner, "display-only");
    }

    /** Runs the task on the viewer's scheduler a tick later: a click handler may not open or close inventories. */
    protected void spaeter(Runnable task) {
        Scheduler.atEntity(owner, viewer, task);
    }
}
