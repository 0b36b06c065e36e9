/*
 * Shows a three-row editor for one kit and turns clicks on its buttons into plugin calls. The menu
 * keeps only the kit id and looks the kit up again in title, draw and onClick, so it shows the
 * current kit and notices when that kit has been removed. Button items and positions come from the
 * plugin's editor configuration. onClick maps the clicked slot back to a button name through
 * editorButtonAt. It then either changes the icon in place and redraws, or hands off to the
 * contents menu or to a chat question.
 */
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
 * The editor for a single kit: one button per setting, placed on the slots
 * configured for the editor.
 */
final class KitEditMenu extends Menu {

    private final KitsPlugin plugin;
    private final String kitId;

    KitEditMenu(Player viewer, KitsPlugin plugin, Kit kit) {
        super(viewer);
        this.plugin = plugin;
        this.kitId = kit.id();
    }

    @Override
    protected String title() {
        Kit kit = plugin.kit(kitId);
        // A removed kit still gets a title: the raw id is shown instead of the display name.
        String name = kit == null ? kitId : kit.displayName();
        return plugin.editorText("title", "%kit%").replace("%kit%", name);
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        // Clearing first drops the buttons of a previous draw. If a filler is configured, every
        // slot then gets its own filler clone, and the buttons overwrite it where they are placed.
        inventory.clear();

        ItemStack filler = plugin.filler();
        if (filler != null) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                inventory.setItem(slot, displayOnly(filler.clone()));
            }
        }

        Kit kit = plugin.kit(kitId);
        // With the kit gone only the filler remains, and onClick does its own check before acting.
        if (kit == null) {
            return;
        }
        Map<String, String> values = plugin.editorValues(kit);
        for (String key : KitsPlugin.EDITOR_BUTTONS) {
            ItemSpec button = plugin.editorItem(key);
            int slot = plugin.editorSlot(key);
            // A button without a configured item, or whose configured slot lies outside this
            // inventory, is left out instead of failing.
            if (button == null || slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            ItemStack result = button.build(values);
            if (key.equals("icon")) {
                result = asIcon(result, kit);
            }
            inventory.setItem(slot, displayOnly(result));
        }
    }

    /**
     * The icon button shows the real kit icon instead of the configured
     * block. It keeps the configured name and lore, so it stays a button.
     * Attributes are hidden.
     */
    private static ItemStack asIcon(ItemStack spec, Kit kit) {
        ItemStack icon = new ItemStack(kit.icon());
        ItemMeta from = spec.getItemMeta();
        ItemMeta to = icon.getItemMeta();
        // If either meta is missing, the plain kit icon is returned without the configured name
        // and lore.
        if (from == null || to == null) {
            return icon;
        }
        // The configured name only replaces the icon's own name when one is set, while the lore is
        // always taken from the spec.
        if (from.hasDisplayName()) {
            to.setDisplayName(from.getDisplayName());
        }
        to.setLore(from.getLore());
        to.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        icon.setItemMeta(to);
        return icon;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        String button = plugin.editorButtonAt(event.getSlot());
        if (button == null) {
            return;
        }

        // Checked before the switch, so no button acts on a kit that was removed while the menu
        // was open.
        if (plugin.kit(kitId) == null) {
            plugin.tell(viewer, "editor-gone", Map.of());
            plugin.sound(viewer, "deny");
            spaeter(viewer::closeInventory);
            return;
        }

        switch (button) {
            case "icon" -> {
                ItemStack held = event.getCursor();
                // An empty cursor falls back to the item in the main hand, so the icon can be set
                // by clicking with an item or while holding one.
                if (held == null || held.getType().isAir()) {
                    held = viewer.getInventory().getItemInMainHand();
                }
                plugin.setIcon(viewer, kitId, held);
                refresh();
            }
            case "contents" -> spaeter(() -> plugin.openContents(viewer, kitId));
            // The inventory closes before the question so the answer can be typed in chat, and the
            // button name tells ask which setting it is for.
            case "name", "price", "cooldown", "permission" -> spaeter(() -> {
                viewer.closeInventory();
                plugin.ask(viewer, kitId, button);
            });
            case "close" -> spaeter(viewer::closeInventory);
            default -> { }
        }
    }
}
