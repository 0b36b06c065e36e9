package net.beltaza.kits;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.kits.lib.gui.ItemSpec;
import net.beltaza.kits.lib.gui.Menu;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What a kit actually contains, shown without giving any of it away.
 *
 * The items, the money and the crate keys of the kit are laid out as
 * decoration. The back item returns to the {@link KitsMenu}, the layout item
 * opens the layout editor.
 */
final class PreviewMenu extends Menu {

    private final KitsPlugin plugin;
    private final Kit kit;

    PreviewMenu(Player viewer, KitsPlugin plugin, Kit kit) {

        super(viewer);
        this.plugin = plugin;
        this.kit = kit;
    }

    @Override protected String title() {

        // Only %kit% is filled in here.
        return plugin.previewTitle().replace("%kit%", kit.displayName());
    }

    @Override protected int rows() { return plugin.previewRows(); }

    @Override
    protected void draw() {

        Inventory inv = getInventory();
        inv.clear();

        ItemStack filler = plugin.filler();

        if (filler != null)
            for (int slot = 0; slot < inv.getSize(); slot++)
                inv.setItem(slot, filler.clone());

        // The items themselves, from the first preview slot on. place() jumps
        // to the wrap slot when it reaches one of the configured skip slots.
        int slot = plugin.previewFirstSlot();

        for (Kit.KitItem entry : kit.items()) {

            ItemStack item = entry.stack();

            ItemMeta meta = item.getItemMeta();

            if (meta != null) {

                // Hide the attribute lines in the preview.
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                item.setItemMeta(meta);
            }

            // place() returns the next free slot, so every item, the money and each key continue
            // the same run.
            slot = place(slot, item);
        }

        // No money icon when the amount is zero or negative.
        if (kit.money() > 0)
            slot = place(slot, plugin.rewardItem("money", Map.of("money", plugin.formatMoney(kit.money()))));

        // One icon per crate key.
        for (Map.Entry<String, Integer> key : kit.keys().entrySet()) {

            Map<String, String> keyPlaceholders = new HashMap<>();
            keyPlaceholders.put("amount", String.valueOf(key.getValue()));
            keyPlaceholders.put("crate", key.getKey());

            // The crate's own key item first, the generic one otherwise.
            ItemStack keyItem = plugin.rewardItem("key-" + key.getKey(), keyPlaceholders);

            // If neither key item exists, place() gets null and the slot does not advance.
            if (keyItem == null)
                keyItem = plugin.rewardItem("key", keyPlaceholders);

            slot = place(slot, keyItem);
        }

        ItemSpec back = plugin.previewItem("back");

        // A back slot outside the inventory means no back item is drawn.
        if (back != null && plugin.previewBackSlot() >= 0 && plugin.previewBackSlot() < inv.getSize())
            inv.setItem(plugin.previewBackSlot(), back.build());

        ItemSpec layout = plugin.previewItem("layout");

        // The conditions match the ones in onClick, so the item only shows where a click on it
        // works.
        if (layout != null && plugin.layoutsEnabled() && !kit.items().isEmpty()
            && plugin.previewLayoutSlot() >= 0 && plugin.previewLayoutSlot() < inv.getSize())
            inv.setItem(plugin.previewLayoutSlot(), layout.build(Map.of("kit", kit.displayName())));
    }

    /** Put one item on the given slot, or on the wrap slot when the given one is a skip slot; returns the slot after it. */
    private int place(int slot, ItemStack item) {

        if (item == null)
            return slot;

        int place = slot;

        // Only one jump is made. The wrap slot itself is not checked against the skip slots. With
        // skip {17} and wrap 19, slot 17 places at 19 and returns 20.
        for (Integer skip : plugin.previewSkipSlots())
            if (place == skip) {

                place = plugin.previewWrapTo();
                break;
            }

        // An item past the inventory is not shown, but the returned slot still goes up by one.
        if (place >= 0 && place < getInventory().getSize())
            getInventory().setItem(place, item);

        return place + 1;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {

        if (!clickedTopInventory(event))
            return;

        // The back slot is tested first, so it wins if both items share a slot.
        if (event.getSlot() == plugin.previewBackSlot())
            KitsMenu.open(viewer, plugin);
        else if (event.getSlot() == plugin.previewLayoutSlot() && plugin.layoutsEnabled()
            && plugin.previewItem("layout") != null && !kit.items().isEmpty())
            plugin.openLayout(viewer, kit);
    }
}
