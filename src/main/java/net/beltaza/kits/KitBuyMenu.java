package net.beltaza.kits;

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
 * The confirmation screen for buying a kit - its own inventory, standing above
 * the kit list.
 */
final class KitBuyMenu extends Menu {

    /** Rows of this menu. */
    static final int ROWS = 3;

    private final KitsPlugin plugin;
    /**
     * Only the id is kept. title() and draw() look the kit up again, so they see a reload or a
     * deletion.
     */
    private final String kitId;
    /** Prevents a double click from buying the kit twice. */
    private boolean done;

    KitBuyMenu(Player viewer, KitsPlugin plugin, Kit kit) {
        super(viewer);
        this.plugin = plugin;
        this.kitId = kit.id();
    }

    @Override
    protected String title() {
        Kit kit = plugin.kit(kitId);
        return plugin.buyText("title", "%kit%")
                .replace("%kit%", kit == null ? kitId : kit.displayName());
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    protected void draw() {
        Inventory inv = getInventory();
        // Cleared first, so a redraw leaves nothing from the previous drawing behind.
        inv.clear();

        ItemStack filler = plugin.filler();
        if (filler != null) {
            for (int slot = 0; slot < inv.getSize(); slot++) {
                // The filler covers every slot first; the buttons then overwrite their own slots.
                inv.setItem(slot, displayOnly(filler.clone()));
            }
        }

        Kit kit = plugin.kit(kitId);
        if (kit == null) {
            return; // the kit has been deleted while the menu was open
        }
        Map<String, String> values = plugin.buyValues(viewer, kit);

        // The "kit" button shows the kit's icon - the player sees what he will
        // get.
        for (String key : new String[]{"confirm", "kit", "cancel"}) {
            ItemSpec spec = plugin.buyItem(key);
            int slot = plugin.buySlot(key);
            // A button without a spec, or with a slot outside the 27 slots, is not drawn.
            if (spec == null || slot < 0 || slot >= inv.getSize()) {
                continue;
            }
            ItemStack stack = spec.build(values);
            if (key.equals("kit")) {
                stack = asKitIcon(stack, kit);
            }
            inv.setItem(slot, displayOnly(stack));
        }
    }

    /**
     * The configured button, but with the kit's icon as material - name and
     * lore stay the configured ones.
     */
    private static ItemStack asKitIcon(ItemStack frame, Kit kit) {
        // A fresh stack of the kit icon with amount 1. Only the name and lore of the configured
        // button are copied onto it.
        ItemStack result = new ItemStack(kit.icon());
        ItemMeta source = frame.getItemMeta();
        ItemMeta target = result.getItemMeta();
        // A material without meta, such as AIR, has no meta to copy onto.
        if (source == null || target == null) {
            return frame; // a surprising material - keep what is configured
        }
        if (source.hasDisplayName()) {
            target.setDisplayName(source.getDisplayName());
        }
        target.setLore(source.getLore());
        // The icon's attribute lines would only clutter the button.
        target.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        result.setItemMeta(target);
        return result;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // done is set before buy() runs, so further clicks in this menu do nothing.
        if (done || !clickedTopInventory(event)) {
            return;
        }
        int slot = event.getSlot();
        // If confirm and cancel share a slot, confirm wins.
        if (slot == plugin.buySlot("confirm")) {
            done = true;
            plugin.buy(viewer, kitId);
            spaeter(() -> KitsMenu.open(viewer, plugin));
        } else if (slot == plugin.buySlot("cancel")) {
            done = true;
            spaeter(() -> KitsMenu.open(viewer, plugin));
        }
        // Everything else - the filler and the icon - does nothing.
    }
}
